/*
 * Sends a single email field as a UTF-8 form POST with no Authorization header, so no token is
 * needed to build it.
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

public class ForgottenPasswordRequest extends Request {

	private static final String URL = "https://www.deals.example/api/forgotten-password";
	private String email = "";

	public ForgottenPasswordRequest(String email) {
		super();
		this.email = email;
	}

	@Override
	public HttpResponse getResponse() throws IOException {
		HttpResponse response;

		final HttpPost httppost = new HttpPost(URL);
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				1);
		nameValuePairs.add(new BasicNameValuePair("email", email));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		response = httpClient.execute(httppost);

		return response;
	}

	/**
	 * Returns the e-mail given to the constructor, letting a receiveResponse handler read it back
	 * from the Request it receives.
	 */
	public String getEmail() {
		return email;
	}

}
