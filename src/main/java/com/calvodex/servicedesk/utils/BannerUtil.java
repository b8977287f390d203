/*
 * Builds the security-posture report behind the admin security banner and the security settings
 * page, plus two related notices. getSecurityConfigurationDetails runs a fixed sequence of check
 * methods; each writes flags into one shared JSON object and raises disabledConfigurationsCount on
 * the shared instance. computeTotalSecurityConfigurations then works out how many checks apply to
 * this build and setup, and the score methods turn the two counters into a percentage, label, CSS
 * class and colour. Several per-helpdesk checks reset the
 * unconfiguredHelpdeskNames/unconfiguredHelpdeskID scratch fields and read them straight after, so
 * call order matters. Database reads go through a common cache, and separate methods build a
 * security-advisory entry and the contact-collection banner state.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.authentication.internal.LoginUtil;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.LDAPUtil;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.au.SDAutoUpgradeUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.SDPCacheRepositoryImpl;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.common.util.PersonalizationUtil;
import com.calvodex.servicedesk.event.util.EventNotificationUtil;
import com.calvodex.servicedesk.reports.data.ReportDataUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.util.SecuritySettingsUtil;
import com.zoho.mickey.ha.HAUtil;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All scan state lives in instance fields of one shared object, so scanning methods are
 * synchronized to keep one scan's counters from mixing with another's.
 */
public class BannerUtil 
{
	/**
	 * Created on the first getInstance call and handed out to every later caller.
	 */
	private static BannerUtil bannerUtil = null;

	/**
	 * Built once, with the user id current when the instance is first created; every later caller
	 * reads labels from this same bundle.
	 */
	private static SDResourceBundle bnd = null;

	/**
	 * Tri-state cache: null means not yet checked; once set by isDefaultPgPwdNotChanged() it is
	 * never recomputed.
	 */
	private static Boolean isDefaultPgPwdNotChanged = null;

	/**
	 * Failed checks found by the latest scan; zeroed at the start of
	 * getSecurityConfigurationDetails and raised by each check method that flags something.
	 */
	private int disabledConfigurationsCount = 0;
	/**
	 * Checks that apply to this setup; set by computeTotalSecurityConfigurations and raised by one
	 * when the attachment path is missing.
	 */
	private int totalSecurityConfigurations = 0;
	/**
	 * Comma-separated helpdesk names from the most recent per-helpdesk scan; each scanning method
	 * overwrites it, so it must be read before the next scan starts.
	 */
	private String unconfiguredHelpdeskNames;
	/**
	 * Ids of the helpdesks flagged by the most recent per-helpdesk scan, in the same order as the
	 * names; the first id is what the UI links to.
	 */
	private List<Long> unconfiguredHelpdeskID;

	/**
	 * The instance and the resource bundle are created together on the first call, so bnd is
	 * non-null whenever the instance exists.
	 */
	public static BannerUtil getInstance() throws Exception{
		if(bannerUtil == null)
		{
			bannerUtil = new BannerUtil();
			bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		}
		return bannerUtil;
	}
	
	/**
	 * With fromSecuritySettings true, a full rescan refreshes both counters first; with false, the
	 * counters left by the caller's own scan are used, which avoids re-entering the scan.
	 */
	public synchronized int getSecurityScoreInPercentage(HttpServletRequest request,boolean fromSecuritySettings){
		if(fromSecuritySettings) {
			getSecurityConfigurationDetails(request,true);
		}
		// Fraction of applicable checks that pass, e.g. 30 total and 6 disabled gives 24/30 = 0.8.
		double securityPercent = ((double)(totalSecurityConfigurations-disabledConfigurationsCount)/(double)totalSecurityConfigurations);
		securityPercent = (double)(securityPercent*100);
		// Shifts the score down by one, so 0.8 becomes 80 then 79, and a perfect scan (1.0 → 100)
		// reports 99; the int cast then truncates toward zero.
		securityPercent = securityPercent-1;
		return (int) securityPercent;
	}

	/**
	 * Bands are below 50, 50–69, 70–89 and 90 or more; getSecurityBatchClass and getMeterColor use
	 * the same thresholds, so change all three together.
	 */
	public String getSecurityBatchStatus(int securityScore) {
		if (securityScore < 50) {
			return bnd.getString("sdp.admin.settings.securitymeter.batch.unsecure");
		} else if (securityScore >= 50 && securityScore < 70) {
			return bnd.getString("sdp.admin.settings.securitymeter.batch.weak");
		} else if (securityScore >= 70 && securityScore < 90) {
			return bnd.getString("sdp.admin.settings.securitymeter.batch.moderate");
		} else {
			return bnd.getString("sdp.admin.settings.securitymeter.batch.high");
		}
	}

	/**
	 * Returns a CSS class name for the score band, using the same thresholds as
	 * getSecurityBatchStatus.
	 */
	public String getSecurityBatchClass(int securityScore) {
		if (securityScore < 50) {
			return "danger";
		} else if (securityScore >= 50 && securityScore < 70) {
			return "warning";
		} else if (securityScore >= 70 && securityScore < 90) {
			return "info";
		} else {
			return "success";
		}
	}
	/**
	 * Returns a hex colour for the meter, one per score band, using the same thresholds as the
	 * label and class methods.
	 */
	public String getMeterColor(int securityScore) {
		if (securityScore < 50) {
			return "#ff3a5a";
		} else if (securityScore >= 50 && securityScore < 70) {
			return "#ff8635";
		} else if (securityScore >= 70 && securityScore < 90) {
			return "#1195eb";
		} else {
			return "#378d41";
		}
	}

	/**
	 * Starts from 31 possible checks and removes those that cannot apply here. Example: a
	 * non-asset build with local auth, both default accounts present, IT helpdesk with DC, not
	 * remote, postgres, password policy on, not SAML-only, Windows without HA gives 31 + 1 = 32.
	 * An asset build with local auth starts at 31 − 5 = 26.
	 */
	public void computeTotalSecurityConfigurations(JSONObject securityBannerInfo) throws Exception{
		totalSecurityConfigurations = 31;

		if(!ServiceDeskUtil.getInstance().isAssetBuild()){
			if (!ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled()) {
				totalSecurityConfigurations = totalSecurityConfigurations - 2;
			}
		} else {
			if (ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled()) {
				totalSecurityConfigurations = totalSecurityConfigurations - 5;
			} else {
				totalSecurityConfigurations = totalSecurityConfigurations - 7;
			}
		}
		// admin_user_available is written only by getDisabledLocalAuthenticationConfigurations,
		// and only for qualifying logins when the administrator account exists, so otherwise the
		// admin-password check is not counted.
		if (!securityBannerInfo.has("admin_user_available")) {
			totalSecurityConfigurations = totalSecurityConfigurations - 1;
		}
		// Guest-account checks are already left out of asset builds by the subtraction above, so
		// this only drops the guest-password check on other builds.
		if (!securityBannerInfo.has("guest_user_available") && !ServiceDeskUtil.getInstance().isAssetBuild()) {
			totalSecurityConfigurations = totalSecurityConfigurations - 1;
		}
		// Matches the condition in getDisabledGeneralSecurityConfigurations under which the DC
		// admin-password check can be flagged.
		if (!MDHSettings.getInstance().isITHelpdesk() || !DCBundlingUtil.getInstance().isDCConfigured(false)) {
			totalSecurityConfigurations = totalSecurityConfigurations - 1;
		}
		// Mirrors the two checks skipped when AssetUtil.isRemote is set: file protection in
		// getDisabledPrivacySettings and the backup-password check.
		if (AssetUtil.isRemote) {
			totalSecurityConfigurations = totalSecurityConfigurations - 2;
		}

		// The default database password check in getDisabledGeneralSecurityConfigurations runs
		// only for postgres.
		if(!"postgres".equals(ConnectionUtil.getActiveDBServer())){
			totalSecurityConfigurations = totalSecurityConfigurations - 1;
		}
		// An enabled password policy can still be flagged for passwords that never expire, which
		// adds one more countable item.
		if(SecuritySettingsUtil.isPasswordPolicyEnabled()) {
			totalSecurityConfigurations =  totalSecurityConfigurations + 1;
		}
		// Requires saml_only_enabled to be present, because JSONObject.get throws when a key is
		// missing. The 8 removed items are the five login checks in
		// getDisabledUserRelatedLoginConfigurations and the three domain/clipboard checks in
		// getDisabledAdvancedConfigurations that run only without SAML-only login.
		if(securityBannerInfo.get("saml_only_enabled").toString().equals("true")) {
			totalSecurityConfigurations =  totalSecurityConfigurations - 8;
		}
		// The auto-update check counts only on Windows without HA, the same condition used at the
		// end of getDisabledGeneralSecurityConfigurations.
		if(!(System.getProperty("os.name").indexOf("Windows") != -1) || HAUtil.isHAEnabled())
		{
			totalSecurityConfigurations =  totalSecurityConfigurations - 1;
		}
	}

	/**
	 * Returns a one-element array holding the banner object. An exception from any step is printed
	 * and the object is returned with whatever it held so far.
	 */
	public synchronized JSONArray getSecurityConfigurationDetails(HttpServletRequest request,boolean fromSecuritySettings)
	{
		// The disabled count lives on the shared instance and is reset on every scan; the total is
		// recomputed by computeTotalSecurityConfigurations.
		disabledConfigurationsCount = 0;
		JSONArray securityBannerArray = new JSONArray();
		JSONObject securityBannerInfo = new JSONObject();
		try {
			// Stored as a string, and removed again below when nothing is flagged, so the client
			// hides the banner.
			securityBannerInfo.put("isShowBanner",String.valueOf(isShowBanner("SECURITYBANNER_PREFERENCE")));

			// A "T" user type skips the scan here and is also rejected by isShowBanner.
			String userType = Wield.getInstance().getUserType();
			String path_available  = GlobalConfigUtil.getInstance().getGlobalConfigValue("Attachment_Path_available","FileAttachment");
			// The scan runs only for that case when called from the settings page, when the banner
			// is not snoozed, when there is no referer, or when the referer ends with one of the
			// listed settings/home URLs. Demo builds and the automation_setup property also
			// suppress it. The null-referer test comes first, so the endsWith calls never see
			// null.
			if(!"T".equals(userType) && 
				(fromSecuritySettings || isShowBanner("SECURITYBANNER_PREFERENCE") || request.getHeader("referer") == null || request.getHeader("referer").endsWith("/ESM.do?type=securitysettings") || request.getHeader("referer").endsWith("/ESM.do?type=home") || request.getHeader("referer").endsWith("/SetUpWizard.do?forwardTo=securitysettings") || request.getHeader("referer").endsWith("/SetUpWizard.do?forwardTo=securitysettings&PORTALID=1")) &&
				   (!SDDataManager.getInstance().isDemoBuild() && !"true".equals(System.getProperty("automation_setup"))))
			{
				// Must be set before the checks below, because the user-related and advanced
				// checks and computeTotalSecurityConfigurations read it with get.
				if(AuthenticationUtil.isOnlySamlEnabled()) {
					securityBannerInfo.put("saml_only_enabled", "true");
				}
				else {
					securityBannerInfo.put("saml_only_enabled", "false");
				}
				// Runs before computeTotalSecurityConfigurations because it writes the admin/guest
				// availability markers that the total depends on.
				getDisabledLocalAuthenticationConfigurations(securityBannerInfo);
				getDisabledUserRelatedLoginConfigurations(securityBannerInfo);
				getDisabledGeneralSecurityConfigurations(securityBannerInfo);
				getDisabledAdvancedConfigurations(securityBannerInfo);
				getDisabledAttachmentSettings(securityBannerInfo);
				if(!AssetUtil.isRemote)
				{
					getDisabledPrivacySettings(securityBannerInfo);
				}
				// Also resets the shared helpdesk scratch fields before filling them with its own
				// findings.
				getHighPrivilegeIntegrationKeyDetails(securityBannerInfo);
				// Advanced portal settings apply only outside asset builds; is_SDP_Build lets the
				// client tell the build types apart.
				if(!ServiceDeskUtil.getInstance().isAssetBuild()){
					getDisabledAdvancedPortalSettings(securityBannerInfo);
					securityBannerInfo.put("is_SDP_Build","true");
				}
				// Must follow every check so it can see the markers they write and so the total
				// matches what was scanned.
				computeTotalSecurityConfigurations(securityBannerInfo);
				// A missing attachment path raises both counters, so it lowers the score only
				// while it is present; e.g. 32/5 becomes 33/6.
				if(path_available != null && path_available.equalsIgnoreCase("no")){
					securityBannerInfo.put("attachmentPathError",true);
					disabledConfigurationsCount++;
					totalSecurityConfigurations++;
				}

				securityBannerInfo.put("totalSecurityConfigurations", totalSecurityConfigurations);
				securityBannerInfo.put("enabledSecurityConfigurations", (totalSecurityConfigurations-disabledConfigurationsCount));
				// With nothing flagged, dropping isShowBanner tells the client not to show the
				// banner even though the detail fields are present.
				if(disabledConfigurationsCount == 0){
					securityBannerInfo.remove("isShowBanner");
				}
			}
			if(!securityBannerInfo.isEmpty()){
				// The reminder period comes from EXPIRY_DAYS under SECURITY_BANNER, defaulting to
				// "30", and is both shown in the tooltip and returned raw.
				String expiryDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("EXPIRY_DAYS", "SECURITY_BANNER", "30");
				securityBannerInfo.put("remindeme_tooltip", bnd.getString("securitybanner.remind.me.later.tooltip",new String[]{expiryDays}));
				securityBannerInfo.put("expiry_days", expiryDays);
				securityBannerInfo.put("license_tpye", userType);
			}
			// Organisation admins still see the attachment-path error when the scan branch was
			// skipped; this path sets the flag without touching either counter.
			if(securityBannerInfo.isNull("attachmentPathError") && path_available != null && path_available.equalsIgnoreCase("no") && !"T".equals(userType) && !SDDataManager.getInstance().isDemoBuild() && !"true".equals(System.getProperty("automation_setup")) && MDHSettings.getInstance().isOrganizationAdmin()){
				securityBannerInfo.put("attachmentPathError",true);
			}
			// From the settings page the caller computes the score itself; here it is scored from
			// the counters just set. If the scan branch did not run, disabledConfigurationsCount
			// is 0 and the total is whatever the previous scan left.
			if(!fromSecuritySettings){
				securityBannerInfo.put("securityScore",getSecurityScoreInPercentage(request,false));
				if(securityBannerInfo.has("securityScore")){
					// The same integer score feeds all three band methods, so colour, label and
					// class always agree.
					securityBannerInfo.put("meterColor",getMeterColor(Integer.parseInt(securityBannerInfo.get("securityScore").toString())));
					securityBannerInfo.put("securityBatchStatus", getSecurityBatchStatus(Integer.parseInt(securityBannerInfo.get("securityScore").toString())));
					securityBannerInfo.put("securityBatchClass", getSecurityBatchClass(Integer.parseInt(securityBannerInfo.get("securityScore").toString())));
				}
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}

		securityBannerArray.put(securityBannerInfo);
		return securityBannerArray;
	}
	/**
	 * Every check here runs only when local authentication is enabled. The default-account checks
	 * run only for users with the SDOrgAdmin role or those logged in as guest or administrator.
	 */
	private void getDisabledLocalAuthenticationConfigurations(JSONObject securityBannerInfo) throws Exception {

		if (ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled())
		{
			securityBannerInfo.put("isLocalAuthenticationEnabled","true");
			String loginName = ServiceDeskUtil.getInstance().getLoginName();
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") || "guest".equals(loginName) || "administrator".equals(loginName))
			{
				// Boolean.valueOf yields false for a missing value, so an unset config counts as
				// "password not changed".
				boolean isAdminPwdChanged = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED","SECURITY"));
				boolean isGuestPwdChanged = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_GUEST_ACCOUNT_PASSWORD_CHANGED","SECURITY"));
				// Either id may be null when that account does not exist; a null id suppresses its
				// password flag and its availability marker.
				Long adUserId = ServiceDeskUtil.getInstance().getUserIdFromLoginName("administrator");
				securityBannerInfo.put("admin_userid",adUserId);
				Long guUserId = ServiceDeskUtil.getInstance().getUserIdFromLoginName("guest");
				securityBannerInfo.put("guest_userid", guUserId);
				if("administrator".equals(loginName)){
					securityBannerInfo.put("admin_login", true);
				} else if("guest".equals(loginName)){
					securityBannerInfo.put("guest_login", true);
				}
				// The login markers in this block only say who is signed in. Whether a password is
				// flagged depends solely on the changed-flags, as set below.
				if(!isAdminPwdChanged || !isGuestPwdChanged){
					boolean isGuestPWd = false;
					boolean isAdminPwd = false;

					if("administrator".equals(loginName) && !isAdminPwdChanged){
						securityBannerInfo.put("admin_login", true);
						isAdminPwd = true;
					}
					if("guest".equals(loginName) && !isGuestPwdChanged){
						isGuestPWd = true;
						securityBannerInfo.put("guest_login", true);
					}
					if(!isAdminPwdChanged)
					{
						isAdminPwd = true;
					}
					if(!isGuestPwdChanged)
					{
						isGuestPWd=true;
					}
					
					// Counts the administrator's default password only when that account still
					// exists.
					if (isAdminPwd && adUserId != null) {
						securityBannerInfo.put("admin_password",true);
						disabledConfigurationsCount = disabledConfigurationsCount + 1;
					}
					// The guest password never counts on asset builds, matching
					// computeTotalSecurityConfigurations.
					if (isGuestPWd && guUserId != null && !ServiceDeskUtil.getInstance().isAssetBuild()) {
						securityBannerInfo.put("guest_password",true);
						disabledConfigurationsCount = disabledConfigurationsCount + 1;
					}
					
				}
				// Written whether or not the passwords were changed;
				// computeTotalSecurityConfigurations uses them to decide which password checks
				// count.
				if(guUserId != null){
					securityBannerInfo.put("guest_user_available",true);
				}				
				if(adUserId != null){
					securityBannerInfo.put("admin_user_available",true);
				}
			}

			// A disabled policy counts once. An enabled policy with password_age of -1 (never
			// expires) counts once more, unless two-factor authentication is enabled.
			if(!SecuritySettingsUtil.isPasswordPolicyEnabled()){
				securityBannerInfo.put("password_policy",true);
				disabledConfigurationsCount = disabledConfigurationsCount + 1;
			}else {
				JSONObject jsonResponse=SecuritySettingsUtil.getPasswordPolicy();
				if(jsonResponse.has("password_age") && Long.parseLong(jsonResponse.get("password_age").toString()) == -1)
				{
					if(!ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
						securityBannerInfo.put("password_policy_expires_never",true);
						disabledConfigurationsCount = disabledConfigurationsCount + 1;	
					}
				}	
			}
			// Flags when users are not forced to reset their password at first login.
			if(!SecuritySettingsUtil.isForcePasswordReset()){
				securityBannerInfo.put("reset_password_first_login",true);
				disabledConfigurationsCount = disabledConfigurationsCount + 1;
			}
		} 
	}

	/**
	 * The first five checks are skipped under SAML-only login, matching the 8-item reduction in
	 * the total; the mobile session check always runs.
	 */
	private void getDisabledUserRelatedLoginConfigurations(JSONObject securityBannerInfo) throws Exception{
		if(securityBannerInfo.get("saml_only_enabled").toString().equals("false")) {
			
			// The default "false" means an unset bad-login setting is flagged.
			if("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_BAD_LOGIN_CONFIGURED","SECURITY_SETTINGS","false"))){
				securityBannerInfo.put("user_account_failure",true);
				disabledConfigurationsCount = disabledConfigurationsCount + 1;
			}
			// Two-factor is flagged only when some password-based login is active: local, LDAP, or
			// AD on Windows. A lookup failure is printed here so the remaining checks still run.
			if(!ADSTwoFactorHandler.isTwoFactorAuthEnabled()){
				try {
					if (ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled() || LDAPUtil.getInstance().isLDAPAuthenticationEnabled() || (System.getProperty("os.name").indexOf("Windows")!=-1 && ADAuthenticationUtil.getInstance().isADAuthenticationEnabled())) {
						securityBannerInfo.put("two_factor_auth",true);
						disabledConfigurationsCount = disabledConfigurationsCount + 1;
					}
				} catch (Exception ex){
					ex.printStackTrace();
				}
			}
			// parseBoolean treats a missing value as false, so concurrent login counts as allowed
			// and is flagged.
			Boolean disableConcurrentLogin = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_CONCURRENT_LOGIN","SECURITY_SETTINGS"));
			if(!disableConcurrentLogin){
				securityBannerInfo.put("disableConcurrentLogin",true);
				disabledConfigurationsCount = disabledConfigurationsCount + 1;
			}
			// Both values must be numeric; a missing or non-numeric value throws out of the method
			// and the rest of the scan is abandoned in the caller's catch. Example: a timeout of
			// 60 against a limit of 30 is flagged.
			long inActiveSessionTimeout = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("INACTIVE_SESSION_TIMEOUT","SECURITY_SETTINGS"));
			long userInactiveSessionTimeoutConfiguration = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("INACTIVE_SESSION_TIMEOUT_CONFIGURATION","SECURITY_BANNER"));
			if(inActiveSessionTimeout > userInactiveSessionTimeoutConfiguration){
				securityBannerInfo.put("inActiveSessionTimeout",true);
				disabledConfigurationsCount = disabledConfigurationsCount + 1;
			}
			// The configured limit is returned so the UI can suggest it.
			securityBannerInfo.put("inActiveSessionTimeoutDefaultValue",userInactiveSessionTimeoutConfiguration);
			boolean isPasswordEncryptionEnabled = new LoginUtil().isPasswordEncryptEnabled();
			if(!isPasswordEncryptionEnabled){
				securityBannerInfo.put("isPasswordEncryptionNotEnabled",true);
				disabledConfigurationsCount = disabledConfigurationsCount + 1; 
			}
		}
		// A MOBILE_APP_SESSION_TIMEOUT of "-1" is always flagged; any other value is flagged only
		// when it exceeds the banner's limit.
		long userMobileSessionTimeoutConfiguration = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MOBILE_SESSION_TIMEOUT_COMFIGURATION","SECURITY_BANNER"));
		String mobileAppSessionTimeOut = GlobalConfigUtil.getInstance().getGlobalConfigValue("MOBILE_APP_SESSION_TIMEOUT","SECURITY_SETTINGS");
		if(mobileAppSessionTimeOut.equals("-1"))
		{	
		securityBannerInfo.put("mobileAppSessionTimeout",true);	
		disabledConfigurationsCount = disabledConfigurationsCount + 1;
		}
		else if(Long.parseLong(mobileAppSessionTimeOut) > userMobileSessionTimeoutConfiguration){
			securityBannerInfo.put("mobileAppSessionTimeout",true);
			disabledConfigurationsCount = disabledConfigurationsCount + 1;
		}
		securityBannerInfo.put("mobileAppSessionTimeoutDefaultValue",userMobileSessionTimeoutConfiguration);
	}
	/**
	 * Covers DC, backup, database, transport, attachment-protection, read-only-user and
	 * auto-update checks; only the ones that fail raise the counter.
	 */
	private void getDisabledGeneralSecurityConfigurations(JSONObject securityBannerInfo) throws Exception{
		// Uses the same condition as computeTotalSecurityConfigurations, so the DC admin-password
		// item is counted only where it can be flagged.
		if(MDHSettings.getInstance().isITHelpdesk() && DCBundlingUtil.getInstance().isDCConfigured(false))
		{
			// The DC side reports SHOW_PWD_RESET_MSG as "true" while its admin password still
			// needs resetting.
			if("true".equals(DCBundlingUtil.getInstance().getDCParameter("SHOW_PWD_RESET_MSG"))){
				securityBannerInfo.put("dc_admin_password",true);
				disabledConfigurationsCount = disabledConfigurationsCount + 1;
			}

			String dc_url = DCCommonUtil.getInstance().getDCAppURL()+"/webclient#/uems/admin/user-administration/users";
			securityBannerInfo.put("dc_admin_password_url", dc_url);
			securityBannerInfo.put("uem_prod_names", DCBundlingUtil.getInstance().getUEMProdName());
			securityBannerInfo.put("dc_configured",true);
		} else{
			securityBannerInfo.put("dc_configured",false);
		}
		// Checked only when not remote, the BackupSchedule is enabled, IS_BACKUP_PASSWORD_CHANGED
		// is not "true" (default "false") and the static ServiceDeskUtil.isBackupPwdChanged is
		// also false.
		if(!AssetUtil.isRemote && CalendarScheduler.isScheduleEnabled("BackupSchedule") && !"true"
                .equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_BACKUP_PASSWORD_CHANGED", "SECURITY", "false"))){
			boolean isBackupPwdChanged = ServiceDeskUtil.isBackupPwdChanged;
			if(!isBackupPwdChanged){
				securityBannerInfo.put("backup_password",true);
				disabledConfigurationsCount = disabledConfigurationsCount + 1;
			}
		}
		// An informational marker only; it does not change either counter.
		if(!AssetUtil.isRemote){ 
			securityBannerInfo.put("remote_server_disabled",true);
		}

		if("postgres".equals(ConnectionUtil.getActiveDBServer())){
			// Uses the static cached result, so the database properties are read at most once per
			// process.
			if(isDefaultPgPwdNotChanged()){
				securityBannerInfo.put("default_pg_password",true);
				disabledConfigurationsCount = disabledConfigurationsCount + 1;
			}
			securityBannerInfo.put("postgres_configured",true);
		}else{
			securityBannerInfo.put("postgres_configured",false);
		}
		new SDClientUtil();
		// A plain http request scheme counts as a failure under the https_mode key.
		if ("http".equals(SDClientUtil.getRequestScheme())) {
			securityBannerInfo.put("https_mode",true);
			disabledConfigurationsCount++;
		}
		// Returns true when some helpdesk's attachments are not password protected, and leaves
		// those helpdesks in the shared scratch fields for the lines below.
		if(this.isAttachmentsStoredAsPasswordProtected()) {
			securityBannerInfo.put("isAttachmentsNotStoredAsPasswordProtected",true);
			// A name list over 50 characters is cut to 50 plus "..." (53 characters in all) before
			// HTML encoding. When every resolved name is empty, neither the instances key nor the
			// ID key is written, but the item still counts.
			if(unconfiguredHelpdeskNames.length() >50) {
				unconfiguredHelpdeskNames = unconfiguredHelpdeskNames.substring(0,50);
				unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + "...";
				securityBannerInfo.put("isAttachmentsNotStoredAsPasswordProtected_instances",XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
				securityBannerInfo.put("isAttachmentsNotStoredAsPasswordProtected_ID",unconfiguredHelpdeskID.get(0));
			}else if(!unconfiguredHelpdeskNames.equals("")) {
				securityBannerInfo.put("isAttachmentsNotStoredAsPasswordProtected_instances",XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
				securityBannerInfo.put("isAttachmentsNotStoredAsPasswordProtected_ID",unconfiguredHelpdeskID.get(0));
			}
			disabledConfigurationsCount = disabledConfigurationsCount + 1;
		}
		// parseBoolean treats a missing Use_ROUser value as false, which is flagged.
		Boolean isReadOnlyUserEnabled = Boolean.parseBoolean(ReportDataUtil.getInstance().getReportConfigParamValue("ROUser","Use_ROUser"));
		if(isReadOnlyUserEnabled) {
			securityBannerInfo.put("ro_user_configured",true);
		}else {
			securityBannerInfo.put("ro_user_configured",false);
			disabledConfigurationsCount = disabledConfigurationsCount + 1;
		}
		// Matches the Windows-without-HA condition in computeTotalSecurityConfigurations, so
		// auto-update counts only where it is checked.
		if((System.getProperty("os.name").indexOf("Windows") != -1) && !HAUtil.isHAEnabled()) {
			securityBannerInfo.put("windowsSetup",true);
			if(!SDAutoUpgradeUtil.getInstance().isAUEnabled())
			{
				securityBannerInfo.put("autoUpdate_disabled",true);
				disabledConfigurationsCount = disabledConfigurationsCount + 1;
			}
		}
	}

	/**
	 * Resets the shared scratch fields, then collects every helpdesk whose ISPASSWORDPROTECTED
	 * value is not exactly "true". It returns true if at least one is found and false for an empty
	 * table.
	 */
	public synchronized boolean isAttachmentsStoredAsPasswordProtected() throws Exception{
		unconfiguredHelpdeskNames = "";
		unconfiguredHelpdeskID = new ArrayList<Long>();
		boolean isEnable = Boolean.FALSE;
		DataObject dObject = this.getSecureAttachmentConfigCacheDO();
		// A null iterator is treated the same as a table with no rows.
		Iterator secureAttachmentRows = dObject.getRows("ESMSecureAttachmentConfig");
		if(secureAttachmentRows != null)
		{
			while(secureAttachmentRows.hasNext())
			{
				Row row = (Row)secureAttachmentRows.next();
				String columnValue = row.get("ISPASSWORDPROTECTED").toString();
				if(!columnValue.equals("true"))
				{
					// The first name goes in without a separator, so two hits give "A, B".
					if(unconfiguredHelpdeskNames.equals("")) {
						unconfiguredHelpdeskNames = this.getHelpdeskNameOfPortalID(Long.parseLong(row.get("HELPDESKID").toString()));
					}else {
						unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + ", " + this.getHelpdeskNameOfPortalID(Long.parseLong(row.get("HELPDESKID").toString()));
					}
					unconfiguredHelpdeskID.add(Long.parseLong(row.get("HELPDESKID").toString()));
					isEnable = true;
				}
			}
		}
		return isEnable; 
	}
	/**
	 * Reads the whole ESMSecureAttachmentConfig table through the common cache under
	 * SECURE_ATTACHMENT_CONFIG_DO_BANNER. On a null cache entry it loads every row with a null
	 * criteria and stores it; an empty cached object is returned as is.
	 */
	public DataObject getSecureAttachmentConfigCacheDO() throws Exception{
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("ESMSecureAttachmentConfig");
		DataObject dObject = null;
		try {
			dObject = (DataObject) ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache("SECURE_ATTACHMENT_CONFIG_DO_BANNER", tableNames, false);
			if (dObject == null)
			{
				SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("ESMSecureAttachmentConfig"));
				sqi.addSelectColumn(Column.getColumn("ESMSecureAttachmentConfig", "*"));
				dObject = DataAccess.get("ESMSecureAttachmentConfig", (Criteria) null);
				((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).addToCommonCache("SECURE_ATTACHMENT_CONFIG_DO_BANNER", dObject, tableNames);
			}
			return dObject;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * A missing or blank BlackList_Or_WhiteList setting means no attachment filtering is
	 * configured.
	 */
	private void getDisabledAttachmentSettings(JSONObject securityBannerInfo) throws Exception {
		String type = ServiceDeskUtil.getInstance().getAttachmentConfigParamValue("BlackList_Or_WhiteList");
		if(type==null || type.equalsIgnoreCase("")) {
			securityBannerInfo.put("attachmentSettings", true);
			disabledConfigurationsCount ++;
		}
	}

	/**
	 * The domain-dropdown and clipboard checks run only without SAML-only login. The
	 * filtered-domain-list item is checked only when the dropdown is enabled, so it can add a
	 * second count only in that case.
	 */
	private void getDisabledAdvancedConfigurations(JSONObject securityBannerInfo) throws Exception{

		if(securityBannerInfo.get("saml_only_enabled").toString().equals("false")) {
			Boolean enableDomainDropDown = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("enableDomainDropdown", "LoginInfo"));
			if(enableDomainDropDown)
			{
				securityBannerInfo.put("disableDomainDropDown", true);
				disabledConfigurationsCount++;

				Boolean showFilterDomainList = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowFilteredDomainList", "LoginInfo"));
				if(showFilterDomainList)
				{
					securityBannerInfo.put("disableShowFilterDomainList", true);
					disabledConfigurationsCount++;
				}
			}
			Boolean disableClipboardContentOnPasswordFields = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("disableClipboardContentOnPasswordFields","SECURITY_SETTINGS"));
			if(!disableClipboardContentOnPasswordFields)
			{
				securityBannerInfo.put("disableClipboardContentOnPasswordFields", true);
				disabledConfigurationsCount++;
			}
		}
		// parseBoolean treats each missing value below as false, so an unset setting is flagged;
		// throttles are the exception and are flagged when DISABLE_THROTTLES is true.
		Boolean disableHTTPCompression =  Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("disableDataCompression","SECURITY_SETTINGS"));
		if(!disableHTTPCompression)
		{
			securityBannerInfo.put("disableHTTPCompression", true);
			disabledConfigurationsCount++;
		}
		Boolean enableAntivirusScanning = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLE_AV","SECURITY_SETTINGS"));
		if(!enableAntivirusScanning)
		{
			securityBannerInfo.put("disableAntivirusScanning", true);
			disabledConfigurationsCount++;
		}
		Boolean enablePushNotificationForURLAccessViolation = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("PUSH_NOTIFICATION_FOR_URL_ACCESS_VIOLATION","SECURITY_SETTINGS"));
		if(!enablePushNotificationForURLAccessViolation)
		{
			securityBannerInfo.put("disablePushNotificationForURLAccessViolation", true);
			disabledConfigurationsCount++;
		}
		
		Boolean disableThrottles = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_THROTTLES","SECURITY_SETTINGS"));
		if(disableThrottles)
		{
			securityBannerInfo.put("disableThrottles", true);
			disabledConfigurationsCount++;
		}
	}
	/**
	 * Each getGlobalConfigValues call refills the shared scratch fields, so the names and IDs must
	 * be read right after it and before the next call.
	 */
	private void getDisabledAdvancedPortalSettings(JSONObject securityBannerInfo) throws Exception{
		// getGlobalConfigValues returns false when any helpdesk's SOLUTION_VIEW_NONLOGIN differs
		// from "false"; the check also needs the FeatureConfigurator switch to be on.
		if(FeatureConfigurator.IS_SOLUTION_NON_LOGIN_BANNER_ENABLED && !this.getGlobalConfigValues("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN","false")){
			securityBannerInfo.put("allowNonLoginUsersToViewSolution" , true);
			if(unconfiguredHelpdeskNames.length() >50) {
				unconfiguredHelpdeskNames = unconfiguredHelpdeskNames.substring(0,50);
				unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + "...";
				securityBannerInfo.put("allowNonLoginUsersToViewSolution_instances",XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
				securityBannerInfo.put("allowNonLoginUsersToViewSolution_ID",unconfiguredHelpdeskID.get(0));
			}else if(!unconfiguredHelpdeskNames.equals("")) {
				securityBannerInfo.put("allowNonLoginUsersToViewSolution_instances",XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
				securityBannerInfo.put("allowNonLoginUsersToViewSolution_ID",unconfiguredHelpdeskID.get(0));
			}
			disabledConfigurationsCount++;
		}
		// Flags when any helpdesk's RequiresLogin under ApprovalAction differs from "true".
		if(!this.getGlobalConfigValues("RequiresLogin", "ApprovalAction", "true"))
		{
			securityBannerInfo.put("allowLoginUsersForApprovalAction",true);
			if(unconfiguredHelpdeskNames.length() >50) {
				unconfiguredHelpdeskNames = unconfiguredHelpdeskNames.substring(0,50);
				unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + "...";
				securityBannerInfo.put("allowLoginUsersForApprovalAction_instances",XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
				securityBannerInfo.put("allowLoginUsersForApprovalAction_ID",unconfiguredHelpdeskID.get(0));
			}else if(!unconfiguredHelpdeskNames.equals("")) {
				securityBannerInfo.put("allowLoginUsersForApprovalAction_instances",XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
				securityBannerInfo.put("allowLoginUsersForApprovalAction_ID",unconfiguredHelpdeskID.get(0));
			}
			disabledConfigurationsCount++;
		}
		if(ServiceDeskUtil.getInstance().isDynamicUserAdditionEnabled())
		{
			securityBannerInfo.put("dynamicUserAddtion",true);
			disabledConfigurationsCount++;
		}
		// Boolean.valueOf yields false for a missing value, so only an explicit "true" is flagged.
		if(Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("Accept_Email_From_New_User","EmailParsing")))
		{
			securityBannerInfo.put("acceptEmailFromNewUser",true);
			disabledConfigurationsCount++;
		}
	}

	/**
	 * For each integration key, scans all role rows for a match on the key id with ROLEID "3" or
	 * "116". vulnerableHelpdeskID lists each helpdesk once no matter how many of its keys match,
	 * and the whole item counts once however many helpdesks are listed.
	 */
	@SuppressWarnings("unchecked")
	private void getHighPrivilegeIntegrationKeyDetails(JSONObject securityBannerInfo) throws Exception {
		unconfiguredHelpdeskNames = "";
		unconfiguredHelpdeskID = new ArrayList<Long>();
		boolean returnFlag = false;

		List<String> vulnerableHelpdeskID = new ArrayList<String>();
		DataObject integrationKeyDO = this.getIntegrationKeyCacheBannerDO();
		Iterator getAllHelpdeskIntegrationKeyDetails = integrationKeyDO.getRows("IntegrationKeyDefinition");
		while(getAllHelpdeskIntegrationKeyDetails.hasNext()){
			Row integKeyData = (Row)getAllHelpdeskIntegrationKeyDetails.next();
			Iterator getAllHelpdeskIntegrationKeyRoleDetails = integrationKeyDO.getRows("IntegrationKeyRoles");
			while(getAllHelpdeskIntegrationKeyRoleDetails.hasNext()){
				Row integKeyRoleData = (Row)getAllHelpdeskIntegrationKeyRoleDetails.next();
				if(integKeyData.get("ID").toString().equals(integKeyRoleData.get("INTEGRATIONKEYID").toString()) && (integKeyRoleData.get("ROLEID").toString().equals("3") || integKeyRoleData.get("ROLEID").toString().equals("116"))){
					if(!vulnerableHelpdeskID.contains(integKeyData.get("HELPDESKID").toString())){
						vulnerableHelpdeskID.add(integKeyData.get("HELPDESKID").toString());
						if(unconfiguredHelpdeskNames.equals("")) {
							unconfiguredHelpdeskNames = this.getHelpdeskNameOfPortalID(Long.parseLong(integKeyData.get("HELPDESKID").toString()));
						}else {
							unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + ", " + this.getHelpdeskNameOfPortalID(Long.parseLong(integKeyData.get("HELPDESKID").toString()));
						}
						unconfiguredHelpdeskID.add(Long.parseLong(integKeyData.get("HELPDESKID").toString()));
					}
					returnFlag = true;
				}
			}
		}	
		if(returnFlag) {
			securityBannerInfo.put("assignLowPrivilegeRolesInIntegrationKey",true);
			if(unconfiguredHelpdeskNames.length() >50) {
				unconfiguredHelpdeskNames = unconfiguredHelpdeskNames.substring(0,50);
				unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + "...";
				securityBannerInfo.put("assignLowPrivilegeRolesInIntegrationKey_instances",XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
				securityBannerInfo.put("assignLowPrivilegeRolesInIntegrationKey_ID",unconfiguredHelpdeskID.get(0));
			}else if(!unconfiguredHelpdeskNames.equals("")) {
				securityBannerInfo.put("assignLowPrivilegeRolesInIntegrationKey_instances",XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
				securityBannerInfo.put("assignLowPrivilegeRolesInIntegrationKey_ID",unconfiguredHelpdeskID.get(0));
			}
			disabledConfigurationsCount++;
		}
	}
	/**
	 * Returns integration key definitions joined with their roles on ID = INTEGRATIONKEYID, cached
	 * under IntegrationKeys_Banner. Unlike the attachment and privacy caches, an empty cached
	 * result is also reloaded.
	 */
	public DataObject getIntegrationKeyCacheBannerDO() throws Exception{
		ArrayList<String> cacheTableNames = new ArrayList<String>();
		cacheTableNames.add("IntegrationKeyDefinition");
		cacheTableNames.add("IntegrationKeyRoles");
		DataObject integrationKeyDO = (DataObject) ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache("IntegrationKeys_Banner", cacheTableNames, false);
		if(integrationKeyDO == null || integrationKeyDO.isEmpty()){
			SelectQuery integrationKeyQuery = new SelectQueryImpl(Table.getTable("IntegrationKeyDefinition"));
			integrationKeyQuery.addSelectColumn(Column.getColumn("IntegrationKeyDefinition", "*"));
			integrationKeyQuery.addSelectColumn(Column.getColumn("IntegrationKeyRoles", "*"));
			Join integrationKeyRoleTableJoin = new Join("IntegrationKeyDefinition", "IntegrationKeyRoles", new Criteria(Column.getColumn("IntegrationKeyDefinition", "ID"), Column.getColumn("IntegrationKeyRoles", "INTEGRATIONKEYID"), 0), 1);
			integrationKeyQuery.addJoin(integrationKeyRoleTableJoin);
			if(integrationKeyDO == null || integrationKeyDO.isEmpty())
			{
				integrationKeyDO = DataAccess.get(integrationKeyQuery);
				((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).addToCommonCache("IntegrationKeys_Banner",integrationKeyDO, cacheTableNames);
			}
		}
		return integrationKeyDO;
	}

	/**
	 * Loads only the GlobalConfig rows selected by the RequiresLogin/ApprovalAction and
	 * SOLUTION_VIEW_NONLOGIN/SOLUTIONS_NONLOGIN pairs, across all helpdesks, and caches them under
	 * GLOBALCONFIG_Banner; it reloads when the cached result is missing or empty.
	 */
	private DataObject getGlobalConfigCache() throws Exception {

		ArrayList<String> cacheTableNames = new ArrayList<String>();
		cacheTableNames.add("GlobalConfig");
		DataObject globalConfigDO = (DataObject) ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache("GLOBALCONFIG_Banner", cacheTableNames, false);
		if (globalConfigDO == null || globalConfigDO.isEmpty())
		{
			Criteria approvalActionCrit = new Criteria(new Column("GlobalConfig", "PARAMETER"), "RequiresLogin", 0);
			approvalActionCrit.and(new Criteria(new Column("GlobalConfig", "CATEGORY"), "ApprovalAction", 0));
			Criteria requiresLoginCrit = new Criteria(new Column("GlobalConfig", "PARAMETER"), "SOLUTION_VIEW_NONLOGIN",
					0);
			requiresLoginCrit.and(new Criteria(new Column("GlobalConfig", "CATEGORY"), "SOLUTIONS_NONLOGIN", 0));
			Criteria crit = approvalActionCrit.or(requiresLoginCrit);
			globalConfigDO = DataAccess.get("GlobalConfig", crit);
			((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).addToCommonCache("GLOBALCONFIG_Banner", globalConfigDO, cacheTableNames);
		}
		return globalConfigDO;
	}

	/**
	 * Takes (category, parameter) but passes them to getGlobalConfigCriteria as (parameter,
	 * category); keep that order when adding callers.
	 */
	private Iterator<Row> getGlobalConfigRows(String category, String parameter) throws Exception {

		Iterator<Row> globalConfigRow;
		DataObject globalConfigDO = getGlobalConfigCache();
		globalConfigRow = globalConfigDO.getRows("GlobalConfig", GlobalConfigUtil.getInstance().getGlobalConfigCriteria(parameter, category));
		return globalConfigRow;
	}

	/**
	 * Returns true unless some row's PARAMVALUE differs from value, and returns true when there
	 * are no rows. Example: three helpdesks with "true", "false", "true" and value "true" give
	 * false, with only the second helpdesk recorded.
	 */
	private Boolean getGlobalConfigValues(String parameter,String category,String value) throws Exception{
		unconfiguredHelpdeskNames = "";
		unconfiguredHelpdeskID = new ArrayList<Long>();
		boolean returnFlag = true;
		Iterator<Row> globalConfigRow = getGlobalConfigRows(category, parameter);
		if(globalConfigRow != null)
		{
			while(globalConfigRow.hasNext())
			{
				Row row = (Row)globalConfigRow.next();
				String columnValue = (String)row.get("PARAMVALUE");
				if(!columnValue.equals(value))
				{
					if(unconfiguredHelpdeskNames.equals("")) {
						unconfiguredHelpdeskNames = this.getHelpdeskNameOfPortalID(Long.parseLong(row.get("HELPDESKID").toString()));
					}else {
						unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + ", " + this.getHelpdeskNameOfPortalID(Long.parseLong(row.get("HELPDESKID").toString()));
					}
					returnFlag = false;
					unconfiguredHelpdeskID.add(Long.parseLong(row.get("HELPDESKID").toString()));
				}
			}
		}
		return returnFlag;
	}

	/**
	 * Picks FileProtection rows whose EnableSecurity parameter is "false", records each such
	 * helpdesk in the shared scratch fields, and counts the whole item once.
	 */
	private void getDisabledPrivacySettings(JSONObject securityBannerInfo) throws Exception{
		unconfiguredHelpdeskNames = "";
		unconfiguredHelpdeskID = new ArrayList<Long>();
		boolean returnFlag = false;
		Criteria crit = new Criteria(new Column("PrivacyGlobalConfig", "CATEGORY"), "FileProtection", 0);
		Iterator getAllHelpdeskFileProtectionDetails = this.getPrivacyGlobalConfigDO().getRows("PrivacyGlobalConfig", crit);
		while(getAllHelpdeskFileProtectionDetails.hasNext()){
			Row privacyData = (Row)getAllHelpdeskFileProtectionDetails.next();
			if(privacyData.get("PARAMETER").toString().equals("EnableSecurity") && privacyData.get("PARAMVALUE").toString().equals("false")){
				if(unconfiguredHelpdeskNames.equals("")) {
					unconfiguredHelpdeskNames = this.getHelpdeskNameOfPortalID(Long.parseLong(privacyData.get("HELPDESKID").toString()));
				}else {
					unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + ", " + this.getHelpdeskNameOfPortalID(Long.parseLong(privacyData.get("HELPDESKID").toString()));
				}
				returnFlag = true;
				unconfiguredHelpdeskID.add(Long.parseLong(privacyData.get("HELPDESKID").toString()));
			}
		}

		if(returnFlag) {
			securityBannerInfo.put("enableFileProtection",true);
			if(unconfiguredHelpdeskNames.length() >50) {
				unconfiguredHelpdeskNames = unconfiguredHelpdeskNames.substring(0,50);
				unconfiguredHelpdeskNames = unconfiguredHelpdeskNames + "...";
				securityBannerInfo.put("enableFileProtection_instances",XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
				securityBannerInfo.put("enableFileProtection_ID",unconfiguredHelpdeskID.get(0));
			}else if(!unconfiguredHelpdeskNames.equals("")) {
				securityBannerInfo.put("enableFileProtection_instances",XSSEncoder.getInstance().encodeHTML(unconfiguredHelpdeskNames));
				securityBannerInfo.put("enableFileProtection_ID",unconfiguredHelpdeskID.get(0));
			}			 
			disabledConfigurationsCount++;
		}

	}

	/**
	 * Returns an empty string for unknown portals, so the joined name lists never contain "null".
	 */
	private String getHelpdeskNameOfPortalID(long portalID) {
		String helpdeskName = MDHSettings.getInstance().getHelpdeskName(portalID);
		if(helpdeskName!=null){
			return helpdeskName;
		}
		return "";
	}

	/**
	 * Caches the whole PrivacyGlobalConfig table under PRIVACYGLOBALCONFIG_Banner and reloads only
	 * when the cache returns null.
	 */
	public DataObject getPrivacyGlobalConfigDO() throws Exception{
		DataObject dObject = null;
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("PrivacyGlobalConfig");
		try {
			dObject = (DataObject) ((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).getFromCommonCache("PRIVACYGLOBALCONFIG_Banner", tableNames, false);
			if (dObject == null)
			{
				dObject = DataAccess.get("PrivacyGlobalConfig", (Criteria) null);
				((SDPCacheRepositoryImpl) CacheManager.getCacheRepository()).addToCommonCache("PRIVACYGLOBALCONFIG_Banner", dObject, tableNames);
			}
		} catch (Exception e) {
			throw e;
		}
		return dObject;
	}

	// Hide the banner if user clicked "remind me later" or "xclose button"
	private boolean isShowBanner(String key) throws Exception
	{
		// A "T" user type, a non-organisation-admin, a demo build or automation_setup hides the
		// banner for every key except CONTACTCOLLECTION_PREFERENCE. That key depends only on the
		// snooze check below.
		boolean isShowBanner = true;
		String userType = Wield.getInstance().getUserType();
		if(("T".equals(userType) || !MDHSettings.getInstance().isOrganizationAdmin() || SDDataManager.getInstance().isDemoBuild() ||
				"true".equals(System.getProperty("automation_setup")))
				&& !"CONTACTCOLLECTION_PREFERENCE".equals(key))
		{
			isShowBanner = false;
		}
		else
		{
			JSONObject reorderJSON= PersonalizationUtil.getInstance().getPersonalization(key);
			if(reorderJSON != null && !reorderJSON.isEmpty()){
				// endtime is compared with System.currentTimeMillis, so it is epoch milliseconds.
				// A missing, null or past endtime leaves the banner visible.
				if(!reorderJSON.isNull("endtime")){
					Long endTime= reorderJSON.getLong("endtime");
					if(endTime > System.currentTimeMillis()){
						isShowBanner=false;
					}
				}
			}
		}

		return isShowBanner;
	}

	/**
	 * The result is set to false before probing, so any exception, including a missing password
	 * property, leaves false cached for the life of the process. Only a bundled postgres database
	 * whose configured password equals the fixed default literal yields true.
	 */
	private boolean isDefaultPgPwdNotChanged()
	{
		if(isDefaultPgPwdNotChanged == null)
		{
			isDefaultPgPwdNotChanged = false;
			try {
				if("postgres".equals(ConnectionUtil.getActiveDBServer()))
				{
					DBAdapter dbAdapter = (DBAdapter)RelationalAPI.getInstance().getDBAdapter();
					if(dbAdapter.isBundledDB()) {
						Properties dbProps = dbAdapter.getDBProps();
						String password = dbProps.getProperty("password");
						if(password.equals("sdp@123"))
						{
							isDefaultPgPwdNotChanged = true;
						}
					}
				} 
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		return isDefaultPgPwdNotChanged;
	}

	/**
	 * Returns an empty array unless the user is an organisation admin or holds SDAdmin. For those
	 * users the finally block always adds the info object, even after an exception.
	 */
	public JSONArray getSecurityAdvisory(HttpServletRequest request) throws Exception    //Security advisory
	{
		JSONArray securityAdvisory = new JSONArray();
		JSONObject securityAdvisoryInfo = new JSONObject();
		if(MDHSettings.getInstance().isOrganizationAdmin() || (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))){
			try {
				// The proxy notice needs the PROXYMESSAGE_PREFERENCE banner not to be snoozed and
				// PROXY_CONNECTIVITY to be "true"; MDH setups get the ESM link.
				if(isShowBanner("PROXYMESSAGE_PREFERENCE") && "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("PROXY_CONNECTIVITY", "SECURITY_BANNER"))) {
					securityAdvisoryInfo.put("proxy_notconnected",true);
					String expiryDays = GlobalConfigUtil.getInstance().getGlobalConfigValue("EXPIRY_DAYS", "SECURITY_BANNER", "30");
					securityAdvisoryInfo.put("remindeme_tooltip", bnd.getString("securitybanner.remind.me.later.tooltip",new String[]{expiryDays}));
					securityAdvisoryInfo.put("message", bnd.getString("security.internet.connectivity.msg"));
					securityAdvisoryInfo.put("expiry_days", expiryDays);
					String link = "/SetUpWizard.do?forwardTo=ProxySettings";
					if(MDHSettings.getInstance().isMDHSetup()) {
						link = "/ESM.do?type=proxysettings";
					}
					securityAdvisoryInfo.put("proxy_link",link);
				}
			 Long technicianID = ServiceDeskUtil.getInstance().getUserId();
				// Looks for the first unread "Security Advisory" update whose impacted_build
				// ranges include the running build number.
				JSONObject customizedJSON = EventNotificationUtil.getInstance().eventOverall(technicianID, request);
				JSONArray eventRecords = customizedJSON.getJSONArray("productUpdate");
				String current_buildno =  SDDataManager.getInstance().getBuildNumber();
				boolean isGetRecentUpdate = false;
				for(int i=0; i<eventRecords.length(); i++) {
					JSONObject productUpdateObj = eventRecords.getJSONObject(i);
					JSONArray recentUpdateArray = productUpdateObj.getJSONArray("recentUpdate");
					for(int j=0; j<recentUpdateArray.length(); j++) {
						JSONObject recentUpdateObj = recentUpdateArray.getJSONObject(j);
						if("Security Advisory".equals(recentUpdateObj.getString("itemCategory")) && !recentUpdateObj.getBoolean("isread") && !isGetRecentUpdate) {
							String impacted_buildnumbers = recentUpdateObj.getString("impacted_build");
							// impacted_build is a comma-separated list of "from-to" ranges.
							// Example: "100-120,150-160" with build 155 matches the second range;
							// an entry without "-" never matches, but its first part must still
							// parse as an integer.
							String impact_buildnumber[] = impacted_buildnumbers.split(",");
							for (String build_no : impact_buildnumber)
							{
								String build_number[] = build_no.split("-");
								int from_buildno = Integer.parseInt(build_number[0]);
								if(build_number.length >= 2){
									int to_buildno = Integer.parseInt(build_number[1]);
									if((from_buildno <= Integer.parseInt(current_buildno)) && (Integer.parseInt(current_buildno) <= to_buildno)) {
										securityAdvisoryInfo.put("description", recentUpdateObj.getString("Description"));
										securityAdvisoryInfo.put("title", recentUpdateObj.getString("Title"));
										securityAdvisoryInfo.put("link", recentUpdateObj.getString("link"));
										securityAdvisoryInfo.put("id", recentUpdateObj.getString("ID"));
										isGetRecentUpdate = true;
									}
								}
							}
							// Ends the scan of this event's updates; later events are still looped
							// over, but isGetRecentUpdate keeps them from overwriting the match.
							if(isGetRecentUpdate)
							{
								break;
							}

						}
					}
				}
			} catch(Exception ex) { 
				ex.printStackTrace();
			}
			finally{
				securityAdvisory.put(securityAdvisoryInfo);
			}
		}
		return securityAdvisory;
	}

	/**
	 * Reads conf/secalt.properties one directory above the user dir and returns an empty object
	 * when the file is absent. The banner is considered only when email_verification is "Expired"
	 * or update_required is "true", and a timestamp is missing or the current time is past
	 * modified_time.
	 */
	public JSONObject isShowContactBanner() throws Exception    //Contact Collection
	{

		FileInputStream fis = null;
		JSONObject cntCtlObj = new JSONObject();
		// Used as the collection interval in days when data_collection_interval_days is absent or
		// empty.
		long daysInterval = 60;
		try{
			String secaltFile = ResourcesUtil.getUserDir() + File.separator + ".."
					+ File.separator + "conf" + File.separator + "secalt.properties";
			Properties prop = new Properties();
			File file = new File(secaltFile);
			if(file.exists())
			{
				fis = new FileInputStream(secaltFile);
				prop.load(fis);
				String updateRequired=prop.getProperty("update_required");
				String addedTime=prop.getProperty("added_time");
				String modifiedTime=prop.getProperty("modified_time");
				String dateCollectionInterval=prop.getProperty("data_collection_interval_days");
				String isLimitExceeded=prop.getProperty("threshold_exceeded");
				String emailStatus = prop.getProperty("email_verification");
				HashMap contactMap=null;
				if(("Expired".equals(emailStatus) || "true".equals(updateRequired)) && (addedTime==null ||
						modifiedTime==null || System.currentTimeMillis() > Long.valueOf(modifiedTime))){
					cntCtlObj.put("id","contact_collection");
					cntCtlObj.put("name","Contact Collection");
					// With no added_time the first-time text is shown; otherwise the update text
					// is used and the saved contact details are loaded for the emptiness checks
					// below.
					if(addedTime==null){
						cntCtlObj.put("description",bnd.getString("contact.collection.banner.description"));
					}else{
						cntCtlObj.put("description",bnd.getString("contact.collection.banner.update.description"));
						contactMap = ServiceDeskUtil.getInstance().getContactCollectionDetailsDO();
					}
					if(MDHSettings.getInstance().isMDHSetup()) {
						cntCtlObj.put("url","/ESM.do?type=securitysettings#contactCollectionTab");
					} else {
						cntCtlObj.put("url","/SetUpWizard.do?forwardTo=securitysettings#contactCollectionTab");	
					}
					// This key skips the admin and build gates in isShowBanner, so only a snooze
					// hides the contact banner.
					if(isShowBanner("CONTACTCOLLECTION_PREFERENCE")){
						if(dateCollectionInterval !=null && !dateCollectionInterval.isEmpty()) {
							daysInterval = Long.parseLong(dateCollectionInterval);
						}
						// Both values are long arithmetic because daysInterval is long. With the
						// default 60 days, thresholdTime is 119 days (10,281,600,000 ms) and
						// thresholdForBanner is 60 days (5,184,000,000 ms).
						long thresholdTime=(daysInterval+daysInterval-1)*24*60*60*1000;
						long thresholdForBanner=daysInterval*24*60*60*1000;
						// modified_time takes precedence over added_time as the reference point.
						if(modifiedTime!=null && !modifiedTime.isEmpty()){
							long modifiedTimeMills=Long.parseLong(modifiedTime);
							// "Remind me later" is offered only within 2d−1 days of the reference
							// time, and snoozes for one day.
							if(thresholdTime+modifiedTimeMills > System.currentTimeMillis()){
								cntCtlObj.put("isShowContactRmdLtr",true);
								cntCtlObj.put("expiry_days",1);
							} else {
								cntCtlObj.put("isShowContactRmdLtr",false);
							}
							// Shown once d days have passed, when no contact details are stored,
							// or when email verification has expired.
							if(System.currentTimeMillis() > (thresholdForBanner+modifiedTimeMills) || contactMap == null || contactMap.isEmpty() || "Expired".equals(emailStatus)){
								cntCtlObj.put("isShowContactBanner",true);
							}

						}else if(addedTime!=null && !addedTime.isEmpty()){
							long addedTimeMills=Long.parseLong(addedTime);
							if(thresholdTime+addedTimeMills > System.currentTimeMillis()){
								cntCtlObj.put("isShowContactRmdLtr",true);
								cntCtlObj.put("expiry_days",1);
							} else {
								cntCtlObj.put("isShowContactRmdLtr",false);
							}
							if(System.currentTimeMillis() > (thresholdForBanner+addedTimeMills) || contactMap.isEmpty()
									|| "Expired".equals(emailStatus)){
								cntCtlObj.put("isShowContactBanner",true);
							}

						}else if(addedTime==null){
							cntCtlObj.put("isShowContactBanner",true);
							Long scheduleID = null;
							ArrayList tblName = new ArrayList();
							tblName.add("Schedule");
							// The schedule id is cached under SECURITYALERTSCHEDULEID after being
							// looked up by the SecurityAlertContactCollection schedule name.
							scheduleID = (Long)CacheUtil.getFromCache("SECURITYALERTSCHEDULEID");
							if(scheduleID == null){
								Criteria scheduleIDCrit = new Criteria(Column.getColumn("Schedule","SCHEDULE_NAME" ), "SecurityAlertContactCollection" , 0);
								DataObject scheduleDO = (DataObject)ResourcesUtil.getInstance().get("Schedule", scheduleIDCrit);
								if(scheduleDO != null && !scheduleDO.isEmpty()){
									scheduleID = (Long)scheduleDO.getFirstValue("Schedule","SCHEDULE_ID");
									CacheUtil.addToCache("SECURITYALERTSCHEDULEID",scheduleID,tblName);
								}
							}
							if(scheduleID != null){
								DataObject scheduleTimeDO = null;
								Timestamp scheduleTime = null;
								ArrayList tblNames = new ArrayList();
								tblNames.add("Task_Input");
								// The task's schedule time is cached under TASKINPUTSCHEDULETIME,
								// so later calls skip the Task_Input lookup.
								scheduleTime = (Timestamp)CacheUtil.getFromCache("TASKINPUTSCHEDULETIME");
								if(scheduleTime == null){
									Criteria scheduleTimeCrit = new Criteria(Column.getColumn("Task_Input","SCHEDULE_ID" ), scheduleID , 0);
									scheduleTimeDO = (DataObject)ResourcesUtil.getInstance().get("Task_Input", scheduleTimeCrit);
									if(scheduleTimeDO != null && !scheduleTimeDO.isEmpty()){
										scheduleTime = (Timestamp)scheduleTimeDO.getFirstValue("Task_Input","SCHEDULE_TIME");
										CacheUtil.addToCache("TASKINPUTSCHEDULETIME",scheduleTime,tblNames);
									}
								}
								if(scheduleTime != null){
									// The comparison is in seconds. A stored threshold_exceeded of
									// "true" disables the reminder. A task due within 24 hours
									// (86,400 s), or already past, also disables it, and records
									// threshold_exceeded once when it was absent. Otherwise a
									// one-day reminder is allowed.
									long schedule_time = scheduleTime.getTime();
									schedule_time = schedule_time/1000;
									long current_time = System.currentTimeMillis()/1000;
									if(isLimitExceeded != null && "true".equals(isLimitExceeded)){
										cntCtlObj.put("isShowContactRmdLtr",false);
									}else if((schedule_time-current_time) < 24*60*60){
										if(isLimitExceeded == null){
											ServiceDeskUtil.getInstance().updateSecaltFile("threshold_exceeded","true");
										}
										cntCtlObj.put("isShowContactRmdLtr",false);
									}else{
										cntCtlObj.put("isShowContactRmdLtr",true);
										cntCtlObj.put("expiry_days",1);
									}

								}
							}
						}
					} else {
						// A snoozed contact banner is reported as hidden rather than omitted.
						cntCtlObj.put("isShowContactBanner",false);
					}
				}
			}
		}catch(Exception ex){
			// Errors are printed and the partly filled object is returned; the stream is closed in
			// finally, and a failure while closing propagates to the caller.
			ex.printStackTrace();
		}finally{
			if(fis != null) {
				fis.close();
			}
		}
		return cntCtlObj;
	}
}
