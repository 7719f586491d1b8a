package sk.zenrolia.android_application.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;

import sk.zenrolia.android_application.objects.Deal;

/**
 * Downloads the image of one Deal off the UI thread; only the first argument given to execute is
 * used. bitmapAdded is called with the deal whether or not an image came.
 */
public class GetImageTask extends AsyncTask<Deal, Void, Deal> {

	private BitmapLoadingActivity activity;

	@Override
	protected Deal doInBackground(Deal... deals) {
		Deal deal = deals[0];
		try {
			InputStream in = new URL(deal.getImageUrl()).openStream();
			Bitmap image = BitmapFactory.decodeStream(in);
			in.close();
			if (image != null) {
				deal.setImage(image);
				deal.setLoadingBitmap(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return deal;
	}

	@Override
	protected void onPostExecute(Deal deal) {
		if (activity != null) {
			activity.bitmapAdded(deal);
		}
	}

	public void setResponseActivity(BitmapLoadingActivity activity) {
		this.activity = activity;
	}
}
