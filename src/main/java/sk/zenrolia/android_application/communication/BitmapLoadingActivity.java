/*
 * Callback: implementers are notified through bitmapAdded with the affected Deal.
 */
package sk.zenrolia.android_application.communication;

import sk.zenrolia.android_application.objects.Deal;

public interface BitmapLoadingActivity {

	public void bitmapAdded(Deal deal);
	
}
