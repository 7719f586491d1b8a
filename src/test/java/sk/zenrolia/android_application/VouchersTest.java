/*
 * Robolectric tests of the vouchers list, a voucher's detail and the deal it links to, run against
 * the in-JVM backend that BackendStub starts. Some tests create an account and orders through real
 * requests run by Screens.run, then open VouchersActivity. Others let that real load finish and
 * then feed a hand-built JSON answer straight into receiveResponse through showing(). The helpers
 * tap every row in turn to collect the intents the list starts, and they build detail screens from
 * those intents, so row order and extras come from the activity's own parsing. Shared state is the
 * app's settings (token, email), read through Screens.settings, and the backend's memory, which
 * keeps accounts and orders from one test to the next.
 */
package sk.zenrolia.android_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shop.BackendStub;
import sk.zenrolia.R;
import sk.zenrolia.android_application.communication.requests.CardPayRequest;
import sk.zenrolia.android_application.communication.requests.GetOldDealDetailRequest;
import sk.zenrolia.android_application.communication.requests.GetVouchersRequest;
import sk.zenrolia.android_application.communication.requests.OrderRequest;

/** The vouchers list, a voucher's detail and the deal behind it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VouchersTest {

	@BeforeClass
	public static void backend() {
		// BackendStub.start returns at once after its first successful call, so calling it per
		// class is harmless; the servers must be up before any activity loads.
		BackendStub.start();
	}

	/** Orders count vouchers of the deal for the logged-in account; returns the order id. */
	private static long order(long dealId, int count) throws Exception {
		// The order goes to whoever last saved a token in the app's settings; absent keys give
		// empty strings, and the backend answers an unknown token with 401, whose body has no vs.
		String token = Screens.settings().getString("token", "");
		String email = Screens.settings().getString("email", "");
		// The backend sends the order id as the string field vs; JSONObject.getLong converts it,
		// so "1001" yields 1001.
		return new JSONObject(Screens.run(new OrderRequest(token, "Jana", email, "", "", dealId, count)).body).getLong("vs");
	}

	/** The vouchers screen once its progress dialog is gone. */
	private static VouchersActivity vouchers() throws Exception {
		VouchersActivity list = Robolectric.setupActivity(VouchersActivity.class);
		// This must run right after setup, so that the latest alert dialog is this screen's
		// progress dialog and not one left by an earlier screen.
		loaded();
		return list;
	}

	private static void loaded() throws Exception {
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// The lambda captures this one dialog, so dialogs shown later do not change what is waited
		// for.
		Screens.waitFor(() -> !progress.isShowing());
	}

	private static ListView listView(Activity list) {
		return (ListView) list.findViewById(R.id.vouchersList);
	}

	private static TextView row(Activity list, int position, int id) {
		ListView view = listView(list);
		// A fresh view from the adapter (convertView null) rather than a visible child, so any
		// position can be read whether or not the list has laid it out.
		return (TextView) view.getAdapter().getView(position, null, view).findViewById(id);
	}

	/** Taps the row and returns the intent of the voucher detail it starts. */
	private static Intent tapRow(Activity list, int position) {
		// A null view is passed; the position doubles as the id argument.
		listView(list).performItemClick(null, position, position);
		// getNextStartedActivity consumes the intent, so each tap's intent is read exactly once
		// here.
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(VoucherDetailActivity.class.getName(), detail.getComponent().getClassName());
		return detail;
	}

	/** The intent that a tap on that order's row gives. */
	private static Intent tapOrder(Activity list, long orderId) {
		// Every row is tapped and the first whose orderId matches is kept; -1 stands for a row
		// intent that has no such extra.
		for (Intent row : rows(list)) {
			if (row.getLongExtra("orderId", -1) == orderId) {
				return row;
			}
		}
		throw new AssertionError("no row of order " + orderId);
	}

	private static VoucherDetailActivity detail(Intent row) {
		// The detail is built straight from the row's intent and taken through setup, as if the
		// list had started it.
		return Robolectric.buildActivity(VoucherDetailActivity.class, row).setup().get();
	}

	private static List<Intent> rows(Activity list) {
		List<Intent> rows = new ArrayList<Intent>();
		for (int i = 0; i < listView(list).getCount(); i++) {
			// Rows are tapped in position order, so index i of the result is list position i.
			rows.add(tapRow(list, i));
		}
		return rows;
	}

	/** The vouchers screen showing this answer of the backend, and no other. */
	private static VouchersActivity showing(JSONObject response) throws Exception {
		VouchersActivity list = vouchers();
		// no login stored: the backend's 401 opened the login screen
		shadowOf(list).clearNextStartedActivities();
		// receiveResponse is called directly with status 200, so this JSON never passes through
		// the backend; the GetVouchersRequest is built with empty strings and is not executed.
		list.receiveResponse(response.toString(), new GetVouchersRequest("", ""), 200);
		return list;
	}

	private static JSONObject results(JSONObject... vouchers) throws Exception {
		// The backend's answer shape, {"results": [...]}; ucty is absent unless a test puts it in.
		return json("results", new JSONArray(Arrays.asList(vouchers)));
	}

	private static JSONObject json(Object... pairs) throws Exception {
		JSONObject json = new JSONObject();
		// Arguments go key, value, key, value; an odd count throws ArrayIndexOutOfBoundsException
		// and a key that is not a String throws ClassCastException.
		for (int i = 0; i < pairs.length; i += 2) {
			json.put((String) pairs[i], pairs[i + 1]);
		}
		return json;
	}

	/** The texts of the select dialog's entries, each checked. */
	private static List<String> entries(AlertDialog select) {
		ListView entries = select.getListView();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < entries.getAdapter().getCount(); i++) {
			View entry = entries.getAdapter().getView(i, null, entries);
			// Each box is asserted checked while it is read, so entries() also proves that the
			// dialog starts with every number selected.
			assertTrue(((CheckBox) entry.findViewById(R.id.voucherNumberCheckbox)).isChecked());
			texts.add(((TextView) entry.findViewById(R.id.voucherNumber)).getText().toString());
		}
		return texts;
	}

	/** A delivered voucher of the backend's "results". */
	private static JSONObject voucher(long orderId, long dealId, String created, String numbers) throws Exception {
		// id is the deal's id and invty_name holds the voucher numbers joined by ", ", e.g. "A1,
		// B2, C3".
		return json("order_id", orderId, "id", dealId, "created_at", created, "status", "Delivered", "invty_name", numbers);
	}

	/** Checks or unchecks an entry of the select dialog as its box does. */
	private static void check(ListView entries, int position, boolean checked) {
		// A fresh view is bound and its box set, so this works only if the adapter keeps each
		// entry's check by position rather than in the view, as the last test asserts.
		View entry = entries.getAdapter().getView(position, null, entries);
		((CheckBox) entry.findViewById(R.id.voucherNumberCheckbox)).setChecked(checked);
	}

	/** name|email|message|latitude|longitude of a row's voucher. */
	private static String delivery(Intent row) {
		// Missing doubles read -1 here, so 0.0 in the output means the activity itself put 0 as a
		// fallback; e.g. "|||0.0|0.0" is empty texts with both coordinates at 0.
		return row.getStringExtra("name") + "|" + row.getStringExtra("email") + "|" + row.getStringExtra("message") + "|"
				+ row.getDoubleExtra("latitude", -1) + "|" + row.getDoubleExtra("longitude", -1);
	}

	private static String date(Intent row) {
		String created = row.getStringExtra("created");
		// The expected list date is built from "yyyy-MM-dd HH:mm:ss", and parseInt drops leading
		// zeros: "2024-01-05 10:00:00" gives "Date: 5.1.2024".
		return "Date: " + Integer.parseInt(created.substring(8, 10)) + "." + Integer.parseInt(created.substring(5, 7))
				+ "." + created.substring(0, 4);
	}

	@Test
	public void theListShowsTheOrdersWithCountDateAndStatus() throws Exception {
		// The three-row count below holds only if this account has no orders other than the three
		// made here.
		String email = Screens.newAccount("Jana");
		long delivered = order(1, 2);
		// markPaid makes the two-voucher order Delivered and gives it two unique numbers.
		BackendStub.markPaid(delivered);
		long pending = order(2, 1);
		// The backend's card payment page moves this order from Unpaid to Pending; it takes no
		// payment.
		Screens.run(new CardPayRequest(Screens.settings().getString("token", ""), Screens.settings().getString("email", ""),
				String.valueOf(pending), "129.00"));

		// This third order stays Unpaid.
		long unpaid = order(1, 1);

		VouchersActivity list = vouchers();
		List<Intent> rows = rows(list);
		assertEquals(3, rows.size());
		// Both stay -1 until found; the loop asserts on the Delivered and Pending rows and only
		// records where the Unpaid one is.
		int deliveredRow = -1, unpaidRow = -1;
		for (int i = 0; i < 3; i++) {
			long id = rows.get(i).getLongExtra("orderId", -1);
			if (id == unpaid) {
				unpaidRow = i;
				continue;
			}
			boolean isDelivered = id == delivered;
			deliveredRow = isDelivered ? i : deliveredRow;
			TextView status = row(list, i, R.id.status);
			// The status text carries a leading space.
			assertEquals(isDelivered ? " Delivered" : " Pending", status.getText().toString());
			// The colour is compared with the resolved resource: green for Delivered, orange for
			// Pending.
			assertEquals(list.getColor(isDelivered ? R.color.green : R.color.orange), status.getCurrentTextColor());
			assertEquals(isDelivered ? "Count: 2" : "Count: 1", row(list, i, R.id.quantity).getText().toString());
			assertEquals(date(rows.get(i)), row(list, i, R.id.date).getText().toString());
		}
		// the Unpaid order in a row that the list hands on from the Delivered one takes the layout's grey
		ListView view = listView(list);
		// A fresh view is bound to the Delivered row first, so it carries green status text into
		// the reuse.
		View reused = view.getAdapter().getView(deliveredRow, null, view);
		TextView status = (TextView) view.getAdapter().getView(unpaidRow, reused, view).findViewById(R.id.status);
		assertEquals(" Unpaid", status.getText().toString());
		assertEquals(list.getColor(R.color.text_view_gray), status.getCurrentTextColor());

		// a refused token opens the login screen
		Screens.settings().edit().putString("token", "refused").commit();
		// The backend has no token "refused", so its owner lookup fails and the vouchers call gets
		// 401.
		VouchersActivity refused = Robolectric.setupActivity(VouchersActivity.class);
		Intent login = Screens.nextIntent(refused);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("ACTION_LOGIN", login.getAction());
		Screens.toast(refused, R.string.unauthorized);
		// back from a new login, the list loads
		Screens.logIn(email, Screens.PASSWORD);
		// Hands the login intent back with result code 1; after that the screen must load all
		// three orders with the token the new login saved.
		shadowOf(refused).receiveResult(login, 1, null);
		Screens.waitFor(() -> listView(refused).getCount() == 3);
	}

	@Test
	public void aVoucherDetailShowsPaymentOrRedeemsItsNumbers() throws Exception {
		Screens.newAccount("Petr");
		long unpaid = order(2, 1);
		long delivered = order(1, 2);
		BackendStub.markPaid(delivered);
		VouchersActivity list = vouchers();

		// the unpaid one, and the same once its payment page was asked for
		Intent unpaidRow = tapOrder(list, unpaid);
		for (String status : new String[] {"Unpaid", "Pending"}) {
			// The same row intent is reused with status overwritten, so one layout is checked for
			// Unpaid and for Pending without a second order.
			VoucherDetailActivity payment = detail(new Intent(unpaidRow).putExtra("status", status));
			assertEquals(View.VISIBLE, payment.findViewById(R.id.paymentInfo).getVisibility());
			// The backend sends totals with a point, such as "129.00"; the detail must show a
			// comma and the currency sign.
			assertEquals("Price (EUR): 129,00 \u20ac", Screens.text(payment, R.id.priceEur));
			assertEquals("Price (CZK): 3290,00 K\u010d", Screens.text(payment, R.id.priceCzk));
			// The variable symbol is the order id.
			assertEquals("Variable symbol: " + unpaid, Screens.text(payment, R.id.variableSymbol));
			// Both account texts are the backend's fixed ACCOUNT_EUR and ACCOUNT_CZK values.
			assertEquals("SK31 1200 0000 1987 4263 7541", Screens.text(payment, R.id.accountNumberEuro));
			assertEquals("2400123456/2010", Screens.text(payment, R.id.accountNumberCzk));
			// Redeeming is hidden while the order is unpaid or pending.
			assertEquals(View.GONE, payment.findViewById(R.id.voucherUse).getVisibility());
		}

		Intent deliveredRow = tapOrder(list, delivered);
		VoucherDetailActivity detail = detail(deliveredRow);
		assertEquals(View.GONE, detail.findViewById(R.id.paymentInfo).getVisibility());
		// The number extra holds the numbers joined by ", " as in the backend's invty_name; two
		// vouchers give two parts.
		String[] numbers = deliveredRow.getStringExtra("number").split(", ");
		assertEquals(2, numbers.length);
		// The detail shows a header, then one number per line.
		assertEquals("Voucher numbers:\n" + numbers[0] + "\n" + numbers[1], Screens.text(detail, R.id.number));

		// the merchant's e-mail, the map marker's info window, the legal notices
		Screens.tap(detail, R.id.emailContent);
		// The tap starts a chooser, and the mail intent sits in its EXTRA_INTENT.
		Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Uri.decode makes the comparison ignore percent-encoding.
		assertEquals("mailto:napoli@merchant.example", Uri.decode(mail.getDataString()));
		((ViewGroup) detail.findViewById(R.id.map)).getChildAt(0).performClick();
		// In this build a click on the map fragment's view fires the marker's info-window
		// listener, which must open this navigate dialog.
		AlertDialog navigate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(detail.getString(R.string.navigate), shadowOf(navigate).getTitle());
		navigate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The main looper is idled so that any work queued by the button runs before the started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The navigation URL must carry the deal's coordinates as its destination.
		assertEquals("http://maps.google.com/maps?daddr=48.1447,17.1128",
				shadowOf(detail).getNextStartedActivity().getDataString());
		Screens.tap(detail, R.id.legalNotices);
		// The legal notices dialog shows the text of getOpenSourceSoftwareLicenseInfo.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Map stand-in"));

		// redeem: none checked is refused; the checked number goes to the merchant
		Screens.tap(detail, R.id.voucherUse);
		AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
		// The entries follow the order of the numbers, and entries() checks that all start
		// checked.
		assertEquals(Arrays.asList(numbers), entries(select));
		ListView entries = select.getListView();
		for (int i = 0; i < 2; i++) {
			check(entries, i, false);
		}
		// With nothing checked, the positive button must show a toast and leave the dialog open.
		select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(ShadowToast.showedToast(detail.getString(R.string.voucher_select_required)));
		assertTrue(select.isShowing());
		// Only the second number is checked again.
		check(entries, 1, true);
		select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// Subject and body go in the mailto URI; the body holds only the checked number,
		// numbers[1].
		assertEquals("mailto:napoli@merchant.example?subject=Vouchers redeem&body=" + numbers[1],
				Uri.decode(mail.getDataString()));
		// A valid choice closes the dialog.
		assertFalse(select.isShowing());

		// back from the e-mail: the detail ends with result 5 and the list loads again, once
		shadowOf(detail).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(detail.isFinishing());
		assertEquals(5, shadowOf(detail).getResultCode());
		// The list gets the detail's result code by hand through its shadow.
		shadowOf(list).receiveResult(deliveredRow, 5, null);
		loaded();
		// The sleep and idle give queued work time to run before the rows are counted; two rows
		// are this account's two orders.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, rows(list).size());
	}

	@Test
	public void theDealOfAVoucherComesFromTheFeedOrFromOld() throws Exception {
		// the deal detail hides the buy buttons of an ended deal by the clock, which Robolectric starts at 1970
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// This account and its order 900 come from the backend's catalogue file, not from this
		// test.
		Screens.logIn("demo@deals.example", "demo1234");
		VouchersActivity list = vouchers();
		// The backend's feed lists only deals whose end is after now, so a detail reached here for
		// an ended deal has to be built from the old-deal answer.
		VoucherDetailActivity ended = detail(tapOrder(list, 900));
		Screens.tap(ended, R.id.dealDetail);
		DealDetailActivity old = Screens.next(ended, DealDetailActivity.class);
		assertEquals("Wine tasting with six wines", old.getIntent().getStringExtra("title"));
		assertEquals("19,90 \u20ac", Screens.text(old, R.id.finalPrice));
		// Both buy buttons must be hidden because the deal's end is past by the clock set above.
		assertEquals(View.GONE, old.findViewById(R.id.buttonBuy).getVisibility());
		assertEquals(View.GONE, old.findViewById(R.id.buttonBuy2).getVisibility());

		// vouchers of a deal in the feed and of a deal that neither knows
		JSONObject more = results(voucher(1, 1, "2024-01-01 10:00:00", "A"), voucher(2, 999, "2024-01-01 10:00:00", "A"));
		// This replaces the list's rows without a new load.
		list.receiveResponse(more.toString(), new GetVouchersRequest("", ""), 200);
		VoucherDetailActivity current = detail(tapOrder(list, 1));
		Screens.tap(current, R.id.dealDetail);
		DealDetailActivity feed = Screens.next(current, DealDetailActivity.class);
		assertEquals("Pizza menu for two with drinks", feed.getIntent().getStringExtra("title"));
		assertEquals("9,90 \u20ac", Screens.text(feed, R.id.finalPrice));
		// A running deal from the feed keeps its buy button.
		assertEquals(View.VISIBLE, feed.findViewById(R.id.buttonBuy).getVisibility());

		VoucherDetailActivity unknown = detail(tapOrder(list, 2));
		Screens.tap(unknown, R.id.dealDetail);
		Screens.toast(unknown, R.string.missing_deal_detail);
		// An unknown deal starts nothing; only the toast is shown.
		assertEquals(null, shadowOf(unknown).getNextStartedActivity());

		// an old deal's coords without a comma give no location; a price that is no number, no deal
		unknown.receiveResponse(json("details", json("final_price", "5"), "coords", "48.1").toString(),
				new GetOldDealDetailRequest(2), 200);
		// A delta of 0 means latitude must be exactly the 0 fallback, not 48.1.
		assertEquals(0, shadowOf(unknown).getNextStartedActivity().getDoubleExtra("latitude", -1), 0);
		// Cleared so the next toast check sees only the toast that follows.
		ShadowToast.reset();
		// final_price "n/a" is not a number, so the missing-deal toast shows again and no deal
		// screen opens.
		unknown.receiveResponse(json("details", json("final_price", "n/a")).toString(), new GetOldDealDetailRequest(2), 200);
		Screens.toast(unknown, R.string.missing_deal_detail);
		assertEquals(null, shadowOf(unknown).getNextStartedActivity());
	}

	@Test
	public void theVouchersJsonFallsBackOnMissingFields() throws Exception {
		// the one without a creation date goes last; empty coords give no location
		List<Intent> first = rows(showing(results(new JSONObject(), json("created_at", "2024-01-01 10:00:00", "coords", ""))));
		// The dated voucher with empty coords gets empty name, e-mail and message and 0.0 for both
		// coordinates.
		assertEquals("|||0.0|0.0", delivery(first.get(0)));
		Intent empty = first.get(1);
		// Missing ids fall back to -1 and quantity to 0; the defaults read here differ from those,
		// so a fallback is what is seen.
		assertEquals(-1, empty.getLongExtra("id", 0));
		assertEquals(-1, empty.getLongExtra("orderId", 0));
		assertEquals(0, empty.getIntExtra("quantity", -1));
		// Prices and accounts fall back to "?", not to an empty string.
		for (String key : new String[] {"totalPrice", "totalPriceCz", "accountEur", "accountCz"}) {
			assertEquals(key, "?", empty.getStringExtra(key));
		}
		String[] texts = {"description", "created", "startAt", "endAt", "address", "number", "voucherId", "status"};
		// Every other text extra falls back to an empty string.
		for (String key : texts) {
			assertEquals(key, "", empty.getStringExtra(key));
		}
		assertEquals("|||0.0|0.0", delivery(empty));

		// delivery_detail is a JSON text; each half of coords falls back alone; one account given
		List<Intent> rows = rows(showing(results(
				json("created_at", "2024-01-01 10:00:00", "coords", "north,17.25",
						"delivery_detail", json("email", "ann@x.example", "msg", "Hi").toString()),
				json("created_at", "2024-01-02 10:00:00", "coords", "48.5,east",
						"delivery_detail", json("name", "Ann").toString())).put("ucty", json("CZ", "2400/2010"))));
		// Newest first puts the 2024-01-02 voucher at row 0: name from delivery_detail, latitude
		// 48.5, and "east" gives longitude 0.0.
		assertEquals("Ann|||48.5|0.0", delivery(rows.get(0)));
		// Row 1 takes e-mail and msg from the delivery_detail text; "north" gives latitude 0.0,
		// and longitude is 17.25.
		assertEquals("|ann@x.example|Hi|0.0|17.25", delivery(rows.get(1)));
		// ucty holds only CZ, so the EUR account falls back to "?" while the CZK one is taken as
		// given.
		assertEquals("?", rows.get(1).getStringExtra("accountEur"));
		assertEquals("2400/2010", rows.get(1).getStringExtra("accountCz"));
	}

	@Test
	public void theListIsNewestFirstAcrossYearsMonthsAndDays() throws Exception {
		// The dates are shuffled and cross a year boundary, month ends and single-digit days and
		// months.
		String[] created = {"2023-12-31 21:00:00", "2024-02-01 09:30:00", "2022-06-15 12:00:00",
				"2024-01-31 08:00:00", "2024-02-10 09:00:00", "2024-01-05 10:00:00"};
		JSONObject[] vouchers = new JSONObject[created.length];
		for (int i = 0; i < created.length; i++) {
			vouchers[i] = voucher(i, 1, created[i], "A");
		}
		VouchersActivity list = showing(results(vouchers));
		// Newest first with no leading zeros, e.g. "2024-02-01" shows as 1.2.2024; sorting by day
		// or month alone would put 31.1.2024 above 1.2.2024.
		String[] dates = {"10.2.2024", "1.2.2024", "31.1.2024", "5.1.2024", "31.12.2023", "15.6.2022"};
		for (int i = 0; i < dates.length; i++) {
			assertEquals("Date: " + dates[i], row(list, i, R.id.date).getText().toString());
		}
	}

	@Test
	public void voucherNumbersAreSplitAtTheirCommas() throws Exception {
		// The first voucher is the newer one, so order 1's row comes first.
		VouchersActivity list = showing(results(voucher(1, 1, "2024-01-02 10:00:00", "A1, B2, C3"),
				voucher(2, 1, "2024-01-01 10:00:00", "Z9")));
		VoucherDetailActivity three = detail(tapOrder(list, 1));
		// The three comma-separated numbers must appear one per line.
		assertEquals("Voucher numbers:\nA1\nB2\nC3", Screens.text(three, R.id.number));
		Screens.tap(three, R.id.voucherUse);
		assertEquals(Arrays.asList("A1", "B2", "C3"), entries(ShadowAlertDialog.getLatestAlertDialog()));

		// a row that the dialog hands on keeps each entry's own check
		ListView entries = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Entry 0 is unchecked on one view, and that view is then rebound to entry 1; a fresh view
		// of entry 0 must still be unchecked, so binding entry 1 must not write into entry 0's
		// stored state.
		View reused = entries.getAdapter().getView(0, null, entries);
		((CheckBox) reused.findViewById(R.id.voucherNumberCheckbox)).setChecked(false);
		entries.getAdapter().getView(1, reused, entries);
		View again = entries.getAdapter().getView(0, null, entries);
		assertFalse(((CheckBox) again.findViewById(R.id.voucherNumberCheckbox)).isChecked());

		// A single number without a comma gives exactly one entry.
		VoucherDetailActivity one = detail(tapOrder(list, 2));
		Screens.tap(one, R.id.voucherUse);
		assertEquals(Arrays.asList("Z9"), entries(ShadowAlertDialog.getLatestAlertDialog()));
	}
}
