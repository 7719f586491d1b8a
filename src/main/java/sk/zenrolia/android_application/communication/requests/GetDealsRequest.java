/*
 * Issues a plain GET to a caller-supplied URL, which must already be complete and encoded because
 * it is passed to HttpGet unchanged.
 */
package sk.zenrolia.android_application.communication.requests;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class GetDealsRequest extends Request {

	private String url;

	public GetDealsRequest(String url) {
		this.url = url;
	}

	@Override
	public HttpResponse getResponse() throws IOException {
		HttpResponse response;

		final HttpGet httpget = new HttpGet(url);

		// get response
		response = httpClient.execute(httpget);
		
		return response;
	}

}
