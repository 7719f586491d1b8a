/*
 * Builds an authorized form POST carrying an e-mail, the vs value and a price. The token is sent
 * verbatim as the Authorization header, and the three fields are URL-encoded as UTF-8 form data.
 * RequestTask must supply the client via setHttpClient before getResponse runs.
 */
package sk.zenrolia.android_application.communication.requests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class CardPayRequest extends Request {

	private static final String URL = "https://www.deals.example/api/cardpay";
	private String token = "";
	private String email = "";
	private String vs = "";
	private String price = "";

	public CardPayRequest(String token, String email, String vs, String price) {
		super();
		this.token = token;
		this.email = email;
		this.vs = vs;
		this.price = price;
	}

	@Override
	public HttpResponse getResponse() throws IOException {
		HttpResponse response;
		final HttpPost httppost = new HttpPost(URL);

		// Anonymous Header whose value reads the token field when the header is sent; no prefix is
		// added, so any scheme name has to be part of token itself.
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

		httppost.addHeader(myHeader);
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				3);
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("vs", vs));
		// price is sent under the name priceEUR exactly as given, with no formatting or validation
		// here.
		nameValuePairs.add(new BasicNameValuePair("priceEUR", price));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		response = httpClient.execute(httppost);
		return response;
	}

}
