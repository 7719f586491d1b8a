/*
 * Drives the deals, detail, order, payment and conditions screens under Robolectric against the
 * backend that BackendStub starts. It also tests SAXDealsHandler, InputFilterMinMax, the countdown
 * texts and the price formats directly. Tests share the preferences through Screens.settings() and
 * a clock, now, which each test sets to a whole second. Helpers build feed XML with deal and end,
 * and intents with dealIntent, so a test can hand a screen any deal without the backend.
 * Screens.waitFor lets asynchronous loads finish before the assertions run.
 */
package sk.zenrolia.android_application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;

import shop.BackendStub;
import sk.zenrolia.R;
import sk.zenrolia.android_application.communication.requests.GetDealsRequest;
import sk.zenrolia.android_application.objects.Deal;

@RunWith(RobolectricTestRunner.class)
public class DealsTest {

	/**
	 * Milliseconds, the unit of the clock and of end's offsets.
	 */
	private static final long MINUTE = 60000, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
	/**
	 * A whole second, so end(left), printed to the second, lies exactly left milliseconds after
	 * the clock.
	 */
	private long now;

	@BeforeClass
	public static void backend() {
		BackendStub.start();
	}

	/** Robolectric's clock, which Time.setToNow reads, goes to the wall clock's next second. */
	@Before
	public void clock() {
		// Example: 12345678901 ms becomes (12345678 + 1) × 1000 = 12345679000.
		now = (System.currentTimeMillis() / 1000 + 1) * 1000;
		SystemClock.setCurrentTimeMillis(now);
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Joins the views' texts with |; two views showing A and B give A|B.
	 */
	private static String texts(Activity screen, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(sb.length() > 0 ? "|" : "").append(Screens.text(screen, id));
		}
		return sb.toString();
	}

	private static ListView list(DealsActivity deals) {
		return deals.findViewById(R.id.dealsList);
	}

	private static View row(DealsActivity deals, int position) {
		// A fresh view from the adapter, so a row can be read whether or not it is laid out on
		// screen.
		return list(deals).getAdapter().getView(position, null, list(deals));
	}

	/** The deal ids that a tap on each row opens, top down. */
	private static String ids(DealsActivity deals) {
		List<Long> ids = new ArrayList<>();
		for (int i = 0; i < list(deals).getCount(); i++) {
			list(deals).performItemClick(row(deals, i), i, i);
			// Each tap starts one activity, and getNextStartedActivity takes it off the queue; a
			// row without an id extra would give 0.
			ids.add(shadowOf(deals).getNextStartedActivity().getLongExtra("id", 0));
		}
		return ids.toString();
	}

	private static DealsActivity loaded(int rows) throws Exception {
		DealsActivity deals = Robolectric.setupActivity(DealsActivity.class);
		// Waits for the row count the backend's feed gives.
		Screens.waitFor(() -> list(deals).getCount() == rows);
		return deals;
	}

	/** The deals screen once the stand-in's feed shows, then given these deals as the feed. */
	private static DealsActivity feed(int rows, String... deals) throws Exception {
		// Waits for the screen's own load first, so that load cannot land later and replace the
		// feed given below.
		DealsActivity screen = loaded(rows);
		// A feed request with the app's feed URL, so receiveResponse handles the text as a list of
		// deals.
		screen.receiveResponse("<deals>" + String.join("", deals) + "</deals>",
				new GetDealsRequest(screen.getString(R.string.deals_feed_url)), 200);
		return screen;
	}

	/** A feed deal; the given elements follow the defaults and so replace them. */
	private String deal(String elements) {
		// By default the deal ends in two days and costs 1 instead of 2, with a 50 discount.
		return "<deal><id>1</id><title>T</title><image>http://www.shop.example/images/1.png</image>"
				+ "<currency>EUR</currency><final_price>1</final_price><original_price>2</original_price>"
				+ "<discount>50</discount><customers>0</customers><deal_end>" + end(2 * DAY) + "</deal_end>"
				+ "<priority>0</priority>" + elements + "</deal>";
	}

	private String end(long left) {
		// Printed in the default time zone, which countdownTexts sets to UTC while it runs.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(now + left);
	}

	private static Intent dealIntent(Class<?> screen, long id, String currency, float finalPrice, String dealEnd) {
		// The voucher dates reuse dealEnd, and the short title is "Deal " plus the id.
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("id", id)
				.putExtra("shortTitle", "Deal " + id).putExtra("currency", currency).putExtra("finalPrice", finalPrice)
				.putExtra("dealEnd", dealEnd).putExtra("voucherStart", dealEnd).putExtra("voucherEnd", dealEnd);
	}

	private static OrderActivity orderScreen(long id, String currency) {
		Intent intent = dealIntent(OrderActivity.class, id, currency, 9.9f, null);
		return Robolectric.buildActivity(OrderActivity.class, intent).setup().get();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the main looper's queue, so the click's work is done before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Chooses the payment method, ticks the conditions, taps buy and answers yes in the
	 * confirmation, whose title is checked first.
	 */
	private static void sendOrder(OrderActivity order, int method) {
		Screens.tap(order, method);
		Screens.tap(order, R.id.conditionsCheckbox);
		Screens.tap(order, R.id.buttonBuy);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.send_order), shadowOf(confirm).getTitle());
		click(confirm, AlertDialog.BUTTON_POSITIVE);
	}

	private static String started(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	private static String page(WebView web) throws Exception {
		// Waits until loadDataWithBaseURL has been called.
		Screens.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	private static void assertMatches(String regex, String text) {
		// The text is the failure message, so a mismatch shows what was on screen; matches needs
		// the whole text to fit.
		assertTrue(text, text.matches(regex));
	}

	@Test
	public void dealsListByCategoryAndPriority() throws Exception {
		Screens.newAccount("Dana");
		DealsActivity deals = loaded(5);
		assertEquals("All", Screens.text(deals, R.id.title));
		// The backend's five deals in the order the list shows them.
		assertEquals("[2, 4, 1, 3, 5]", ids(deals));
		String ends = Pattern.quote(string(R.string.deal_ends)), bought = Pattern.quote(string(R.string.bought));
		// The hours are matched as a range because they depend on when the test runs; euro prices
		// show two decimals after a comma.
		assertMatches("Weekend in the High Tatras for two\n" + ends + "[4-6]h \\d+m\n" + bought
				+ "\\d+x\n129,00 €\n258,00 €\n50%\n", Screens.texts(row(deals, 0)));
		assertMatches("(?s).*\n" + bought + "40x\n399 Kč\n990 Kč\n60%\n", Screens.texts(row(deals, 3)));
		// Waits for GetImageTask's download to reach the first row's image.
		Screens.waitFor(() -> ((ImageView) row(deals, 0).findViewById(R.id.image)).getDrawable() != null);

		// Replaces the list with one deal; the refresh then brings back the backend's five.
		deals.receiveResponse("<deals>" + deal("") + "</deals>", new GetDealsRequest("feed"), 200);
		assertEquals(1, list(deals).getCount());
		Screens.tap(deals, R.id.buttonRefresh);
		Screens.waitFor(() -> list(deals).getCount() == 5);
		// the clocks of the loads before the refresh stop: once the images are in, one redraw a second
		int[] redraws = {0};
		list(deals).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				redraws[0]++;
			}
		});
		// Resets the count before each simulated second and stops once a second gives exactly one
		// change.
		Screens.waitFor(() -> {
			redraws[0] = 0;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return redraws[0] == 1;
		});

		Screens.tap(deals, R.id.buttonSort);
		// Item 4 of the category dialog is Sport.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals("Sport", Screens.text(deals, R.id.title));
		Screens.waitFor(() -> list(deals).getCount() == 2);
		assertEquals("[2, 5]", ids(deals));
		assertEquals(4, Screens.settings().getInt("category", 0));
		// A new screen starts from the stored category.
		assertEquals("Sport", Screens.text(loaded(2), R.id.title));
	}

	@Test
	public void dealDetailFromTheList() throws Exception {
		DealsActivity deals = loaded(5);
		list(deals).performItemClick(row(deals, 2), 2, 2);
		DealDetailActivity detail = Screens.next(deals, DealDetailActivity.class);
		// The e-mail is filled in once the merchant answer arrives, so waiting on it waits for
		// that load.
		Screens.waitFor(() -> Screens.text(detail, R.id.email).length() > 0);
		assertEquals("Pizza for two|9,90 €|" + string(R.string.discount) + "50%|Obchodná 12\n811 06 Bratislava\nSlovakia|"
				+ string(R.string.contact2) + ": Pizzeria Napoli", texts(detail, R.id.dealTitle, R.id.finalPrice,
				R.id.discount, R.id.address, R.id.contact));
		// Two or three days, depending on when the test runs.
		assertMatches(Pattern.quote(string(R.string.deal_ends)) + "[23] days? \\d+h \\d+m", Screens.text(detail, R.id.time));

		// the map fragment's view sits in a frame that the support library puts around it
		((ViewGroup) detail.findViewById(R.id.map)).getChildAt(0).performClick();
		AlertDialog navigate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.navigate), shadowOf(navigate).getTitle());
		click(navigate, AlertDialog.BUTTON_POSITIVE);
		Intent maps = shadowOf(detail).getNextStartedActivity();
		// The tap leads through the navigate dialog to a view intent carrying the deal's
		// coordinates.
		assertEquals(Intent.ACTION_VIEW + " http://maps.google.com/maps?daddr=48.1447,17.1128",
				maps.getAction() + " " + maps.getDataString());

		Screens.tap(detail, R.id.legalNotices);
		AlertDialog notices = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.legal_notices), shadowOf(notices).getTitle());

		Screens.tap(detail, R.id.email);
		// The started intent carries the mail intent in EXTRA_INTENT, addressed to the merchant's
		// e-mail.
		Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO + " mailto:napoli@merchant.example",
				mail.getAction() + " " + mail.getData().getScheme() + ":" + mail.getData().getSchemeSpecificPart());

		// the escape room has no coords (an ended deal's buy buttons: countdownTexts)
		list(deals).performItemClick(row(deals, 1), 1, 1);
		// Row 1 has no coordinates, so the map section is gone.
		assertEquals(View.GONE, Screens.next(deals, DealDetailActivity.class).findViewById(R.id.mapLayout).getVisibility());

		// with the image and every detail given, nothing loads and no progress dialog shows
		Dialog shown = ShadowDialog.getLatestDialog();
		Intent known = new Intent(detail.getIntent()).putExtra("image", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))
				.putExtra("highlights", "<p>H</p>").putExtra("terms", "<p>T</p>").putExtra("address", "A, B")
				.putExtra("name", "N").putExtra("telephone", "1").putExtra("email", "e@x.example");
		DealDetailActivity full = Robolectric.buildActivity(DealDetailActivity.class, known).setup().get();
		// A comma and space in the address become a line break.
		assertEquals("A\nB", Screens.text(full, R.id.address));
		// No new dialog appeared, so nothing was loaded.
		assertSame(shown, ShadowDialog.getLatestDialog());
	}

	@Test
	public void buyLogInAndOrder() throws Exception {
		String email = Screens.newAccount("Olga");
		// Clears the settings, so the order starts logged out.
		Screens.settings().edit().clear().commit();
		DealsActivity deals = loaded(5);
		list(deals).performItemClick(row(deals, 2), 2, 2);
		DealDetailActivity detail = Screens.next(deals, DealDetailActivity.class);
		Screens.tap(detail, R.id.buttonBuy);
		Screens.toast(detail, R.string.unauthorized_order);
		Intent login = Screens.nextIntent(detail);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		Screens.logIn(email, Screens.PASSWORD);
		// Result 1, which LoginActivity sets after a stored login, sends the detail screen on to
		// the order.
		shadowOf(detail).receiveResult(login, 1, null);
		OrderActivity order = Screens.next(detail, OrderActivity.class);
		assertEquals("Pizza for two|9,90|Olga", texts(order, R.id.dealName, R.id.totalPrice, R.id.name));

		Editable count = ((EditText) order.findViewById(R.id.vouchersCount)).getText();
		// Replacing the 1 with 0 is refused, which leaves the field empty; 1000 is above 999 and
		// is also refused.
		count.replace(0, 1, "0");
		count.append("1000");
		assertEquals("", count.toString());
		count.append("12");
		// 12 × 9.90 = 118.80, shown with a decimal comma.
		assertEquals("118,80", Screens.text(order, R.id.totalPrice));

		// no payment method: nothing; no conditions: an error
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int toasts = ShadowToast.shownToastCount();
		Screens.tap(order, R.id.buttonBuy);
		// With no payment method chosen, the same dialog is still the latest and no toast was
		// added.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(toasts, ShadowToast.shownToastCount());
		Screens.tap(order, R.id.cardpay);
		Screens.tap(order, R.id.buttonBuy);
		Screens.toast(order, R.string.conditions_error);
		sendOrder(order, R.id.cardpay);
		Intent pay = Screens.nextIntent(order);
		assertEquals(CardPayActivity.class.getName(), pay.getComponent().getClassName());
		// The extra uses a decimal point, unlike the screen.
		assertEquals("118.80", pay.getStringExtra("priceEUR"));
	}

	@Test
	public void orderErrorsAndAnExpiredLogin() throws Exception {
		Screens.newAccount("Ema");
		// Each case gives the deal id, the count typed and the one toast expected.
		Object[][] cases = {{999L, "1", R.string.non_existent_deal}, {5L, "1", R.string.early_order},
				{6L, "1", R.string.late_order}, {3L, "1", R.string.late_order}, {4L, "999", R.string.too_many_vouchers}};
		for (Object[] c : cases) {
			// Reset, so each case counts only its own toast.
			ShadowToast.reset();
			OrderActivity order = orderScreen((Long) c[0], "Kč");
			Screens.type(order, R.id.vouchersCount, (String) c[1]);
			sendOrder(order, R.id.transfer);
			Screens.toast(order, (Integer) c[2]);
			assertEquals(1, ShadowToast.shownToastCount());
		}
		// A token the backend refuses sends the order screen to the login screen with
		// ACTION_LOGIN.
		Screens.settings().edit().putString("token", "expired").commit();
		OrderActivity order = orderScreen(1, "€");
		sendOrder(order, R.id.cardpay);
		Screens.toast(order, R.string.unauthorized);
		Intent login = Screens.nextIntent(order);
		assertEquals(LoginActivity.class.getName() + " ACTION_LOGIN", login.getComponent().getClassName() + " " + login.getAction());

		// a cleared count orders nothing, by either payment
		for (int method : new int[] {R.id.cardpay, R.id.transfer}) {
			OrderActivity cleared = orderScreen(1, "€");
			Screens.type(cleared, R.id.vouchersCount, "");
			sendOrder(cleared, method);
			Screens.toast(cleared, R.string.missing_fields);
			// Null: no payment screen was started.
			assertEquals(null, shadowOf(cleared).getNextStartedActivity());
		}
	}

	@Test
	public void cardPayment() throws Exception {
		String email = Screens.newAccount("Karol");
		OrderActivity order = orderScreen(1, "€");
		sendOrder(order, R.id.cardpay);
		Intent pay = Screens.nextIntent(order);
		// The payment page's heading names the vs extra that the order screen passed on.
		String heading = "<h1>Order " + pay.getStringExtra("vs") + "</h1>";
		CardPayActivity card = Robolectric.buildActivity(CardPayActivity.class, pay).setup().get();
		WebView web = card.findViewById(R.id.webView);
		String page = page(web);
		assertTrue(page, page.contains(heading) && page.contains("Amount: 9.90 EUR"));

		card.onBackPressed();
		AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string(R.string.cancel_payment), shadowOf(cancel).getTitle());
		// The negative button is pressed; the steps below still use this page.
		click(cancel, AlertDialog.BUTTON_NEGATIVE);

		// Finds the link back from the payment page by its view=thankMobile query.
		Matcher link = Pattern.compile("href=\"([^\"]*view=thankMobile[^\"]*)\"").matcher(page);
		assertTrue(link.find());
		// The href is HTML-escaped, so &amp; is turned back into & before the client sees the URL.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&"));
		assertEquals(VouchersActivity.class.getName(), started(card));
		// Following that link opens the vouchers and closes the payment screen.
		assertTrue(card.isFinishing());

		// a refused token: the login screen, then the page is asked for again
		Screens.settings().edit().putString("token", "expired").commit();
		CardPayActivity again = Robolectric.buildActivity(CardPayActivity.class, pay).setup().get();
		Screens.toast(again, R.string.unauthorized);
		Intent login = Screens.nextIntent(again);
		assertEquals("ACTION_LOGIN", login.getAction());
		Screens.logIn(email, Screens.PASSWORD);
		// Result 1 after the login makes the screen ask for the page again, with the same order
		// heading.
		shadowOf(again).receiveResult(login, 1, null);
		assertTrue(page(again.findViewById(R.id.webView)).contains(heading));
	}

	@Test
	public void transferDetails() throws Exception {
		Screens.newAccount("Tomas");
		OrderActivity order = orderScreen(1, "€");
		Screens.type(order, R.id.vouchersCount, "2");
		sendOrder(order, R.id.transfer);
		TransferActivity transfer = Screens.next(order, TransferActivity.class);
		// The euro total is 2 × 9.90 = 19.80; the variable symbol may be any run of digits.
		assertMatches("Deal 1\\|2\\|19,80 €\\|498,00 Kč\\|\\d+\\|SK31 1200 0000 1987 4263 7541\\|2400123456/2010",
				texts(transfer, R.id.dealTitle, R.id.vouchersCount, R.id.priceEuro, R.id.priceCzk, R.id.variableSymbol,
						R.id.accountNumberEuro, R.id.accountNumberCzk));
	}

	@Test
	public void conditions() throws Exception {
		OrderActivity order = orderScreen(1, "€");
		Screens.tap(order, R.id.conditions);
		ConditionsActivity conditions = Screens.next(order, ConditionsActivity.class);
		assertEquals("https://www.shop.example/components/com_enmasse/theme/apollo_blue/tmpl/term.php?artId=58",
				shadowOf((WebView) conditions.findViewById(R.id.webView)).getLastLoadedUrl());
		Screens.tap(conditions, R.id.buttonVouchers);
		// No token yet, so the vouchers are refused with a toast.
		Screens.toast(conditions, R.string.unauthorized_vouchers);
		// Any stored token, even t, is enough for the screen to open the vouchers.
		Screens.settings().edit().putString("token", "t").commit();
		Screens.tap(conditions, R.id.buttonVouchers);
		assertEquals(VouchersActivity.class.getName(), started(conditions));
	}

	// the rules under these screens

	private static String fields(Deal d) {
		// One line of the parsed values, in a fixed order for the expectations below.
		return d.getId() + "|" + d.getTitle() + "|" + d.getFinalPrice() + "|" + d.getOriginalPrice() + "|"
				+ d.getDiscount() + "|" + d.getCurrency() + "|" + d.getCustomers() + "|" + d.getMaxCustomers() + "|"
				+ d.getLatitude() + "|" + d.getLongitude() + "|" + d.getCategories();
	}

	@Test
	public void saxDealsHandlerFallbacks() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SAXDealsHandler handler = new SAXDealsHandler();
		// The first deal has unreadable numbers, a lower-case currency and an unreadable latitude.
		// The second nests its categories. The third has a lone coordinate and a word for its
		// priority.
		factory.newSAXParser().parse(new InputSource(new StringReader("<deals><deal><id>x1</id><title> Spa </title>"
				+ "<final_price>free</final_price><original_price/><discount>?</discount><currency>eur</currency>"
				+ "<customers> 5</customers><max_customers>many</max_customers><coords>north,17.5</coords>"
				+ "<category>Fun</category></deal><deal><id> 7 </id><final_price>9.5</final_price><discount>12.5</discount>"
				+ "<currency>czk</currency><customers>5</customers><max_customers>8</max_customers><coords>48.1, east</coords>"
				+ "<categories><category>Food</category><category>Sport</category></categories></deal>"
				+ "<deal><currency>USD</currency><coords>48.1</coords><priority>high</priority></deal></deals>")), handler);
		List<Deal> deals = handler.getDealsList();
		assertEquals(3, deals.size());
		// The unreadable id, prices and max_customers become -1 and the discount 0.0. The title is
		// trimmed, eur becomes €, customers " 5" gives 0, and only the readable longitude 17.5 is
		// kept.
		assertEquals("-1|Spa|-1.0|-1.0|0.0|€|0|-1|0.0|17.5|[Fun]", fields(deals.get(0)));
		// The padded id " 7 " parses, the missing title stays null and the missing original price
		// is 0.0. czk becomes Kč, and both nested categories are collected.
		assertEquals("7|null|9.5|0.0|12.5|Kč|5|8|48.1|0.0|[Food, Sport]", fields(deals.get(1)));
		// An unknown currency stays as given; a coordinate without a comma and a worded priority
		// both leave 0.
		assertEquals("USD|0.0|0", deals.get(2).getCurrency() + "|" + deals.get(2).getLatitude() + "|" + deals.get(2).getPriority());
	}

	private static String typed(InputFilter filter, String text, String typed) {
		// Appends through the filter, as typing at the end of the field would.
		SpannableStringBuilder field = new SpannableStringBuilder(text);
		field.setFilters(new InputFilter[] {filter});
		field.append(typed);
		return field.toString();
	}

	@Test
	public void inputFilterMinMax() {
		InputFilter count = new InputFilterMinMax(1, 999);
		// In order: 1 and 999 are accepted. 9990 is refused, which keeps 999. 0, a minus and a
		// letter are refused. x after 1 keeps 1. 99999999999, beyond int range, is refused.
		assertEquals("1|999|999||||1|", typed(count, "", "1") + "|" + typed(count, "99", "9") + "|" + typed(count, "999", "0")
				+ "|" + typed(count, "", "0") + "|" + typed(count, "", "-") + "|" + typed(count, "", "a") + "|"
				+ typed(count, "1", "x") + "|" + typed(count, "", "99999999999"));
		SpannableStringBuilder field = new SpannableStringBuilder("12");
		field.setFilters(new InputFilter[] {count});
		// Deleting is not refused as typing is: digits can be removed down to an empty field.
		field.delete(0, 1);
		assertEquals("2", field.toString());
		field.delete(0, 1);
		assertEquals("", field.toString());
		// a range from 10 takes its first digit
		InputFilter tens = new InputFilterMinMax(10, 99);
		// 1 is let through because more digits can bring it into 10 to 99; 0 cannot.
		assertEquals("1|15|", typed(tens, "", "1") + "|" + typed(tens, "1", "5") + "|" + typed(tens, "", "0"));
	}

	@Test
	public void countdownTexts() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// UTC for the run, so the printed end times and the screens' reading of them agree; the
		// finally block restores the zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			String ended = string(R.string.deal_ended);
			// Remaining times in ms, where a part minute counts up. For example, 90000 (1.5 min)
			// shows 2m and 3570000 (59.5 min) shows 1h 0m; 0 and -1000 show the ended text.
			long[] left = {30000, 90000, 59 * MINUTE, 3570000, HOUR + 30000, 5 * HOUR + 7 * MINUTE, 21570000,
					86370000, DAY, DAY + HOUR + 30000, 259170000, 4 * DAY + 5 * HOUR + 7 * MINUTE, 5 * DAY, 0, -1000};
			// D, F and M are replaced by the day words: 1 takes day, 3 and 4 take days_few, and 5
			// takes days_many.
			String[] shown = ("1m,2m,59m,1h 0m,1h 1m,5h 7m,6h 0m,1 D 0h 0m,1 D 0h 0m,1 D 1h 1m,3 F 0h 0m,4 F 5h 7m,"
					+ "5 M 0h 0m,E,E").replace("D", string(R.string.day)).replace("F", string(R.string.days_few))
					.replace("M", string(R.string.days_many)).replace("E", ended).split(",");
			String[] deals = new String[left.length];
			for (int i = 0; i < left.length; i++) {
				deals[i] = deal("<id>" + i + "</id><deal_end>" + end(left[i]) + "</deal_end>");
			}
			// Five rows from the backend come first, then the fifteen deals given here.
			DealsActivity list = feed(5, deals);
			DealDetailActivity first = null;
			for (int i = 0; i < left.length; i++) {
				String expected = string(R.string.deal_ends) + shown[i];
				assertEquals(expected, Screens.texts(row(list, i).findViewById(R.id.time)).trim());
				ActivityController<DealDetailActivity> detail = Robolectric.buildActivity(DealDetailActivity.class,
						dealIntent(DealDetailActivity.class, i, "€", 1, end(left[i]))).setup();
				assertEquals(expected, Screens.text(detail.get(), R.id.time));
				// Only the last two, at 0 and -1000 ms, hide the buy button.
				assertEquals(i >= 13 ? View.GONE : View.VISIBLE, detail.get().findViewById(R.id.buttonBuy).getVisibility());
				// The first detail, 30 s from its end, is kept for the check a minute later; the
				// others are destroyed.
				if (i == 0) first = detail.get(); else detail.destroy();
			}
			// a minute later the shown rows and the detail have counted down, and its buy buttons are gone
			SystemClock.setCurrentTimeMillis(now + MINUTE);
			// Runs the timers that the clock change made due.
			shadowOf(Looper.getMainLooper()).idle();
			// Child 1 on screen is the deal that had 90 s left, so 30 s remain, shown as 1m.
			assertEquals(string(R.string.deal_ends) + "1m", Screens.texts(list(list).getChildAt(1).findViewById(R.id.time)).trim());
			// It had 30 s left a minute ago, so it has ended.
			assertEquals(string(R.string.deal_ends) + ended, Screens.text(first, R.id.time));
			assertEquals(View.GONE, first.findViewById(R.id.buttonBuy2).getVisibility());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void priceFormats() throws Exception {
		DealsActivity list = feed(5, deal("<currency>CZK</currency><final_price>12.5</final_price>"
				+ "<original_price>199.0</original_price><discount>93.72</discount>"),
				deal("<final_price>12</final_price><original_price>24.5</original_price><discount>51</discount>"));
		// Koruna prices drop trailing zeros: 199.0 shows as 199 and 12.5 as 12,5. The discount
		// keeps its two decimals.
		assertMatches("(?s).*\n12,5 Kč\n199 Kč\n93,72%\n", Screens.texts(row(list, 0)));
		// Euro prices always show two decimals: 12 gives 12,00 and 24.5 gives 24,50.
		assertMatches("(?s).*\n12,00 €\n24,50 €\n51%\n", Screens.texts(row(list, 1)));

		Intent czk = dealIntent(DealDetailActivity.class, 1, "Kč", 12.5f, end(DAY)).putExtra("originalPrice", 199f)
				.putExtra("discount", 0f);
		DealDetailActivity detail = Robolectric.buildActivity(DealDetailActivity.class, czk).setup().get();
		assertEquals("12,5 Kč|199 Kč", texts(detail, R.id.finalPrice, R.id.originalPrice));
		// A discount of 0 hides the discount view.
		assertEquals(View.GONE, detail.findViewById(R.id.discount).getVisibility());
	}

	private String deal(long id, String categories, int priority) {
		return deal("<id>" + id + "</id>" + categories + "<priority>" + priority + "</priority>");
	}

	@Test
	public void categoryFilterAndPrioritySort() throws Exception {
		// Sport (index 4), as kept for a logged-in user
		Screens.settings().edit().putInt("category", 4).commit();
		String sport = "<categories><category>Sport</category></categories>";
		DealsActivity deals = feed(2, deal(1, "<categories><category>sport</category><category>Fun</category></categories>", 1),
				deal(2, "<category>SPORT</category>", 5), deal(3, sport.replace("Sport", "Food"), 9), deal(4, sport, 8),
				deal(5, "", 7), deal(6, sport.replace("<category>", "<category>Beauty</category><category>"), 5));
		assertEquals("Sport", Screens.text(deals, R.id.title));
		// Matching ignores case and any other categories a deal has, so 1, 2, 4 and 6 stay while 3
		// (Food) and 5 (none) go. The order is by priority, highest first (8, 5, 5, 1), with 2
		// before 6 as in the feed.
		assertEquals("[4, 2, 6, 1]", ids(deals));
	}
}
