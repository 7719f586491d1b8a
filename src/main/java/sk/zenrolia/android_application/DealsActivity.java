/*
 * Shows a list of deals for the category stored in the "settings" preferences and lets the user
 * open a deal, change the category, refresh, open vouchers or log out. Each load sends a
 * GetDealsRequest through RequestTask, and receiveResponse handles the reply. It parses the XML
 * with SAXDealsHandler, drops deals outside the chosen category, sorts by priority and copies the
 * result into DealsAdapter. After a successful load, a Handler reruns the update runnable every
 * second so each row's countdown text is redrawn. Row images are fetched lazily by GetImageTask
 * and scaled in bitmapAdded, which triggers another redraw.
 */
package sk.zenrolia.android_application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.StringReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import sk.zenrolia.R;
import sk.zenrolia.android_application.communication.BitmapLoadingActivity;
import sk.zenrolia.android_application.communication.GetImageTask;
import sk.zenrolia.android_application.communication.RequestTask;
import sk.zenrolia.android_application.communication.RequestingActivity;
import sk.zenrolia.android_application.communication.requests.GetDealsRequest;
import sk.zenrolia.android_application.communication.requests.LogoutRequest;
import sk.zenrolia.android_application.communication.requests.Request;
import sk.zenrolia.android_application.objects.Deal;

public class DealsActivity extends Activity implements RequestingActivity, BitmapLoadingActivity {
	
	private final String PREFERENCES = "settings";
	/**
	 * Points at the adapter's own backing list until the first successful load, then at the
	 * parser's list, whose order the adapter copies, so positions in both match.
	 */
	private List<Deal> dealsList;
	private DealsAdapter dealsAdapter;
	private String categories[];
	/**
	 * Index into categories; 0 means no filtering, because filterDeals returns early for it.
	 */
	private int categoryNumber = 0;
	private AlertDialog sortDialog;
	private AlertDialog logoutDialog;
	private ProgressDialog progressDialog;
	/**
	 * Stays null until the first successful deals load, which is why every removeCallbacks call
	 * checks it first.
	 */
	private Handler mHandler;
	private Runnable update = new Runnable() {
		@Override
		public void run() {
			updateRemainingTime();
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deals);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        categories = getResources().getStringArray(R.array.categories);
        SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A stored index past the end of the categories array falls back to 0, so the title lookup
        // below cannot go out of bounds.
        categoryNumber = settings.getInt("category", 0);
        if(categoryNumber >= categories.length) {
        	categoryNumber = 0;
        }
        
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(categories[categoryNumber]);
        
        ListView dealsListView = (ListView) findViewById(R.id.dealsList);
              
        dealsList = new ArrayList<Deal>();
        dealsAdapter = new DealsAdapter(this, R.layout.deals_list_item, dealsList);
        dealsListView.setAdapter(dealsAdapter);

        dealsListView.setOnItemClickListener(new OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View list_item,
    				int position, long id) {
    			Intent intent = new Intent(DealsActivity.this, DealDetailActivity.class);
        		// The clicked position indexes dealsList, which matches the adapter rows because
        		// setData copies it element by element in order.
        		Deal deal = dealsList.get(position);
        		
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
        		intent.putExtra("latitude", deal.getLatitude());
        		intent.putExtra("longitude", deal.getLongitude());
    			
    			startActivityForResult(intent, 1);
    		}
    	});

        loadDealsList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending tick so the runnable does not keep redrawing the adapter after the
        // activity is destroyed.
        if (mHandler != null) {mHandler.removeCallbacks(update);}
    }
    
    public void onClick(View v) {
		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		
		switch(v.getId()) {
			case R.id.buttonBack:
				// No "token" key means no one is logged in, so the activity closes with result 1
				// and no prompt.
				if(!settings.contains("token")) {
					setResult(1);
					finish();
					break;
				}
				// A logged-in user is asked whether to log out
				if(isOnline()) {
					AlertDialog.Builder logoutBuilder = new AlertDialog.Builder(this);
					
					// Only sends the LogoutRequest; the activity finishes later in
					// receiveResponse, after the stored login data has been cleared.
					DialogInterface.OnClickListener yesListener = new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
							String token = settings.getString("token", "");
							String email = settings.getString("email", "");
							createProgressDialog(getString(R.string.loading));
							
							Request request = new LogoutRequest(token, email);
					        RequestTask task = new RequestTask();
					        task.setResponseActivity(DealsActivity.this);
					        task.execute(request);
							
							dialog.dismiss();
						}
					};
					
					// Keeps the login and closes without setting a result, the same as an offline
					// logged-in user below.
					DialogInterface.OnClickListener noListener = new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finish();
						}
					};
					
					logoutBuilder.setTitle(getString(R.string.logout));
					logoutBuilder.setCancelable(true);
					logoutBuilder.setPositiveButton(getString(R.string.yes), yesListener);
					logoutBuilder.setNegativeButton(getString(R.string.no), noListener);
					
					logoutDialog = logoutBuilder.create();
					logoutDialog.show();
					break;
				}
				finish();
				break;
			
			case R.id.buttonVouchers:
				// The vouchers screen opens only for a logged-in user; everyone else gets a toast
				// instead.
				if(settings.contains("token")) {
					Intent intent = new Intent(this, VouchersActivity.class);
	    			startActivityForResult(intent, 1);
	    			break;
				}
				Toast.makeText(this, getString(R.string.unauthorized_vouchers), Toast.LENGTH_LONG).show();
				break;
			
			case R.id.buttonSort:
				//Create alert
				AlertDialog.Builder sortBuilder = new AlertDialog.Builder(this);			 
				sortBuilder.setTitle(R.string.choose_category);
				
				// Items appear in the same order as the categories array, so the clicked position
				// can be stored directly as categoryNumber.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.categories_list_item, categories);
		        sortBuilder.setAdapter(adapter,  new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int position) {
			        	//update list if there is a new category than previous
			        	if (position != categoryNumber) {
			        		categoryNumber = position;
			        		SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			        		// if user is logged in save category to preferences
				    		if (settings.contains("token") && settings.contains("email")) {
				    			Editor editor = settings.edit();
				    			editor.putInt("category",categoryNumber);
				    			editor.commit();
				    		}	
				    		
				    		TextView title = (TextView) findViewById(R.id.title);
				            title.setText(categories[position]);
				    		// Reloads from the server rather than refiltering locally, because
				    		// filterDeals has already removed the deals of every other category.
				    		loadDealsList();
		        		}
			            dialog.dismiss();
			        }
		        });
		        sortDialog = sortBuilder.create();
		        //set preselected category
		        ListView allOptions = sortDialog.getListView();
		        // Scrolls the dialog's list to the current category before showing it.
		        allOptions.setSelection(categoryNumber);        
		        sortDialog.show();
		        break;
		        
			case R.id.buttonRefresh:
				loadDealsList();
				break;
		}
	}
    
    @Override
	public void receiveResponse(String response, Request request, int statusCode) {
		// Dismissed for every response, including failures, so a spinner shared by overlapping
		// requests closes at the first reply.
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}

		// Clears the login keys and the saved category whatever the status code was, then closes
		// with result 1.
		if (request instanceof LogoutRequest) {
			SharedPreferences settings = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
			Editor editor = settings.edit();
			editor.remove("token");
			editor.remove("email");
			editor.remove("name");
			editor.remove("category");
			editor.commit();
			
			setResult(1);
			finish();
		}
		else if(request instanceof GetDealsRequest) {
			// Any status other than 200 shows an error toast and leaves the list that is already
			// displayed unchanged.
			if(statusCode == 200) {
				// Process the XML
				try {
					SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
					// SAXDealsHandler matches tags by localName, which needs a namespace-aware parser.
					saxParserFactory.setNamespaceAware(true);
					SAXParser saxParser = saxParserFactory.newSAXParser();
			        XMLReader xmlReader = saxParser.getXMLReader();
			        // do not resolve external entities; ignore parsers that do not know these features
			        try {
			        	// If the parser rejects these features, the exception is only logged and
			        	// parsing continues with its defaults.
			        	xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			        	xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			        } catch (Exception featureException) {
			        	featureException.printStackTrace();
			        }
			        SAXDealsHandler saxHandler = new SAXDealsHandler();
			        xmlReader.setContentHandler(saxHandler);
			        xmlReader.parse(new InputSource(new StringReader(response)));
			        dealsList = saxHandler.getDealsList();
		        	// Both calls change the list in place, so the adapter receives it already
		        	// filtered and sorted.
		        	filterDeals(dealsList);
			       //sort dealsList by dealPriority from highest to lowest
			        SortDealsByPriority(dealsList);
				
			        dealsAdapter.setData(dealsList);
			        //clock for remaining time is ticking from now on; an earlier load's clock stops
			        if (mHandler != null) {mHandler.removeCallbacks(update);}
			        mHandler = new Handler();
			        mHandler.postDelayed(update, 1000);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, getString(R.string.unexpected_error), Toast.LENGTH_LONG).show();
			}
		}
	}
    
    /**
	 * Create new indeterminate Progress Dialog
	 * @param message Message of the dialog
	 */
	private void createProgressDialog(String message) {
		// Reuses a dialog that is already showing, so a second request started while one is
		// pending does not stack another spinner.
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, null, message);
			progressDialog.setCancelable(true);
		}
	}
	
	/**
	 * Makes list with deals, connecting to the server
	 */
	private void loadDealsList() {
		createProgressDialog(getString(R.string.loading));
        // The feed address comes from a string resource. Each call starts a new task even if an
        // earlier one has not answered yet.
        Request request = new GetDealsRequest(getString(R.string.deals_feed_url));
        RequestTask task = new RequestTask();
        task.setResponseActivity(this);
        task.execute(request);
	}
	
	/**
	 * Filters deals by selected category
	 */
	private void filterDeals(List<Deal> dealsList) {
		if (categoryNumber == 0)
			return;
		
		// i advances only when a deal is kept, because a removal shifts the later deals left. For
		// matches [yes, no, yes], i stays at 1 after removing the second deal and then checks the
		// third.
		int i = 0;
		while (i < dealsList.size()) {
			Deal deal = dealsList.get(i);
			boolean remove = true;
			
			List<String> categories = deal.getCategories();
			
			for (int j = 0; j < categories.size(); ++j) {
				// A deal is kept if any of its categories equals the selected category name,
				// ignoring case; a deal with no categories is removed.
				if (categories.get(j).equalsIgnoreCase(this.categories[categoryNumber])) {
					remove = false;
					break;
				}
			}
			
			// remove(Object) deletes the first element that equals this deal, as decided by Deal's
			// equals.
			if (remove) dealsList.remove(deal);
			else ++i;
		}
	}
	
	@Override
	public void bitmapAdded(Deal deal) {
		// Skips deals whose image task produced no bitmap, leaving their row without an image.
		if(deal.getImage() != null) {
			int newWidth = (int) getResources().getDimension(R.dimen.preview_image_width);
			int newHeight = (int) getResources().getDimension(R.dimen.preview_image_height);
			// Replaces the downloaded bitmap with one scaled to the preview dimensions, without
			// filtering, before the rows redraw.
			deal.setImage(Bitmap.createScaledBitmap(deal.getImage(), newWidth, newHeight, false));
			dealsAdapter.notifyDataSetChanged();
		}
	}
	
	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		if (netInfo != null && netInfo.isConnected()) {
		    return true;
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		SharedPreferences settings = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// Unlike the back button, this never offers a logout; a logged-in user just leaves without
		// a result.
		if(!settings.contains("token")) {
			setResult(1);
		}
		finish();
	}
	//method that sorts list of 'deals' by .priority from highest to lowest.	
	private void SortDealsByPriority(List<Deal> dealsList){
		// Bubble sort that repeats full passes until a pass makes no swap. For priorities [1,3,2],
		// the first pass gives [3,1,2] and then [3,2,1], and the second pass makes no swap, so the
		// loop ends. Equal priorities are never swapped, so they keep their parsed order.
		if(dealsList != null){
			// With zero or one deal, the first pass makes no comparisons, so newn stays 0 and the
			// loop ends at once.
			int i, n = dealsList.size();
			do {
        		int newn = 0;        		
        		for(i=1; i<n; i++) {        			
                	if(dealsList.get(i-1).getPriority() < dealsList.get(i).getPriority()) {

                    	Deal dealTmp = dealsList.get(i-1);
                    	dealsList.set(i-1,dealsList.get(i));
                    	dealsList.set(i,dealTmp);                        
                        newn = n;
                    }
                }
                n = newn;
            } while (n != 0);			
		}		
	}
	//method that is called after every second to update "time remaining"
	public void updateRemainingTime() {
        // Redraws every visible row to refresh the countdowns, then reposts itself, so ticking
        // continues until removeCallbacks is called.
        dealsAdapter.notifyDataSetChanged();
        mHandler.postDelayed(update, 1000);
    }
	
	private class DealsAdapter extends ArrayAdapter<Deal> {
		
		/**
		 * Milliseconds held as floats so the divisions below keep fractions for floor and ceil.
		 */
		private final float MINUTE = 60000;
		private final float HOUR = 3600000;
		private final float DAY = 86400000;
		private List<Deal> data = null;
		private int layoutResId;
		
		public DealsAdapter(Context context,
				int layoutResourceId, List<Deal> data) {
			super(context, layoutResourceId, data);
			this.data = data;
			layoutResId = layoutResourceId;
		}

		/**
		 * clear() empties the list the adapter was built with, which is this.data, before the new
		 * deals are appended to it.
		 */
		public void setData(List<Deal> data) {
			this.clear();
			for ( int i = 0; i < data.size(); i++ ) {
				this.data.add(data.get(i));
			}
			this.notifyDataSetChanged();
		}
		
		private String getTimeDifference(Date dealEndTime, Time currentTime) {
			long currentMilis = currentTime.toMillis(false);
			long dealEndMilis = dealEndTime.getTime();
			long difference = dealEndMilis - currentMilis;
			String string; 
			if(difference <= 0) {
				// Deal has ended already
				string = getString(R.string.deal_ended);
			} 
			else if(difference < HOUR) {
				// Deal ends in less than hour
				int minutes = (int) Math.ceil(difference / MINUTE);
				if (minutes == 60) {
					string = "1h 0m";
				} else {
					string = new StringBuilder().append(minutes).append("m").toString();
				}
			} 
			else if(difference < DAY){
				// Deal ends in less than a day
				int hours = (int) Math.floor(difference / HOUR);
				// Hours round down and the rest rounds up to whole minutes. For 2h10m20s
				// (7,820,000 ms): hours = 2, minutes = ceil(130.33) - 120 = 11, giving "2h 11m".
				int minutes = (int) Math.ceil(difference / MINUTE) - hours*60;
				// Rounding up can reach 60 minutes: 2h59m30s becomes "3h 0m", and 23h59m30s
				// becomes one day with "0h 0m".
				if (minutes == 60) {
					minutes = 0;
					hours++;
					if (hours == 24) {
						string = "1 " + getString(R.string.day) + " " + "0h 0m";
						return string;
					}
				}
				string = new StringBuilder().append(hours).append("h").append(" ").append(minutes).append("m").toString();
			}
			else{
				// Deal ends in more than a day
				int days = (int) Math.floor(difference / DAY);
				// For 1 day 5h 0m 1s: days = 1, hours = 29 - 24 = 5, minutes = ceil(1740.02) -
				// 1440 - 300 = 1.
				int hours = (int) Math.floor(difference / HOUR) - days*24;
				int minutes = (int) Math.ceil(difference / MINUTE) - days*1440 - hours*60;
				if (minutes == 60) {
					minutes = 0;
					hours++;
					if (hours == 24) {
						hours = 0;
						days++;
					}
				}
				String daysString;
				// Picks the plural string: the "day" form for 1, days_few for 2 to 4, and
				// days_many for 5 or more.
				if (days > 4) {
					daysString = getString(R.string.days_many);
				} else if (days > 1) {
					daysString = getString(R.string.days_few);
				} else {
					daysString = getString(R.string.day);
				}
				string = new StringBuilder().append(days).append(" ").append(daysString).append(" ").append(hours).append("h").append(" ").append(minutes).append("m").toString();
			}			
			return string;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View row = convertView;
			// Inflates a new row only when there is no recycled view; a recycled row keeps its old
			// contents until every field below is set again.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = inflater.inflate(layoutResId, null);
			}
			Deal deal = data.get(position);
			ImageView imageView = (ImageView) row.findViewById(R.id.image);
			Bitmap imageBitmap = deal.getImage();
			// The loading flag stops a second image task from starting for the same deal while one
			// is pending; bitmapAdded later scales the result and redraws the list.
			if (imageBitmap == null && !deal.isLoadingBitmap()) {
				deal.setLoadingBitmap(true);
				GetImageTask task = new GetImageTask();
				task.setResponseActivity(DealsActivity.this);
				task.execute(deal);
			}
			// Setting a null bitmap clears any image left in a recycled row while the download is
			// still pending.
			imageView.setImageBitmap(imageBitmap);
			
			SimpleDateFormat sdf; 
			String timeString="";
			try{
				// The deal end time is read in the device's default time zone. If parsing fails,
				// timeString stays empty and the row shows only the label.
				sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
				Date dateDealEnd = sdf.parse(deal.getDealEnd());
				Time currentTime = new Time();
				currentTime.setToNow();				
				timeString = getTimeDifference(dateDealEnd,currentTime);
			}catch(ParseException e){
				e.printStackTrace();
			}			
			TextView time = (TextView) row.findViewById(R.id.time);
			time.setText(getString(R.string.deal_ends) + timeString);
			
			TextView title = (TextView) row.findViewById(R.id.title);
			title.setText(deal.getTitle());
			
			TextView customers = (TextView) row.findViewById(R.id.customers);
			customers.setText(getString(R.string.bought) + deal.getCustomers() + "x");
			
			TextView discount = (TextView) row.findViewById(R.id.discount);
			// "#.##" drops trailing zeros, so 12.5 becomes "12,5" and 40.0 becomes "40"; the
			// replace turns a dot separator into a comma.
			String str_discount = new DecimalFormat("#.##").format(deal.getDiscount()).toString();
			str_discount = str_discount.replace(".", ",");
			discount.setText(str_discount + "%");
			
			TextView originalPrice = (TextView) row.findViewById(R.id.originalPrice);
			String str_originalPrice;
			if (deal.getCurrency().equalsIgnoreCase("K\u010d")) {
				str_originalPrice = new DecimalFormat("#.##").format(deal.getOriginalPrice()).toString();
				str_originalPrice = str_originalPrice.replace(".", ",");
			} else {
				str_originalPrice = new DecimalFormat("#.00").format(deal.getOriginalPrice()).toString();
				str_originalPrice = str_originalPrice.replace(".", ",");
			}				
			originalPrice.setText(str_originalPrice + " " + deal.getCurrency());
			// ORs in the strike-through flag so the view's other paint flags are kept.
			originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			
			TextView finalPrice = (TextView) row.findViewById(R.id.finalPrice);
			String str_finalPrice;
			if (deal.getCurrency().equalsIgnoreCase("K\u010d")) {
				str_finalPrice = new DecimalFormat("#.##").format(deal.getFinalPrice()).toString();
				str_finalPrice = str_finalPrice.replace(".", ",");
			} else {
				str_finalPrice = new DecimalFormat("#.00").format(deal.getFinalPrice()).toString();
				str_finalPrice = str_finalPrice.replace(".", ",");
			}
			finalPrice.setText(str_finalPrice + " " + deal.getCurrency());
			
			return row;
		}
	}
}
