/*
 * Fetches details for one deal with a header-less GET whose query is deal_id set to the decimal
 * id, e.g. id 42 appends ?deal_id=42 to the base path.
 */
package sk.zenrolia.android_application.communication.requests;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class GetDealDetailRequest extends Request {
	
	private static final String URL = "https://www.deals.example/api/details";
	private long dealId = 0;

	public GetDealDetailRequest(long dealId) {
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
