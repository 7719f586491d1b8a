/*
 * Posts an e-mail with its verification code as UTF-8 form fields email and verification_code,
 * without an Authorization header. getEmail returns the constructor's e-mail for use with the
 * Request handed to receiveResponse.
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

public class VerificationRequest extends Request {

	private static final String URL = "https://www.deals.example/api/verification";
	private String email = "";
	private String verificationCode = "";

	public VerificationRequest(String email, String verificationCode) {
		super();
		this.email = email;
		this.verificationCode = verificationCode;
	}

	@Override
	public HttpResponse getResponse() throws IOException {
		HttpResponse response;

		final HttpPost httppost = new HttpPost(URL);
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				2);
		nameValuePairs.add(new BasicNameValuePair("email", email));
		// The code is passed as given; no trimming or validation happens before it is
		// form-encoded.
		nameValuePairs.add(new BasicNameValuePair("verification_code",
				verificationCode));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		response = httpClient.execute(httppost);
		return response;
	}

	public String getEmail() {
		return email;
	}
}
