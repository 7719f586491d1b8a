// Stand-in for Google Play Services (no machine here has the Play Services app): only what the app calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	/** The stand-in is always there. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (" + errorCode + ").").create();
	}

	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "Map stand-in: it shows a placeholder instead of map tiles and uses no third-party software.";
	}
}
