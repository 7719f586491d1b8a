// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt): the local test account that
// the stand-in's session belongs to.
package com.facebook.model;

public class GraphUser {

	public static final GraphUser TEST_ACCOUNT = new GraphUser("100000000000001", "Facebook Tester",
			"fb.tester@deals.example");

	private final String id;
	private final String name;
	private final String email;

	private GraphUser(String id, String name, String email) {
		this.id = id;
		this.name = name;
		this.email = email;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Object getProperty(String propertyName) {
		return "email".equals(propertyName) ? email : null;
	}
}
