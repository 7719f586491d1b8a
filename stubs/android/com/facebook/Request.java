// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt): the "me" request answers the
// local test account of the session.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	public void executeAsync() {
		GraphUser user = session.isOpened() ? GraphUser.TEST_ACCOUNT : null;
		callback.onCompleted(user, new Response());
	}
}
