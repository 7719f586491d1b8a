/*
 * Final step for a forgotten password. It checks that the two entries are filled and equal, then
 * posts the password with the token and e-mail taken from the starting intent. receiveResponse
 * closes the screen on status 200 and otherwise leaves it open for another try.
 */
package sk.zenrolia.android_application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import sk.zenrolia.R;
import sk.zenrolia.android_application.communication.RequestTask;
import sk.zenrolia.android_application.communication.RequestingActivity;
import sk.zenrolia.android_application.communication.requests.NewPasswordRequest;
import sk.zenrolia.android_application.communication.requests.Request;

/**
 * Last step for a forgotten password: sets the new password with the token and e-mail that
 * VerificationActivity hands on, then goes back to the login screen.
 */
public class NewPasswordActivity extends Activity implements RequestingActivity {
	private ProgressDialog progressDialog;
	private String token;
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_password);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		// Read once here; if an extra is absent, the request is sent with null in its place.
		token = getIntent().getStringExtra("token");
		email = getIntent().getStringExtra("email");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBack:
			finish();
			break;
		case R.id.buttonConfirm:
			String password = ((EditText) findViewById(R.id.newPassword)).getText().toString();
			String passwordCheck = ((EditText) findViewById(R.id.passwordCheck)).getText().toString();
			// Checked in this order, so an empty field shows missing_fields even when the entries
			// also differ.
			if (password.length() == 0 || passwordCheck.length() == 0) {
				Toast.makeText(this, getString(R.string.missing_fields), Toast.LENGTH_LONG).show();
			} else if (!password.equals(passwordCheck)) {
				Toast.makeText(this, getString(R.string.not_matching_passwords), Toast.LENGTH_LONG).show();
			} else if (isOnline()) {
				// A dialog already showing is reused. Cancelling it only hides it, and the running
				// request's answer is still handled.
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(this, null, getString(R.string.loading));
					progressDialog.setCancelable(true);
				}
				// A new task and request for each tap, since an AsyncTask runs only once.
				RequestTask task = new RequestTask();
				task.setResponseActivity(this);
				task.execute(new NewPasswordRequest(token, email, password));
			} else {
				Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	@Override
	public void receiveResponse(String response, Request request, int statusCode) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (request instanceof NewPasswordRequest) {
			// Only 200 counts as success. Any other status shows the failure text and keeps the
			// entries for another try.
			if (statusCode == 200) {
				Toast.makeText(this, getString(R.string.change_password_successful), Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(this, getString(R.string.change_password_unsuccessful), Toast.LENGTH_LONG).show();
			}
		}
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}
}
