/*
 * Holds one submission of the purchase order page as a Struts form bean. The framework fills each
 * field through the setter of the same property name, and the action code reads the fields back
 * through the getters. No method checks, parses or relates the values; any conversion to numbers
 * or dates happens in whoever reads them. Apart from requestIds and poApprovalEnabled, every field
 * is a String that stays null until its setter runs.
 */
package com.adventnet.servicedesk.purchase.form;

import org.apache.struts.action.ActionForm;

/**
 * The purchase order form: the header (name, custom id, requester, vendor, cost center, GL code,
 * dates, addresses, terms), the money fields as entered in the vendor's currency, the purchase
 * requests the order is raised for, whether approval is on, and the additional fields (text1-12,
 * long1-4, date1-4 as yyyy-MM-dd, cost1-4), which POUtil reads by reflection. Every value is the
 * text entered.
 */
public class PurchaseOrderForm extends ActionForm
{
	/**
	 * Each field is a bean property only through its getter and setter pair; renaming either side
	 * breaks how the request fills it or how readers find it.
	 */
	private String purchaseOrderName;

	private String purchaseOrderID;

	private String terms;

	private String remarks;

	private String signingAuthority;

	private String reqID;

	private String glcode;

	private String costcenter;

	private String vendor;

	/**
	 * Kept as typed, not as a date object; an unparsable value passes through unchanged.
	 */
	private String requiredBy;

	private String createdDate;

	/**
	 * From here to discountvalue, each amount stays the text sent, so "" or non-numeric input is
	 * accepted here and must be handled by the code that computes with it.
	 */
	private String shippingcost;

	private String priceadjustment;

	/**
	 * Stored as submitted; nothing in this class recomputes the total from items, shipping, tax or
	 * discount.
	 */
	private String totalvalue;

	private String totalitemvalue;

	private String addtaxrate;

	/**
	 * The rate and its value are separate fields, and no code here keeps them consistent.
	 */
	private String taxrate;

	private String taxratevalue;

	private String salestax;

	private String discount;

	/**
	 * Like the rate pair above, discount and discountvalue are never reconciled here.
	 */
	private String discountvalue;

	/**
	 * The two addresses are independent; nothing copies one into the other.
	 */
	private String shippingAddress;

	private String billingAddress;

	/**
	 * Plain text; no set of allowed statuses is checked here.
	 */
	private String purchaseOrderStatus;

	/**
	 * The first of twelve numbered text slots; the number in each field, getter and setter name
	 * must agree, since the slots are told apart only by that suffix.
	 */
	private String text1;

	private String text2;

	private String text3;

	private String text4;

	private String text5;

	private String text6;

	private String text7;

	private String text8;

	private String text9;

	private String text10;

	private String text11;

	private String text12;

	/**
	 * Despite the name, a String; the number is parsed, if at all, by the reader.
	 */
	private String long1;

	private String long2;

	private String long3;

	private String long4;

	/**
	 * A String, not a date; its format is not checked here.
	 */
	private String date1;

	private String date2;

	private String date3;

	private String date4;

	/**
	 * A String like the other money fields, so an empty or malformed amount is not rejected here.
	 */
	private String cost1;

	private String cost2;

	private String cost3;

	private String cost4;

	/**
	 * Whole array set at once; Struts fills it from a request parameter that carries several
	 * values.
	 */
	private Long[] requestIds;

	/**
	 * A primitive, so it is false until set and never null.
	 */
	private boolean poApprovalEnabled;

	public String getPurchaseOrderName() { return purchaseOrderName; }

	public void setPurchaseOrderName(String purchaseOrderName) { this.purchaseOrderName = purchaseOrderName; }

	public String getPurchaseOrderID() { return purchaseOrderID; }

	public void setPurchaseOrderID(String purchaseOrderID) { this.purchaseOrderID = purchaseOrderID; }

	public String getTerms() { return terms; }

	public void setTerms(String terms) { this.terms = terms; }

	public String getRemarks() { return remarks; }

	public void setRemarks(String remarks) { this.remarks = remarks; }

	public String getSigningAuthority() { return signingAuthority; }

	public void setSigningAuthority(String signingAuthority) { this.signingAuthority = signingAuthority; }

	public String getReqID() { return reqID; }

	public void setReqID(String reqID) { this.reqID = reqID; }

	public String getGlcode() { return glcode; }

	public void setGlcode(String glcode) { this.glcode = glcode; }

	public String getCostcenter() { return costcenter; }

	public void setCostcenter(String costcenter) { this.costcenter = costcenter; }

	public String getVendor() { return vendor; }

	public void setVendor(String vendor) { this.vendor = vendor; }

	public String getRequiredBy() { return requiredBy; }

	public void setRequiredBy(String requiredBy) { this.requiredBy = requiredBy; }

	public String getCreatedDate() { return createdDate; }

	public void setCreatedDate(String createdDate) { this.createdDate = createdDate; }

	public String getShippingcost() { return shippingcost; }

	public void setShippingcost(String shippingcost) { this.shippingcost = shippingcost; }

	public String getPriceadjustment() { return priceadjustment; }

	public void setPriceadjustment(String priceadjustment) { this.priceadjustment = priceadjustment; }

	public String getTotalvalue() { return totalvalue; }

	public void setTotalvalue(String totalvalue) { this.totalvalue = totalvalue; }

	public String getTotalitemvalue() { return totalitemvalue; }

	public void setTotalitemvalue(String totalitemvalue) { this.totalitemvalue = totalitemvalue; }

	public String getAddtaxrate() { return addtaxrate; }

	public void setAddtaxrate(String addtaxrate) { this.addtaxrate = addtaxrate; }

	public String getTaxrate() { return taxrate; }

	public void setTaxrate(String taxrate) { this.taxrate = taxrate; }

	public String getTaxratevalue() { return taxratevalue; }

	public void setTaxratevalue(String taxratevalue) { this.taxratevalue = taxratevalue; }

	public String getSalestax() { return salestax; }

	public void setSalestax(String salestax) { this.salestax = salestax; }

	public String getDiscount() { return discount; }

	public void setDiscount(String discount) { this.discount = discount; }

	public String getDiscountvalue() { return discountvalue; }

	public void setDiscountvalue(String discountvalue) { this.discountvalue = discountvalue; }

	public String getShippingAddress() { return shippingAddress; }

	public void setShippingAddress(String shippingAddress) { this.shippingAddress = shippingAddress; }

	public String getBillingAddress() { return billingAddress; }

	public void setBillingAddress(String billingAddress) { this.billingAddress = billingAddress; }

	public String getPurchaseOrderStatus() { return purchaseOrderStatus; }

	public void setPurchaseOrderStatus(String purchaseOrderStatus) { this.purchaseOrderStatus = purchaseOrderStatus; }

	/**
	 * Getter names follow the numbered fields exactly, so readers that build a name from a slot
	 * number find the matching value.
	 */
	public String getText1() { return text1; }

	public void setText1(String text1) { this.text1 = text1; }

	public String getText2() { return text2; }

	public void setText2(String text2) { this.text2 = text2; }

	public String getText3() { return text3; }

	public void setText3(String text3) { this.text3 = text3; }

	public String getText4() { return text4; }

	public void setText4(String text4) { this.text4 = text4; }

	public String getText5() { return text5; }

	public void setText5(String text5) { this.text5 = text5; }

	public String getText6() { return text6; }

	public void setText6(String text6) { this.text6 = text6; }

	public String getText7() { return text7; }

	public void setText7(String text7) { this.text7 = text7; }

	public String getText8() { return text8; }

	public void setText8(String text8) { this.text8 = text8; }

	public String getText9() { return text9; }

	public void setText9(String text9) { this.text9 = text9; }

	public String getText10() { return text10; }

	public void setText10(String text10) { this.text10 = text10; }

	public String getText11() { return text11; }

	public void setText11(String text11) { this.text11 = text11; }

	public String getText12() { return text12; }

	public void setText12(String text12) { this.text12 = text12; }

	public String getLong1() { return long1; }

	public void setLong1(String long1) { this.long1 = long1; }

	public String getLong2() { return long2; }

	public void setLong2(String long2) { this.long2 = long2; }

	public String getLong3() { return long3; }

	public void setLong3(String long3) { this.long3 = long3; }

	public String getLong4() { return long4; }

	public void setLong4(String long4) { this.long4 = long4; }

	public String getDate1() { return date1; }

	public void setDate1(String date1) { this.date1 = date1; }

	public String getDate2() { return date2; }

	public void setDate2(String date2) { this.date2 = date2; }

	public String getDate3() { return date3; }

	public void setDate3(String date3) { this.date3 = date3; }

	public String getDate4() { return date4; }

	public void setDate4(String date4) { this.date4 = date4; }

	public String getCost1() { return cost1; }

	public void setCost1(String cost1) { this.cost1 = cost1; }

	public String getCost2() { return cost2; }

	public void setCost2(String cost2) { this.cost2 = cost2; }

	public String getCost3() { return cost3; }

	public void setCost3(String cost3) { this.cost3 = cost3; }

	public String getCost4() { return cost4; }

	public void setCost4(String cost4) { this.cost4 = cost4; }

	/**
	 * The purchase requests the order is raised for, or null for an order of its own.
	 */
	public Long[] getRequestIds() { return requestIds; }

	/**
	 * Keeps the given array itself rather than a copy, so later changes by the caller show through
	 * getRequestIds; null clears it.
	 */
	public void setRequestIds(Long[] requestIds) { this.requestIds = requestIds; }

	/**
	 * The "is" prefix is the JavaBeans form for a boolean getter, which makes the property name
	 * poApprovalEnabled for Struts and reflective readers.
	 */
	public boolean isPoApprovalEnabled() { return poApprovalEnabled; }

	/**
	 * Pairs with isPoApprovalEnabled; together they give the property its name.
	 */
	public void setPoApprovalEnabled(boolean poApprovalEnabled) { this.poApprovalEnabled = poApprovalEnabled; }
}
