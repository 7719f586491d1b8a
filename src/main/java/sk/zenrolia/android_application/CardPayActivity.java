/*
 * Shows a card-payment page for an order. On creation it reads "vs" and "priceEUR" from the
 * launching intent and the stored token and email from the "settings" preferences, then builds a
 * CardPayRequest and runs it through a RequestTask that calls back receiveResponse. A 200 response
 * is HTML rendered into the WebView. A 401 sends the user to LoginActivity, and onActivityResult
 * repeats the same request when login returns result code 1. Any other code hides the progress bar
 * and shows an error toast. The inner WebClient keeps navigation inside the WebView and reveals it
 * when a page finishes; a URL containing "view=thankMobile" opens VouchersActivity and closes this
 * screen.
 */
package sk.zenrolia.android_application;

import org.apache.http.HttpStatus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import sk.zenrolia.R;
import sk.zenrolia.android_application.communication.RequestTask;
import sk.zenrolia.android_application.communication.RequestingActivity;
import sk.zenrolia.android_application.communication.requests.CardPayRequest;
import sk.zenrolia.android_application.communication.requests.Request;

public class CardPayActivity extends Activity implements RequestingActivity {
	
	/**
	 * Kept as fields, not read once in onCreate, so onActivityResult can rebuild the same request
	 * after a login.
	 */
	private String vs;
	private String priceEUR;
	
	private final String PREFERENCES = "settings";
	
	/**
	 * Request code passed to startActivityForResult for the login screen and matched again in
	 * onActivityResult.
	 */
	private static final int LOGIN_REQUEST = 10;
	
	public static final String FROM_PAYGATE = "from.paygate";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardpay);
        // Hide the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        vs = getIntent().getStringExtra("vs");
        priceEUR = getIntent().getStringExtra("priceEUR");
        
        WebView pageView = (WebView)findViewById(R.id.webView);
        pageView.getSettings().setBuiltInZoomControls(true);
        
        pageView.setWebViewClient(new WebClient(this));
        
        ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
		progress.startAnimation(
		AnimationUtils.loadAnimation(this,R.anim.custom_progress_bar)	
		);
        
        // Missing values fall back to empty strings and are sent as they are; if the request comes
        // back with 401, receiveResponse routes the user to login.
        SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        String token = settings.getString("token", "");
        String email = settings.getString("email", "");
        CardPayRequest request = new CardPayRequest(token, email, vs, priceEUR);
        RequestTask task = new RequestTask();
        // Registers this activity as the receiver, so the result arrives in receiveResponse with
        // the original request and its HTTP status.
        task.setResponseActivity(this);
        task.execute(request);
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonBack:
			showCancelDialog();
			break;

		default:
			break;
		}
	}
	
	/**
	 * The dialog can be dismissed by tapping outside it. Yes dismisses it and finishes the
	 * activity, abandoning the payment page; No only dismisses it and keeps the page.
	 */
	public void showCancelDialog() {
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	 
		// set title
		alertDialogBuilder.setTitle(getString(R.string.cancel_payment));
 
		// set dialog buttons
		alertDialogBuilder
			.setCancelable(true)
			.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
					finish();
				}
			  })
			.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.dismiss();
				}
			});
 
			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();
 
			// show it
			alertDialog.show();
	}
	
	@Override
	public void onBackPressed() {
	   showCancelDialog();
	}

	@Override
	public void receiveResponse(String response, Request request,
			int statusCode) {
		// Only CardPayRequest responses are handled; any other request type is ignored.
		if (request instanceof CardPayRequest) {
			switch (statusCode) {
			case HttpStatus.SC_OK:
				
				WebView pageView = (WebView)findViewById(R.id.webView);
		        // Renders the response body as HTML from a string. The progress bar keeps spinning
		        // until WebClient.onPageFinished hides it.
		        pageView.loadDataWithBaseURL(null, response, "text/html", "utf-8", null);
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				Toast.makeText(this, getString(R.string.unauthorized), Toast.LENGTH_LONG)
				.show();
				// Started for a result, so a successful login comes back to onActivityResult and
				// the payment request is retried.
				Intent loginIntent = new Intent(this, LoginActivity.class);
				loginIntent.setAction("ACTION_LOGIN");
				startActivityForResult(loginIntent, LOGIN_REQUEST);
				break;
			default:
				// No page will load in this case, so onPageFinished never runs; the spinner has to
				// be stopped and hidden here.
				ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
				progress.clearAnimation();
				progress.setVisibility(View.GONE);
				Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG)
						.show();
				break;
			}
		}
	}
	
	/**
	 * A non-static inner class, so it can call the activity's findViewById, startActivity and
	 * finish.
	 */
	public class WebClient extends WebViewClient {

		private Context context = null;
		
		public WebClient(Context context){
			this.context = context;
		}
		
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		public void onPageFinished(WebView view, String url) {
			// Looks up the activity's WebView by id rather than using the view argument; both
			// refer to the same widget here.
			WebView pageView = (WebView)findViewById(R.id.webView);
			pageView.setVisibility(View.VISIBLE);
			ProgressBar progress = (ProgressBar)findViewById(R.id.progress);
			progress.clearAnimation();
			progress.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
		
		/**
		 * Loading the URL itself and returning true keeps every link inside this WebView instead
		 * of passing it to another app.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {			
			
			// payment finished, show the vouchers
			if (url.contains("view=thankMobile")) {
				Intent vouchersIntent = new Intent(context, VouchersActivity.class);
				startActivity(vouchersIntent);
				finish();
			}
			
			view.loadUrl(url);
			return true;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOGIN_REQUEST) {
			// Only result code 1 triggers a retry; any other result leaves the screen as it is,
			// with no new request.
			if (resultCode == 1) {
				// Token and email are read again rather than reused, so any values stored while
				// LoginActivity ran are used.
				SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
				String token = settings.getString("token", "");
				String email = settings.getString("email", "");
				CardPayRequest request = new CardPayRequest(token, email, vs, priceEUR);
				RequestTask task = new RequestTask();
				task.setResponseActivity(this);
				task.execute(request);
			}
		}
	}
}
