/*
 * Posts email and password as UTF-8 form fields with no Authorization header, logging the e-mail
 * at verbose level before sending. getEmail exposes the account for the code that handles the
 * reply. cancel and isCanceled keep a flag that getResponse never consults, so setting it does not
 * stop the POST.
 */
package sk.zenrolia.android_application.communication.requests;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class LoginRequest extends Request {

	private static final String URL = "https://www.deals.example/api/login";
	private String email = "";
	private String password = "";
	/**
	 * Written only by cancel and read only by isCanceled.
	 */
	private boolean canceled = false;

	public LoginRequest(String email, String password) {
		super();
		this.email = email;
		this.password = password;
	}

	@Override
	public HttpResponse getResponse() throws IOException {

		Log.v("LoginRequest", "Request email: " + email);
		HttpResponse response;

		final HttpPost httppost = new HttpPost(URL);
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				2);
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		response = httpClient.execute(httppost);

		return response;
	}

	public String getEmail() {
		return email;
	}

	public void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}
}
