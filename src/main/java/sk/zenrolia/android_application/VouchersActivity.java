/*
 * Shows a list of vouchers, newest first, fetched for the token and email stored in the "settings"
 * preferences, and opens a detail screen for the tapped one. The list is downloaded in onCreate,
 * and again when the detail screen returns result 5 or a login returns result 1. Each download
 * runs a GetVouchersRequest through a RequestTask while a progress dialog is shown, and the answer
 * arrives in receiveResponse. On status 200 the JSON is parsed into Voucher objects, the vouchers
 * are sorted by creation date and the adapter is refreshed; on status 401 the login screen is
 * opened. vouchersList is the very list the adapter renders, so each change to it must be followed
 * by notifyDataSetChanged.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.zenrolia.R;
import sk.zenrolia.android_application.communication.RequestTask;
import sk.zenrolia.android_application.communication.RequestingActivity;
import sk.zenrolia.android_application.communication.requests.GetVouchersRequest;
import sk.zenrolia.android_application.communication.requests.Request;
import sk.zenrolia.android_application.objects.Voucher;

public class VouchersActivity extends Activity implements RequestingActivity {
	/**
	 * Name of the private preferences file from which the token and email for every voucher
	 * request are read.
	 */
	private final String PREFERENCES = "settings";
	/**
	 * Request code for the login screen; onActivityResult downloads the list again only when this
	 * code comes back with result 1.
	 */
	private static final int LOGIN_REQUEST = 10;
	private VouchersAdapter vouchersAdapter;
	private ProgressDialog progressDialog;
	/**
	 * Shared with vouchersAdapter as its backing list; parseVouchersResponse appends to it and
	 * never clears it, so a reload must clear it first, as onActivityResult does.
	 */
	private List<Voucher> vouchersList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vouchers);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		// Prepare list view and the adapter
		ListView vouchersListView = (ListView)findViewById(R.id.vouchersList);
		// Starts empty, so the first successful response fills the list from scratch.
		vouchersList = new ArrayList<Voucher> ();
		vouchersAdapter = new VouchersAdapter(VouchersActivity.this, R.layout.vouchers_list_item, vouchersList);
		vouchersListView.setAdapter(vouchersAdapter);
		// Builds an intent for the detail screen from the tapped voucher; position indexes
		// vouchersList directly, which matches the rows because the adapter renders that same list
		// in the same order.
		vouchersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View list_item, 
					int position, long id) {
				Intent intent = new Intent(VouchersActivity.this, VoucherDetailActivity.class);
				Voucher voucher = vouchersList.get(position);

				// Each voucher field travels as its own extra under a fixed key, so the receiving
				// screen must read the same keys; a renamed key arrives as a missing extra.
				intent.putExtra("id", voucher.getId());
				intent.putExtra("description", voucher.getDescription());
				intent.putExtra("quantity", voucher.getQuantity());
				intent.putExtra("totalPrice", voucher.getTotalPrice());
				intent.putExtra("totalPriceCz", voucher.getTotalPriceCz());
				intent.putExtra("orderId", voucher.getOrderId());
				intent.putExtra("created", voucher.getCreated());
				intent.putExtra("name", voucher.getName());
				intent.putExtra("email", voucher.getEmail());
				intent.putExtra("message", voucher.getMessage());
				intent.putExtra("startAt", voucher.getStartAt());
				intent.putExtra("endAt", voucher.getEndAt());
				intent.putExtra("address", voucher.getAddress());
				intent.putExtra("latitude", voucher.getLatitude());
				intent.putExtra("longitude", voucher.getLongitude());
				intent.putExtra("number", voucher.getNumber());
				intent.putExtra("voucherId", voucher.getVoucherId());
				intent.putExtra("status", voucher.getStatus());
				intent.putExtra("merchantContact", voucher.getContact());
				intent.putExtra("merchantEmail", voucher.getContactEmail());
				intent.putExtra("telephone", voucher.getTelephone());
				intent.putExtra("accountEur", voucher.getAccountEur());
				intent.putExtra("accountCz", voucher.getAccountCz());
				
				// Request code 1 is the value that onActivityResult checks to recognise a return
				// from the detail screen.
				VouchersActivity.this.startActivityForResult(intent, 1);
			}
		});
		
		// Try to download list of vouchers
		if (isOnline()) {
			// Missing preferences give empty strings, which are sent as they are; the server's 401
			// answer then leads to the login screen.
			SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			String token = settings.getString("token", "");
			String email = settings.getString("email", "");

			createProgressDialog(getString(R.string.loading));
			GetVouchersRequest request = new GetVouchersRequest(token, email);
			RequestTask task = new RequestTask();
			task.setResponseActivity(VouchersActivity.this);
			task.execute(request);
		} else {
			Toast.makeText(VouchersActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Closes the screen when the view with id buttonBack is clicked; clicks on any other view are
	 * ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBack:
			finish();
			break;
		}
	}
	
	@Override
	public void receiveResponse(String response, Request request, int statusCode) {
		// The dialog is dismissed before the status code is checked, so it closes on success, on
		// error and for any request type.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (request instanceof GetVouchersRequest) {
			// Response from downloading list of vouchers
			if (statusCode == 200) {
				parseVouchersResponse((GetVouchersRequest)request, response);
				// Sorting must follow parsing and come before the refresh, or the rows would
				// appear in server order.
				sortVouchersByDate(vouchersList);
				vouchersAdapter.notifyDataSetChanged();
			}
			// Unauthorized user -> relogin required
			else if (statusCode == 401) {
				Toast.makeText(VouchersActivity.this, getString(R.string.unauthorized), Toast.LENGTH_LONG).show();
				// The login result comes back with LOGIN_REQUEST (10); a successful login
				// (result 1) downloads the list again.
				Intent intent = new Intent (VouchersActivity.this, LoginActivity.class);
				intent.setAction("ACTION_LOGIN");
				startActivityForResult(intent, LOGIN_REQUEST);
			}
			// Unexpected error
			else {
				Toast.makeText(VouchersActivity.this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Create progress dialog
	 * 
	 * @param message Message displayed to the user
	 */
	private void createProgressDialog(String message) {
		// A new dialog is created only when none is showing, so two overlapping loads share one
		// dialog instead of stacking them. The dialog is cancelable, so the user can close it
		// while the request is still running.
		if (progressDialog == null || ! progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, null, message);
			progressDialog.setCancelable(true);
		}
	}
	
	/**
	 * Parse list of vouchers
	 * 
	 * @param request GetVouchersRequest
	 * @param response JSON server response
	 */
	private void parseVouchersResponse (GetVouchersRequest request, String response) {
		// A null body after status 200 is reported like any other failure, and the list stays as
		// it was.
		if (response == null) {
			Toast.makeText(VouchersActivity.this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
			return;
		}
		try {
			JSONObject results = new JSONObject(response);
			// Account numbers default to "?" and are copied onto every voucher, because the server
			// sends them once at top level under "ucty" rather than per voucher.
			String accountEur = "?";
			String accountCz = "?";
			
			if (results.has("ucty")) {
				JSONObject accounts = results.getJSONObject("ucty");
				if (accounts.has("CZ")) {
					accountCz = accounts.getString("CZ");
				}
				if (accounts.has("SK")) {
					accountEur = accounts.getString("SK");
				}
			}
			
			// A body without "results" is treated as an error, while an empty "results" array
			// simply leaves the list empty.
			if (results.has("results")) {
				// Get array with vouchers list
				JSONArray array = results.getJSONArray("results");
				
				// Over all vouchers
				for (int i = 0; i < array.length(); i++) {
					// Get the one voucher
					JSONObject result = array.getJSONObject(i);
					// Every optional field falls back to a default (-1 for ids, 0 for numbers, ""
					// or "?" for text), so the adapter and the detail screen never see unset text
					// for these fields.
					Voucher voucher = new Voucher();
					
					// Check the "id" field
					if (result.has("id")) {
						voucher.setId(result.getLong("id"));
					}
					else {
						voucher.setId(-1);
					}
					// Check the "description" field
					if (result.has("description")) {
						voucher.setDescription(result.getString("description"));
					}
					else {
						voucher.setDescription("");
					}
					// Check the "quantity" field
					if (result.has("quantity")) {
						voucher.setQuantity(result.getInt("quantity"));
					}
					else {
						voucher.setQuantity(0);
					}
					// Check the "total_price" field
					if (result.has("total_price")) {
						voucher.setTotalPrice(result.getString("total_price"));
					}
					else {
						voucher.setTotalPrice("?");
					}
					// Check the "total_price_CZ" field
					if (result.has("total_price_CZ")) {
						voucher.setTotalPriceCz(result.getString("total_price_CZ"));
					}
					else {
						voucher.setTotalPriceCz("?");
					}
					// Check the "order_id" field
					if (result.has("order_id")) {
						voucher.setOrderId(result.getLong("order_id"));
					}
					else {
						voucher.setOrderId(-1);
					}
					// Check the "created_at" field
					if (result.has("created_at")) {
						voucher.setCreated(result.getString("created_at"));
					}
					else {
						voucher.setCreated("");
					}
					// Delivery details (name, email, message) is nested in JSON object
					if (result.has("delivery_detail")) {
						// The "delivery_detail" value is read as a string and parsed again as its
						// own JSON object; text that is not valid JSON throws JSONException and
						// ends parsing of the whole response.
						JSONObject deliveryDetail = new JSONObject(result.getString("delivery_detail"));
						
						// Check the "name" field nested in "delivery_detail" object
						if (deliveryDetail.has("name")) {
							voucher.setName(deliveryDetail.getString("name"));
						}
						else {
							voucher.setName("");
						}
						// Check the "email" field nested in "delivery_detail" object
						if (deliveryDetail.has("email")) {
							voucher.setEmail(deliveryDetail.getString("email"));
						}
						else {
							voucher.setEmail("");
						}
						// Check the "msg" field nested in "delivery_detail" object
						if (deliveryDetail.has("msg")) {
							voucher.setMessage(deliveryDetail.getString("msg"));
						}
						else {
							voucher.setMessage("");
						}
					}
					else {
						voucher.setName("");
						voucher.setEmail("");
						voucher.setMessage("");
					}
					// Check the "start_at" field
					if (result.has("start_at")) {
						voucher.setStartAt(result.getString("start_at"));
					}
					else {
						voucher.setStartAt("");
					}
					// Check the "start_end" field
					if (result.has("start_end")) {
						// The end date is read from the key "start_end".
						voucher.setEndAt(result.getString("start_end"));
					}
					else {
						voucher.setEndAt("");
					}
					// Check the "address" field
					if (result.has("address")) {
						voucher.setAddress(result.getString("address"));
					}
					else {
						voucher.setAddress("");
					}
					// Check the "coords" field
					if (result.has("coords")) {
						// Coordinates come as one "lat,lon" string split at the first comma; for
						// example "48.14,17.10" gives latitude 48.14 and longitude 17.10.
						String coords = result.getString("coords");
						try {
							voucher.setLatitude(Double.parseDouble(coords.substring(0, coords.indexOf(","))));
						}
						catch (NumberFormatException | StringIndexOutOfBoundsException e) {
							// Without a comma, indexOf returns -1 and substring(0, -1) throws
							// StringIndexOutOfBoundsException, so latitude becomes 0.
							voucher.setLatitude(0);
						}
						try {
							// Without a comma the start index is -1 + 1 = 0, so the whole string
							// is parsed as the longitude.
							voucher.setLongitude(Double.parseDouble(coords.substring(coords.indexOf(",") + 1, coords.length())));
						}
						catch (NumberFormatException e) {
							voucher.setLongitude(0);
						}
					}
					else {
						voucher.setLatitude(0);
						voucher.setLongitude(0);
					}
					if (result.has("invty_name")) {
						voucher.setNumber(result.getString("invty_name"));
					} else {
						voucher.setNumber("");
					}
					if (result.has("controlhash")) {
						voucher.setVoucherId(result.getString("controlhash"));
					} else {
						voucher.setVoucherId("");
					}
					if (result.has("status")) {
						voucher.setStatus(result.getString("status"));
					} else {
						voucher.setStatus("");
					}
					// The top-level "name", "email" and "telephone" fields have no fallback, so
					// when they are absent the voucher keeps whatever its setters were last given,
					// if anything.
					if (result.has("name")) {
						voucher.setContact(result.getString("name"));
						
					}
					if (result.has("email")) {
						voucher.setContactEmail(result.getString("email"));
					}
					if (result.has("telephone")) {
						voucher.setTelephone(result.getString("telephone"));
					}
					voucher.setAccountEur(accountEur);
					voucher.setAccountCz(accountCz);
					
					// Vouchers are appended one by one, so a JSONException partway through keeps
					// the ones already added while still showing the error toast.
					vouchersList.add(voucher);
				}
			}
			else {
				Toast.makeText(VouchersActivity.this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
			}
		}
		catch (JSONException e) {
			// Any JSON error, including one in a single voucher, is caught once here for the whole
			// response.
			e.printStackTrace();
			Toast.makeText(VouchersActivity.this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Sort list of vouchers by creation date (from newest)
	 * 
	 * @param vouchersList List of vouchers to be sorted
	 */
	private void sortVouchersByDate (List<Voucher> vouchersList) {
		if (vouchersList != null) {
			// n is the length of the part still to be compared; it drops to 0 only after a pass
			// with no swaps, which ends the loop.
			int n = vouchersList.size();
			int newn;

			do {
				// newn records whether this pass swapped anything; it stays 0 when the pass finds
				// the list already ordered.
				newn = 0;
				for (int i = 1; i < n; i++) {
					String created1 = vouchersList.get(i - 1).getCreated();
					String created2 = vouchersList.get(i).getCreated();
					// A voucher without a full creation date counts as the oldest
					if (created1.length() < 10) created1 = "0000-00-00";
					if (created2.length() < 10) created2 = "0000-00-00";
					// Get information about date from the first voucher
					int year1 = Integer.parseInt(created1.substring(0, 4));
					int month1 = Integer.parseInt(created1.substring(5, 7));
					int day1 = Integer.parseInt(created1.substring(8, 10));
					// Get information about date from the second voucher
					int year2 = Integer.parseInt(created2.substring(0, 4));
					int month2 = Integer.parseInt(created2.substring(5, 7));
					int day2 = Integer.parseInt(created2.substring(8, 10));
					// If the follower is newer than the precursor
					if (year1 < year2 || (year1 == year2 && month1 < month2) ||
							(year1 == year2 && month1 == month2) && (day1 < day2)) {
						// Change positions of vouchers
						Voucher voucherTmp = vouchersList.get(i - 1);
						// Adjacent swap: with 2015-03-07 before 2015-04-01, the month test 3 < 4
						// holds and the newer voucher moves ahead, giving newest-first order.
						vouchersList.set(i - 1, vouchersList.get(i));
						vouchersList.set(i, voucherTmp);
						// Repeat the pass while any change was made
						newn = n;
					}
				}
				// A pass with a swap sets n back to the full length, so every later pass compares
				// the whole list again.
				n = newn;
			} while (n != 0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handle response from VoucherDetailActivity, or from the login after a 401
		if (requestCode == 1 || requestCode == LOGIN_REQUEST) {
			// Result code 5 from VoucherDetailActivity, or 1 from a login, means the list must be
			// downloaded again.
			if (resultCode == 5 || (requestCode == LOGIN_REQUEST && resultCode == 1)) {
				// The list is cleared and the adapter told before downloading, because parsing
				// only appends and would otherwise duplicate entries.
				vouchersList.clear();
				vouchersAdapter.notifyDataSetChanged();
				// Repeats the download steps of onCreate, including the same preferences lookup
				// and progress dialog.
				if (isOnline()) {
					SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
					String token = settings.getString("token", "");
					String email = settings.getString("email", "");

					createProgressDialog(getString(R.string.loading));
					GetVouchersRequest request = new GetVouchersRequest(token, email);
					RequestTask task = new RequestTask();
					task.setResponseActivity(VouchersActivity.this);
					task.execute(request);
				} else {
					Toast.makeText(VouchersActivity.this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Renders each Voucher as a row showing description, quantity, a localized and coloured
	 * status, and the creation date.
	 */
	private class VouchersAdapter extends ArrayAdapter<Voucher>{
		private List<Voucher> data = null;
		private int layoutResId;

		public VouchersAdapter(Context context, int layoutResourceId, List<Voucher> data) {
			super(context, layoutResourceId, data);
			// Keeps the same list reference the activity fills, so getView reads the live data by
			// position.
			this.data = data;
			layoutResId = layoutResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			// Reuses a recycled row when one is offered and inflates a new one only otherwise.
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) VouchersActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(layoutResId, null);
			}

			TextView description = (TextView)row.findViewById(R.id.description);
			description.setText(data.get(position).getDescription());

			TextView quantity = (TextView) row.findViewById(R.id.quantity);
			quantity.setText(getString(R.string.count) + " " + data.get(position).getQuantity());

			TextView status = (TextView) row.findViewById(R.id.status);
			// The gray colour is reset on every call because a recycled row may still carry the
			// orange or green of an earlier status.
			status.setTextColor(getResources().getColor(R.color.text_view_gray));
			String statusString = data.get(position).getStatus();
			// Status names are matched without regard to case; Pending is shown orange and
			// Delivered green, and any other known status stays gray.
			if (statusString.equalsIgnoreCase("Pending")) {
				status.setText(" " + getString(R.string.voucher_status_pending));
				status.setTextColor(getResources().getColor(R.color.orange));
			} else if (statusString.equalsIgnoreCase("Refunded")) {
				status.setText(" " + getString(R.string.voucher_status_refunded));
			} else if (statusString.equalsIgnoreCase("Cancelled")) {
				status.setText(" " + getString(R.string.voucher_status_cancelled));
			} else if (statusString.equalsIgnoreCase("Delivered")) {
				status.setText(" " + getString(R.string.voucher_status_delivered));
				status.setTextColor(getResources().getColor(R.color.green));
			} else if (statusString.equalsIgnoreCase("Unpaid")) {
				status.setText(" " + getString(R.string.voucher_status_unpaid));
			} else if (statusString.equalsIgnoreCase("Paid")) {
				status.setText(" " + getString(R.string.voucher_status_paid));
			} else {
				// An unrecognised status is shown as received, with the same leading space as the
				// localized ones.
				status.setText(" " + statusString);
			}

			TextView date = (TextView) row.findViewById(R.id.date);
			date.setText(getString(R.string.date) + ": " + getTimeString(data.get(position).getCreated()));

			return row;
		}

	}
	
	/**
	 * Create string representing the date
	 * 
	 * @param time String containing time in format from server
	 * @return String containing only the date in format dd.mm.yyyy
	 */
	private String getTimeString (String time) {
		String timeString = "";
		try {
			// Expects "yyyy-MM-dd HH:mm:ss"; for example "2015-03-07 10:20:30" becomes "7.3.2015",
			// with no leading zeros and the month shifted from Calendar's zero-based value.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Date date = format.parse(time);

			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(date);

			timeString = "" + calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR);
		} catch (ParseException e) {
			// On a parse failure the method returns an empty string, so the row shows only the
			// date label.
			e.printStackTrace();
		}
		return timeString;
	}
	
	/**
	 * Check internet connection
	 * 
	 * @return True if internet connection is online, false otherwise
	 */
	private boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Counts as online only when an active network exists and reports itself connected; with
		// no active network getActiveNetworkInfo returns null and the result is false.
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
}
