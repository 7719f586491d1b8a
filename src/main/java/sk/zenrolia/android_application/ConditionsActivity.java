/*
 * Shows the terms-and-conditions page from a fixed URL in a zoomable full-screen WebView, with an
 * animated progress bar until a page finishes loading. The inner WebClient keeps followed links
 * inside the WebView. The back button closes the screen. The vouchers button opens
 * VouchersActivity only when a "token" key exists in the "settings" preferences; otherwise a toast
 * tells the user they are not authorised.
 */
package sk.zenrolia.android_application;

import android.app.Activity;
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

public class ConditionsActivity extends Activity {
	
	private final String PREFERENCES = "settings";
	
	private final String CONDITIONS_URL = "https://www.shop.example/components/com_enmasse/theme/apollo_blue/tmpl/term.php?artId=58";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conditions);
		// Hide the status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		WebView pageView = (WebView) findViewById(R.id.webView);
		pageView.getSettings().setBuiltInZoomControls(true);

		// The client is set before loadUrl, so the first page's onPageFinished reaches it and
		// hides the spinner.
		pageView.setWebViewClient(new WebClient());

		pageView.loadUrl(CONDITIONS_URL);

		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		progress.startAnimation(AnimationUtils.loadAnimation(this,
				R.anim.custom_progress_bar));
	}
	
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.buttonBack:
			finish();
			break;
		case R.id.buttonVouchers:
			SharedPreferences settings = getSharedPreferences(
					PREFERENCES, MODE_PRIVATE);
			// Checks only that the key exists, so a stored empty token still counts and opens the
			// vouchers screen.
			if (settings.contains("token")) {
				Intent vouchersIntent = new Intent(this,
						VouchersActivity.class);
				startActivityForResult(vouchersIntent, 1);
			} else {
				Toast.makeText(this,
						getString(R.string.unauthorized_vouchers),
						Toast.LENGTH_LONG).show();
			}
			break;

		default:
			break;
		}
	}
	
	public class WebClient extends WebViewClient {

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Runs for every finished page, including pages reached through links. Repeating the show
		 * and hide calls leaves the same state each time.
		 */
		public void onPageFinished(WebView view, String url) {
			WebView pageView = (WebView) findViewById(R.id.webView);
			pageView.setVisibility(View.VISIBLE);
			ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
			progress.clearAnimation();
			progress.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}

		/**
		 * Returning true after loading the URL here keeps navigation inside this WebView.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			view.loadUrl(url);
			return true;
		}
	}
}
