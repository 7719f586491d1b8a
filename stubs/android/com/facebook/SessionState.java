// Stand-in for the Facebook SDK 3 (a sign-in service, not rebuilt): the state of a Session.
package com.facebook;

public enum SessionState {
	OPENED
}
