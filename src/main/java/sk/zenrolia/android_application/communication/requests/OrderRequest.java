/*
 * Places an order with an authorized form POST. The token is sent verbatim as Authorization. Six
 * UTF-8 form fields carry name, email, the recipient e-mail, a message, the deal id and the count,
 * the two numbers converted to decimal text.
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

public class OrderRequest extends Request {

	private static final String URL = "https://www.deals.example/api/order";
	private String token = "";
	private String name = "";
	private String email = "";
	private String recipientEmail = "";
	private String message = "";
	/**
	 * These initial values never reach the request, since the only constructor assigns both
	 * fields.
	 */
	private long dealId = -1;
	private int count = 0;

	public OrderRequest(String token, String name, String email,
			String recipientEmail, String message, long dealId, int count) {
		super();
		this.token = token;
		this.name = name;
		this.email = email;
		this.recipientEmail = recipientEmail;
		this.message = message;
		this.dealId = dealId;
		this.count = count;
	}

	@Override
	public HttpResponse getResponse() throws IOException {
		HttpResponse response;
		final HttpPost httppost = new HttpPost(URL);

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
				6);
		nameValuePairs.add(new BasicNameValuePair("name", name));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		// Wire names are sent as spelled here, e.g. email_prij for recipientEmail; renaming the
		// Java field does not change the posted key.
		nameValuePairs.add(new BasicNameValuePair("email_prij", recipientEmail));
		nameValuePairs.add(new BasicNameValuePair("message", message));
		// With dealId 1234 and count 2 the encoded body contains deal_id=1234&count=2 after the
		// other four fields.
		nameValuePairs.add(new BasicNameValuePair("deal_id", Long
				.toString(dealId)));
		nameValuePairs.add(new BasicNameValuePair("count", Integer
				.toString(count)));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		response = httpClient.execute(httppost);

		return response;
	}

	public String getEmail() {
		return email;
	}
}
