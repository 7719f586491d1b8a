/*
 * Shows a full-screen splash layout and logs hashes of the app's signing certificates. It then
 * opens LoginActivity when the screen is tapped or after 2.5 seconds, whichever comes first. The
 * shared startupTimer is cancelled on every way out, so the delayed start cannot fire after the
 * screen is gone.
 */
package sk.zenrolia.android_application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Timer;
import java.util.TimerTask;

import sk.zenrolia.R;

public class SplashActivity extends Activity {

	public Timer startupTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		// vytlac KeyHash_SHA1
        try {
             PackageInfo packageInfo = getPackageManager().getPackageInfo("sk.zenrolia.android_application", PackageManager.GET_SIGNATURES);
             // Each signing certificate is hashed with SHA and logged in Base64 under the tag
             // "KeyHash:"; a missing package is silently ignored.
             for (Signature signature : packageInfo.signatures) {
                  MessageDigest md = MessageDigest.getInstance("SHA");
                  md.update(signature.toByteArray());
                  Log.i("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
                  }
        } catch (PackageManager.NameNotFoundException e) {
        	
        } catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// fullscreen
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN); 

		View loaderScreen = findViewById(R.id.loaderScreen);
		loaderScreen.setOnClickListener(
				new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				StartLogInActivity();
			}
		});

		// start this activity for 2.5 sec
		startupTimer = new Timer();
		long startupMilliseconds = 2500;
		startupTimer.schedule(
				new TimerTask() {			
					@Override
					public void run() {
						// This runs on the Timer's own background thread, not on the UI thread.
						StartLogInActivity();
					}
				}, startupMilliseconds);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		startupTimer.cancel();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen cancels the pending start and finishes the activity, so returning
		// does not show the splash again. Starting LoginActivity also passes through here.
		startupTimer.cancel();
		finish();
	}

	private void StartLogInActivity() {
		// Cancelling first stops the timer from starting a second LoginActivity after a tap.
		startupTimer.cancel();	
		// go to login activity
		Intent intentPrihlasenie = new Intent(this, LoginActivity.class);
		startActivity(intentPrihlasenie);
		finish();
	}
}
