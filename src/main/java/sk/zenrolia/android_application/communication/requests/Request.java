/*
 * Base for every request class: RequestTask injects a client via setHttpClient, then getResponse
 * builds and executes one request with it.
 */
package sk.zenrolia.android_application.communication.requests;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;

public abstract class Request {

	protected HttpClient httpClient;
	
	public void setHttpClient(HttpClient httpClient){
		this.httpClient = httpClient;
	}
	
	public abstract HttpResponse getResponse() throws IOException;
	
}
