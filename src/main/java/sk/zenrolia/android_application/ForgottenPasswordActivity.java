package sk.zenrolia.android_application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import sk.zenrolia.R;
import sk.zenrolia.android_application.communication.RequestTask;
import sk.zenrolia.android_application.communication.RequestingActivity;
import sk.zenrolia.android_application.communication.requests.ForgottenPasswordRequest;
import sk.zenrolia.android_application.communication.requests.Request;

/**
 * Represents the first step for a forgotten password.
 * User inputs his email address and then continues
 * to the verification step.
 */
public class ForgottenPasswordActivity extends Activity implements RequestingActivity {
	
	private ProgressDialog progressDialog;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotten_password);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    /**
     * Nothing is sent while offline. The email text is passed to the request without any check.
     */
    public void onClick(View v) {
    	switch (v.getId()) {
    		case R.id.buttonBack:
    			finish();
    			break;
    		case R.id.buttonConfirm:
    			if (isOnline()) {
    				createProgressDialog(getString(R.string.loading));
    				EditText emailText = (EditText) findViewById(R.id.email);
    				String email = emailText.getText().toString();
    				Request request = new ForgottenPasswordRequest(email);
    		        RequestTask task = new RequestTask();
    		        task.setResponseActivity(this);
    		        task.execute(request);
    			} else {
    				Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
    			}
    			break;
    	}
    }
    
    /**
	 * Implements RequestingActivity. If the request was successful
	 * open the verification activity, provide user with the feedback if not.
	 */
	@Override
	public void receiveResponse(String response, Request request, int statusCode) {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		
		if (request instanceof ForgottenPasswordRequest) {
			if (statusCode == 200) {
				// Go to the verification activity
				Intent intent = new Intent(this, VerificationActivity.class);
				// The email is taken from the request rather than the field, so it matches what
				// was sent.
				intent.putExtra("email", ((ForgottenPasswordRequest)request).getEmail());
				startActivityForResult(intent, 1);
				// This screen closes right away, so the verification step does not return here,
				// and Back from it skips this screen.
				finish();
			}
			else if (statusCode == 401) {
				// E-mail is not registered
				Toast.makeText(this, getString(R.string.unregistered_email), Toast.LENGTH_LONG).show();
			}
			else {
				// Something bad and unknown happened
				Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Create new indeterminate Progress Dialog
	 * @param message Message of the dialog
	 */
	private void createProgressDialog(String message) {
		// A dialog that is still showing is reused, so a second tap does not stack dialogs.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, null, message);
			progressDialog.setCancelable(true);
		}
	}
	
	/**
	 * Tests Internet connection of the device.
	 * @return True if there is available connection, false if not
	 */
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
		    return true;
		}
		return false;
	}
}
