/*
 * getResponse builds a new POST on each call from the three values fixed at construction and runs
 * it on the client that Request provides.
 */
package sk.zenrolia.android_application.communication.requests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts the email and the new password, authorised by the token that the verification gave.
 */
public class NewPasswordRequest extends Request {

	private static final String URL = "https://www.deals.example/api/new-password";
	private String token = "";
	private String email = "";
	private String password = "";

	public NewPasswordRequest(String token, String email, String password) {
		super();
		this.token = token;
		this.email = email;
		this.password = password;
	}

	@Override
	public HttpResponse getResponse() throws IOException {
		final HttpPost httppost = new HttpPost(URL);
		// The token is the whole header value, with no scheme word before it.
		httppost.addHeader("Authorization", token);
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				2);
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		// UTF-8, so non-ASCII characters in a password survive the form encoding.
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		// An I/O failure is thrown on to the caller, not caught here.
		return httpClient.execute(httppost);
	}
}
