package sk.zenrolia.android_application;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Filters text input to only accept input in certain ranges
 */
public class InputFilterMinMax implements InputFilter {
	
	/**
	 * Bounds are inclusive and may be given in either order. Without maxLength only the value is
	 * checked.
	 */
	private int min;
	private int max;
	private int maxLength;
	private boolean maxLengthSet = false;

	public InputFilterMinMax(int min, int max) {
	    this.min = min;
	    this.max = max;
	}
	
	public InputFilterMinMax(int min, int max, int maxLength) {
	    this.min = min;
	    this.max = max;
	    this.maxLength = maxLength;
	    maxLengthSet = true;
	}

	/**
	 * Strings that are not numbers throw NumberFormatException here.
	 */
	public InputFilterMinMax(String min, String max) {
	    this.min = Integer.parseInt(min);
	    this.max = Integer.parseInt(max);
	}
	
	public InputFilterMinMax(String min, String max, String maxLength) {
	    this.min = Integer.parseInt(min);
	    this.max = Integer.parseInt(max);
	    this.maxLength = Integer.parseInt(maxLength);
	    maxLengthSet = true;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
	    Spanned dest, int dstart, int dend) {
	    try {
	        // Builds the text as it would be after the edit. For example, "3" plus a typed "5"
	        // gives "35", which is refused for a range of 1 to 31.
	        String newContent = dest.toString();	        
	        // A deletion still removes text even when "" is returned below, because the
	        // replacement is empty either way. Only insertions can be refused.
	        if (source.length()==0){ //backspace
	        	newContent = newContent.substring(0, dstart) + newContent.substring(dend, dest.length());
	        } else {
	        	newContent = newContent.substring(0, dstart) + source.subSequence(start, end) + newContent.substring(dend, dest.length());
	        }
	        // Text that is not an int throws and is refused, such as "-" alone or a value past the
	        // int range.
	        int input = Integer.parseInt(newContent);
	        if (isInRange(min, max, input) || canGrowIntoRange(input)) {
	        	if (maxLengthSet) {
	        		//check maximum length
	        	    if (newContent.length() <= maxLength) {
	        	        return null;
	        	    }
	        	} else {
	        	    return null;
	        	}
	        }
	    } catch (NumberFormatException nfe) { }
	    // reject the change
	    return "";
	}

	private boolean isInRange(int a, int b, int c) {
	    return b > a ? c >= a && c <= b : c >= b && c <= a;
	}

	/**
	 * A positive value below the range that digits typed after it can still bring into it, such as
	 * "1" for a range of 10 to 99. Without this no value of such a range could be typed.
	 */
	private boolean canGrowIntoRange(int c) {
	    long low = Math.min(min, max), high = Math.max(min, max);
	    for (long from = c * 10L, to = from + 9; c > 0 && from <= high; from *= 10, to = to * 10 + 9) {
	        if (to >= low) {
	            return true;
	        }
	    }
	    return false;
	}
}
