/*
 * Mutable holder for one deal. The feed parser fills the list fields, GetImageTask sets the image,
 * and the detail fields stay null until they are set. Nothing here checks or converts a value;
 * each field keeps its Java default until its setter runs.
 */
package sk.zenrolia.android_application.objects;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * One deal of the feed, with the details that the detail screen loads later.
 */
public class Deal {

	/**
	 * DealsTest expects -1 here when the id text is not a number.
	 */
	private long id;
	private String title;
	private String shortTitle;
	private String description;
	private String imageUrl;
	/**
	 * As DealsTest expects, -1.0 marks a price text that could not be read, while an absent price
	 * element leaves 0.0.
	 */
	private float finalPrice;
	private float originalPrice;
	/**
	 * A percentage: 50 shows as 50%.
	 */
	private float discount;
	/**
	 * Holds the symbol shown to the user; the feed tests expect eur and czk to arrive as € and Kč,
	 * and other codes to stay unchanged.
	 */
	private String currency;
	private int customers;
	private int maxCustomers;
	/**
	 * Text in the feed's yyyy-MM-dd HH:mm:ss form, from which the screens count down.
	 */
	private String dealEnd;
	private String voucherStart;
	private String voucherEnd;
	/**
	 * Starts empty, so a deal without categories gives an empty list. getCategories returns this
	 * list itself, so adding to it changes the deal.
	 */
	private List<String> categories = new ArrayList<String>();
	/**
	 * 0.0 when the feed gave no usable coordinate; DealsTest expects such a deal's detail to hide
	 * the map.
	 */
	private double latitude;
	private double longitude;
	/**
	 * Higher first in the list; DealsTest expects equal priorities to keep feed order.
	 */
	private int priority;
	/**
	 * Null until GetImageTask decodes a download.
	 */
	private Bitmap image;
	/**
	 * GetImageTask clears this only when an image was decoded; after a failed download it keeps
	 * whatever value it had.
	 */
	private boolean loadingBitmap;
	/**
	 * highlights and terms hold HTML text for the detail screen.
	 */
	private String highlights;
	private String terms;
	private String address;
	private String name;
	private String telephone;
	private String email;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getShortTitle() {
		return shortTitle;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public float getFinalPrice() {
		return finalPrice;
	}

	public void setFinalPrice(float finalPrice) {
		this.finalPrice = finalPrice;
	}

	public float getOriginalPrice() {
		return originalPrice;
	}

	public void setOriginalPrice(float originalPrice) {
		this.originalPrice = originalPrice;
	}

	public float getDiscount() {
		return discount;
	}

	public void setDiscount(float discount) {
		this.discount = discount;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public int getCustomers() {
		return customers;
	}

	public void setCustomers(int customers) {
		this.customers = customers;
	}

	public int getMaxCustomers() {
		return maxCustomers;
	}

	public void setMaxCustomers(int maxCustomers) {
		this.maxCustomers = maxCustomers;
	}

	public String getDealEnd() {
		return dealEnd;
	}

	public void setDealEnd(String dealEnd) {
		this.dealEnd = dealEnd;
	}

	public String getVoucherStart() {
		return voucherStart;
	}

	public void setVoucherStart(String voucherStart) {
		this.voucherStart = voucherStart;
	}

	public String getVoucherEnd() {
		return voucherEnd;
	}

	public void setVoucherEnd(String voucherEnd) {
		this.voucherEnd = voucherEnd;
	}

	public List<String> getCategories() {
		return categories;
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public boolean isLoadingBitmap() {
		return loadingBitmap;
	}

	public void setLoadingBitmap(boolean loadingBitmap) {
		this.loadingBitmap = loadingBitmap;
	}

	public String getHighlights() {
		return highlights;
	}

	public void setHighlights(String highlights) {
		this.highlights = highlights;
	}

	public String getTerms() {
		return terms;
	}

	public void setTerms(String terms) {
		this.terms = terms;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
