package com.adventnet.servicedesk.purchase.util;

/**
 * One item of a purchase (catalogue product, order or request item, or received workstation) as
 * the purchase pages show it; every value is text.
 */
public class ItemList
{
	public String ID;

	public String NAME;

	public String PRICE;

	public String taxrate;

	public String partno;

	public String QUANTITYORDERED;

	public String quantityreceived;

	public String category;

	public String description;

	public String componentid;

	public String componenttype;

	public String componenttypeid;

	public String serviceinfoid;

	public String receiveWsName;

	public String componentName;

	public String serviceTag;

	public String scannedWsName;
}
