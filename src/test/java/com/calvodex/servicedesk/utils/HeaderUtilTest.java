/*
 * Builds a signed-in administrator request out of JDK dynamic proxies, then checks the header JSON
 * that HeaderUtil builds for it and the security details that BannerUtil gives. adminRequest puts
 * a credential on the thread and answers a few request and session calls from fixed values.
 * signOut runs after each test and resets the three pieces of shared state the tests touch: the
 * thread credential, the cached DID and the password policy row in GlobalConfig.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.servicedesk.ApiCalls;

/**
 * The header of the seeded administrator, as AJaxServlet asks for it on a signed-in request.
 */
public class HeaderUtilTest
{
	/**
	 * A request of the administrator (user 2) signed in: the credential on the thread and the
	 * session's userID, as the sign-in filter leaves them.
	 */
	private static HttpServletRequest adminRequest()
	{
		// One list feeds both the credential and the request's isUserInRole, so the two always
		// agree on the roles.
		List<String> roles = List.of("SDAdmin", "ViewPurchaseOrder", "ModifyPurchaseOrder", "CancelPurchaseOrder", "ModifyPR");
		AuthUtil.setUserCredential(new Credential(2L, "administrator", null, roles));
		Map<String, Object> attributes = new HashMap<>(Map.of("userID", 2L));
		// Only getAttribute is answered, from the attributes map; every other session call returns
		// null, and for a method with a primitive return type the proxy turns that null into a
		// NullPointerException.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[]{HttpSession.class}, (proxy, method, args) -> "getAttribute".equals(method.getName()) ? attributes.get(args[0]) : null);
		// Only the four methods below are answered; any other request call returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
			switch(method.getName())
			{
				case "getSession":
					return session;
				case "isUserInRole":
					return roles.contains(args[0]);
				case "getLocale":
					return Locale.ENGLISH;
				case "getRequestURL":
					return new StringBuffer("http://127.0.0.1/servlet/AJaxServlet");
				default:
					return null;
			}
		});
	}

	@AfterEach
	public void signOut() throws Exception
	{
		AuthUtil.flushCredentials();
		// Puts null under DID, replacing the "d1" that the header test caches.
		CacheUtil.addToCache("DID", null, null);
		// Turns the password policy back on after the security test switches it off; it runs after
		// every test, so it also runs when nothing changed it.
		ApiCalls.sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'PasswordPolicy' AND PARAMETER = 'ENABLED'");
	}

	@Test
	public void headerHoldsUserModulesAndTheFreeEditionsLicenceMessage() throws Exception
	{
		// The distributor id is cached before the header is built, so the help link can carry it.
		CacheUtil.addToCache("DID", "d1", null); // the installation's distributor id
		JSONObject header = HeaderUtil.getInstance().getHeaderJSON(adminRequest());

		JSONObject user = header.getJSONObject("user_details");
		assertEquals("administrator", user.getString("LOGINNAME"));
		assertEquals("Technician", user.getString("USERTYPE"));
		JSONArray modules = header.getJSONObject("modules").getJSONArray("items");
		// The item list is searched as text for an entry whose id is Purchase; the second argument
		// prints the whole list when it is missing.
		assertTrue(modules.toString().contains("\"id\":\"Purchase\""), modules.toString());
		assertTrue(header.getJSONObject("quick_actions_menu").toString().contains("\"id\":\"q_createnew\""));
		// no licence is registered: the free edition, which never expires
		JSONObject license = header.getJSONObject("license");
		assertEquals("true", license.getJSONObject("isFreeLicense").getString("isFree"));
		assertEquals("You are running the free edition. Your licence has expired.", license.getString("expiredMessage"));
		assertFalse(license.has("renew"));
		assertFalse(header.has("invalid_license"));
		assertEquals("IT Help Desk", header.getJSONObject("esm_details").getJSONObject("current_portal").getString("name"));
		// the help link carries the distributor id once
		String helpUrl = header.getJSONObject("help").getString("url");
		// A limit of -1 keeps trailing empty pieces, so pieces minus one counts every "did=", even
		// one at the very end: "…?did=d1" splits into 2 pieces for a count of 1, and a repeated
		// parameter would give 3 pieces and a count of 2.
		assertEquals(1, helpUrl.split("did=", -1).length - 1, helpUrl);
	}

	@Test
	public void securityScoreFollowsThePasswordPolicy() throws Exception
	{
		HttpServletRequest request = adminRequest();
		// The score is read once before the policy change, on the same request, so that only the
		// GlobalConfig row differs between the two reads.
		JSONObject before = BannerUtil.getInstance().getSecurityConfigurationDetails(request, false).getJSONObject(0);
		ApiCalls.sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'PasswordPolicy' AND PARAMETER = 'ENABLED'");
		JSONObject after = BannerUtil.getInstance().getSecurityConfigurationDetails(request, false).getJSONObject(0);

		// With the policy on, the entry has no password_policy key; with it off, the key is true
		// and the score must drop.
		assertFalse(before.has("password_policy"));
		assertTrue(after.getBoolean("password_policy"));
		assertTrue(after.getInt("securityScore") < before.getInt("securityScore"), before.getInt("securityScore") + " then " + after.getInt("securityScore"));
		assertEquals("F", after.getString("license_tpye"));
	}
}
