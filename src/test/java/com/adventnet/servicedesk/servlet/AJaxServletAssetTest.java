/*
 * Checks AJaxServlet's actions over HTTP as the signed-in administrator, on a database that class
 * setup fills with a site, two products, two software titles and three workstations under ids
 * 16001 to 16003. Each test sends form fields through post() or get() and reads the XML, JSON or
 * plain-text body, using attribute() for XML attribute values. Two tests also start a UEM or
 * central asset server, point the program at it and undo those settings in finally. Teardown drops
 * the cached sites and removes the test's software from the compliance lists.
 */
package com.adventnet.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.calvodex.assetcentral.CentralAssetServer;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.ApiCalls;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.uem.UEMServer;

/**
 * AJaxServlet's software catalogue, products and assets, purchase look-ups and remote sites, as
 * the pages call them, signed in as the administrator.
 */
public class AJaxServletAssetTest
{
	/**
	 * Client signed in as the administrator in start() and used for every AJaxServlet request.
	 */
	static HttpClient admin;

	@BeforeAll
	public static void start() throws Exception
	{
		ApiCalls.start();
		admin = ApiCalls.signIn("administrator", "administrator");
		// Desk PC 16 (16001) is the workstation product with depreciation; Quill Licence 16
		// (16002) is tied to software Quill 16. WS-16A and WS-16B are placed at site 16001, WS-16C
		// at no site; Quill 16 is installed on WS-16A and WS-16C.
		ApiCalls.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (16001, 'Site 16')", "INSERT INTO SiteDefinition (SITEID) VALUES (16001)",
				"INSERT INTO ComponentDefinition (COMPONENTID, COMPONENTNAME, COMPONENTTYPEID) VALUES (16001, 'Desk PC 16', 1), (16002, 'Quill Licence 16', 3)",
				"INSERT INTO ComponentDepreciation (COMPONENTID, USEFULLIFE, SALVAGEVALUE) VALUES (16001, 36, 120.0)",
				"INSERT INTO SoftwareList (SOFTWAREID, SOFTWARENAME, SOFTWARETYPEID) VALUES (16001, 'Quill 16', 1), (16002, 'Quill Free 16', 2)",
				"INSERT INTO ComponentDefinitionSoftware (COMPONENTID, SOFTWAREID) VALUES (16002, 16001)",
				"INSERT INTO CI (CIID, CINAME, CITYPEID) VALUES (16001, 'WS-16A', 1), (16002, 'WS-16B', 1), (16003, 'WS-16C', 1)",
				"INSERT INTO Resources (RESOURCEID, RESOURCENAME, COMPONENTID, RESOURCESTATEID, CIID) VALUES (16001, 'WS-16A', 16001, 1, 16001), (16002, 'WS-16B', 16001, 1, 16002), (16003, 'WS-16C', 16001, 1, 16003)",
				"INSERT INTO ResourceLocation (RESOURCEID, SITEID) VALUES (16001, 16001), (16002, 16001)",
				"INSERT INTO SystemInfo (WORKSTATIONID, WORKSTATIONNAME, SERVICETAG) VALUES (16001, 'WS-16A', 'TAG-16A'), (16002, 'WS-16B', 'TAG-16B'), (16003, 'WS-16C', 'TAG-16C')",
				"INSERT INTO SoftwareInfo (SOFTWAREINFOID, SOFTWAREID, WORKSTATIONID) VALUES (16001, 16001, 16001), (16002, 16001, 16003)");
	}

	/**
	 * The server is stopped; the sites its look-ups cached are dropped, as this test wrote them
	 * without the cache knowing, and the test's software is no longer pending for compliance.
	 */
	@AfterAll
	public static void stop() throws Exception
	{
		ApiCalls.stop();
		CacheManager.tablesWritten(List.of("SDOrganization"));
		// Removes only the two test software ids from the in-memory modified list.
		ComplianceCalculationUtil.getInstance().getModifiedSoftwareList().keySet().removeAll(List.of(16001L, 16002L));
		ApiCalls.sql("DELETE FROM CompliancePendingList WHERE SOFTWAREID IN (16001, 16002)");
	}

	/**
	 * Arguments alternate field name and value, as at every call below.
	 */
	static HttpResponse<String> post(String... form) throws Exception
	{
		return ApiCalls.call(admin, "POST", "/servlet/AJaxServlet", ApiCalls.form(form));
	}

	static HttpResponse<String> get(String... form) throws Exception
	{
		return ApiCalls.call(admin, "GET", "/servlet/AJaxServlet", ApiCalls.form(form));
	}

	/**
	 * Returns the value of the first name="…" attribute in the body, failing the test with the
	 * whole body when none is found; name goes into the regex as written, so it must not contain
	 * regex metacharacters.
	 */
	static String attribute(String xml, String name)
	{
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
		assertTrue(m.find(), xml);
		return m.group(1);
	}

	/**
	 * A manufacturer's licence type added with its options, edited, listed and deleted; a type
	 * without a name refused; managed software found and software moved to it; the workstations
	 * of a site that a product's software is installed on.
	 */
	@Test
	public void softwareCatalogue() throws Exception
	{
		// The new manufacturer's id comes back as its MANUFACTURERID attribute.
		String manufacturerId = attribute(post("action", "add_sw_mfg", "name", "Quill Inc 16", "swvendor", "1", "description", "Writers").body(), "MANUFACTURERID");
		// swLicenseOption is sent twice, once for each option of the new type.
		String added = post("action", "add_software_license_type", "mode", "add", "licenseType", "Site 16", "swManufacturer", manufacturerId, "swInstallationType", "1",
				"swComplianceType", "1", "isPerpetual", "on", "swLicenseOption", "Per Seat - User", "swLicenseOption", "Per Device").body();
		String typeId = attribute(added, "LICENSETYPEID");
		assertTrue(added.contains("OPTIONNAME=\"Per Device\"") && added.contains("ISPERPETUAL=\"true\""), added);
		// A name made only of spaces is refused with an empty body.
		assertEquals("", post("action", "add_software_license_type", "mode", "add", "licenseType", " ", "swManufacturer", manufacturerId, "swInstallationType", "1", "swComplianceType", "1").body());

		// The edit renames the type, sets installation type 2 and keeps only the Per Device
		// option, which the option list below checks.
		post("action", "add_software_license_type", "mode", "edit", "licenseTypeId", typeId, "licenseType", "Site 16 Plus", "swManufacturer", manufacturerId, "swInstallationType", "2",
				"swComplianceType", "1", "swLicenseOption", "Per Device");
		String types = get("action", "fetchLicenseTypes", "swManufacturer", manufacturerId).body();
		assertTrue(types.contains("DISPLAYNAME=\"Site 16 Plus\"") && !types.contains(">No licence type"), types);
		String options = get("action", "fetchLicenseOption", "licenseTypeId", typeId).body();
		assertTrue(options.contains("Per Device") && !options.contains("Per Seat - User") && options.contains("INSTALLATIONTYPEID=\"2\""), options);
		// The edit action answers with the type id in a response header.
		assertEquals(typeId, get("action", "edit_software_license_type", "licenseTypeId", typeId).headers().firstValue("licenseTypeId").orElse(null));

		assertEquals("<data><status>200</status></data>", post("action", "delete_license_types", "licenseTypeId", typeId).body());
		// After deletion the manufacturer has no types, so the list shows its empty message.
		assertTrue(get("action", "fetchLicenseTypes", "swManufacturer", manufacturerId).body().contains("No licence type"));

		// Only Quill 16 matches at first; Quill Free 16 is listed only after it is made managed.
		assertEquals("<ul><li id='16001'>Quill 16</li></ul>", post("action", "searchSoftware", "item_name_1", "Quill").body());
		assertEquals("success", post("action", "change_as_managed_software", "softwareId", "16002").body());
		assertTrue(post("action", "searchSoftware", "item_name_1", "Quill").body().contains("Quill Free 16"));

		// Product 16002 leads to software 16001, installed on WS-16A and WS-16C; only WS-16A is at
		// site 16001.
		String installed = get("action", "get_installed_ws", "productId", "16002", "siteId", "16001").body();
		assertTrue(installed.contains("WS-16A") && !installed.contains("WS-16C"), installed);
	}

	/**
	 * A product added and found, the depreciation of a product, CIs deleted (and an unknown one
	 * refused), those of workstations the UEM server scanned deleted there too.
	 */
	@Test
	public void productsAndAssets() throws Exception
	{
		// A new product answers with status 200 and its componentId.
		JSONObject product = new JSONObject(post("action", "add_new_product", "componentName", "Stapler 16", "componentType", "5", "manufacturer", "Acme").body());
		assertEquals("200", product.getString("status"));
		// The same name a second time gives status 500.
		assertEquals("500", new JSONObject(post("action", "add_new_product", "componentName", "Stapler 16", "componentType", "5").body()).getString("status"));
		assertEquals("<ul><li id='" + product.get("componentId") + "'>Stapler 16</li></ul>", post("action", "searchProduct", "item_name_1", "Stapler").body());

		// Looked up by product name, from the ComponentDepreciation row written in start().
		String depreciation = get("action", "fetchDepreciation", "componentName", "Desk PC 16").body();
		assertTrue(depreciation.contains("USEFULLIFE=\"36\"") && depreciation.contains("SALVAGEVALUE=\"120.0\""), depreciation);

		// Ids go as a JSON array, and success is status code 2000 in the body.
		HttpResponse<String> deleted = post("action", "deleteCI", "ids", "[16002, 16003]");
		assertEquals("2000", new JSONObject(deleted.body()).getJSONObject("response_status").getString("status_code"));
		// WS-16C, now deleted, is no longer listed as an installation of product 16002 when site
		// -1 is asked for.
		assertTrue(get("action", "get_installed_ws", "productId", "16002", "siteId", "-1").body().indexOf("WS-16C") < 0);
		// An id with no CI gives HTTP 400 and status code 4001.
		HttpResponse<String> unknown = post("action", "deleteCI", "ids", "[16999]");
		assertEquals(400, unknown.statusCode());
		assertEquals("4001", new JSONObject(unknown.body()).getJSONObject("response_status").getString("status_code"));

		// the UEM server's computers of two workstations it scanned go with them
		UEMServer uem = new UEMServer(0, "uem-16", 113240105);
		try
		{
			// The util calls below run outside any HTTP request, so the credential is set here and
			// cleared in finally.
			AuthUtil.setUserCredential(new Credential(2L, "administrator", null, List.of("SDAdmin")));
			// Only getLocale is answered; every other method of this request returns null.
			HttpServletRequest page = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> "getLocale".equals(method.getName()) ? Locale.ENGLISH : null);
			// Points the program at the UEM server through its address, port and the API key it
			// was started with.
			DCBundlingUtil.getInstance().addOrUpdateDCServerSettings(page, new JSONObject().put("server_name", "127.0.0.1").put("server_port", String.valueOf(uem.getPort())).put("api_key", "uem-16").put("is_https", "false"));
			DCCommonUtil.getInstance().checkDCBuildCompatability();
			DCBundlingUtil.getInstance().syncTechToDC(2L);
			// Two workstations mapped to computers 1003 and 1001 on the UEM server.
			ApiCalls.sql("INSERT INTO CI (CIID, CINAME, CITYPEID) VALUES (16011, 'WS-OFF', 1), (16012, 'WS-LIVE', 1)", "INSERT INTO Resources (RESOURCEID, RESOURCENAME, RESOURCESTATEID, CIID) VALUES (16011, 'WS-OFF', 1, 16011), (16012, 'WS-LIVE', 1, 16012)",
					"INSERT INTO ResourceOtherAppMapping (RESOURCEID, APPNAME, OTHERAPPID) VALUES (16011, 'UEM Agent', 1003), (16012, 'UEM Agent', 1001)");
			// Deleting CIs that are mapped to the UEM server answers 202.
			assertEquals(202, post("action", "deleteCI", "ids", "[16011, 16012]").statusCode());
			// The UEM server's computer list filtered by both names is empty, so they were deleted
			// there as well.
			assertEquals("[]", HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + uem.getPort() + "/dcapi/som/computersInfo")).header("Authorization", "uem-16")
					.POST(HttpRequest.BodyPublishers.ofString("{\"filterBy\":[\"WS-OFF\",\"WS-LIVE\"]}")).build(), HttpResponse.BodyHandlers.ofString()).body());
		}
		finally
		{
			// Removes the UEM integration, clears the credential and stops the server even if a
			// check fails.
			IntegrationUtil.getInstance().deleteService(IntegrationUtil.getInstance().getServiceID("UEM Products"));
			AuthUtil.setUserCredential(null);
			uem.stop();
		}
	}

	/**
	 * A workstation's name found by its service tag; a vendor added with a new currency, whose
	 * currency is read back; software that is not managed named.
	 */
	@Test
	public void purchaseLookUps() throws Exception
	{
		// A tag whose workstation has no purchase lot gives the workstation's name; an unknown tag
		// gives noExistence.
		assertEquals("WS-16A", post("action", "fetchWSNameForServiceTag", "ser_Tag", "TAG-16A").body());
		assertEquals("noExistence", post("action", "fetchWSNameForServiceTag", "ser_Tag", "TAG-16-NONE").body());

		// otherCurrencyDiv, with a symbol and a rate of 0.9, gives the vendor a new currency.
		String vendor = post("action", "add_new_vendor", "vendorName", "Paper Co 16", "vendorCurrency", "2", "currencyDiv", "otherCurrencyDiv", "currencySymbol", "EUR",
				"currencyExchangeRate", "0.9", "city", "Lyon", "email", "sales@paper16.example").body();
		// Cuts the id out of the XML body; the regex's .* does not cross line breaks, so it works
		// only on a one-line body, and with no match the whole body is kept.
		String vendorId = vendor.replaceAll(".*<org_id>(\\d+)</org_id>.*", "$1");
		assertTrue(vendor.contains("<status>200</status>") && vendor.contains("<org_name>Paper Co 16</org_name>"), vendor);
		JSONObject currency = new JSONObject(post("action", "fetchVendorCurrency", "vendorId", vendorId).body());
		assertEquals("EUR", currency.getString("currencyCode"));
		assertEquals(0.9, currency.getDouble("exchangeRate"));
		assertEquals("USD", new JSONObject(post("action", "fetchBaseCurrency").body()).getString("baseCurrencyCode"));

		// Quill 16 exists and is managed, so only Quill Pro 16 is named.
		assertEquals("Quill Pro 16", post("action", "checkUnManagedSoftware", "softwareNames", "Quill 16", "softwareNames", "Quill Pro 16").body());
	}

	/**
	 * The handshake with the central asset server, refused before it is set (whatever server the
	 * request names) and for a site it does not know, and its connected remote sites.
	 */
	@Test
	public void remoteSites() throws Exception
	{
		// The central server knows the site Branch 16; its port is written into the settings
		// below.
		CentralAssetServer central = new CentralAssetServer(0, "Branch 16");
		try
		{
			// Without CentralServer settings the handshake gives 5000, even when the request names
			// the server.
			assertEquals("5000", post("action", "getHandshakeStatus").body());
			assertEquals("5000", post("action", "getHandshakeStatus", "serverName", "127.0.0.1", "port", String.valueOf(central.getPort()), "siteName", "Branch 16").body());
			ApiCalls.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('CentralServer', 'SERVER_NAME', '127.0.0.1'), ('CentralServer', 'PORT', '" + central.getPort() + "'), ('CentralServer', 'SITE_NAME', 'Branch 16')");
			// A site name the central server does not know gives 4001.
			assertEquals("4001", post("action", "getHandshakeStatus", "siteName", "Branch 99").body());
			// No remote sites are listed before a handshake succeeds, so this check has to come
			// before the next call.
			assertEquals(0, new JSONObject(post("action", "getRemoteSites").body()).getJSONArray("remote_sites").length());
			// With the stored settings and the known site, the handshake gives 2000, and the site
			// is listed afterwards.
			assertEquals("2000", post("action", "getHandshakeStatus").body());
			assertEquals("Branch 16", new JSONObject(post("action", "getRemoteSites").body()).getJSONArray("remote_sites").getJSONObject(0).getString("name"));
		}
		finally
		{
			// Removes the settings and stops the central server even if a check fails.
			ApiCalls.sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'CentralServer'");
			central.stop();
		}
	}
}
