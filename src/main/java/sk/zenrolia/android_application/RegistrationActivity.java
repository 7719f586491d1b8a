/*
 * Registers a new user and saves the returned token as the login the rest of the app reads.
 * onClick checks that all five fields are filled and that the email and password pairs match, then
 * sends a RegistrationRequest through a RequestTask, whose answer arrives in receiveResponse. On
 * success the email, name and token are committed to the "settings" preferences. Then either the
 * activity returns RESULT_OK to its caller, when started with REGISTRATE_AND_RETURN_ACTION, or it
 * opens DealsActivity and relays that screen's result code when it returns.
 */
package sk.zenrolia.android_application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.zenrolia.R;
import sk.zenrolia.android_application.communication.RequestTask;
import sk.zenrolia.android_application.communication.RequestingActivity;
import sk.zenrolia.android_application.communication.requests.RegistrationRequest;
import sk.zenrolia.android_application.communication.requests.Request;

/**
 * Implements registration activity. Used for new user registration.
 */
public class RegistrationActivity extends Activity implements RequestingActivity {
    /**
     * These result codes are this screen's own: inside this class RESULT_OK is 1 and hides
     * Activity.RESULT_OK, so callers must compare against RegistrationActivity's constants.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_CANCEL = -1;

    /**
     * Intent action that makes a successful registration finish and return to the caller instead
     * of opening the deals list.
     */
    public static final String REGISTRATE_AND_RETURN_ACTION = "REGISTRATE_AND_RETURN_ACTION";

    /**
     * Same preferences file OrderActivity reads the token, name and email from.
     */
    private final String PREFERENCES = "settings";

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
    }

    public void onClick(View v) {
        switch (v.getId()) {
            // Back button pressed
            case R.id.buttonBack:
                // The back button always reports RESULT_CANCEL, unlike onBackPressed, which does
                // so only for the return action.
                setResult(RESULT_CANCEL);
                finish();
                break;
            // Register button pressed
            case R.id.buttonRegistrate:
                // Connectivity is checked before any field, so offline users see only the
                // connection message.
                if (isOnline()) {
                    EditText nameText = (EditText) findViewById(R.id.name);
                    EditText emailText = (EditText) findViewById(R.id.email);
                    EditText emailCheckText = (EditText) findViewById(R.id.emailCheck);
                    EditText passwordText = (EditText) findViewById(R.id.password);
                    EditText passwordCheckText = (EditText) findViewById(R.id.passwordCheck);

                    String name = nameText.getText().toString();
                    String email = emailText.getText().toString();
                    String emailCheck = emailCheckText.getText().toString();
                    String password = passwordText.getText().toString();
                    String passwordCheck = passwordCheckText.getText().toString();

                    // Checking if all field are fully filled in
                    if (name.length() == 0 ||
                            email.length() == 0 ||
                            emailCheck.length() == 0 ||
                            password.length() == 0 ||
                            passwordCheck.length() == 0) {

                        // An empty field wins over a mismatch; the email pair is checked before
                        // the password pair, so only the first problem found is reported.
                        Toast.makeText(this, getString(R.string.missing_fields), Toast.LENGTH_LONG).show();

                   // Checking if the email and emailCheck fields match
                    } else if (!email.equals(emailCheck)) {
                        Toast.makeText(this, getString(R.string.not_matching_emails), Toast.LENGTH_LONG).show();

                    // Checking if the password and passwordCheck fields match
                    } else if (!password.equals(passwordCheck)) {
                        Toast.makeText(this, getString(R.string.not_matching_passwords), Toast.LENGTH_LONG).show();

                    } else {
                        // Unlike OrderActivity this dialog can be cancelled; the request keeps
                        // running and receiveResponse still handles its answer.
                        createProgressDialog(getString(R.string.registrating));
                        RegistrationRequest request = new RegistrationRequest(name, email, password);
                        RequestTask task = new RequestTask();
                        task.setResponseActivity(RegistrationActivity.this);
                        task.execute(request);
                    }

                } else Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void receiveResponse(String response, Request request, int statusCode) {
        // Removing the progress dialog
        if (progressDialog != null)
            progressDialog.dismiss();

        // Parsing the response
        if (request instanceof RegistrationRequest) {
            if (statusCode == 200) {
                // Any status other than 200 gets the generic registration error; with a 200, the
                // parser decides and shows its own messages.
                if (parseRegistrationResponse((RegistrationRequest) request, response)) {

                    Toast.makeText(this, getString(R.string.registration_successful), Toast.LENGTH_LONG).show();
                    String action = getIntent().getAction();

                    // A null action, as from a plain launch, takes the deals-list path.
                    if (action != null && action.equals(REGISTRATE_AND_RETURN_ACTION)) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        // Started with request code 1, which onActivityResult watches for.
                        final Intent intent = new Intent(this, DealsActivity.class);
                        startActivityForResult(intent, 1);
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.registration_error), Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Passes the deals screen's result code straight back to this activity's caller and
        // closes, so registration does not remain on the back stack.
        if (requestCode == 1) {
            setResult(resultCode);
            finish();
        }
    }

    // Creating progress dialog
    private void createProgressDialog(String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, null, message);
            // Cancellable here, so the user can dismiss the wait while the request is still
            // running.
            progressDialog.setCancelable(true);
        }
    }

    // Parsing the response
    private boolean parseRegistrationResponse(RegistrationRequest request, String response) {
        boolean success = false;
        if (response == null) {
            Toast.makeText(this, getString(R.string.registration_error), Toast.LENGTH_LONG).show();
        } else
            try {
                JSONObject result = new JSONObject(response);
                String token;
                // A token means success; otherwise "error_code" is read as an array whose first
                // element picks the message: 1 for an already registered email, 2 for an email
                // that does not exist, anything else generic.
                if (result.has("auth_token")) {
                    token = result.getString("auth_token");
                } else {
                    if (result.has("error_code")) {
                        JSONArray array = result.getJSONArray("error_code");
                        int errorCode = array.getInt(0);

                        if (errorCode == 1) {
                            Toast.makeText(this, getString(R.string.email_already_registred), Toast.LENGTH_LONG).show();
                            return success;
                        } else if (errorCode == 2) {
                            Toast.makeText(this, getString(R.string.email_doesnt_exist), Toast.LENGTH_LONG).show();
                            return success;
                        } else {
                            Toast.makeText(this, getString(R.string.registration_error), Toast.LENGTH_LONG).show();
                            return success;
                        }
                    }
                    // Reached when neither "auth_token" nor "error_code" is present.
                    Toast.makeText(this, getString(R.string.registration_error), Toast.LENGTH_LONG).show();
                    return success;
                }

                SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // Stores the values that were sent in the request, not anything echoed by the
                // server.
                editor.putString("email", request.getEmail());
                editor.putString("name", request.getName());
                editor.putString("token", token);
                // commit writes synchronously, so the token is stored before success is reported
                // and the next screen can read it at once.
                editor.commit();
                success = true;
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.registration_error), Toast.LENGTH_LONG).show();
            }
        return success;
    }

    // Checking if there is network connection
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public void onBackPressed() {
        // Only the return action gets an explicit RESULT_CANCEL; a plain launch just finishes
        // without setting a result.
        String action = getIntent().getAction();
        if (action != null && action.equals(REGISTRATE_AND_RETURN_ACTION)) {
            setResult(RESULT_CANCEL);
        }
        finish();
    }
}
