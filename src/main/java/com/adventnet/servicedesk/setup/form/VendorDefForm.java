/*
 * Carries the vendor fields a submitted form sends as plain strings, one private field each, which
 * Struts fills through the matching setters and the action then reads back through the getters.
 */
package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * A vendor to add: its name, the id of the currency it deals in, its address, e-mail, phone, fax,
 * contact person and description.
 */
public class VendorDefForm extends ActionForm
{
	/**
	 * ActionForm is Serializable, so a fixed value keeps a stored form readable as long as the
	 * field set stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each field name, with its getter and setter pair, must match a request parameter name. After
	 * a rename, Struts no longer fills the field and it stays null.
	 */
	private String organizationName;

	/**
	 * The currency stays text here, so turning it into a number, and failing on text that is not
	 * one, happens wherever this form is read.
	 */
	private String vendorCurrency;

	/**
	 * No field is trimmed or checked in this form. A parameter the request lacks leaves its field
	 * null, and an empty one arrives as given.
	 */
	private String doorNumber;

	private String street;

	private String landmark;

	private String city;

	private String postalCode;

	private String state;

	private String country;

	private String organizationEmail;

	private String organizationPhone;

	private String organizationFax;

	private String contactPerson;

	private String organizationDesc;

	public String getOrganizationName()
	{
		return organizationName;
	}

	public void setOrganizationName(String organizationName)
	{
		this.organizationName = organizationName;
	}

	public String getVendorCurrency()
	{
		return vendorCurrency;
	}

	public void setVendorCurrency(String vendorCurrency)
	{
		this.vendorCurrency = vendorCurrency;
	}

	public String getDoorNumber()
	{
		return doorNumber;
	}

	public void setDoorNumber(String doorNumber)
	{
		this.doorNumber = doorNumber;
	}

	public String getStreet()
	{
		return street;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public String getLandmark()
	{
		return landmark;
	}

	public void setLandmark(String landmark)
	{
		this.landmark = landmark;
	}

	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getPostalCode()
	{
		return postalCode;
	}

	public void setPostalCode(String postalCode)
	{
		this.postalCode = postalCode;
	}

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getCountry()
	{
		return country;
	}

	public void setCountry(String country)
	{
		this.country = country;
	}

	public String getOrganizationEmail()
	{
		return organizationEmail;
	}

	public void setOrganizationEmail(String organizationEmail)
	{
		this.organizationEmail = organizationEmail;
	}

	public String getOrganizationPhone()
	{
		return organizationPhone;
	}

	public void setOrganizationPhone(String organizationPhone)
	{
		this.organizationPhone = organizationPhone;
	}

	public String getOrganizationFax()
	{
		return organizationFax;
	}

	public void setOrganizationFax(String organizationFax)
	{
		this.organizationFax = organizationFax;
	}

	public String getContactPerson()
	{
		return contactPerson;
	}

	public void setContactPerson(String contactPerson)
	{
		this.contactPerson = contactPerson;
	}

	public String getOrganizationDesc()
	{
		return organizationDesc;
	}

	public void setOrganizationDesc(String organizationDesc)
	{
		this.organizationDesc = organizationDesc;
	}
}
