/*
 * Builds a new POST on each getResponse call from the name, e-mail and password fixed at
 * construction. The getters hand back what was sent, so whoever receives the answer can use those
 * values.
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
 * Posts name, email and password as a URL-encoded form to create an account.
 */
public class RegistrationRequest extends Request {

	private static final String URL = "https://www.deals.example/api/registration";
	private String name = "";
	private String email = "";
	private String password = "";

	public RegistrationRequest(String name, String email, String password) {
		super();
		this.name = name;
		this.email = email;
		this.password = password;
	}

	@Override
	public HttpResponse getResponse() throws IOException {
		final HttpPost httppost = new HttpPost(URL);
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
				3);
		nameValuePairs.add(new BasicNameValuePair("name", name));
		nameValuePairs.add(new BasicNameValuePair("email", email));
		nameValuePairs.add(new BasicNameValuePair("password", password));
		// UTF-8, so non-ASCII characters in a name or password survive the form encoding.
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
		return httpClient.execute(httppost);
	}

	/**
	 * Returns the value given to the constructor, null included.
	 */
	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}
}
