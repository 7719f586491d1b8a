/*
 * Posts email, fb_token, name and fb_id as UTF-8 form data, first logging the e-mail, name and
 * fb_id at verbose level. getEmail exposes the e-mail afterwards, e.g. from the Request handed to
 * receiveResponse. The canceled flag is only set and read by callers; getResponse ignores it, so
 * cancelling does not stop a POST already sent.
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

public class FacebookLoginRequest extends Request {

	private static final String URL = "https://www.deals.example/api/facebook";
	private String email = "";
	private String fbToken = "";
	private String name = "";
	private String fbId = "";
	/**
	 * Written only by cancel and read only by isCanceled; nothing else in this class checks it.
	 */
	private boolean canceled = false;

	public FacebookLoginRequest(String email, String fbToken, String name,
			String fbId) {
		super();
		this.email = email;
		this.fbToken = fbToken;
		this.name = name;
		this.fbId = fbId;
	}

	@Override
	public HttpResponse getResponse() throws IOException {
		HttpResponse response;

		Log.v("FBLogin", "email: " + email);
		Log.v("FBLogin", "name: " + name);
		Log.v("FBLogin", "fb_id: " + fbId);

		final HttpPost httppost = new HttpPost(URL);
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				4);
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("fb_token", fbToken));
		nameValuePairs.add(new BasicNameValuePair("name", name));
		nameValuePairs.add(new BasicNameValuePair("fb_id", fbId));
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
