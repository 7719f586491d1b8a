package sk.zenrolia.android_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shop.BackendStub;
import sk.zenrolia.R;
import sk.zenrolia.android_application.communication.RequestTask;
import sk.zenrolia.android_application.communication.requests.Request;

/**
 * Drives the app's screens as a user does: taps, typing, and waiting for the backend's answers,
 * which arrive on the main looper.
 */
public class Screens {

	public static final String PASSWORD = "secret1";
	private static final AtomicInteger accounts = new AtomicInteger();

	public static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
	}

	/**
	 * Registers a new account through the registration screen, as the login screen opens it for a
	 * caller; the account is then logged in. Returns its e-mail; its password is PASSWORD.
	 */
	public static String newAccount(String name) throws Exception {
		BackendStub.start();
		String email = "user" + System.nanoTime() + accounts.incrementAndGet() + "@deals.example";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class)
				.setAction(RegistrationActivity.REGISTRATE_AND_RETURN_ACTION);
		Activity registration = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
		type(registration, R.id.name, name);
		type(registration, R.id.email, email);
		type(registration, R.id.emailCheck, email);
		type(registration, R.id.password, PASSWORD);
		type(registration, R.id.passwordCheck, PASSWORD);
		tap(registration, R.id.buttonRegistrate);
		waitFor(registration::isFinishing);
		return email;
	}

	/** Logs in through the login screen opened with ACTION_LOGIN; the login lands in settings(). */
	public static void logIn(String email, String password) throws Exception {
		BackendStub.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.setAction("ACTION_LOGIN");
		Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		type(login, R.id.email, email);
		type(login, R.id.password, password);
		tap(login, R.id.buttonLogin);
		waitFor(login::isFinishing);
	}

	/** Runs the main looper until the condition holds, for at most 15 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** The answer to a request run through RequestTask. */
	public static class Answer {
		public String body;
		public int status;
		private boolean arrived;
	}

	/** Runs a request through RequestTask, as the activities run it, and waits for its answer. */
	public static Answer run(Request request) throws Exception {
		final Answer answer = new Answer();
		RequestTask task = new RequestTask();
		task.setResponseActivity((response, r, statusCode) -> {
			answer.body = response;
			answer.status = statusCode;
			answer.arrived = true;
		});
		task.execute(request);
		waitFor(() -> answer.arrived);
		return answer;
	}

	/** Waits for the screen that the activity starts next, checks its class and opens it. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
		Intent intent = nextIntent(from);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static Intent nextIntent(final Activity from) throws Exception {
		final Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		return intent[0];
	}

	/** Waits until a toast shows this string. */
	public static void toast(Activity activity, int stringId) throws Exception {
		final String text = activity.getString(stringId);
		waitFor(() -> ShadowToast.showedToast(text));
	}

	public static void tap(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Every shown text of a screen, one a line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			sb.append(tv.getText().length() > 0 ? tv.getText() : "[" + tv.getHint() + "]").append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
