/*
 * Holds the input for one new licence as plain fields with getters and setters and no checks of
 * its own. SoftwareLicenseFactory.addSoftwareLicense turns it into Resources and SoftwareLicenses
 * rows, plus cost and location rows when those fields are set, and addUpgradeSoftwareLicense also
 * reads the downgrade map.
 */
package com.adventnet.servicedesk.software.form;

import java.util.Map;

/**
 * A software licence to add: the software, licence type and option, site, vendor, purchase
 * (date, cost, lot, order), key and counts, and for an upgrade licence the licence it upgrades
 * and its downgrade rights.
 */
public class SoftwareLicenseForm
{
	/**
	 * Looked up as the SOFTWAREID in ComponentDefinitionSoftware to find the product whose name
	 * becomes the resource name.
	 */
	private Long componentID;

	/**
	 * When non-null a ResourceLocation row with this SITEID is added; null leaves the licence
	 * without a location.
	 */
	private Long site;

	private Long licenseType;

	private Long licenseOption;

	private Long vendorID;

	/**
	 * Parsed with Long.valueOf into ACQUISITIONDATE, so non-numeric text makes adding the licence
	 * fail with NumberFormatException; null keeps the date empty.
	 */
	private String purchaseDate;

	private Long warrentyExpiryDate;

	private Long installationCount;

	private Integer licenseCount;

	/**
	 * Null means no ResourceCost or ResourceToCost rows are built; otherwise this one value is
	 * written as both the purchase and the total cost.
	 */
	private Double purchaseCost;

	/**
	 * Stored as LICENSEKEY; SoftwareLicenseRepository.getLicenseKeys groups null and empty keys
	 * under "NA".
	 */
	private String licenseKey;

	private Long noOfUsersAllowed;

	private Long calLicenseCount;

	private Object purchaseLotId;

	/**
	 * When set, appended to the resource name after " - PO# ", e.g. product Office with 17 gives
	 * "Office - PO# 17".
	 */
	private String poCustomID;

	/**
	 * Compared with "upgrade" by equals, so case matters: "Upgrade" yields ISUPGRADELICENSE 0.
	 */
	private String licenseCategory;

	private Long alreadyPurchasedLicense;

	private Long licensedSoftware;

	/**
	 * Keys "upgradedFromSoftware_license<n>" give software n as DOWNGRADEDTO and their values the
	 * DOWNGRADEDLICENSEID; other keys are skipped. A non-numeric suffix throws
	 * NumberFormatException, and the map must be non-null for an upgrade licence because its key
	 * set is iterated.
	 */
	private Map downgradeSoftwares;

	/** The software (SoftwareList id) licensed. */
	public Long getComponentID() { return componentID; }

	public void setComponentID(Long componentID) { this.componentID = componentID; }

	public Long getSite() { return site; }

	public void setSite(Long site) { this.site = site; }

	public Long getLicenseType() { return licenseType; }

	public void setLicenseType(Long licenseType) { this.licenseType = licenseType; }

	public Long getLicenseOption() { return licenseOption; }

	public void setLicenseOption(Long licenseOption) { this.licenseOption = licenseOption; }

	public Long getVendorID() { return vendorID; }

	public void setVendorID(Long vendorID) { this.vendorID = vendorID; }

	/** Epoch milliseconds as text. */
	public String getPurchaseDate() { return purchaseDate; }

	public void setPurchaseDate(String purchaseDate) { this.purchaseDate = purchaseDate; }

	public Long getWarrentyExpiryDate() { return warrentyExpiryDate; }

	public void setWarrentyExpiryDate(Long warrentyExpiryDate) { this.warrentyExpiryDate = warrentyExpiryDate; }

	/** Installations allowed; null for unlimited. */
	public Long getInstallationCount() { return installationCount; }

	public void setInstallationCount(Long installationCount) { this.installationCount = installationCount; }

	public Integer getLicenseCount() { return licenseCount; }

	public void setLicenseCount(Integer licenseCount) { this.licenseCount = licenseCount; }

	public Double getPurchaseCost() { return purchaseCost; }

	public void setPurchaseCost(Double purchaseCost) { this.purchaseCost = purchaseCost; }

	public String getLicenseKey() { return licenseKey; }

	public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }

	public Long getNoOfUsersAllowed() { return noOfUsersAllowed; }

	public void setNoOfUsersAllowed(Long noOfUsersAllowed) { this.noOfUsersAllowed = noOfUsersAllowed; }

	public Long getCalLicenseCount() { return calLicenseCount; }

	public void setCalLicenseCount(Long calLicenseCount) { this.calLicenseCount = calLicenseCount; }

	public Object getPurchaseLotId() { return purchaseLotId; }

	public void setPurchaseLotId(Object purchaseLotId) { this.purchaseLotId = purchaseLotId; }

	public String getPOCustomID() { return poCustomID; }

	public void setPOCustomID(String poCustomID) { this.poCustomID = poCustomID; }

	/** "upgrade" for an upgrade licence. */
	public String getLicenseCategory() { return licenseCategory; }

	public void setLicenseCategory(String licenseCategory) { this.licenseCategory = licenseCategory; }

	/** The licence an upgrade licence upgrades. */
	public Long getAlreadyPurchasedLicense() { return alreadyPurchasedLicense; }

	public void setAlreadyPurchasedLicense(Long alreadyPurchasedLicense) { this.alreadyPurchasedLicense = alreadyPurchasedLicense; }

	public Long getLicensedSoftware() { return licensedSoftware; }

	public void setLicensedSoftware(Long licensedSoftware) { this.licensedSoftware = licensedSoftware; }

	/** The downgrade rights of an upgrade licence. */
	public Map getDowngradeSoftwares() { return downgradeSoftwares; }

	public void setDowngradeSoftwares(Map downgradeSoftwares) { this.downgradeSoftwares = downgradeSoftwares; }

}
