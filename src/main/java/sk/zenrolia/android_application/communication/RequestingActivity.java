/*
 * Callback receiving the body, originating Request and HTTP status from RequestTask.
 */
package sk.zenrolia.android_application.communication;

import sk.zenrolia.android_application.communication.requests.Request;

public interface RequestingActivity {

	public void receiveResponse(String response, Request request, int statusCode);
	
}
