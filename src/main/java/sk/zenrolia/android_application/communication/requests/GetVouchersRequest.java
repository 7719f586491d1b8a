/*
 * Fetches vouchers for an account with an authorized GET. Uri.encode percent-encodes the e-mail
 * into the email query parameter, e.g. "a b+c" becomes a%20b%2Bc, so the characters cannot be read
 * as query syntax. The token goes verbatim into the Authorization header.
 */
package sk.zenrolia.android_application.communication.requests;

import android.net.Uri;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;

public class GetVouchersRequest extends Request {

	private static final String URL = "https://www.deals.example/api/vouchers";
	private String token = "";
	private String email = "";

	public GetVouchersRequest(String token, String email) {
		super();
		this.token = token;
		this.email = email;
	}

	@Override
	public HttpResponse getResponse() throws IOException {
		HttpResponse response;
		final String url = String.format(URL + "?email=%s",
				Uri.encode(email));

		final HttpGet httpget = new HttpGet(url);

		// The header reads token when the request is sent and adds no scheme prefix.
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

		return response;
	}

}
