/*
 * Two Robolectric tests of the splash screen. Left alone, it opens the login screen no sooner than
 * 2.5 s after setup and then finishes. A tap on its loader view opens the login screen at once,
 * and no second login screen follows later.
 */
package sk.zenrolia.android_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sk.zenrolia.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashOpensTheLoginScreenAfterItsTimer() throws Exception {
		long shown = System.currentTimeMillis();
		Activity splash = Robolectric.setupActivity(SplashActivity.class);
		LoginActivity login = Screens.next(splash, LoginActivity.class);
		// The time counts from before setup, so this bounds setup plus the splash delay from
		// below; it says nothing about an upper limit.
		assertTrue(System.currentTimeMillis() - shown >= 2500);
		assertTrue(splash.isFinishing());
		assertEquals(login.getString(R.string.login), Screens.text(login, R.id.buttonLogin));
	}

	@Test
	public void aTapOnTheSplashOpensTheLoginScreenAtOnce() throws Exception {
		Activity splash = Robolectric.setupActivity(SplashActivity.class);
		Screens.tap(splash, R.id.loaderScreen);
		assertEquals(LoginActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		// the timer was cancelled: no second login screen follows
		Thread.sleep(3000);
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}
}
