/*
 * Shows one purchased voucher. onCreate copies the voucher's fields from the launching Intent into
 * a Voucher, fills the layout with them, and shows parts that depend on status: payment details
 * for pending or unpaid orders, and the voucher numbers with a redeem button for delivered ones.
 * The merchant location is placed on an embedded map, and its marker's info window offers
 * navigation. Button clicks go through onClick. Redeeming lets the user tick voucher numbers and
 * mails them to the merchant. The deal button fetches the deals feed through RequestTask, and
 * receiveResponse handles that request and any follow-up request for an older deal's JSON detail,
 * opening DealDetailActivity with the result.
 */
package sk.zenrolia.android_application;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import sk.zenrolia.R;
import sk.zenrolia.android_application.communication.RequestTask;
import sk.zenrolia.android_application.communication.RequestingActivity;
import sk.zenrolia.android_application.communication.requests.GetDealsRequest;
import sk.zenrolia.android_application.communication.requests.GetOldDealDetailRequest;
import sk.zenrolia.android_application.communication.requests.Request;
import sk.zenrolia.android_application.objects.Deal;
import sk.zenrolia.android_application.objects.Voucher;

/**
 * Detail vouchera
 */
public class VoucherDetailActivity extends FragmentActivity implements RequestingActivity {
    
    /**
     * Built once in onCreate from the Intent extras and read afterwards by the map listeners,
     * openDealDetail and receiveResponse; it stays null when Google Play Services are unavailable.
     */
    private Voucher voucher;
    /**
     * Shown while the deals feed loads; receiveResponse dismisses it whenever any response
     * arrives.
     */
    private ProgressDialog progressDialog;
    
    /**
     * Deals parsed from the feed in receiveResponse and searched by openDealDetail for the one
     * whose id matches the voucher.
     */
    private List<Deal> dealsList;
    
    /**
     * Kept as a field so the OnShowListener and the confirm button handler, both created before
     * the dialog is shown, can reach the same dialog instance.
     */
    private AlertDialog voucherSelectDialog;
    /**
     * One entry per voucher number, split from the voucher's number string in onCreate; it backs
     * the redeem dialog's list and the mail body.
     */
    private List<String> vouchersNumbers;
    
    /**
     * Stops with only an error dialog when Play Services are missing. Otherwise it sets the
     * layout, builds the voucher, fills the views, prepares the voucher-number list and wires the
     * map.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Declared final so the anonymous touch listener below can capture it.
        final ScrollView scrollView;       

        // check Google Play Services
        int googlePlayServicesStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // In this branch the layout is never set and every field stays null, so nothing else on
        // the screen is usable.
        if (googlePlayServicesStatus != ConnectionResult.SUCCESS) {
            // Uses the same request code that onActivityResult reacts to by finishing this
            // activity with result 5.
            int requestCode = 2;
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(googlePlayServicesStatus, this, requestCode);
            dialog.show();

        } else {
            setContentView(R.layout.activity_voucher_detail);

            // hides status bar
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            
            // Missing extras fall back to -1 for both ids, 0 for quantity and 0.0 for the
            // coordinates; a 0.0 coordinate later keeps the map marker off.
            voucher = new Voucher();
            voucher.setId(getIntent().getLongExtra("id", -1));
            voucher.setDescription(getIntent().getStringExtra("description"));
            voucher.setQuantity(getIntent().getIntExtra("quantity", 0));
            voucher.setTotalPrice(getIntent().getStringExtra("totalPrice"));
            voucher.setTotalPriceCz(getIntent().getStringExtra("totalPriceCz"));
            voucher.setOrderId(getIntent().getLongExtra("orderId", -1));
            voucher.setCreated(getIntent().getStringExtra("created"));
            voucher.setName(getIntent().getStringExtra("name"));
            voucher.setEmail(getIntent().getStringExtra("email"));
            voucher.setMessage(getIntent().getStringExtra("message"));
            voucher.setStartAt(getIntent().getStringExtra("startAt"));
            voucher.setEndAt(getIntent().getStringExtra("endAt"));
            // Each ", " becomes a line break, then each pair of identical whitespace characters
            // collapses to one. For example, "Main 1, , City" becomes "Main 1\n\nCity" and then
            // "Main 1\nCity". replaceAll makes one non-overlapping pass, so three identical breaks
            // reduce to two, not one.
            voucher.setAddress(getIntent().getStringExtra("address").replace(", ", "\n").replaceAll("(\\s)\\1", "$1"));
            voucher.setLatitude(getIntent().getDoubleExtra("latitude", 0.0));
            voucher.setLongitude(getIntent().getDoubleExtra("longitude", 0.0));
            voucher.setNumber(getIntent().getStringExtra("number"));
            voucher.setVoucherId(getIntent().getStringExtra("voucherId"));
            voucher.setStatus(getIntent().getStringExtra("status"));
            voucher.setContact(getIntent().getStringExtra("merchantContact"));
            voucher.setContactEmail(getIntent().getStringExtra("merchantEmail"));
            voucher.setTelephone(getIntent().getStringExtra("telephone"));
            voucher.setAccountEur(getIntent().getStringExtra("accountEur"));
            voucher.setAccountCz(getIntent().getStringExtra("accountCz"));
		
            TextView voucherTitle = (TextView) this.findViewById(R.id.voucherTitle);
            voucherTitle.setText(voucher.getDescription());

            TextView name = (TextView) this.findViewById(R.id.name);
            name.setText(this.getString(R.string.name) + ": " + voucher.getName());

            TextView email = (TextView) this.findViewById(R.id.email);
            email.setText(this.getString(R.string.email) + ": " + voucher.getEmail());

            TextView message = (TextView) this.findViewById(R.id.message);
            // An empty message hides the row entirely, instead of showing the label with nothing
            // after it.
            if (voucher.getMessage().length() > 0) {
                message.setText(this.getString(R.string.message) + ": " + voucher.getMessage());
            } else {
                message.setVisibility(View.GONE);
            }

            TextView voucherFrom = (TextView) this.findViewById(R.id.VoucherValidityFrom);
            // getTimeString returns an empty string when the date cannot be parsed, so the label
            // then shows with a trailing space and no date.
            voucherFrom.setText(this.getString(R.string.voucher_validity_from) + " " + getTimeString(voucher.getStartAt()));
                    
            TextView voucherTo = (TextView) this.findViewById(R.id.VoucherValidityTo);
            voucherTo.setText(this.getString(R.string.voucher_validity_to) + " " + getTimeString(voucher.getEndAt()));

            TextView quantity = (TextView) this.findViewById(R.id.count);
            quantity.setText(this.getString(R.string.count) + " " + voucher.getQuantity());
                    
            TextView orderId = (TextView) this.findViewById(R.id.orderId);
            orderId.setText(this.getString(R.string.order_number) + ": " + voucher.getOrderId());

            TextView status = (TextView) this.findViewById(R.id.status);
            // Status matching ignores case. Only Pending (orange) and Delivered (green) change the
            // text colour; the other known statuses keep the layout's default colour.
            String statusString = voucher.getStatus();
            if (statusString.equalsIgnoreCase("Pending")) {
                status.setText(" " + this.getString(R.string.voucher_status_pending));
                status.setTextColor(getResources().getColor(R.color.orange));
                
                // Pending and Unpaid both reveal the payment panel. The panel is revealed only
                // here and in the Unpaid branch.
                LinearLayout paymentInfo = (LinearLayout) this.findViewById(R.id.paymentInfo);
                paymentInfo.setVisibility(View.VISIBLE);
                
                TextView priceEur = (TextView) this.findViewById(R.id.priceEur);
                // The decimal point is shown as a comma, so a price of "12.50" displays as "12,50
                // €".
                priceEur.setText(this.getString(R.string.price_euro) + " " + voucher.getTotalPrice().replace(".", ",") + " \u20ac");
                
                TextView priceCz = (TextView) this.findViewById(R.id.priceCzk);
                priceCz.setText(this.getString(R.string.price_czk) + " " + voucher.getTotalPriceCz().replace(".", ",") + " K\u010d");
                
                TextView variableSymbolText = (TextView) this.findViewById(R.id.variableSymbol);
                // The order id is used as the variable symbol for the bank transfer.
                variableSymbolText.setText(this.getString(R.string.variable_symbol) + " " + voucher.getOrderId());
                
                TextView accountEurText = (TextView) this.findViewById(R.id.accountNumberEuro);
                accountEurText.setText(voucher.getAccountEur());
                
                TextView accountCzkText = (TextView) this.findViewById(R.id.accountNumberCzk);
                accountCzkText.setText(voucher.getAccountCz());    
                    
            } else if (statusString.equalsIgnoreCase("Refunded")) {
                status.setText(" " + this.getString(R.string.voucher_status_refunded));
            } else if (statusString.equalsIgnoreCase("Cancelled")) {
                status.setText(" " + this.getString(R.string.voucher_status_cancelled));
            } else if (statusString.equalsIgnoreCase("Delivered")) {
                status.setText(" " + this.getString(R.string.voucher_status_delivered));
                status.setTextColor(getResources().getColor(R.color.green));
                
                // The numbers get the same comma-to-line-break treatment as the address, so each
                // voucher number sits on its own line under the label.
                TextView number = (TextView) this.findViewById(R.id.number);
                number.setText(this.getString(R.string.voucher_number) + 
                        "\n" + voucher.getNumber().replace(", ", "\n").replaceAll("(\\s)\\1", "$1"));
                number.setVisibility(View.VISIBLE);
                
                Button useButton = (Button) this.findViewById(R.id.voucherUse);
                // The redeem button is made visible only for Delivered vouchers; its click is
                // handled by the voucherUse case in onClick.
                useButton.setVisibility(View.VISIBLE);
            } else if (statusString.equalsIgnoreCase("Unpaid")) {
                status.setText(" " + this.getString(R.string.voucher_status_unpaid));
            
                LinearLayout paymentInfo = (LinearLayout) this.findViewById(R.id.paymentInfo);
                paymentInfo.setVisibility(View.VISIBLE);
                
                TextView priceEur = (TextView) this.findViewById(R.id.priceEur);
                priceEur.setText(this.getString(R.string.price_euro) + " " + voucher.getTotalPrice().replace(".", ",") + " \u20ac");
                
                TextView priceCz = (TextView) this.findViewById(R.id.priceCzk);
                priceCz.setText(this.getString(R.string.price_czk) + " " + voucher.getTotalPriceCz().replace(".", ",") + " K\u010d");
                
                TextView variableSymbolText = (TextView) this.findViewById(R.id.variableSymbol);
                variableSymbolText.setText(this.getString(R.string.variable_symbol) + " " + voucher.getOrderId());
                
                TextView accountEurText = (TextView) this.findViewById(R.id.accountNumberEuro);
                accountEurText.setText(voucher.getAccountEur());
                
                TextView accountCzkText = (TextView) this.findViewById(R.id.accountNumberCzk);
                accountCzkText.setText(voucher.getAccountCz());
                
            } else if (statusString.equalsIgnoreCase("Paid")) {
                status.setText(" " + this.getString(R.string.voucher_status_paid));
            } else {
                // Any status not in the list above is shown exactly as received.
                status.setText(" " + statusString);
            }

            TextView address = (TextView) this.findViewById(R.id.address);
            address.setText(voucher.getAddress());
            
            TextView merchantContact = (TextView) this.findViewById(R.id.contact);
            merchantContact.setText(this.getString(R.string.contact2) + ": " + voucher.getContact());
            TextView merchantEmail = (TextView) this.findViewById(R.id.emailText);
            merchantEmail.setText(this.getString(R.string.email) + ": ");
            TextView merchantEmailContent = (TextView) this.findViewById(R.id.emailContent);
            // The text of this view is read back later as the recipient when mailing the merchant,
            // both from the redeem dialog and from a tap on the address itself.
            merchantEmailContent.setText(voucher.getContactEmail());
            TextView telephone = (TextView) this.findViewById(R.id.telephone);
            telephone.setText(this.getString(R.string.telephone) + ": " + voucher.getTelephone());

            
            scrollView = (ScrollView) this.findViewById(R.id.scrollView);       
            View transparentImageView = findViewById(R.id.mapBackground);

            // split voucher numbers, one number per line
            String vouchersNums = voucher.getNumber().replace(", ", "\n").replaceAll("(\\s)\\1", "$1");
            // Counts the lines: one for the first line plus one for each line break found. For
            // example, "A1\nB2\nC3" gives 3, and an empty string still gives 1.
            int vouchersCount = 1;
            int start = 0;
            // start moves just past each break found, so the next indexOf searches after it;
            // indexOf returning -1 ends the count.
            while (start <= vouchersNums.length()) {
                start = vouchersNums.indexOf("\n", start);
                if (start == -1) {
                    break;
                }
                start++;
                vouchersCount++;
            }

            // Cuts the string at each break. The last piece, which has no break after it, runs to
            // the end of the string. "A1\nB2" yields ["A1", "B2"], and an empty string yields a
            // single empty entry.
            vouchersNumbers = new ArrayList<String>();
            start = 0;
            for (int i = 0; i < vouchersCount; i++) {
                int end = vouchersNums.indexOf('\n', start);
                if (end == -1) {
                    end = vouchersNums.length();
                }
                vouchersNumbers.add(vouchersNums.substring(start, end));
                start = end + 1;
            }
            
            // The view over the map stops the ScrollView from taking over the gesture. On down and
            // move it asks the ScrollView not to intercept, so dragging pans the map. On up it
            // lets the ScrollView intercept again.
            transparentImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Down and move return false, so the event is not consumed here. Up and every
                    // other action return true, which consumes them.
                    boolean disableScrolling = false;
                    int action = event.getAction();

                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            scrollView.requestDisallowInterceptTouchEvent(true);
                            break;

                        case MotionEvent.ACTION_UP:
                            scrollView.requestDisallowInterceptTouchEvent(false);
                            disableScrolling = true;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            scrollView.requestDisallowInterceptTouchEvent(true);
                            break;

                        default:
                            disableScrolling = true;
                            break;
                    }
                    return disableScrolling;
                }
            });

            // Assumes the layout holds a SupportMapFragment under R.id.map; the map obtained from
            // it is final so the info-window listener can use it.
            FragmentManager fmanager = getSupportFragmentManager();
            Fragment fragment = fmanager.findFragmentById(R.id.map);
            SupportMapFragment supportmapfragment = (SupportMapFragment) fragment;
            final GoogleMap supportMap = supportmapfragment.getMap();

            // The marker, camera move and navigation prompt are set only when both coordinates are
            // non-zero, so a voucher with no location, or one lying exactly on the equator or the
            // prime meridian, gets a bare map.
            if (voucher.getLatitude() != 0 && voucher.getLongitude() != 0) {
                MarkerOptions markerOptions = new MarkerOptions().
                    position(new LatLng(voucher.getLatitude(), voucher.getLongitude())).
                    title(voucher.getName()).
                    snippet(voucher.getAddress());

                supportMap.addMarker(markerOptions);
                // Zoom level 14 centres on the marker close enough to see the surrounding streets.
                supportMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(voucher.getLatitude(), voucher.getLongitude()), 14.0f));

                //action click on marker info window
                supportMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Tapping the marker's info window asks for confirmation before leaving
                        // the app to navigate.
                        AlertDialog.Builder navigateBuilder = new AlertDialog.Builder(VoucherDetailActivity.this);
                        navigateBuilder.setTitle(VoucherDetailActivity.this.getString(R.string.navigate));
                        navigateBuilder.setCancelable(true);
                        navigateBuilder.setPositiveButton(VoucherDetailActivity.this.getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();

                                // Opens a maps URI with the voucher's latitude and longitude as
                                // the destination, in the order lat,lng; any app able to view that
                                // URI can handle it.
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
                                        Uri.parse("http://maps.google.com/maps?daddr=" + 
                                        Double.toString(voucher.getLatitude()) + "," + 
                                        Double.toString(voucher.getLongitude())));
                                startActivity(intent);
                            }
                        });
                        navigateBuilder.setNegativeButton(VoucherDetailActivity.this.getString(R.string.no), 
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog navigateDialog = navigateBuilder.create();
                        navigateDialog.show();
                    }
                });
            }            
        }
    }

    /**
     * Handling button clicks
     */
    public void onClick(View view) {
        // Dispatches clicks from the layout's buttons by view id; ids not listed fall through to
        // the default and are ignored.
        switch(view.getId()) {
            // Back and Vouchers behave the same: both close this screen and return to whatever
            // launched it.
            case R.id.buttonBack:
                finish();
                break;
            case R.id.buttonVouchers:
                finish();
                break;
            case R.id.legalNotices:
                // Play Services supply their own license text, which is shown in a plain dialog
                // without buttons.
                String LicenseInfo = 
                        GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this);

                //display license window
                AlertDialog.Builder licenseDialog = new AlertDialog.Builder(this);
                licenseDialog.setTitle(getString(R.string.legal_notices));
                licenseDialog.setMessage(LicenseInfo);
                licenseDialog.show();
                break;
                
            case R.id.voucherUse:
                //display voucher select
                AlertDialog.Builder voucherSelectBuilder = new AlertDialog.Builder(this);
                voucherSelectBuilder.setTitle(R.string.voucher_select);

                // Every voucher number starts ticked, because the adapter sets each entry of its
                // checked list to true.
                final VouchersNumbersAdapter adapter = new VouchersNumbersAdapter(this, 
                        R.layout.vouchers_numbers_list_item, vouchersNumbers);
                
                // Tapping a row does nothing here; selection is tracked only by each row's
                // checkbox through the adapter.
                voucherSelectBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        // do nothing
                    }
                });
                
                // the real handler is set in the OnShowListener, so the dialog stays open when nothing is selected
                voucherSelectBuilder.setPositiveButton(this.getString(R.string.confirm), 
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                    }
                }); 
                
                // The dialog is created rather than shown from the builder, so that the positive
                // button can be taken over once it exists.
                voucherSelectDialog = voucherSelectBuilder.create();
                
                voucherSelectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // getButton returns the button only after the dialog is shown, so the
                        // replacement listener is attached from onShow.
                        Button button = voucherSelectDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The merchant address is read from the view filled in onCreate,
                                // and is URI-encoded along with the subject.
                                TextView email = (TextView) findViewById(R.id.emailContent);
                                Intent intent = new Intent(Intent.ACTION_SENDTO);
                                String uriText = "mailto:" + Uri.encode(email.getText().toString()) + 
                                        "?subject=" + Uri.encode(VoucherDetailActivity.this.getString(R.string.vouchers_redeem));
                                // The body holds each ticked number followed by a line break, in
                                // list order.
                                uriText += "&body=";
                                
                                boolean atLeastOneSelected = false;
                                // The adapter's checked flags line up by index with
                                // vouchersNumbers, because the adapter was built from that same
                                // list.
                                for (int i = 0; i < vouchersNumbers.size(); i++) {
                                    if (adapter.isChecked(i)) {
                                        uriText += vouchersNumbers.get(i) + "\n";
                                        atLeastOneSelected = true;
                                    }
                                }
                                
                                // With nothing ticked, a toast appears and the dialog stays open,
                                // because this listener replaced the builder's auto-dismissing
                                // one.
                                if (!atLeastOneSelected) {
                                    Toast.makeText(VoucherDetailActivity.this, 
                                        VoucherDetailActivity.this.getString(R.string.voucher_select_required), 
                                        Toast.LENGTH_LONG).show();
                                } else {
                                    // Drops the last character, the line break after the final
                                    // number. With "A1" and "C3" ticked the body becomes "A1\nC3".
                                    Uri uri = Uri.parse(uriText.substring(0, uriText.length() - 1)); // without \n at the end

                                    intent.setData(uri);
                                    // Request code 2 makes onActivityResult finish this screen
                                    // with result 5 once the chooser returns.
                                    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_email_application)), 2);

                                    // The dialog is dismissed only after an email was handed off;
                                    // it is not dismissed when the toast shows.
                                    voucherSelectDialog.dismiss();
                                }
                            }
                        });
                        
                    }
                });
                
                voucherSelectDialog.show();
                break;
                
            case R.id.dealDetail:
                // The progress dialog stays up until receiveResponse runs for this request.
                createProgressDialog(getString(R.string.loading));
                // The feed URL comes from a string resource. RequestTask later calls
                // receiveResponse on this activity with the body, the request and the HTTP code.
                GetDealsRequest request = new GetDealsRequest(getString(R.string.deals_feed_url));
                RequestTask task = new RequestTask();
                task.setResponseActivity(this);
                task.execute(request);
                break;
                
            case R.id.emailContent:
                TextView email = (TextView) this.findViewById(R.id.emailContent);
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                String uriText = "mailto:" + Uri.encode(email.getText().toString());

                Uri uri = Uri.parse(uriText);

                intent.setData(uri);
                startActivity(Intent.createChooser(intent, getString(R.string.select_email_application)));
                break;

            default:
                break;
        }
    }
    
    /**
     * Shows a new progress dialog only when none is currently showing, so repeated taps do not
     * stack dialogs. It stays cancelable so the user can back out while waiting.
     */
    private void createProgressDialog(String message)
    {
        if (progressDialog == null || ! progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, null, message);
            progressDialog.setCancelable(true);
        }
    }
    
    /**
     * Turns a "yyyy-MM-dd HH:mm:ss" timestamp into day.month.year without leading zeros. Calendar
     * months are zero-based, hence the +1. An unparsable string yields an empty string.
     */
    private String getTimeString(String time) {
        String timeString = "";
        try {
            // The full pattern, seconds included, must match; any trailing text after the seconds
            // is ignored by parse.
            SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date date = dtFormat.parse(time);
            Calendar paymentCalendar = Calendar.getInstance();
            paymentCalendar.setTime(date);
            timeString = paymentCalendar.get(Calendar.DAY_OF_MONTH) + 
                    "." + (paymentCalendar.get(Calendar.MONTH) + 1) + 
                    "." + paymentCalendar.get(Calendar.YEAR);

        } catch(ParseException e) {
            e.printStackTrace();
        }
        return timeString;
    }

    /**
     * Handles both network requests this screen makes. Each branch reports failure with a toast
     * rather than leaving the user on a spinner.
     */
    @Override
    public void receiveResponse(String response, Request request, int code) {
        // Runs before any branching, so the loading dialog closes whether the request succeeded or
        // failed.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    
        // The request type decides how the body is read: the deals feed is XML parsed with SAX,
        // and the old deal detail is JSON.
        if (request instanceof GetDealsRequest) {
            if (code == HttpURLConnection.HTTP_OK) {
                try {
                    SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
                    // SAXDealsHandler matches tags by localName, which needs a namespace-aware parser.
                    saxParserFactory.setNamespaceAware(true);
                    SAXParser saxParser = saxParserFactory.newSAXParser();
                    XMLReader xmlReader = saxParser.getXMLReader();
                    // do not resolve external entities from the feed
                    try {
                        xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (SAXException e) {
                        // parser does not support these features
                    }
                    SAXDealsHandler saxHandler = new SAXDealsHandler();
                    xmlReader.setContentHandler(saxHandler);
                    // The whole response string is parsed in memory; SAXDealsHandler collects the
                    // deals as the parse proceeds.
                    xmlReader.parse(new InputSource(new StringReader(response)));
                    // The list is stored before openDealDetail runs, because that method searches
                    // this field.
                    dealsList = saxHandler.getDealsList();
                    openDealDetail();
                } catch(Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, 
                            getString(R.string.unexpected_error), 
                            Toast.LENGTH_LONG).show();
                }
            } else {
                // A non-200 code for the feed gets the generic error message, the same one used
                // when parsing fails.
                Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
            }
        } else if (request instanceof GetOldDealDetailRequest) {
            // This branch is reached only when the voucher's deal was missing from the current
            // feed.
            if (code == HttpURLConnection.HTTP_OK) {
                
                // Null here, whether from missing data, a missing "details", bad JSON or a price
                // that is not a number, fails at the first deal getter. The NullPointerException
                // handler below then shows the missing-detail toast.
                Deal deal = parseOldDealDetailResponse(response);
                
                try {
                    // The id passed on is the voucher's id, because the parsed JSON detail does
                    // not set one on the deal.
                    Intent intent = new Intent(this, DealDetailActivity.class);
                    intent.putExtra("id", voucher.getId());
                    intent.putExtra("title", deal.getTitle());
                    intent.putExtra("shortTitle", deal.getTitle());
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

                    // These fields are filled only from the old-deal detail; the path through
                    // openDealDetail does not pass them on.
                    intent.putExtra("highlights", deal.getHighlights());
                    intent.putExtra("terms", deal.getTerms());
                    intent.putExtra("address", deal.getAddress());
                    intent.putExtra("name", deal.getName());
                    intent.putExtra("telephone", deal.getTelephone());
                    intent.putExtra("email", deal.getEmail());

                    // Request code 1 gets no special handling in onActivityResult, so returning
                    // from the deal screen leaves this one open.
                    startActivityForResult(intent, 1);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    Toast.makeText(this, 
                            getString(R.string.missing_deal_detail), 
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, 
                            getString(R.string.missing_deal_detail), 
                            Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens DealDetailActivity with the deal found in the actual deal list,
     * otherwise requests the detail of the old deal.
     */
    private void openDealDetail() {
        // Linear search of the feed for the deal whose id equals the voucher id; the first match
        // wins and returns at once.
        for (int i = 0; i < dealsList.size(); i++) {
            // Compares with ==, which is a numeric comparison as long as getId returns a primitive
            // on both sides.
            if (dealsList.get(i).getId() == voucher.getId()) {
                Intent intent = new Intent(this, DealDetailActivity.class);
                Deal deal = dealsList.get(i);
                intent.putExtra("id", deal.getId());
                intent.putExtra("title", deal.getTitle());
                intent.putExtra("shortTitle", deal.getTitle());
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
                intent.putExtra("latitude", deal.getLatitude());
                intent.putExtra("longitude", deal.getLongitude());

                startActivityForResult(intent, 1);
                
                return;
            }  
        }
        
        // if deal was not in deals list, make another request
        GetOldDealDetailRequest request = new GetOldDealDetailRequest(voucher.getId());
        // Runs only when no deal matched. No progress dialog covers this second request, because
        // receiveResponse has already dismissed it; the result comes back through receiveResponse
        // as a GetOldDealDetailRequest.
        RequestTask task = new RequestTask();
        task.setResponseActivity(this);
        task.execute(request);
    }
    
    /**
     * This method parses all data response
     * @param data JSON response with the deal details
     * @return parsed response into deal object, or null if it has no details
     */
    private Deal parseOldDealDetailResponse(String data) {

        // Null input, a response without "details", a JSON error and a price that is not a number
        // all return null instead of a partial deal.
        if (data == null) return null;

        JSONObject parser;
        // Any path that does not complete leaves this null, so the caller never receives a
        // half-filled deal.
        Deal deal = null;

        try {
            deal = new Deal();
            parser = new JSONObject(data);

            // Without a "details" object the result is null, which receiveResponse turns into the
            // missing-detail toast.
            if (parser.has("details")) {

                JSONObject details = parser.getJSONObject("details");

                if (details.has("highlight")) {
                    deal.setHighlights(details.getString("highlight"));
                }

                if (details.has("terms")) {
                    deal.setTerms(details.getString("terms"));
                }

                if (details.has("address")) {
                    deal.setAddress(details.getString("address"));
                }

                if (details.has("name")) {
                    deal.setName(details.getString("name"));
                }

                if (details.has("email")) {
                    deal.setEmail(details.getString("email"));
                }

                if (details.has("telephone")) {
                    deal.setTelephone(details.getString("telephone"));
                }

                if (details.has("deal_name")) {
                    deal.setTitle(details.getString("deal_name"));
                }

                if (details.has("deal_short_desc")) {
                    deal.setDescription(details.getString("deal_short_desc").trim());
                }

                if (details.has("image")) {
                    // The image value may be either a full address or a path; a path is made
                    // absolute by prefixing the shop's base address.
                    if (details.getString("image").startsWith("http://www.shop.example/")) {
                        deal.setImageUrl(details.getString("image"));
                    } else {
                        deal.setImageUrl("http://www.shop.example/" + details.getString("image"));
                    }
                }

                // Czech-language devices get koruna prices from the "_CZ" fields and the Kč
                // symbol. Every other language gets the euro fields and the € symbol. A missing
                // price field leaves the deal's default value.
                if (Locale.getDefault().getLanguage().equals("cs")) {

                    deal.setCurrency("K\u010d");
                    if (details.has("final_price_CZ")) {
                        deal.setFinalPrice(Float.parseFloat(details.getString("final_price_CZ")));
                    }
                    if (details.has("original_price_CZ")) {
                        deal.setOriginalPrice(Float.parseFloat(details.getString("original_price_CZ")));
                    }
                } else {
                    deal.setCurrency("\u20ac");
                    if (details.has("final_price")) {
                        deal.setFinalPrice(Float.parseFloat(details.getString("final_price")));
                    }
                    if (details.has("original_price")) {
                        deal.setOriginalPrice(Float.parseFloat(details.getString("original_price")));
                    }
                }

                if (details.has("voucher_start")) {
                    deal.setVoucherStart(details.getString("voucher_start"));
                }

                if (details.has("voucher_end")) {
                    deal.setVoucherEnd(details.getString("voucher_end"));
                }

                if (details.has("deal_end")) {
                    deal.setDealEnd(details.getString("deal_end"));
                }

                if (details.has("telephone")) {
                    deal.setTelephone(details.getString("telephone"));
                }

                // Coordinates are read from the top-level object, not from "details", as a single
                // "lat,lng" string; "48.1,17.1" gives latitude 48.1 and longitude 17.1.
                if (parser.has("coords")) {
                    String coords = parser.getString("coords");
                    try {
                        // Text before the first comma is the latitude. With no comma, indexOf
                        // returns -1, substring throws, and latitude falls back to 0.
                        deal.setLatitude(Double.parseDouble(coords.substring(0, coords.indexOf(","))));
                    } catch (NumberFormatException | StringIndexOutOfBoundsException exc) {
                        deal.setLatitude(0);
                    }
                    
                    try {
                        // Text after the first comma is the longitude. With no comma this is the
                        // whole string, so "48.1" alone gives latitude 0 and longitude 48.1.
                        deal.setLongitude(Double.parseDouble(coords.substring(coords.indexOf(",") + 1, coords.length())));
                    } catch (NumberFormatException exc) {
                        deal.setLongitude(0);
                    }
                }
            } else {
                deal = null;
            }
        } catch (JSONException | NumberFormatException exc) {
            exc.printStackTrace();
            deal = null;
        }

        return deal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 2 comes from the email chooser, and also from the Play Services error dialog shown
        // in onCreate. In both cases this screen closes with result 5 for its caller.
        if (requestCode == 2) {
            setResult(5);
            finish();
        }
    }
    
    /**
     * List adapter for the redeem dialog that keeps a tick state per voucher number, alongside the
     * number list.
     */
    private class VouchersNumbersAdapter extends ArrayAdapter<String> {
        private int layoutResId;
        private List<String> data = null;
        /**
         * Parallel to data, one flag per index; the confirm handler reads it through isChecked to
         * build the mail body.
         */
        private List<Boolean> checked = null;
        
        public VouchersNumbersAdapter(Context context, int layoutResourceId, List<String> data) {
            super(context, layoutResourceId, data);
            this.data = data;
            this.layoutResId = layoutResourceId;
            // Every flag starts true, so the dialog opens with all voucher numbers selected.
            this.checked = new ArrayList<Boolean>(data.size());
            for (int i = 0; i < data.size(); i++) {
                checked.add(true);
            }
        }
        
        /**
         * Expects a position within the list passed to the constructor; an out-of-range index
         * throws from the list.
         */
        public boolean isChecked(int position) {
            return checked.get(position);
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
  
            // Reuses a recycled row when the list offers one, and inflates a new row only on first
            // use.
            View row = convertView;
            
            if(row == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the row's root layout parameters from the XML are
                // not applied.
                row = inflater.inflate(layoutResId, null);
            } 

            TextView description = (TextView)row.findViewById(R.id.voucherNumber);
            description.setText(data.get(position));
            
            CheckBox checkbox = (CheckBox) row.findViewById(R.id.voucherNumberCheckbox);
            // A recycled row's listener still writes to its old position, so it goes before the
            // box takes this position's state.
            checkbox.setOnCheckedChangeListener(null);
            checkbox.setChecked(checked.get(position));
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes back into the shared flag list at the index captured for this
                    // binding. The flags therefore survive scrolling and are what the confirm
                    // button reads.
                    checked.set(position, isChecked);
                }
            });
  
            return row;
        }
    }
}
