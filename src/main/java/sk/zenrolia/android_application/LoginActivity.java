/*
 * Lets the user log in with e-mail and password or through Facebook, and on a plain start renews a
 * stored token without any input. Each network call goes through sendRequest, which keeps the
 * current request in a field and shows one shared progress dialog. RequestTask hands the answer to
 * receiveResponse, which drops cancelled requests and routes the rest to receiveLogin or to the
 * renewal branch. storeLogin is the only method that writes the token, e-mail and name.
 * onActivityResult decides from the deals or registration result whether this screen stays or
 * closes.
 */
package sk.zenrolia.android_application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

import sk.zenrolia.R;
import sk.zenrolia.android_application.communication.RequestTask;
import sk.zenrolia.android_application.communication.RequestingActivity;
import sk.zenrolia.android_application.communication.requests.FacebookLoginRequest;
import sk.zenrolia.android_application.communication.requests.LoginRequest;
import sk.zenrolia.android_application.communication.requests.Request;
import sk.zenrolia.android_application.communication.requests.UpdateTokenRequest;

/**
 * Logs the user in by e-mail and password or through Facebook, and stores the token, e-mail and
 * name in the "settings" preferences. Started with ACTION_LOGIN it returns result 1 to its caller
 * after a login; otherwise it opens the deals, and renews a stored token at once.
 */
public class LoginActivity extends Activity implements RequestingActivity {

	/**
	 * Name of the preferences file holding the keys token, email and name; onCreate, storeLogin
	 * and the 401 branch all open it by this name.
	 */
	private final String PREFERENCES = "settings";
	/**
	 * Intent action a caller sets to get a login and result 1 back instead of the deals screen;
	 * isLoginAction compares the starting intent's action with it.
	 */
	private static final String ACTION_LOGIN = "ACTION_LOGIN";
	/**
	 * Request codes that onActivityResult tells apart: the deals screen is opened with 1 and
	 * registration with 2.
	 */
	private static final int DEALS_REQUEST = 1;
	private static final int REGISTRATION_REQUEST = 2;

	/**
	 * Shared by every request: sendRequest creates a dialog only when none is showing, and
	 * receiveResponse dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * The request behind the progress dialog; cancelling the dialog cancels it.
	 */
	private Request request;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		// A stored login is renewed, unless a caller asked for a new login.
		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		// Both keys must be stored, so once a 401 has removed the token the form shows instead of
		// another renewal. Offline, nothing is sent and the form stays. A start with ACTION_LOGIN
		// always asks for a new login.
		if (!isLoginAction() && settings.contains("token") && settings.contains("email") && isOnline()) {
			sendRequest(new UpdateTokenRequest(settings.getString("token", ""),
					settings.getString("email", "")));
		}
	}

	/**
	 * Handles the screen's button taps by view id; ids not listed here do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonLogin:
			String email = ((EditText) findViewById(R.id.email)).getText().toString();
			String password = ((EditText) findViewById(R.id.password)).getText().toString();
			// Only empty fields are refused; spaces count as input and are sent as typed.
			if (email.length() == 0 || password.length() == 0) {
				Toast.makeText(this, getString(R.string.missing_fields), Toast.LENGTH_LONG).show();
			} else if (isOnline()) {
				sendRequest(new LoginRequest(email, password));
			} else {
				Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.buttonLoginFacebook:
			if (isOnline()) {
				loginWithFacebook();
			} else {
				Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.buttonContinueUnlogged:
			// Opened for a result, so onActivityResult decides whether this screen stays when the
			// deals screen closes.
			startActivityForResult(new Intent(this, DealsActivity.class), DEALS_REQUEST);
			break;
		case R.id.buttonRegistration:
			Intent intent = new Intent(this, RegistrationActivity.class);
			// Under ACTION_LOGIN, registration is told to return, so onActivityResult can pass
			// result 1 on to this screen's caller.
			if (isLoginAction()) {
				intent.setAction(RegistrationActivity.REGISTRATE_AND_RETURN_ACTION);
			}
			startActivityForResult(intent, REGISTRATION_REQUEST);
			break;
		case R.id.forgotPassword:
			startActivity(new Intent(this, ForgottenPasswordActivity.class));
			break;
		}
	}

	/**
	 * Opens a Facebook session, asks for the user's id, name and e-mail, and sends them with the
	 * session's token to the server.
	 */
	private void loginWithFacebook() {
		// The true argument lets the Facebook login UI appear. Its result comes back through
		// onActivityResult, which passes it to the active session. The callback can run for
		// several states, and only an opened session goes on.
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					com.facebook.Request.newMeRequest(session, new com.facebook.Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							// A null user means the profile request failed; then nothing is sent
							// and no dialog shows.
							if (user != null) {
								sendRequest(new FacebookLoginRequest((String) user.getProperty("email"),
										session.getAccessToken(), user.getName(), user.getId()));
							}
						}
					}).executeAsync();
				}
			}
		});
	}

	private void sendRequest(Request request) {
		// Set before the task starts, so a cancel from the dialog reaches the request now running.
		this.request = request;
		// A dialog already showing, for example from a renewal still running, is kept instead of
		// stacking a second one.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, null, getString(R.string.logging_in));
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancelRequest();
				}
			});
		}
		RequestTask task = new RequestTask();
		task.setResponseActivity(this);
		task.execute(request);
	}

	/**
	 * Each request class has its own cancel and isCanceled, hence the casts; any other Request
	 * type keeps running. A cancelled request still answers, and receiveResponse then ignores it.
	 */
	private void cancelRequest() {
		if (request instanceof LoginRequest) {
			((LoginRequest) request).cancel();
		} else if (request instanceof FacebookLoginRequest) {
			((FacebookLoginRequest) request).cancel();
		} else if (request instanceof UpdateTokenRequest) {
			((UpdateTokenRequest) request).cancel();
		}
	}

	@Override
	public void receiveResponse(String response, Request request, int statusCode) {
		// Dismissed before the cancel check, so a cancelled request's late answer still clears the
		// dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (request instanceof LoginRequest) {
			if (!((LoginRequest) request).isCanceled()) {
				receiveLogin(((LoginRequest) request).getEmail(), response, statusCode);
			}
		} else if (request instanceof FacebookLoginRequest) {
			if (!((FacebookLoginRequest) request).isCanceled()) {
				receiveLogin(((FacebookLoginRequest) request).getEmail(), response, statusCode);
			}
		} else if (request instanceof UpdateTokenRequest) {
			if (!((UpdateTokenRequest) request).isCanceled()) {
				// A null e-mail keeps the stored one, since storeLogin writes the e-mail only when
				// one is given. A 200 without auth_token, or any status other than 200 and 401,
				// leaves the form as it is with no message.
				if (statusCode == 200 && storeLogin(null, response)) {
					startActivityForResult(new Intent(this, DealsActivity.class), DEALS_REQUEST);
				} else if (statusCode == 401) {
					// The stored token is no longer valid: the user logs in again here.
					SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
					// Only the token is removed. The e-mail stays, and onCreate skips renewal next
					// time because the token key is missing.
					editor.remove("token");
					editor.commit();
				}
			}
		}
	}

	/**
	 * Example: a 200 whose body has auth_token stores it and goes on. A 200 without the token, or
	 * a 401, shows login_error. Any other status, such as 500, shows unexpected_error.
	 */
	private void receiveLogin(String email, String response, int statusCode) {
		if (statusCode == 200 && storeLogin(email, response)) {
			if (isLoginAction()) {
				// Result 1 tells the caller that a login is now stored in the preferences.
				setResult(1);
				finish();
			} else {
				startActivityForResult(new Intent(this, DealsActivity.class), DEALS_REQUEST);
			}
		} else if (statusCode == 200 || statusCode == 401) {
			Toast.makeText(this, getString(R.string.login_error), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the token of the response, with the e-mail (when given) and the name (when the
	 * response has one). Returns false when the response holds no token.
	 */
	private boolean storeLogin(String email, String response) {
		// A null body means no answer came through, so nothing is stored.
		if (response == null) {
			return false;
		}
		try {
			JSONObject obj = new JSONObject(response);
			if (!obj.has("auth_token")) {
				return false;
			}
			SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
			editor.putString("token", obj.getString("auth_token"));
			if (email != null) {
				editor.putString("email", email);
			}
			if (obj.has("name")) {
				editor.putString("name", obj.getString("name"));
			}
			// commit writes before returning, so the deals screen opened next reads the new token.
			editor.commit();
			return true;
		} catch (JSONException e) {
			// A body that is not a JSON object falls through to false, with nothing stored.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passed on first and for every request code, so a Facebook login started by
		// loginWithFacebook can finish opening its session.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
		// Under ACTION_LOGIN, a registration ending with any result other than RESULT_OK leaves
		// this screen open for another try.
		if (requestCode == REGISTRATION_REQUEST && isLoginAction()) {
			if (resultCode == RegistrationActivity.RESULT_OK) {
				setResult(1);
				finish();
			}
		} else if (requestCode == DEALS_REQUEST || requestCode == REGISTRATION_REQUEST) {
			// Result 1 means logged out or left without a login: this screen stays. Registration
			// left by its back button stays here too.
			if (resultCode != 1 && !(requestCode == REGISTRATION_REQUEST
					&& resultCode == RegistrationActivity.RESULT_CANCEL)) {
				// Example: a deals result of 0 closes this screen as well.
				finish();
			}
		}
	}

	private boolean isLoginAction() {
		// The constant comes first, so an intent without an action gives false instead of
		// throwing.
		return ACTION_LOGIN.equals(getIntent().getAction());
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}
}
