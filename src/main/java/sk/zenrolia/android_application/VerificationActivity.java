/*
 * Lets the user confirm a verification code for the email passed as an Intent extra. The entered
 * code is sent as a VerificationRequest through a RequestTask, and the result comes back through
 * receiveResponse. That callback closes the progress dialog. On status 200 with an auth_token in
 * the JSON body, it passes token and email to NewPasswordActivity and finishes. Status 401 and
 * other outcomes show toasts and keep the screen open. The token field carries the value from
 * parseVerificationResponse into the Intent.
 */
package sk.zenrolia.android_application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import sk.zenrolia.R;
import sk.zenrolia.android_application.communication.RequestTask;
import sk.zenrolia.android_application.communication.RequestingActivity;
import sk.zenrolia.android_application.communication.requests.Request;
import sk.zenrolia.android_application.communication.requests.VerificationRequest;

public class VerificationActivity extends Activity implements RequestingActivity {
	private ProgressDialog progressDialog;
	private String token = "";
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verification);

		// fullscreen
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		// The email is used both in the request and for the next screen; it is null if the extra
		// was not supplied.
		email = getIntent().getStringExtra("email");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBack:
			finish();
			break;
		case R.id.buttonConfirm:
			// Without an active connection no dialog is shown and no request is sent.
			if(isOnline()) {
				// vytvor progress dialog
				createProgressDialog(getString(R.string.loading));
				// verification request
				EditText editViewVerificationCode = (EditText) findViewById(R.id.verificationCode);
				String verificationCode = editViewVerificationCode.getText().toString();
				VerificationRequest request = new VerificationRequest(email, verificationCode);

				// odosli request
				RequestTask requestTask = new RequestTask();
				// Registering this activity before execute lets the task deliver its result to
				// receiveResponse.
				requestTask.setResponseActivity(this);
				requestTask.execute(request);
			}
			else {
				// zobraz toast
				Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
			}
			break;
		}
	}

	@Override
	public void receiveResponse(String response, Request request, int statusCode) {
		// zrus progress dialog
		if(progressDialog != null) {
			progressDialog.dismiss();
		}

		// Responses to any other request type are ignored, though the dialog is still dismissed
		// above.
		if(request instanceof VerificationRequest) {
			// verification uspesna
			if(statusCode == 200) {
				// vyparsuj json
				if(parseVerificationResponse((VerificationRequest) request, response)) {
					// go to new password activity
					Intent intentNewPassword = new Intent(this, NewPasswordActivity.class);
					intentNewPassword.putExtra("token", token);
					intentNewPassword.putExtra("email", email);
					startActivityForResult(intentNewPassword, 1);	
					finish();
				}
			}
			// verification fail
			else if(statusCode == 401) {
				Toast.makeText(this, getString(R.string.verification_failed), Toast.LENGTH_LONG).show();
			}
			// verification error
			else {
				Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
			}
		}
	}

	private void createProgressDialog(String msg) {
		// No second dialog is created while one is showing. The dialog is cancelable, so the user
		// can dismiss it before the response arrives.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, null, msg);
			progressDialog.setCancelable(true);
		}
	}

	private boolean parseVerificationResponse(VerificationRequest request, String response) {
		// Returns true only when the body is JSON containing auth_token. A null body, a missing
		// key or malformed JSON each return false after an unexpected_error toast.
		boolean ok = true;
		if(response == null) {
			ok = false;
			Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
		}
		else {
			try {
				JSONObject obj = new JSONObject(response);
				if(obj.has("auth_token")) {
					token = obj.getString("auth_token");
				}
				else {
					ok = false;
					Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ok = false;
				Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
			}
		}
		
		return ok;
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Checks only that an active network is connected, not that the server can be reached.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
}
