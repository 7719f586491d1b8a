/*
 * Robolectric tests that drive the login, registration, password-reset and logout screens against
 * the backend stub and check three outcomes: which screen is started next, what ends up in the
 * "settings" preferences (email, name, token) and which toast appears. Backend answers arrive
 * asynchronously on the main looper, so each check waits through Screens, which idles the looper
 * and polls with a 15-second limit. Screens.newAccount registers an account and leaves it logged
 * in. Tests that need a bare login screen clear settings afterwards; otherwise the screen would
 * find the stored token and renew it on its own.
 */
package sk.zenrolia.android_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import shop.BackendStub;
import sk.zenrolia.R;

/**
 * Each test builds its own activities, but they all share the one backend stub, so accounts are
 * kept apart by unique e-mail addresses.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@BeforeClass
	public static void backend() {
		// Starts the stub before any test sends a request.
		BackendStub.start();
	}

	private static LoginActivity loginScreen(String action) {
		// setAction replaces ACTION_MAIN, so a null action gives a plain launch and "ACTION_LOGIN"
		// opens the screen for a caller that expects a result.
		Intent intent = new Intent(Intent.ACTION_MAIN).setAction(action);
		// setup() takes the activity through its lifecycle up to resumed, so the layout exists and
		// any start-up token check has been sent.
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static void logInOn(Activity login, String email, String password) {
		Screens.type(login, R.id.email, email);
		Screens.type(login, R.id.password, password);
		// Screens.tap idles the main looper after the click, but the backend answer can come
		// later, so callers still wait for its effect.
		Screens.tap(login, R.id.buttonLogin);
	}

	@Test
	public void logInStoresTheLoginAndOpensTheDeals() throws Exception {
		String email = Screens.newAccount("Jana Novak");
		// Removes the login that newAccount stored, so the login screen shows its form instead of
		// renewing that token.
		Screens.settings().edit().clear().commit();
		LoginActivity login = loginScreen(null);
		logInOn(login, email, Screens.PASSWORD);
		Intent deals = Screens.nextIntent(login);
		assertEquals(DealsActivity.class.getName(), deals.getComponent().getClassName());
		assertEquals(email, Screens.settings().getString("email", null));
		assertEquals("Jana Novak", Screens.settings().getString("name", null));
		// The "" default turns a missing token into length 0, so the assertion fails instead of
		// throwing.
		assertTrue(Screens.settings().getString("token", "").length() > 0);

		// the deals screen left with result 1 (logged out) keeps the login screen, any other ends it
		shadowOf(login).receiveResult(deals, 1, null);
		// receiveResult delivers the result to the login screen as if the deals screen had just
		// closed with it.
		assertFalse(login.isFinishing());
		shadowOf(login).receiveResult(deals, Activity.RESULT_CANCELED, null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void logInForACallerReturnsResult1() throws Exception {
		String email = Screens.newAccount("Petra");
		LoginActivity login = loginScreen("ACTION_LOGIN");
		logInOn(login, email, Screens.PASSWORD);
		Screens.waitFor(login::isFinishing);
		assertEquals(1, shadowOf(login).getResultCode());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void loginErrors() throws Exception {
		LoginActivity login = loginScreen(null);
		// An empty password is rejected as a missing field; a wrong one on the next attempt gets
		// the login error.
		logInOn(login, "demo@deals.example", "");
		Screens.toast(login, R.string.missing_fields);
		logInOn(login, "demo@deals.example", "wrong");
		Screens.toast(login, R.string.login_error);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(Screens.settings().contains("token"));
	}

	@Test
	public void theAnswerToACancelledLoginIsIgnored() throws Exception {
		String email = Screens.newAccount("Patient");
		Screens.settings().edit().clear().commit();
		LoginActivity login = loginScreen(null);
		Screens.type(login, R.id.email, email);
		Screens.type(login, R.id.password, Screens.PASSWORD);
		// performClick is used instead of Screens.tap so the looper is not idled, and the progress
		// dialog is still open when it is cancelled.
		login.findViewById(R.id.buttonLogin).performClick();
		ShadowDialog.getLatestDialog().cancel();
		// Gives the backend time to answer the cancelled request; the waitFor below then idles the
		// looper once, so that answer is delivered before the checks.
		Thread.sleep(2000);
		Screens.waitFor(() -> true);
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(Screens.settings().contains("token"));
	}

	@Test
	public void logInWithFacebook() throws Exception {
		LoginActivity login = loginScreen(null);
		Screens.tap(login, R.id.buttonLoginFacebook);
		assertEquals(DealsActivity.class.getName(), Screens.nextIntent(login).getComponent().getClassName());
		assertEquals("fb.tester@deals.example", Screens.settings().getString("email", null));
		assertEquals("Facebook Tester", Screens.settings().getString("name", null));
		assertTrue(Screens.settings().contains("token"));
	}

	@Test
	public void aStoredLoginIsRenewed() throws Exception {
		// The login that newAccount stored is kept on purpose, so the login screen finds the token
		// and renews it as soon as it opens.
		Screens.newAccount("Eva");
		String token = Screens.settings().getString("token", null);
		LoginActivity login = loginScreen(null);
		assertEquals(DealsActivity.class.getName(), Screens.nextIntent(login).getComponent().getClassName());
		assertNotEquals(token, Screens.settings().getString("token", null));
		assertTrue(Screens.settings().contains("token"));
	}

	@Test
	public void aRefusedTokenLeavesTheLoginScreen() throws Exception {
		// With a token the backend refuses, the screen must drop the stored token and stay open,
		// without starting any screen.
		Screens.settings().edit().putString("token", "refused").putString("email", "demo@deals.example").commit();
		LoginActivity login = loginScreen(null);
		Screens.waitFor(() -> !Screens.settings().contains("token"));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void continueWithoutLogin() throws Exception {
		LoginActivity login = loginScreen(null);
		Screens.tap(login, R.id.buttonContinueUnlogged);
		// No waiting is needed here: the deals screen starts on the tap itself, without a backend
		// request.
		assertEquals(DealsActivity.class.getName(),
				shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertFalse(Screens.settings().contains("token"));
	}

	@Test
	public void registrationLogsIn() throws Exception {
		LoginActivity login = loginScreen(null);
		Screens.tap(login, R.id.buttonRegistration);
		RegistrationActivity registration = Screens.next(login, RegistrationActivity.class);
		// nanoTime keeps the address unique against the shared stub.
		String email = "new" + System.nanoTime() + "@deals.example";
		// The name and password contain non-ASCII letters, and the second half checks they reach
		// the server unchanged.
		Screens.type(registration, R.id.name, "Peter Ďurčo");
		Screens.type(registration, R.id.email, email);
		Screens.type(registration, R.id.emailCheck, email);
		Screens.type(registration, R.id.password, "Smrek-ž77");
		Screens.type(registration, R.id.passwordCheck, "Smrek-ž77");
		Screens.tap(registration, R.id.buttonRegistrate);
		assertEquals(DealsActivity.class.getName(), Screens.nextIntent(registration).getComponent().getClassName());
		assertEquals(email, Screens.settings().getString("email", null));
		assertEquals("Peter Ďurčo", Screens.settings().getString("name", null));
		assertTrue(Screens.settings().contains("token"));

		// the letters arrive as typed: a look-alike password is refused, and a login gets the name back
		Screens.settings().edit().clear().commit();
		login = loginScreen(null);
		// š differs from ž only by its accent mark, so an exact comparison must refuse it.
		logInOn(login, email, "Smrek-š77");
		Screens.toast(login, R.string.login_error);
		logInOn(login, email, "Smrek-ž77");
		Screens.nextIntent(login);
		assertEquals("Peter Ďurčo", Screens.settings().getString("name", null));
	}

	@Test
	public void registrationErrors() throws Exception {
		String taken = Screens.newAccount("Taken");
		Screens.settings().edit().clear().commit();
		RegistrationActivity registration = Robolectric.setupActivity(RegistrationActivity.class);
		// Fields keep their text between taps, so each step below changes only what the next error
		// needs: missing fields, then a mismatched check address, then a taken address, then an
		// invalid one.
		Screens.type(registration, R.id.name, "Bob");
		Screens.tap(registration, R.id.buttonRegistrate);
		Screens.toast(registration, R.string.missing_fields);
		Screens.type(registration, R.id.email, taken);
		Screens.type(registration, R.id.emailCheck, "other@deals.example");
		Screens.type(registration, R.id.password, "pass1");
		Screens.type(registration, R.id.passwordCheck, "pass1");
		Screens.tap(registration, R.id.buttonRegistrate);
		Screens.toast(registration, R.string.not_matching_emails);
		Screens.type(registration, R.id.emailCheck, taken);
		Screens.tap(registration, R.id.buttonRegistrate);
		Screens.toast(registration, R.string.email_already_registred);
		Screens.type(registration, R.id.email, "not-an-address");
		Screens.type(registration, R.id.emailCheck, "not-an-address");
		Screens.tap(registration, R.id.buttonRegistrate);
		Screens.toast(registration, R.string.email_doesnt_exist);
		assertFalse(Screens.settings().contains("token"));
		assertNull(shadowOf(registration).getNextStartedActivity());
	}

	@Test
	public void resetPasswordThenLogInWithTheNewOne() throws Exception {
		String email = Screens.newAccount("Forgetful");
		Screens.settings().edit().clear().commit();
		LoginActivity login = loginScreen(null);
		Screens.tap(login, R.id.forgotPassword);
		ForgottenPasswordActivity forgotten = Screens.next(login, ForgottenPasswordActivity.class);
		Screens.type(forgotten, R.id.email, email);
		Screens.tap(forgotten, R.id.buttonConfirm);
		VerificationActivity verification = Screens.next(forgotten, VerificationActivity.class);

		Screens.type(verification, R.id.verificationCode, "wrong");
		Screens.tap(verification, R.id.buttonConfirm);
		Screens.toast(verification, R.string.verification_failed);
		// Takes the code the stub issued for this address, so the confirmation succeeds.
		Screens.type(verification, R.id.verificationCode, BackendStub.verificationCode(email));
		Screens.tap(verification, R.id.buttonConfirm);
		NewPasswordActivity newPassword = Screens.next(verification, NewPasswordActivity.class);

		Screens.type(newPassword, R.id.newPassword, "fresh2");
		Screens.type(newPassword, R.id.passwordCheck, "fresh3");
		Screens.tap(newPassword, R.id.buttonConfirm);
		Screens.toast(newPassword, R.string.not_matching_passwords);
		Screens.type(newPassword, R.id.passwordCheck, "fresh2");
		Screens.tap(newPassword, R.id.buttonConfirm);
		Screens.toast(newPassword, R.string.change_password_successful);
		// After a successful change the new-password screen closes itself.
		assertTrue(newPassword.isFinishing());

		// The original login screen is still open, so it takes the new password directly.
		logInOn(login, email, "fresh2");
		assertEquals(DealsActivity.class.getName(), Screens.nextIntent(login).getComponent().getClassName());
	}

	@Test
	public void unknownEmailGetsNoVerificationCode() throws Exception {
		ForgottenPasswordActivity forgotten = Robolectric.setupActivity(ForgottenPasswordActivity.class);
		Screens.type(forgotten, R.id.email, "nobody@deals.example");
		Screens.tap(forgotten, R.id.buttonConfirm);
		Screens.toast(forgotten, R.string.unregistered_email);
	}

	@Test
	public void logOutEndsTheLoginAndGoesBackToTheLoginScreen() throws Exception {
		String email = Screens.newAccount("Leaving");
		String token = Screens.settings().getString("token", null);
		// Opens the deals screen with the login stored by newAccount, so the logout option has a
		// session to end.
		DealsActivity deals = Robolectric.setupActivity(DealsActivity.class);
		Screens.tap(deals, R.id.buttonBack);
		AlertDialog logout = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Confirms logout with the dialog's positive button.
		logout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.waitFor(deals::isFinishing);
		// Result 1 is the value that, as the first test shows, keeps the login screen open.
		assertEquals(1, shadowOf(deals).getResultCode());
		assertFalse(Screens.settings().contains("token"));
		assertFalse(Screens.settings().contains("email"));

		// the server ended the old token too: renewing it is refused
		Screens.settings().edit().putString("token", token).putString("email", email).commit();
		// The old token and email are restored, so the login screen tries to renew them; the token
		// is removed because the server refuses it.
		LoginActivity login = loginScreen(null);
		Screens.waitFor(() -> !Screens.settings().contains("token"));
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
