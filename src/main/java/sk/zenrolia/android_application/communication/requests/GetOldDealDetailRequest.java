/*
 * Same shape as GetDealDetailRequest but against the old-deal path: a header-less GET with
 * ?deal_id= followed by Long.toString of the id, so -1 becomes ?deal_id=-1.
 */
package sk.zenrolia.android_application.communication.requests;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class GetOldDealDetailRequest extends Request {

	private static final String URL = "https://www.deals.example/api/old";
	private long dealId = 0;

	public GetOldDealDetailRequest(long dealId) {
		super();
		this.dealId = dealId;
	}

	@Override
	public HttpResponse getResponse() throws IOException {
		HttpResponse response;

		final String url = String.format(URL + "?deal_id=%s",
				Long.toString(dealId));
		final HttpGet httpget = new HttpGet(url);

		// get response
		response = httpClient.execute(httpget);

		return response;
	}
	
}
