/*
 * Shows one deal full screen after checking that Google Play services are available: prices,
 * discount, a countdown to the deal's end, voucher validity, a scaled image, HTML highlights and
 * terms, contact details and a map marker. The deal arrives as intent extras. A missing image is
 * fetched by GetImageTask and missing details by a GetDealDetailRequest run through RequestTask;
 * their results come back through bitmapAdded and receiveResponse, which fill the views and share
 * one cancelable progress dialog. A Handler reruns setRemainingTime every second until the
 * activity is destroyed. The buy buttons check the stored login keys and pass the deal on to
 * OrderActivity, going through LoginActivity first when the user is not logged in.
 */
package sk.zenrolia.android_application;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sk.zenrolia.R;
import sk.zenrolia.android_application.communication.BitmapLoadingActivity;
import sk.zenrolia.android_application.communication.GetImageTask;
import sk.zenrolia.android_application.communication.RequestTask;
import sk.zenrolia.android_application.communication.RequestingActivity;
import sk.zenrolia.android_application.communication.requests.GetDealDetailRequest;
import sk.zenrolia.android_application.communication.requests.Request;
import sk.zenrolia.android_application.objects.Deal;

/**
 * Implements both download callbacks: bitmapAdded for the image task and receiveResponse for the
 * detail request. Either of them may close the shared progressDialog, depending on which download
 * is still pending.
 */
public class DealDetailActivity extends FragmentActivity implements BitmapLoadingActivity,
		RequestingActivity {
	/**
	 * Created by createProgressDialog only when something is downloading, so it can stay null;
	 * receiveResponse and bitmapAdded both check for null before dismissing it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Name of the private preferences file whose "token" and "email" keys decide in onClick
	 * whether the user counts as logged in.
	 */
	private final String PREFERENCES = "settings";
	private Handler mHandler;
	/**
	 * Declared as float so that a long millisecond difference divided by these constants uses
	 * floating-point division, which lets Math.ceil and Math.floor in getTimeDifference round
	 * partial minutes, hours and days.
	 */
	private final float MINUTE = 1 * 60 * 1000; // milisekundy v minute
	private final float HOUR = 1 * 60 * 60 * 1000; // milisekundy v hodine
	private final float DAY = 24 * 60 * 60 * 1000; // milisekundy v dni

	/**
	 * Request code for LoginActivity. onActivityResult reacts only to this code; VouchersActivity
	 * and OrderActivity are started with 1, and their results are not acted on.
	 */
	private static final int LOGIN_REQUEST = 10;

	// kazdu sekundu aktualizuje zostavajuci cas
	private Runnable update = new Runnable() {
		@Override
		public void run() {
			// updateRemainingTime posts this same Runnable again after 1000 ms, so the single post
			// from onCreate starts a loop that only removeCallbacks in onDestroy stops.
			updateRemainingTime();
		}
	};

	/**
	 * Built from the intent extras in onCreate; later gets highlights and terms from the detail
	 * response. It stays null when Google Play services are unavailable.
	 */
	private Deal deal;

	/**
	 * When Google Play services are unavailable, only the error dialog (request code 2) is shown:
	 * no layout is set, deal stays null and no handler starts, so onDestroy must tolerate a null
	 * mHandler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Getting the availability status of Google Play services
		int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Showing status
		if (available != ConnectionResult.SUCCESS) { // Google Play Services are
														// not available
			// obtain the error dialog
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(available, this, 2);
			// show it on the screen
			dialog.show();

		} else { // Google Play Services are available
			setContentView(R.layout.activity_deal_detail);

			// prekryje notifikacny panel v hornej casti displeja
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// ziskanie deal-a z intent extras
			deal = new Deal();
			// Missing numeric extras fall back to -1, coordinates to 0 (which hides the map below)
			// and strings to null. Currency is dereferenced further down, so the caller has to
			// supply it.
			deal.setId(getIntent().getLongExtra("id", -1));
			deal.setTitle(getIntent().getStringExtra("title"));
			deal.setShortTitle(getIntent().getStringExtra("shortTitle"));
			deal.setDescription(getIntent().getStringExtra("description"));
			deal.setImageUrl(getIntent().getStringExtra("imageUrl"));
			deal.setFinalPrice(getIntent().getFloatExtra("finalPrice", -1));
			deal.setOriginalPrice(getIntent().getFloatExtra("originalPrice", -1));
			deal.setDiscount(getIntent().getFloatExtra("discount", -1));
			deal.setCurrency(getIntent().getStringExtra("currency"));
			deal.setCustomers(getIntent().getIntExtra("customers", -1));
			deal.setMaxCustomers(getIntent().getIntExtra("maxCustomers", -1));
			deal.setDealEnd(getIntent().getStringExtra("dealEnd"));
			deal.setVoucherStart(getIntent().getStringExtra("voucherStart"));
			deal.setVoucherEnd(getIntent().getStringExtra("voucherEnd"));
			deal.setLatitude(getIntent().getDoubleExtra("latitude", 0));
			deal.setLongitude(getIntent().getDoubleExtra("longitude", 0));
			// The caller may pass an already decoded bitmap as a Parcelable; when it is absent,
			// the image is downloaded below.
			deal.setImage((Bitmap) getIntent().getParcelableExtra("image"));
			deal.setHighlights(getIntent().getStringExtra("highlights"));
			deal.setTerms(getIntent().getStringExtra("terms"));
			deal.setAddress(getIntent().getStringExtra("address"));
			deal.setName(getIntent().getStringExtra("name"));
			deal.setTelephone(getIntent().getStringExtra("telephone"));
			deal.setEmail(getIntent().getStringExtra("email"));

			Bitmap image = deal.getImage();

			// zistenie sirky obrazovky
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int width = displaymetrics.widthPixels;

			// The existing bitmap is scaled to the screen width, keeping its aspect ratio in
			// integer arithmetic: a 600x400 bitmap on a 1080-pixel-wide screen becomes 1080x720
			// (1080 * 400 / 600). The bitmap must have a non-zero width.
			if (image != null) { // bitmap uz je ulozeny
				int originalWidth = image.getWidth();
				int originalHeight = image.getHeight();
				int newWidth = width;
				int newHeight = newWidth * originalHeight / originalWidth;
				image = Bitmap.createScaledBitmap(image, newWidth, newHeight, false);

				ImageView dealImage = (ImageView) findViewById(R.id.dealImage);
				dealImage.setImageBitmap(image);
			} else { // bitmap je treba stiahnut
				// Without a bitmap, the ImageView is sized from fixed 496x334 proportions so the
				// layout already has its final shape while downloading; bitmapAdded sizes it again
				// from the real bitmap. On a 1080-pixel-wide screen this gives a height of 727
				// (360720 / 496, truncated).
				int originalWidth = 496;
				int originalHeight = 334;
				int newWidth = width;
				int newHeight = newWidth * originalHeight / originalWidth;

				// scaluje sa layout obrazka (imageview)
				ImageView dealImage = (ImageView) findViewById(R.id.dealImage);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dealImage
						.getLayoutParams();
				params.width = newWidth;
				params.height = newHeight;
				dealImage.setLayoutParams(params);

				// Marks the image as pending so that receiveResponse leaves the progress dialog
				// open for bitmapAdded to close.
				deal.setLoadingBitmap(true);
				GetImageTask task = new GetImageTask();
				task.setResponseActivity(this);
				task.execute(deal);
			}

			// The details are shown straight from the extras only when highlights, terms and
			// address are non-empty and name, telephone and email are non-null (they may be
			// empty). Otherwise one GetDealDetailRequest fetches all six again and
			// parseDealDetailResponse fills them in.
			String highlights = deal.getHighlights();
			String terms = deal.getTerms();
			String address = deal.getAddress();
			String name = deal.getName();
			String telephone = deal.getTelephone();
			String email = deal.getEmail();

			// Set while the image or the details are downloading, so the progress dialog is needed.
			boolean loading = image == null;
			// vsetky informacie o ponuke uz su ulozene -> netreba ich stiahnut
			// co je uz stiahnute:
			// progressbar sa skryje
			// informacie sa nastavia
			// co nie je stiahnute:
			// request na stiahnutie
			if ((!(highlights == null || highlights.length() == 0))
					&& (!(terms == null || terms.length() == 0))
					&& (!(address == null || address.length() == 0)) && name != null
					&& telephone != null && email != null) {
				// skrytie progressbarov
				ProgressBar spinner1 = (ProgressBar) findViewById(R.id.progressHighlights);
				spinner1.clearAnimation();
				spinner1.setVisibility(View.GONE);
				ProgressBar spinner2 = (ProgressBar) findViewById(R.id.progressContact);
				spinner2.clearAnimation();
				spinner2.setVisibility(View.GONE);
				ProgressBar spinner3 = (ProgressBar) findViewById(R.id.progressTerms);
				spinner3.clearAnimation();
				spinner3.setVisibility(View.GONE);

				// nastavenie highlights
				WebView h = (WebView) findViewById(R.id.highlights);
				h.setVisibility(View.VISIBLE);
				// With a null base URL, the stored HTML string itself is rendered as UTF-8
				// text/html.
				h.loadDataWithBaseURL(null, highlights, "text/html", "utf-8", null);

				// nastavenie terms
				WebView t = (WebView) findViewById(R.id.terms);
				t.setVisibility(View.VISIBLE);
				t.loadDataWithBaseURL(null, terms, "text/html", "utf-8", null);

				// nastavenie address
				TextView a = (TextView) findViewById(R.id.address);
				// Each comma becomes a line break and a pair of identical whitespace characters
				// collapses to one: "A, B" becomes "A\nB", and "A,,B" becomes "A\n\nB" and then
				// "A\nB". Only pairs collapse, so three newlines in a row leave two.
				address = address.replace(", ", "\n").replace(",", "\n")
						.replaceAll("(\\s)\\1", "$1");
				a.setText(address);
				a.setVisibility(View.VISIBLE);

				// nastavenie name
				TextView n = (TextView) findViewById(R.id.contact);
				n.setText(getString(R.string.contact2) + ": " + name);
				n.setVisibility(View.VISIBLE);

				// nastavenie e-mail
				LinearLayout l = (LinearLayout) findViewById(R.id.emailInfo);
				l.setVisibility(View.VISIBLE);
				TextView email1 = (TextView) findViewById(R.id.emailText);
				email1.setText(getString(R.string.email) + ": ");
				TextView email2 = (TextView) findViewById(R.id.email);
				email2.setText(email);

				// nastavenie telephone
				TextView t1 = (TextView) findViewById(R.id.telephone);
				t1.setText(getString(R.string.telephone) + ": " + telephone);
				t1.setVisibility(View.VISIBLE);
			} else {
				// spustenie requestu na stiahnutie highlights terms, address,
				// name, telephone, email
				GetDealDetailRequest req = new GetDealDetailRequest(deal.getId());
				// Forces the progress dialog even when the image is already present, because
				// receiveResponse will be the one to dismiss it.
				loading = true;
				RequestTask task = new RequestTask();
				task.setResponseActivity(this);
				task.execute(req);

				// vsetky progressbary sa zapnu a animuju
				ProgressBar spinner = (ProgressBar) findViewById(R.id.progressHighlights);
				// The bars animate with a custom animation. receiveResponse and
				// parseDealDetailResponse clear these animations and hide the bars, whether the
				// request succeeds, fails or returns bad JSON.
				spinner.startAnimation(AnimationUtils
						.loadAnimation(DealDetailActivity.this, R.anim.custom_progress_bar));
				spinner = (ProgressBar) findViewById(R.id.progressTerms);
				spinner.startAnimation(AnimationUtils
						.loadAnimation(DealDetailActivity.this, R.anim.custom_progress_bar));
				spinner = (ProgressBar) findViewById(R.id.progressContact);
				spinner.startAnimation(AnimationUtils
						.loadAnimation(DealDetailActivity.this, R.anim.custom_progress_bar));
			}

			// zobrazenie final price
			TextView finalPrice = (TextView) findViewById(R.id.finalPrice);
			String finalPriceText;
			// Kč prices drop trailing zeros while other currencies always show two decimals, and
			// the point is swapped for a comma: 12.5 becomes "12,5 Kč" here, but "12,50" with
			// pattern "#.00".
			if (deal.getCurrency().equalsIgnoreCase("Kč")) {
				finalPriceText = new DecimalFormat("#.##").format(deal.getFinalPrice()).toString()
						.replace(".", ",");
			} else {
				finalPriceText = new DecimalFormat("#.00").format(deal.getFinalPrice()).toString()
						.replace(".", ",");
			}
			finalPrice.setText(finalPriceText + " " + deal.getCurrency());

			// zobrazenie original price
			TextView originalPrice = (TextView) findViewById(R.id.originalPrice);
			String originalPriceText;
			if (deal.getCurrency().equalsIgnoreCase("Kč")) {
				originalPriceText = new DecimalFormat("#.##").format(deal.getOriginalPrice())
						.toString().replace(".", ",");
			} else {
				originalPriceText = new DecimalFormat("#.00").format(deal.getOriginalPrice())
						.toString().replace(".", ",");
			}
			originalPrice.setText(originalPriceText + " " + deal.getCurrency());
			// ORs the strike-through flag into the existing paint flags so the other text flags
			// are kept.
			originalPrice.setPaintFlags(originalPrice.getPaintFlags()
					| Paint.STRIKE_THRU_TEXT_FLAG);

			// zobrazenie discount
			TextView discount = (TextView) findViewById(R.id.discount);
			// "#.##" rounds to two decimals, so a discount of 0 or of 0.004 both format as "0",
			// and the label is hidden; 25.5 shows as "25,5%".
			String discountText = new DecimalFormat("#.##").format(deal.getDiscount()).toString()
					.replace(".", ",");
			if (!discountText.equals("0")) {
				discount.setText(getString(R.string.discount) + discountText + "%");
			} else { // ak vyslo presne 0% zlava, tak sa zlava nezobrazi
				discount.setVisibility(View.GONE);
			}

			// zobrazenie zostavajuceho casu
			setRemainingTime();

			// nazov ponuky
			TextView ponuka = (TextView) findViewById(R.id.dealTitle);
			ponuka.setText(deal.getShortTitle());

			// popis ponuky
			TextView popis = (TextView) findViewById(R.id.dealDescription);
			popis.setText(deal.getDescription());

			// platnost voucheru od
			String vouchertimefrom = getTimeString(deal.getVoucherStart());
			TextView vouchertxtFrom = (TextView) findViewById(R.id.VoucherValidityFrom);
			vouchertxtFrom.setText(getString(R.string.voucher_validity_from) + " " + vouchertimefrom);

			// platnost voucheru do
			String vouchertimeto = getTimeString(deal.getVoucherEnd());
			TextView vouchertxtTo = (TextView) findViewById(R.id.VoucherValidityTo);
			vouchertxtTo.setText(getString(R.string.voucher_validity_to) + " " + vouchertimeto);

			// pri dotyku mapy sa nescroluje scrollView
			final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
			// The view lying over the map tells the ScrollView not to intercept DOWN and MOVE
			// events and returns false, so those events still reach the map and it can be panned.
			// UP gives scrolling back to the ScrollView and consumes the event.
			View transparentImageView = findViewById(R.id.mapBackground);
			transparentImageView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					boolean ret;
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						scrollView.requestDisallowInterceptTouchEvent(true);
						ret = false;
						break;
					case MotionEvent.ACTION_MOVE:
						scrollView.requestDisallowInterceptTouchEvent(true);
						ret = false;
						break;
					case MotionEvent.ACTION_UP:
						scrollView.requestDisallowInterceptTouchEvent(false);
						ret = true;
						break;
					default:
						ret = true;
						break;
					}
					return ret;
				}

			});

			// mapa
			FragmentManager fmanager = getSupportFragmentManager();
			// The map fragment must be declared in the layout with id map. getMap is called before
			// checking the coordinates, so it runs even when the map is hidden.
			Fragment fragment = fmanager.findFragmentById(R.id.map);
			SupportMapFragment supportmapfragment = (SupportMapFragment) fragment;
			GoogleMap googleMap = supportmapfragment.getMap();

			// Coordinates of exactly (0, 0) are the default for missing extras and are treated as
			// "no location": the map, its container and the legal-notices strip are all hidden.
			if (deal.getLatitude() == 0 && deal.getLongitude() == 0) {
				findViewById(R.id.mapLayout).setVisibility(View.GONE);
				findViewById(R.id.map).setVisibility(View.GONE);
				findViewById(R.id.legalNoticesBackground).setVisibility(View.GONE);
			} else {
				// The marker snippet uses the address from the extras, which may be null when the
				// details are still downloading, because parseDealDetailResponse does not store
				// the fetched address on deal.
				googleMap.addMarker(new MarkerOptions()
						.position(new LatLng(deal.getLatitude(), deal.getLongitude()))
						.title(deal.getShortTitle()).snippet(deal.getAddress()));

				// premiestnenie a priblizenie
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(deal.getLatitude(), deal.getLongitude()), 14));

				// Tapping the marker's info window asks for confirmation, then opens a maps URL
				// with the deal's coordinates as the destination; any app that handles ACTION_VIEW
				// for it may open it.
				googleMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								DealDetailActivity.this);
						builder.setTitle(getString(R.string.navigate));
						builder.setCancelable(true);
						builder.setPositiveButton(getString(R.string.yes),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										// navigacia k miestu ponuky
										Intent intent = new Intent(
												android.content.Intent.ACTION_VIEW,
												Uri.parse("http://maps.google.com/maps?daddr="
														+ Double.toString(deal.getLatitude())
														+ ","
														+ Double.toString(deal.getLongitude())));

										startActivity(intent);
									}
								});
						builder.setNegativeButton(getString(R.string.no),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();
					}

				});

			}

			// Parses dealEnd with the same pattern as setRemainingTime. If the deal has already
			// ended, the buy buttons are hidden and no timer starts; otherwise the first update
			// runs at once. If parsing fails, neither happens, and the countdown stays at its
			// one-time value.
			try {
				DateFormat frm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				Date dealEnd = frm.parse(deal.getDealEnd());
				Time currentTime = new Time();
				currentTime.setToNow();
				long now = currentTime.toMillis(false);
				long difference = dealEnd.getTime() - now;
				if (difference <= 0) {
					findViewById(R.id.buttonBuy).setVisibility(View.GONE);
					findViewById(R.id.buttonBuy2).setVisibility(View.GONE);
				} else {
					// Created here and nowhere else, so mHandler stays null for ended deals and
					// unparsable end dates.
					mHandler = new Handler();
					mHandler.post(update);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Created after the tasks are started, and only when one was: with nothing to download
			// nothing would dismiss it. It is cancelable, so Back closes it.
			if (loading) {
				createProgressDialog(getString(R.string.loading));
			}

		}
	}

	/**
	 * Stops the once-a-second loop so the Runnable does not keep touching views of a destroyed
	 * activity; the null check covers runs where the loop never started.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHandler != null) {
			mHandler.removeCallbacks(update);
		}
	}

	/**
	 * Handles clicks by view id, with the handler presumably bound in the layout. The preferences
	 * are read on every click, so logging in elsewhere takes effect without restarting this
	 * screen.
	 */
	public void onClick(View v) {
		final SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		switch (v.getId()) {
		case R.id.buttonBack:
			finish();
			break;

		case R.id.buttonVouchers:
			// Only the presence of a "token" key is checked, not its value.
			if (settings.contains("token")) {
				Intent intent = new Intent(this, VouchersActivity.class);
				startActivityForResult(intent, 1);
			} else {
				Toast.makeText(this, getString(R.string.unauthorized_vouchers), Toast.LENGTH_LONG)
						.show();
			}
			break;

		case R.id.buttonBuy:
		case R.id.buttonBuy2:
			// Buying needs both a stored token and a stored email; otherwise the user is sent to
			// LoginActivity, and onActivityResult continues to OrderActivity after a successful
			// login.
			if (settings.contains("token") && settings.contains("email")) {
				// otvorenie order activity
				Intent intent = new Intent(this, OrderActivity.class);
				// These extras match the ones onActivityResult sends. The image, highlights, terms
				// and contact details are not forwarded.
				intent.putExtra("id", deal.getId());
				intent.putExtra("title", deal.getTitle());
				intent.putExtra("shortTitle", deal.getShortTitle());
				intent.putExtra("description", deal.getDescription());
				intent.putExtra("imageUrl", deal.getImageUrl());
				intent.putExtra("finalPrice", deal.getFinalPrice());
				intent.putExtra("originalPrice", deal.getOriginalPrice());
				intent.putExtra("discount", deal.getDiscount());
				intent.putExtra("currency", deal.getCurrency());
				intent.putExtra("customers", deal.getCustomers());
				intent.putExtra("maxCustomers", deal.getMaxCustomers());
				intent.putExtra("dealEnd", deal.getDealEnd());
				intent.putExtra("voucherStart", deal.getVoucherStart());
				intent.putExtra("voucherEnd", deal.getVoucherEnd());
				intent.putExtra("address", deal.getAddress());
				intent.putExtra("latitude", deal.getLatitude());
				intent.putExtra("longitude", deal.getLongitude());
				startActivityForResult(intent, 1);
			} else {
                Toast.makeText(this, getString(R.string.unauthorized_order), Toast.LENGTH_LONG)
                        .show();

                // The action string ACTION_LOGIN is passed so LoginActivity can tell this request
                // apart; the result arrives under LOGIN_REQUEST.
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setAction("ACTION_LOGIN");
                startActivityForResult(intent, LOGIN_REQUEST);
			}
			break;

		case R.id.legalNotices:
			// Shows the license text supplied by Google Play services in a plain dialog with no
			// buttons, which closes on Back or an outside tap.
			String LicenseInfo = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this);
			AlertDialog.Builder licenseDialog = new AlertDialog.Builder(this);
			licenseDialog.setTitle(getString(R.string.legal_notices));
			licenseDialog.setMessage(LicenseInfo);
			licenseDialog.show();
			break;

		// otvorenie emailovej aplikacie
		case R.id.email:
			TextView email = (TextView) findViewById(R.id.email);
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			// The address is read back from the view filled by onCreate or
			// parseDealDetailResponse, and it is URI-encoded before it is put into the mailto:
			// link.
			String uriText = "mailto:" + Uri.encode(email.getText().toString());
			Uri uri = Uri.parse(uriText);
			intent.setData(uri);
			startActivity(Intent.createChooser(intent, getString(R.string.select_email_application)));
			break;
		}
	}

	@Override
	public void receiveResponse(String response, Request request, int statusCode) {
		// While the image is still downloading, the dialog is left open so that bitmapAdded closes
		// it; this way the dialog lasts until both downloads are done.
		if (progressDialog != null && !deal.isLoadingBitmap()) {
			progressDialog.dismiss();
		}

		if (request instanceof GetDealDetailRequest) {
			// stiahol sa detail ponuky
			if (statusCode == 200) {
				// Only status 200 is parsed. Every other status hides the spinners and shows all
				// three error labels without reading the body.
				parseDealDetailResponse(response);
			} else { // request zlyhal
				ProgressBar spinner1 = (ProgressBar) findViewById(R.id.progressHighlights);
				spinner1.clearAnimation();
				spinner1.setVisibility(View.GONE);
				ProgressBar spinner4 = (ProgressBar) findViewById(R.id.progressContact);
				spinner4.clearAnimation();
				spinner4.setVisibility(View.GONE);
				ProgressBar spinner3 = (ProgressBar) findViewById(R.id.progressTerms);
				spinner3.clearAnimation();
				spinner3.setVisibility(View.GONE);
				TextView t1 = (TextView) findViewById(R.id.highlightsError);
				t1.setVisibility(View.VISIBLE);

				TextView t2 = (TextView) findViewById(R.id.addressError);
				t2.setVisibility(View.VISIBLE);

				TextView t3 = (TextView) findViewById(R.id.termsError);
				t3.setVisibility(View.VISIBLE);
			}
		}
	}

	private void parseDealDetailResponse(String response) {
		// skrytie progressbarov
		ProgressBar spinner1 = (ProgressBar) findViewById(R.id.progressHighlights);
		spinner1.clearAnimation();
		spinner1.setVisibility(View.GONE);
		ProgressBar spinner4 = (ProgressBar) findViewById(R.id.progressContact);
		spinner4.clearAnimation();
		spinner4.setVisibility(View.GONE);
		ProgressBar spinner3 = (ProgressBar) findViewById(R.id.progressTerms);
		spinner3.clearAnimation();
		spinner3.setVisibility(View.GONE);

		// odpoved chyba
		if (response == null) {
			// A null body counts as a failed request, so all three sections show their error
			// labels.
			TextView t1 = (TextView) findViewById(R.id.highlightsError);
			t1.setVisibility(View.VISIBLE);

			TextView t2 = (TextView) findViewById(R.id.addressError);
			t2.setVisibility(View.VISIBLE);

			TextView t3 = (TextView) findViewById(R.id.termsError);
			t3.setVisibility(View.VISIBLE);
		} else { // odpoved prisla
			try {
				JSONObject r = new JSONObject(response);
				// Expects an object whose "details" member holds the keys "highlight" (singular),
				// "terms", "address", "name", "email" and "telephone"; each key is optional.
				if (r.has("details")) {
					JSONObject details = r.getJSONObject("details");

					// nastavnie highlights
					if (details.has("highlight")) {
						deal.setHighlights(details.getString("highlight"));
						// ak mal deal nejake hightlights, tak sa zobrazia
						if (deal.getHighlights().length() > 0) {
							// Non-empty highlights are stored on deal and rendered as HTML; an
							// empty string hides the section title instead of showing an empty
							// WebView.
							WebView h = (WebView) findViewById(R.id.highlights);
							h.setVisibility(View.VISIBLE);
							h.loadDataWithBaseURL(null, deal.getHighlights(), "text/html",
									"utf-8", null);
						} else { // ak nie su highlights, tak sa nadpis
									// Highlights schova
							TextView txtHighlights = (TextView) findViewById(R.id.highlightsTitle);
							txtHighlights.setVisibility(View.GONE);
						}
					} else {
						TextView t1 = (TextView) findViewById(R.id.highlightsError);
						t1.setVisibility(View.VISIBLE);
					}

					// nastavnie terms
					if (details.has("terms")) {
						// Terms follow the same rule as highlights, but a missing key shows the
						// terms error label instead.
						deal.setTerms(details.getString("terms"));
						// ak mal deal nejake terms, tak sa zobrazia
						if (deal.getTerms().length() > 0) {
							WebView t = (WebView) findViewById(R.id.terms);
							t.setVisibility(View.VISIBLE);
							t.loadDataWithBaseURL(null, deal.getTerms(), "text/html", "utf-8",
									null);
						} else { // ak nie su terms, tak sa nadpis Terms schova
							TextView txtTerms = (TextView) findViewById(R.id.termsTitle);
							txtTerms.setVisibility(View.GONE);
						}

					} else {
						TextView t3 = (TextView) findViewById(R.id.termsError);
						t3.setVisibility(View.VISIBLE);
					}

					// Counts how many of address, name, email and telephone are non-empty. These
					// four values go straight to the views and are not stored on deal.
					int partsCount = 0;
					// nastavnie address
					if (details.has("address")) {
						String text = details.getString("address");
						if (text.length() > 0) {
							partsCount++;
							TextView a = (TextView) findViewById(R.id.address);
							// Same comma-to-line-break and whitespace-pair clean-up as in
							// onCreate, so "A,,B" shows as two lines.
							text = text.replace(", ", "\n").replace(",", "\n");
							text = text.replaceAll("(\\s)\\1", "$1");
							a.setText(text);
							a.setVisibility(View.VISIBLE);
						}
					}

					// nastavnie contact
					if (details.has("name")) {
						String text = details.getString("name");
						if (text.length() > 0) {
							partsCount++;
							TextView c = (TextView) findViewById(R.id.contact);
							c.setText(getString(R.string.contact2) + ": " + text);
							c.setVisibility(View.VISIBLE);
						}
					}

					// nastavenie e-mail
					if (details.has("email")) {
						String text = details.getString("email");
						if (text.length() > 0) {
							partsCount++;
							LinearLayout email = (LinearLayout) findViewById(R.id.emailInfo);
							email.setVisibility(View.VISIBLE);
							TextView e1 = (TextView) findViewById(R.id.emailText);
							e1.setText(getString(R.string.email) + ": ");
							TextView e2 = (TextView) findViewById(R.id.email);
							e2.setText(text);
						}
					}

					// nastavenie telephone
					if (details.has("telephone")) {
						String text = details.getString("telephone");
						if (text.length() > 0) {
							partsCount++;
							TextView t = (TextView) findViewById(R.id.telephone);
							t.setText(getString(R.string.telephone) + ": " + text);
							t.setVisibility(View.VISIBLE);
						}
					}
					// ak sa nenasla ziadna z addres, contact, email, telephone,
					// tak sa zobrazi error message
					if (partsCount == 0) {
						// With all four contact parts missing or empty, the single contact error
						// label replaces the whole block.
						TextView a = (TextView) findViewById(R.id.addressError);
						a.setVisibility(View.VISIBLE);
					}
				} else { // nepodarilo sa ziskat informacie
					TextView t1 = (TextView) findViewById(R.id.highlightsError);
					t1.setVisibility(View.VISIBLE);

					TextView t2 = (TextView) findViewById(R.id.addressError);
					t2.setVisibility(View.VISIBLE);

					TextView t3 = (TextView) findViewById(R.id.termsError);
					t3.setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				// A malformed body clears terms and shows all three error labels, even over
				// sections that were already filled before the exception.
				e.printStackTrace();
				deal.setTerms(null);
				TextView t1 = (TextView) findViewById(R.id.highlightsError);
				t1.setVisibility(View.VISIBLE);

				TextView t2 = (TextView) findViewById(R.id.addressError);
				t2.setVisibility(View.VISIBLE);

				TextView t3 = (TextView) findViewById(R.id.termsError);
				t3.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" value into day.month.year with no zero padding. It returns ""
	 * when parsing fails.
	 */
	private String getTimeString(String datum) {
		String ret = "";
		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date time = df.parse(datum);
			Calendar cal = GregorianCalendar.getInstance();
			cal.setTime(time);
			// Calendar.MONTH is zero-based, hence the +1.
			ret = cal.get(Calendar.DAY_OF_MONTH) + "." + (cal.get(Calendar.MONTH) + 1) + "."
					+ cal.get(Calendar.YEAR);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Formats the time left until dealEnd as minutes, hours and minutes, or days, hours and
	 * minutes. Minutes are rounded up and larger units down, and a carry step fixes the cases
	 * where the rounded minutes reach 60.
	 */
	private String getTimeDifference(Date dealEnd, Time currentTime) {
		String time = "";
		long now = currentTime.toMillis(false);
		long datum = dealEnd.getTime();
		long difference = datum - now;
		String days;

		if (difference <= 0) { // ponuka sa skoncila
			// setRemainingTime recognises this exact string to hide the buy buttons.
			time = getString(R.string.deal_ended);
			return time;
		}

		if (difference < HOUR) { // ostavaju minuty z 1 hodiny
			// 90,500 ms is 1.51 minutes and rounds up to "2m". 59 min 30 s rounds up to 60, which
			// is shown as "1h 0m" instead of "60m".
			int minutes = (int) (Math.ceil(difference / MINUTE));
			String minutesText;
			if (minutes == 60) {
				minutesText = "1h 0m";
			} else {
				minutesText = minutes + "m";
			}
			time = minutesText;
		} else if (difference < DAY) { // ostavaju hodiny z 1 dna
			// For 2 h 59 min 30 s (10,770,000 ms) the hours are floor(2.99) = 2 and the minutes
			// are ceil(179.5) - 120 = 60. The carry then gives "3h 0m", and 23 h 59.5 min becomes
			// one full day.
			int hours = (int) (Math.floor(difference / (HOUR)));
			int minutes = (int) (Math.ceil(difference / (MINUTE))) - hours * 60;
			if (minutes == 60) { // ak to vyslo 60 minut, tak sa pripocita hodina a
									// minuty sa nastavia na 0
				minutes = 0;
				hours++;

				if (hours == 24) { // ak to vyslo 24 hodin, tak to znamena
									// zostava presne 1 den
					return "1 " + getString(R.string.day) + " 0h 0m";
				}
			}
			String minutesText = minutes + "m";
			String hoursText = hours + "h";
			time = hoursText + " " + minutesText;
		} else {// ostavaju dni
			// For 184,800,000 ms the days are floor(2.14) = 2, the hours are floor(51.33) - 48 = 3
			// and the minutes are ceil(3080) - 2880 - 180 = 20, which gives "2 <days_few> 3h 20m".
			int days2 = (int) (Math.floor(difference / (DAY)));
			int hours = (int) (Math.floor(difference / (HOUR))) - days2 * 24;
			int minutes = (int) (Math.ceil(difference / (MINUTE))) - days2 * 60 * 24 - hours * 60;
			if (minutes == 60) { // ak to vyslo 60 minut, tak sa pripocita hodina a
									// minuty sa nastavia na 0
				minutes = 0;
				hours++;

				if (hours == 24) { // ak to vyslo 24 hodin, tak sa pripocita jeden
									// den a hodiny sa nastavia na 0
					hours = 0;
					days2++;
				}
			}
			// Picks the word form by count: 1 uses day, 2 to 4 use days_few, and 5 or more use
			// days_many.
			if (days2 > 4) { // slovensky plural dni
				days = getString(R.string.days_many);
			} else if (days2 > 1) {
				days = getString(R.string.days_few);
			} else {
				days = getString(R.string.day);
			}
			time = days2 + " " + days + " " + hours + "h" + " " + minutes + "m";
		}
		return time;
	}

	/**
	 * Writes the deal_ends prefix followed by the remaining time. If dealEnd cannot be parsed,
	 * only the prefix is shown and the buttons stay as they are.
	 */
	private void setRemainingTime() {
		String vysledok = "";

		try {
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date dealEnd = df.parse(deal.getDealEnd());
			Time currentTime = new Time();
			currentTime.setToNow();
			vysledok = getTimeDifference(dealEnd, currentTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		TextView zostavajuciCas = (TextView) findViewById(R.id.time);

		zostavajuciCas.setText(getString(R.string.deal_ends) + vysledok);

		// The buttons are hidden by comparing the formatted result with the deal_ended string, so
		// both must come from the same resource.
		if (vysledok.equals(getString(R.string.deal_ended))) {
			// ak sa ponuka ukoncila, tak sa skryje tlacidlo Buy now
			Button b = (Button) findViewById(R.id.buttonBuy);
			b.setVisibility(View.GONE);

			b = (Button) findViewById(R.id.buttonBuy2);
			b.setVisibility(View.GONE);
		}
	}

	/**
	 * Must run only after onCreate has created mHandler; it is reached only through the Runnable
	 * posted there.
	 */
	public void updateRemainingTime() {
		setRemainingTime();
		mHandler.postDelayed(update, 1000);
	}

	// po uspesnom stiahnuti bitmapu
	@Override
	public void bitmapAdded(Deal deal) {
		// The deal argument, not the field, supplies the downloaded bitmap.
		Bitmap image = deal.getImage();
		if (image != null) {
			// zistenie sirky obrazovky
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int width = displaymetrics.widthPixels;

			int originalWidth = image.getWidth();
			int originalHeight = image.getHeight();
			int newWidth = width;
			// Uses the same aspect-preserving integer scaling as onCreate, but also resets the
			// ImageView's layout size that was set from the placeholder proportions.
			int newHeight = newWidth * originalHeight / originalWidth;
			image = Bitmap.createScaledBitmap(image, newWidth, newHeight, false);

			// zmenia sa layout parametre pre ImageView
			ImageView dealImage = (ImageView) findViewById(R.id.dealImage);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) dealImage
					.getLayoutParams();
			params.width = newWidth;
			params.height = newHeight;
			dealImage.setLayoutParams(params);

			// nastavenie datoveho zdroja pre dealImage
			dealImage.setImageBitmap(image);
		}

		// Closes the dialog even when the details request is still running; the detail spinners
		// keep showing that part's progress.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A resultCode of 1 from LoginActivity is taken as a successful login and continues the
		// purchase with the same extras as onClick. Any other code, or any other request, is
		// ignored.
		if (requestCode == LOGIN_REQUEST && resultCode == 1) {
			Intent intent = new Intent(this, OrderActivity.class);
			intent.putExtra("id", deal.getId());
			intent.putExtra("title", deal.getTitle());
			intent.putExtra("shortTitle", deal.getShortTitle());
			intent.putExtra("description", deal.getDescription());
			intent.putExtra("imageUrl", deal.getImageUrl());
			intent.putExtra("finalPrice", deal.getFinalPrice());
			intent.putExtra("originalPrice", deal.getOriginalPrice());
			intent.putExtra("discount", deal.getDiscount());
			intent.putExtra("currency", deal.getCurrency());
			intent.putExtra("customers", deal.getCustomers());
			intent.putExtra("maxCustomers", deal.getMaxCustomers());
			intent.putExtra("dealEnd", deal.getDealEnd());
			intent.putExtra("voucherStart", deal.getVoucherStart());
			intent.putExtra("voucherEnd", deal.getVoucherEnd());
			intent.putExtra("address", deal.getAddress());
			intent.putExtra("latitude", deal.getLatitude());
			intent.putExtra("longitude", deal.getLongitude());
			startActivityForResult(intent, 1);
		}
	}

	private void createProgressDialog(String message) {
		// Avoids stacking a second dialog over one that is still showing. Being cancelable lets
		// Back close it even if a download never returns.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, null, message);
			progressDialog.setCancelable(true);
		}
	}
}
