/*
 * Sends an authorized GET carrying the percent-encoded e-mail and the token verbatim as
 * Authorization, logging the encoded e-mail under the LoginRequest tag. cancel and isCanceled keep
 * a flag nothing here reads. finished becomes true only after execute returns; if execute throws
 * it stays false.
 */
package sk.zenrolia.android_application.communication.requests;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;

public class UpdateTokenRequest extends Request {

	private static final String URL = "https://www.deals.example/api/update-token";
	private String token = "";
	private String email = "";
	private boolean canceled = false;
	private boolean finished = false;

	public UpdateTokenRequest(String token, String email) {
		super();
		this.token = token;
		this.email = email;
	}

	@Override
	public HttpResponse getResponse() throws IOException {

		Log.v("LoginRequest", "Request email: " + Uri.encode(email));
		HttpResponse response;

		final String url = String.format(URL + "?email=%s", Uri.encode(email));
		final HttpGet httpget = new HttpGet(url);

		final Header myHeader = new Header() {

			public HeaderElement[] getElements() throws ParseException {
				return null;
			}

			public String getValue() {
				return token;
			}

			public String getName() {
				return "Authorization";
			}
		};

		httpget.addHeader(myHeader);

		// get response
		response = httpClient.execute(httpget);
		// Set after execute, so isFinished reports true only once a response object was obtained,
		// before RequestTask reads its body.
		finished = true;
		return response;
	}

	public void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}
	
	public boolean isFinished(){
		return finished;
	}
}
