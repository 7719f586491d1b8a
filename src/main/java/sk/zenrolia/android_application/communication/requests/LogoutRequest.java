/*
 * Sends an authorized GET with the percent-encoded e-mail in the email query parameter and the
 * token verbatim as Authorization, returning the client's response directly.
 */
package sk.zenrolia.android_application.communication.requests;

import android.net.Uri;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;

public class LogoutRequest extends Request {

	private final static String URL = "https://www.deals.example/api/logout";
	private String token = "";
	private String email = "";

	public LogoutRequest(String token, String email) {
		super();
		this.token = token;
		this.email = email;
	}

	@Override
	public HttpResponse getResponse() throws IOException {

		final String url = String.format(URL + "?email=%s",
				Uri.encode(email));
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
		return httpClient.execute(httpget);
	}

}
