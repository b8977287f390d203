/*
 * Creates a vendor in a single write: every row built from the form goes into one DataObject, tied
 * together by the ids of the organization and contact rows, and all are added in one call.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.VendorDefForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Vendors: an organization (SDOrganization) with a VendorDefinition row.
 */
public class VendorUtil
{
	private static VendorUtil vendorUtil = new VendorUtil();

	public static VendorUtil getInstance()
	{
		return vendorUtil;
	}

	/**
	 * Adds the vendor of the form: its organization, address (SDOrgAddress), e-mail and phone
	 * (AaaContactInfo through SDOrgContactInfo) and currency (VendorCurrency). Returns the
	 * DataObject of the written rows, SDOrganization holding the new ORG_ID and NAME.
	 */
	public DataObject addVendorInfo(VendorDefForm form) throws Exception
	{
		DataObject vendor = DataAccessUtil.getInstance().constructDataObject();
		Row organization = new Row("SDOrganization");
		organization.set("NAME", form.getOrganizationName());
		organization.set("DESCRIPTION", form.getOrganizationDesc());
		vendor.addRow(organization);
		Row definition = new Row("VendorDefinition");
		// ORG_ID is read before anything is written; the same value is set into VendorDefinition,
		// SDOrgAddress, SDOrgContactInfo and VendorCurrency, and that shared value is what ties
		// those rows to the organization when the DataObject is added.
		definition.set("VENDORID", organization.get("ORG_ID"));
		vendor.addRow(definition);
		Row address = new Row("SDOrgAddress");
		address.set("ORG_ID", organization.get("ORG_ID"));
		address.set("CONTACT_PERSON", form.getContactPerson());
		address.set("DOOR_NO", form.getDoorNumber());
		address.set("STREET", form.getStreet());
		address.set("LANDMARK", form.getLandmark());
		address.set("CITY", form.getCity());
		address.set("POSTALCODE", form.getPostalCode());
		address.set("STATE", form.getState());
		address.set("COUNTRY", form.getCountry());
		address.set("FAX", form.getOrganizationFax());
		vendor.addRow(address);
		Row contact = new Row("AaaContactInfo");
		contact.set("EMAILID", form.getOrganizationEmail());
		contact.set("LANDLINE", form.getOrganizationPhone());
		vendor.addRow(contact);
		Row orgContact = new Row("SDOrgContactInfo");
		orgContact.set("ORG_ID", organization.get("ORG_ID"));
		// Links the organization to the AaaContactInfo row the same way, by the CONTACTINFO_ID
		// that row holds before the write.
		orgContact.set("CONTACTINFO_ID", contact.get("CONTACTINFO_ID"));
		vendor.addRow(orgContact);
		// A null or blank currency adds no VendorCurrency row; any other value must be a whole
		// number after trimming, e.g. " 3 " gives 3, while "USD" throws NumberFormatException
		// before anything is written.
		if(form.getVendorCurrency() != null && !form.getVendorCurrency().trim().isEmpty())
		{
			Row currency = new Row("VendorCurrency");
			currency.set("VENDORID", organization.get("ORG_ID"));
			currency.set("CURRENCYID", Long.valueOf(form.getVendorCurrency().trim()));
			vendor.addRow(currency);
		}
		return DataAccessUtil.getInstance().add(vendor);
	}
}
