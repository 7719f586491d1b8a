/*
 * Requests merchant data for a deal with a GET carrying deal_id. Uri.encode is applied to the
 * decimal id, which leaves digits and a leading minus unchanged, so 42 still becomes ?deal_id=42.
 */
package sk.zenrolia.android_application.communication.requests;

import android.net.Uri;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class GetMerchantRequest extends Request {

	private static final String URL = "https://www.deals.example/api/merchant";

	private long dealId;

	public GetMerchantRequest(long dealId) {
		this.dealId = dealId;
	}

	@Override
	public HttpResponse getResponse() throws IOException {
		HttpResponse response;

		final String url = String.format(URL + "?deal_id=%s",
				Uri.encode(Long.toString(dealId)));
		final HttpGet httpget = new HttpGet(url);

		// get response
		response = httpClient.execute(httpget);
		return response;
	}
	
}
