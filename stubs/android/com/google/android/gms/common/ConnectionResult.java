// Stand-in for Google Play Services (no machine here has the Play Services app): only what the app calls.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
