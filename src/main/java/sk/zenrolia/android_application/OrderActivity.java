/*
 * Lets a user order vouchers for one deal and hands the payment details the server returns to a
 * card or bank-transfer screen. onCreate builds a Deal from the launching intent's extras, shows
 * its price and a running total that follows the voucher count, and pre-fills name and email from
 * the "settings" preferences. The buy button checks the conditions box, a stored token and
 * connectivity, then asks for confirmation; on yes an OrderRequest goes out through a RequestTask,
 * which calls receiveResponse. That method parses the JSON into the vs, price and account fields
 * and opens CardPayActivity or TransferActivity based on the radio button checked at that moment,
 * or LoginActivity on a 401.
 */
package sk.zenrolia.android_application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import sk.zenrolia.R;
import sk.zenrolia.android_application.communication.RequestTask;
import sk.zenrolia.android_application.communication.RequestingActivity;
import sk.zenrolia.android_application.communication.requests.OrderRequest;
import sk.zenrolia.android_application.communication.requests.Request;
import sk.zenrolia.android_application.objects.Deal;

/**
 * Implements order activity. About the purchasing process.
 */
public class OrderActivity extends Activity implements RequestingActivity {

    /**
     * Name of the preferences file that RegistrationActivity writes "email", "name" and "token"
     * into; this class only reads those keys.
     */
    private final String PREFERENCES = "settings";
    /**
     * Request code for the login screen opened when the server answers an order with 401.
     */
    private static final int LOGIN_REQUEST = 10;

    /**
     * Lower and upper bounds passed to the InputFilterMinMax on the voucher count field.
     */
    private static final int VOUCHERS_MIN = 1;
    private static final int VOUCHERS_MAX = 999;

    /**
     * Filled by parseOrderResponse from the order response and forwarded unchanged as extras to
     * the payment screen; each keeps its old value (null at first) when the response lacks its
     * key.
     */
    private String vs;
    private String priceEUR;
    private String priceCZK;
    private String accountEUR;
    private String accountCZK;

    private ProgressDialog progressDialog;
    /**
     * Holds the confirmation dialog most recently built by the buy button.
     */
    private AlertDialog sendOrderDialog;

    /**
     * Rebuilt from intent extras in onCreate; its id is sent with the order and its price,
     * currency and short title drive the display and the transfer screen.
     */
    private Deal deal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        // Creating new deal object
        deal = new Deal();

        // Setting deal object
        deal.setId(getIntent().getLongExtra("id", -1));
        deal.setTitle(getIntent().getStringExtra("title"));
        deal.setShortTitle(getIntent().getStringExtra("shortTitle"));
        deal.setDescription(getIntent().getStringExtra("description"));
        deal.setImageUrl(getIntent().getStringExtra("imageUrl"));
        // Numeric extras the caller did not supply read as -1, and the coordinates as 0, so these
        // values must be treated as unset rather than real prices or counts.
        deal.setFinalPrice(getIntent().getFloatExtra("finalPrice", -1));
        deal.setOriginalPrice(getIntent().getFloatExtra("originalPrice", -1));
        deal.setDiscount(getIntent().getFloatExtra("discount", -1));
        deal.setCurrency(getIntent().getStringExtra("currency"));
        deal.setCustomers(getIntent().getIntExtra("customers", -1));
        deal.setMaxCustomers(getIntent().getIntExtra("maxCustomers", -1));
        deal.setDealEnd(getIntent().getStringExtra("dealEnd"));
        deal.setVoucherStart(getIntent().getStringExtra("voucherStart"));
        deal.setVoucherEnd(getIntent().getStringExtra("voucherEnd"));
        deal.setAddress(getIntent().getStringExtra("address"));
        deal.setLatitude(getIntent().getDoubleExtra("latitude", 0));
        deal.setLongitude(getIntent().getDoubleExtra("longitude", 0));

        // Deal name
        TextView title = (TextView) findViewById(R.id.dealName);
        title.setText(deal.getShortTitle());

        // Price
        TextView price = (TextView) findViewById(R.id.price);
        // Whole koruna amounts drop the decimals while other currencies always show two: 150.0 Kč
        // gives "150" and 12.5 € gives "12,50". The period is replaced so the decimal separator is
        // always a comma whatever the default locale produced.
        String priceText;
        if(deal.getCurrency().equalsIgnoreCase("Kč"))
            priceText = new DecimalFormat("#.##").format(deal.getFinalPrice()).toString().replace(".", ",");
        else priceText = new DecimalFormat("#.00").format(deal.getFinalPrice()).toString().replace(".", ",");
        price.setText(priceText);

        // Price currency
        TextView priceCurrency = (TextView) findViewById(R.id.priceCurrency);
        priceCurrency.setText(" " + deal.getCurrency());

        // Total price currency
        TextView totalPriceCurrency = (TextView) findViewById(R.id.totalPriceCurrency);
        totalPriceCurrency.setText(" " + deal.getCurrency());

        // Number of vouchers count text field
        EditText vouchersCount = (EditText) findViewById(R.id.vouchersCount);
        // The filter receives the 1 to 999 range, while the watcher below still has to cope with
        // the field being cleared.
        vouchersCount.setFilters(new InputFilter[]{new InputFilterMinMax(VOUCHERS_MIN, VOUCHERS_MAX)});
        // Registered before the default count of 1 is written below, so that write already fires
        // afterTextChanged and the total is filled on first display.
        vouchersCount.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field counts as zero so the total shows zero instead of
                // Integer.parseInt failing on an empty string.
                int count;
                if (s.length() == 0)
                    count = 0;
                else
                    count = Integer.parseInt(s.toString());
                TextView totalPrice = (TextView) findViewById(R.id.totalPrice);
                String totalPriceText;
                // Uses the same currency rule as the unit price; for example 3 vouchers at 9.9 €
                // give 29.7, shown as "29,70".
                if(deal.getCurrency().equalsIgnoreCase("Kč"))
                    totalPriceText = new DecimalFormat("#.##").format(count * deal.getFinalPrice()).toString().replace(".", ",");
                else totalPriceText = new DecimalFormat("#.00").format(count * deal.getFinalPrice()).toString().replace(".", ",");
                totalPrice.setText(totalPriceText);
            }
        });

        // Default value
        vouchersCount.setText("1");

        // Loading profile from preferences
        SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // Pre-fills the recipient fields from the profile stored at registration; empty strings
        // are used when nothing is stored.
        EditText nameView = (EditText) findViewById(R.id.name);
        nameView.setText(settings.getString("name", ""));
        EditText emailView = (EditText) findViewById(R.id.email);
        emailView.setText(settings.getString("email", ""));
    }

    public void onClick(View v) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        switch (v.getId()) {
            // Back button pressed
            case R.id.buttonBack:
                finish();
                break;
            // Vouchers button pressed
            case R.id.buttonVouchers:
                // A stored token is the only sign of a logged-in user here; without it the
                // vouchers screen is not opened and a message is shown instead.
                if (settings.contains("token")) {
                    Intent intent = new Intent(this, VouchersActivity.class);
                    startActivityForResult(intent, 1);
                } else
                    Toast.makeText(this, getString(R.string.unauthorized_vouchers), Toast.LENGTH_LONG).show();
                break;
            // Buy button pressed
            case R.id.buttonBuy:
                // If no payment radio button is checked the id is -1, no case matches, and the buy
                // button does nothing.
                final RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
                final int checkedRadioButton = radioGroup.getCheckedRadioButtonId();
                switch (checkedRadioButton) {
                    case R.id.cardpay:
                        final CheckBox conditionsCheckbox = (CheckBox) findViewById(R.id.conditionsCheckbox);
                        // Order of checks: conditions accepted, then a token present, then a
                        // network connection; only when all pass is the confirmation dialog shown.
                        if (conditionsCheckbox.isChecked()) {
                            if (settings.contains("token")) {
                                if(isOnline()) {
                                    AlertDialog.Builder sendOrderBuilder = new AlertDialog.Builder(this);
                                    sendOrderBuilder.setTitle(getString(R.string.send_order));
                                    sendOrderBuilder.setCancelable(true);
                                    sendOrderBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
                                            // Preferences are read again when the user confirms,
                                            // so a token or profile stored after the dialog opened
                                            // is used.
                                            String token = settings.getString("token", "");
                                            // The stored account email is always sent as the
                                            // orderer's email; the email field only decides the
                                            // recipient and falls back to this value when empty.
                                            String email = settings.getString("email", "");
                                            EditText nameView = (EditText) findViewById(R.id.name);
                                            String name = nameView.getText().toString();
                                            // An empty name field falls back to the name saved at
                                            // registration.
                                            if (name.length() == 0)
                                                name = settings.getString("name", "");
                                            EditText emailView = (EditText) findViewById(R.id.email);
                                            String recipientEmail = emailView.getText().toString();
                                            if (recipientEmail.length() == 0)
                                                recipientEmail = email;
                                            EditText messageView = (EditText) findViewById(R.id.message);
                                            String message = messageView.getText().toString();
                                            EditText countView = (EditText) findViewById(R.id.vouchersCount);
                                            // A cleared count is not a number: nothing is ordered.
                                            if (countView.getText().length() == 0) {
                                                Toast.makeText(OrderActivity.this, getString(R.string.missing_fields), Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            // Only reached with a non-empty field, so parseInt
                                            // receives digits the count field accepted.
                                            int quantity = Integer.parseInt(countView.getText().toString());
                                            // Shown before the request starts; receiveResponse
                                            // dismisses it when the answer arrives.
                                            createProgressDialog(getString(R.string.loading));
                                            OrderRequest request = new OrderRequest(token, name, email, recipientEmail, message, deal.getId(), quantity);
                                            RequestTask task = new RequestTask();
                                            task.setResponseActivity(OrderActivity.this);
                                            // Runs asynchronously; the result comes back through
                                            // receiveResponse, which this activity implements for
                                            // RequestTask.
                                            task.execute(request);
                                            dialog.dismiss();
                                        }
                                    });
                                    sendOrderBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                    sendOrderDialog = sendOrderBuilder.create();
                                    sendOrderDialog.show();
                                } else Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                            } else {
                                // With no token the activity closes and returns result code 1 to
                                // whoever started it.
                                setResult(1);
                                finish();
                            }
                        } else
                            Toast.makeText(this, getString(R.string.conditions_error), Toast.LENGTH_LONG).show();
                        break;
                    // Identical to the card branch; the chosen payment method only matters later,
                    // when receiveResponse re-reads the radio group to pick the next screen.
                    case R.id.transfer:
                        final CheckBox conditionsCheckbox2 = (CheckBox) findViewById(R.id.conditionsCheckbox);
                        if (conditionsCheckbox2.isChecked()) {
                            if (settings.contains("token")) {
                                if(isOnline()) {
                                    AlertDialog.Builder sendOrderBuilder = new AlertDialog.Builder(this);
                                    sendOrderBuilder.setTitle(getString(R.string.send_order));
                                    sendOrderBuilder.setCancelable(true);
                                    sendOrderBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
                                            String token = settings.getString("token", "");
                                            String email = settings.getString("email", "");
                                            EditText nameView = (EditText) findViewById(R.id.name);
                                            String name = nameView.getText().toString();
                                            if (name.length() == 0)
                                                name = settings.getString("name", "");
                                            EditText emailView = (EditText) findViewById(R.id.email);
                                            String recipientEmail = emailView.getText().toString();
                                            if (recipientEmail.length() == 0)
                                                recipientEmail = email;
                                            EditText messageView = (EditText) findViewById(R.id.message);
                                            String message = messageView.getText().toString();
                                            EditText countView = (EditText) findViewById(R.id.vouchersCount);
                                            // A cleared count is not a number: nothing is ordered.
                                            if (countView.getText().length() == 0) {
                                                Toast.makeText(OrderActivity.this, getString(R.string.missing_fields), Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            int quantity = Integer.parseInt(countView.getText().toString());
                                            createProgressDialog(getString(R.string.loading));
                                            OrderRequest request = new OrderRequest(token, name, email, recipientEmail, message, deal.getId(), quantity);
                                            RequestTask task = new RequestTask();
                                            task.setResponseActivity(OrderActivity.this);
                                            task.execute(request);
                                            dialog.dismiss();
                                        }
                                    });
                                    sendOrderBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                                    sendOrderDialog = sendOrderBuilder.create();
                                    sendOrderDialog.show();
                                } else Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                            } else {
                                setResult(1);
                                finish();
                            }
                        } else
                            Toast.makeText(this, getString(R.string.conditions_error), Toast.LENGTH_LONG).show();
                        break;
                }
                break;
            // User conditions
            case R.id.conditions:
                Intent intent = new Intent(this, ConditionsActivity.class);
                startActivityForResult(intent, 1);
                break;
        }
    }

    /**
     * Creates a dialog only when none is showing, so repeated calls do not stack dialogs. It
     * cannot be cancelled, so the user waits until receiveResponse dismisses it.
     */
    private void createProgressDialog(String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, null, message);
            progressDialog.setCancelable(false);
        }
    }

    /**
     * Called by RequestTask with the raw body, the request that produced it and the HTTP status.
     * Only OrderRequest answers are handled; a 200 still needs parseOrderResponse to find no error
     * code before any payment screen opens.
     */
    @Override
    public void receiveResponse(String response, Request request, int statusCode) {
        // Removing the progress dialog
        if (progressDialog != null)
            progressDialog.dismiss();

        // Parsing the response
        if (request instanceof OrderRequest) {
            if (statusCode == 200) {
                if (parseOrderResponse(response)) {
                    RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
                    // Reads the radio button checked now, not when the order was sent, to choose
                    // between card payment and transfer.
                    int checkedRadioButton = radioGroup.getCheckedRadioButtonId();
                    switch (checkedRadioButton) {
                        case R.id.cardpay:
                            final Intent intent = new Intent(this, CardPayActivity.class);
                            intent.putExtra("vs", vs);
                            intent.putExtra("priceEUR", priceEUR);
                            intent.putExtra("priceCZK", priceCZK);
                            intent.putExtra("accountEUR", accountEUR);
                            intent.putExtra("accountCZK", accountCZK);
                            // The card path leaves this activity on the stack under
                            // CardPayActivity.
                            startActivityForResult(intent, 1);
                            break;
                        case R.id.transfer:
                            // The voucher count is read from the field again and parsed, so it is
                            // the field's current content that reaches the transfer screen.
                            final EditText countView = (EditText) findViewById(R.id.vouchersCount);
                            int quantity = Integer.parseInt(countView.getText().toString());
                            final Intent intent2 = new Intent(this, TransferActivity.class);
                            intent2.putExtra("vs", vs);
                            intent2.putExtra("priceEUR", priceEUR);
                            intent2.putExtra("priceCZK", priceCZK);
                            intent2.putExtra("accountEUR", accountEUR);
                            intent2.putExtra("accountCZK", accountCZK);
                            intent2.putExtra("title", deal.getShortTitle());
                            intent2.putExtra("count", quantity);
                            startActivityForResult(intent2, 1);
                            // Finishing right after starting the transfer screen removes this
                            // activity from the back stack, so going back from the transfer screen
                            // skips the order form.
                            finish();
                            break;
                    }
                }
            } else if (statusCode == 401) {
                // A 401 means the stored token was rejected; the user is sent to log in, with the
                // action string telling LoginActivity how it was opened.
                Toast.makeText(this, getString(R.string.unauthorized), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setAction("ACTION_LOGIN");
                startActivityForResult(intent, LOGIN_REQUEST);
            } else Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true only for a JSON object without "error_code". Null input and malformed JSON each
     * show a generic error and return false.
     */
    private boolean parseOrderResponse(String response) {
        boolean success = false;
        if (response == null) {
            Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
        } else
            try {
                JSONObject result = new JSONObject(response);
                // Each field is overwritten only when its key is present, so values from an
                // earlier response can survive a later one that omits them.
                if (result.has("vs"))
                    vs = result.getString("vs");
                if (result.has("priceEUR"))
                    priceEUR = result.getString("priceEUR");
                if (result.has("priceCZK"))
                    priceCZK = result.getString("priceCZK");
                // The server uses underscored keys for the account numbers, unlike the price keys.
                if (result.has("account_EUR"))
                    accountEUR = result.getString("account_EUR");
                if (result.has("account_CZK"))
                    accountCZK = result.getString("account_CZK");
                if (result.has("error_code")) {
                    int error = result.getInt("error_code");
                    // Codes 3 and 4 share the late-order message; any code outside 1 to 5 returns
                    // false with no message.
                    switch (error) {
                        case 1:
                            Toast.makeText(this, getString(R.string.non_existent_deal), Toast.LENGTH_LONG).show();
                            break;
                        case 2:
                            Toast.makeText(this, getString(R.string.early_order), Toast.LENGTH_LONG).show();
                            break;
                        case 3:
                        case 4:
                            Toast.makeText(this, getString(R.string.late_order), Toast.LENGTH_LONG).show();
                            break;
                        case 5:
                            Toast.makeText(this, getString(R.string.too_many_vouchers), Toast.LENGTH_LONG).show();
                            break;
                    }
                } else success = true;
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
            }
        return success;
    }

    /**
     * Reports whether an active network exists and is connected; getActiveNetworkInfo returns null
     * when there is no active network.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }
}
