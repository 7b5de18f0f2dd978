/*
 * Mutable result record that the billing code fills from a purchase and passes to native code.
 * Fields that are never set keep -1 or an empty string, so error-only results built by
 * BillingNativeInvoker still carry non-null strings. BillingHelper stores the same SKU in both
 * productid and sku. For purchase results, userdata holds the caller's string rather than the
 * payload returned by the store.
 */
package com.valtador.sheepong.helper.billing;

public class BillingResponseData
{
	/**
	 * -1 marks a result whose error code was never set; every result that BillingHelper builds
	 * sets it explicitly.
	 */
	private int errorcode = -1;
	private String orderid = "";
	private String productid = "";
	private String token = "";
	/**
	 * Stays -1 in error-only results, because only successful or detected purchases copy a real
	 * purchase state.
	 */
	private int state = -1;
	private String userdata = "";
	private String sku = "";
	private String itemtype = "";
	private String originaljson = "";
	private String signature = "";

	public int getErrorcode() {
		return errorcode;
	}
	public void setErrorcode(int errorcode) {
		this.errorcode = errorcode;
	}
	public String getOrderid() {
		return orderid;
	}
	public void setOrderid(String orderid) {
		this.orderid = orderid;
	}
	public String getProductid() {
		return productid;
	}
	public void setProductid(String productid) {
		this.productid = productid;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getUserdata() {
		return userdata;
	}
	public void setUserdata(String userdata) {
		this.userdata = userdata;
	}
	public void setSKU(String sku) {
		this.sku = sku;
	}
	public String getSKU() {
		return this.sku;
	}
	public void setItemtype(String itemtype) {
		this.itemtype = itemtype;
	}
	public String getItemtype() {
		return this.itemtype;
	}
	public void setOriginalJson(String originaljson) {
		this.originaljson = originaljson;
	}
	public String getOriginalJson() {
		return this.originaljson;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public String getSignature() {
		return this.signature;
	}
}
