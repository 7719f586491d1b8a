/*
 * Mutable holder with no logic. Each field keeps its Java default (null, 0 or 0.0) until its
 * setter runs, and no setter checks or converts its value.
 */
package sk.zenrolia.android_application.objects;

/**
 * One order of the user, with its vouchers, as the vouchers list gives it.
 */
public class Voucher {

	/**
	 * id and orderId are separate values; nothing here ties one to the other.
	 */
	private long id;
	private String description;
	private int quantity;
	/**
	 * Kept as text, so a total is shown as received and never recomputed here; totalPriceCz is a
	 * second, separate total.
	 */
	private String totalPrice;
	private String totalPriceCz;
	private long orderId;
	private String created;
	private String name;
	private String email;
	private String message;
	/**
	 * Text as received; no date parsing happens here.
	 */
	private String startAt;
	private String endAt;
	private String address;
	/**
	 * 0.0 when never set, so a caller cannot tell an unset position from one at 0.0.
	 */
	private double latitude;
	private double longitude;
	private String number;
	/**
	 * A String, unlike the numeric id above.
	 */
	private String voucherId;
	private String status;
	private String contact;
	private String contactEmail;
	private String telephone;
	/**
	 * Both account values are plain text held side by side, each with its own setter.
	 */
	private String accountEur;
	private String accountCz;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(String totalPrice) {
		this.totalPrice = totalPrice;
	}

	public String getTotalPriceCz() {
		return totalPriceCz;
	}

	public void setTotalPriceCz(String totalPriceCz) {
		this.totalPriceCz = totalPriceCz;
	}

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public String getCreated() {
		return created;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getStartAt() {
		return startAt;
	}

	public void setStartAt(String startAt) {
		this.startAt = startAt;
	}

	public String getEndAt() {
		return endAt;
	}

	public void setEndAt(String endAt) {
		this.endAt = endAt;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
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

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getVoucherId() {
		return voucherId;
	}

	public void setVoucherId(String voucherId) {
		this.voucherId = voucherId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getContactEmail() {
		return contactEmail;
	}

	public void setContactEmail(String contactEmail) {
		this.contactEmail = contactEmail;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getAccountEur() {
		return accountEur;
	}

	public void setAccountEur(String accountEur) {
		this.accountEur = accountEur;
	}

	public String getAccountCz() {
		return accountCz;
	}

	public void setAccountCz(String accountCz) {
		this.accountCz = accountCz;
	}
}
