package sk.zenrolia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shop.BackendStub;
import sk.zenrolia.android_application.LoginActivity;
import sk.zenrolia.android_application.Screens;
import sk.zenrolia.android_application.SplashActivity;

/**
 * The start, not a test: runs the app in its host, Robolectric, beside the backend stand-in.
 * The splash screen's timer opens the login screen, whose texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		BackendStub.start();
		Activity splash = Robolectric.setupActivity(SplashActivity.class);
		Activity login = Screens.next(splash, LoginActivity.class);
		System.out.println(Screens.texts(login.getWindow().getDecorView()));
	}
}
