/*
 * Shows payment-by-transfer details passed in the launching Intent: deal title, voucher count, EUR
 * and CZK prices, variable symbol and both account numbers. The click handler either closes the
 * screen or, when a login token is stored, replaces it with the vouchers list.
 */
package sk.zenrolia.android_application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import sk.zenrolia.R;

public class TransferActivity extends Activity {
	/**
	 * Name of the SharedPreferences file that is checked for a "token" key.
	 */
	private final String PREFERENCES = "settings";
	private String vs, priceEUR, priceCZK, accountEUR, accountCZK, title;
	private int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transfer);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);

		vs = this.getIntent().getStringExtra("vs");
		priceEUR = this.getIntent().getStringExtra("priceEUR");
		priceCZK = this.getIntent().getStringExtra("priceCZK");
		accountEUR = this.getIntent().getStringExtra("accountEUR");
		accountCZK = this.getIntent().getStringExtra("accountCZK");
		title = this.getIntent().getStringExtra("title");
		// A missing count extra is shown as 0.
		count = this.getIntent().getIntExtra("count", 0);
		
		TextView textViewTitle = (TextView) findViewById(R.id.dealTitle);
		textViewTitle.setText(title);
		
		TextView textViewCount = (TextView) findViewById(R.id.vouchersCount);
		textViewCount.setText(Integer.toString(count));
	
		TextView textViewPriceEUR = (TextView) findViewById(R.id.priceEuro);
		// Decimal points become commas for display, for example "12.50" is shown as "12,50 €".
		textViewPriceEUR.setText(priceEUR.replace(".", ",") + " €");
			
		TextView textViewPriceCZK = (TextView) findViewById(R.id.priceCzk);
		textViewPriceCZK.setText(priceCZK.replace(".", ",") + " Kč");
		
		TextView textViewVS = (TextView) findViewById(R.id.variableSymbol);
		textViewVS.setText(vs);
		
		TextView textViewAccountEUR = (TextView) findViewById(R.id.accountNumberEuro);
		textViewAccountEUR.setText(accountEUR);
		
		TextView textViewAccountCZK = (TextView) findViewById(R.id.accountNumberCzk);
		textViewAccountCZK.setText(accountCZK);
	}

	public void onClick(View v) {
		// Dispatches on the clicked view's id; any id other than the two buttons does nothing.
		switch (v.getId()) {
		
		case R.id.buttonBack:
			finish();
			break;
		case R.id.buttonVouchers:
			SharedPreferences sPref = getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
			if (sPref.contains("token")) {
				// Vstup do zoznamu historie kuponov
				Intent intentVouchers = new Intent(this, VouchersActivity.class);
				// The screen finishes right after starting VouchersActivity, so Back does not
				// return here.
				startActivityForResult(intentVouchers, 1);
				finish();
			}
			else 
				Toast.makeText(this,
						getString(R.string.unauthorized_vouchers) , Toast.LENGTH_LONG)
						.show();
			break; 
		}		
	}
}
