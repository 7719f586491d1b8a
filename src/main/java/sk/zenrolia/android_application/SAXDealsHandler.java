/*
 * Builds a list of Deal objects from a SAX stream of deal XML. Each opening tag resets a shared
 * text buffer that characters fills. Each closing tag copies the buffered text into the deal
 * currently being built, trimmed or parsed as its tag requires. Closing a deal tag appends that
 * Deal to the list returned by getDealsList, so callers read the list after parsing finishes.
 * Numeric fields fall back to fixed values when their text does not parse.
 */
package sk.zenrolia.android_application;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import sk.zenrolia.android_application.objects.Deal;

public class SAXDealsHandler extends DefaultHandler {
	/**
	 * Collects every finished deal in document order; getDealsList hands out this same list
	 * object.
	 */
	private List<Deal> dealsList = new ArrayList<Deal>();
	/**
	 * Deal currently being filled; it is replaced at each opening deal tag, so field tags write
	 * into the most recently opened deal.
	 */
	private Deal deal;
	/**
	 * Open list for a categories wrapper, null outside one; the category branch checks this to
	 * decide whether to collect the value or assign it directly.
	 */
	private List<String> categories;
	// value holder
	private StringBuilder value;

	/**
	 * Resetting the buffer at every opening tag means a closing tag sees only text that came after
	 * the last opened element.
	 */
	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// hodnota z aktualneho tagu
		value = new StringBuilder();

		// ak uzol je deal
		if (localName.equalsIgnoreCase("deal")) {
			// vytvor novy deal
			deal = new Deal();
		}
		else if(localName.equalsIgnoreCase("categories")) {
			categories = new ArrayList<String>();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// The buffer is null only before the first opening tag. SAX may deliver one element's text
		// in several calls, which the loop appends one after another.
		if(value != null) {
			for (int i = start; i < (start + length); i++) {
				value.append(ch[i]);
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException {
		// ak je element deal, pridaj vytvoreny deal do zoznamu
		if (localName.equalsIgnoreCase("deal")) {
			dealsList.add(deal);
		}
		else if (localName.equalsIgnoreCase("id")) {
			try {
				// The text is trimmed before parsing, so surrounding whitespace is accepted;
				// anything non-numeric stores -1.
				deal.setId(Long.parseLong(value.toString().trim()));
			} catch (NumberFormatException e) {
				deal.setId(-1L);
			}
		}
		else if(localName.equalsIgnoreCase("title")) {
			deal.setTitle(value.toString().trim());
		}
		else if(localName.equalsIgnoreCase("short_title")) {
			deal.setShortTitle(value.toString().trim());
		}
		else if(localName.equalsIgnoreCase("description")) {
			deal.setDescription(value.toString().trim());
		}
		else if(localName.equalsIgnoreCase("image")) {
			deal.setImageUrl(value.toString().trim());
		}
		else if(localName.equalsIgnoreCase("final_price")) {
			try {
				// Both prices store -1 when the text does not parse, while discount below stores
				// 0.
				deal.setFinalPrice(Float.parseFloat(value.toString().trim()));
			} catch (NumberFormatException e) {
				deal.setFinalPrice(-1f);
			}
		}
		else if(localName.equalsIgnoreCase("original_price")) {
			try {
				deal.setOriginalPrice(Float.parseFloat(value.toString().trim()));
			} catch (NumberFormatException e) {
				deal.setOriginalPrice(-1f);
			}
		}
		else if(localName.equalsIgnoreCase("discount")) {
			try {
				deal.setDiscount(Float.parseFloat(value.toString().trim()));
			} catch (NumberFormatException e) {
				deal.setDiscount(0f);
			}
		}
		else if(localName.equalsIgnoreCase("currency")) {
			// The comparison ignores case but does not trim, so "EUR" matches while " eur " with
			// spaces is stored as given.
			if(value.toString().equalsIgnoreCase("eur")) {
				deal.setCurrency("\u20ac");
			} else if(value.toString().equalsIgnoreCase("czk")) {
				deal.setCurrency("K\u010d");
			} else {
				deal.setCurrency(value.toString());
			}
		}
		else if(localName.equalsIgnoreCase("customers")) {
			try {
				// The text is parsed without trimming, so whitespace around the number gives the
				// fallback 0; max_customers below falls back to -1 instead.
				deal.setCustomers(Integer.parseInt(value.toString()));
			} catch (NumberFormatException e) {
				deal.setCustomers(0);
			}
		}
		else if(localName.equalsIgnoreCase("max_customers")) {
			try {
				deal.setMaxCustomers(Integer.parseInt(value.toString()));
			} catch (NumberFormatException e) {
				deal.setMaxCustomers(-1);
			}
		}
		else if(localName.equalsIgnoreCase("deal_end")) {
			deal.setDealEnd(value.toString());
		}
		else if(localName.equalsIgnoreCase("voucher_start")) {
			deal.setVoucherStart(value.toString());
		}
		else if(localName.equalsIgnoreCase("voucher_end")) {
			deal.setVoucherEnd(value.toString());
		}
		else if(localName.equalsIgnoreCase("category")) {
			// A category outside any categories wrapper becomes a one-element list that replaces
			// the deal's categories. Inside a wrapper it is only collected until the wrapper
			// closes.
			if(categories == null) {
				categories = new ArrayList<String>();
				categories.add(value.toString());
				deal.setCategories(categories);
				categories = null;
			}
			else {
				categories.add(value.toString());
			}
		}
		else if(localName.equalsIgnoreCase("categories")) {
			// Assigns the collected list, then clears the field so a later category outside a
			// wrapper takes the one-element path.
			deal.setCategories(categories);
			categories = null;
		}
		else if(localName.equalsIgnoreCase("coords")) {
			// The text is split at the first comma, for example "48.14,17.10" gives latitude 48.14
			// and longitude 17.10. Each half falls back to 0.0 on its own; without a comma the
			// latitude does.
			try {
				deal.setLatitude(Double.parseDouble(value.substring(0, value.indexOf(","))));
			} catch (NumberFormatException | StringIndexOutOfBoundsException e) {
				deal.setLatitude(0.0);
			}
			try {
				// Without a comma indexOf gives -1, so the substring starts at 0 and the whole
				// text is parsed as the longitude, for example "17.10" gives 17.10.
				deal.setLongitude(Double.parseDouble(value.substring(value.indexOf(",")+1, value.length())));
			} catch (NumberFormatException e) {
				deal.setLongitude(0.0);
			}
		}
		else if(localName.equalsIgnoreCase("priority")) {
			// A priority that is not a number falls back to 0, as for a deal without one.
			try {
				deal.setPriority(Integer.parseInt(value.toString()));
			} catch (NumberFormatException e) {
				deal.setPriority(0);
			}
		}
	}
	
	// navratova hodnota je zoznam dealov
	public List<Deal> getDealsList() {
		// Returns the internal list itself, not a copy.
		return dealsList;
	}
}
