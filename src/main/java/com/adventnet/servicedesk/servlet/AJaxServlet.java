package com.adventnet.servicedesk.servlet;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.AuthenticationUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class AJaxServlet extends HttpServlet
{
	private static Logger logger = Logger.getLogger(AJaxServlet.class.getName());
	
	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String uri = SecurityUtil.getRequestPath(request);
		// Only these two exact paths are answered here. Any other path falls through to the
		// standard HttpServlet method dispatch.
		if ("/api/v3/app_resources/build_info".equals(uri) || "/api/v3/app_resources/post_login_props".equals(uri)) {
			handleV3Call(request, response);
		} else {
			super.service(request, response);
		}
	}
	

	/**
	 * To handle the v3 app resource operations.
	 * 
	 * @param request
	 *            {@link HttpServletRequest}
	 * @param response
	 *            {@link HttpServletResponse}
	 */
	public void handleV3Call(HttpServletRequest request, HttpServletResponse response)
	{
		try
		{
			String operation = AuthenticationUtil.getOperationName(request);
			if("build_info".equals(operation))
			{
				handleBuildInfoCall(request,response);
			}
			else if("post_login_props".equals(operation)){
				// post_login_props is served only to mobile clients, identified by either header.
				// Every other caller gets error 4510, even on the right path.
				if("sdp_mobile".equals(request.getHeader("APICLIENT")) || "sdpmobilenative".equals(request.getHeader("requestFrom")))
				{
					handlePostLoginPropsCall(request,response);
				}
				else
				{
					throw new SDPAPIException(4510, new JSONObject().put("message", "Operation : '" + operation + "' is not supported"));
				}
			}
			else
			{
				throw new SDPAPIException(4001, new JSONObject().put("message", "Unknown Operation : '" + operation + "'"));
			}
		}
		catch (SDPAPIException ex)
		{
			AuthenticationUtil.writeResponse(response, ex);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure other than SDPAPIException is reported as the generic 4004. This
			// includes exceptions thrown by handlePostLoginPropsCall.
			AuthenticationUtil.writeResponse(response, new SDPAPIException(4004));
		}
	}

	
	public static void handleBuildInfoCall(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject resultJson = new JSONObject();
		String buildNumber   = SDDataManager.getInstance().getBuildNumber();
		resultJson.put("build_number", buildNumber);
		// A rebranded install always reports this fixed product name instead of the stored one.
		if(RebrandUtil.getInstance().isRebrand()){
			resultJson.put("product_name", "CalvoDex ServiceDesk Plus");
		}
		else{
			resultJson.put("product_name", SDDataManager.getInstance().getProductName());
		}
		resultJson.put("product_version", SDDataManager.getInstance().getReleaseNumber());

		// These defaults stay in place if the license lookups below throw. Then is_msp_build is
		// false, and license_type is null, which makes org.json's put drop the key from the
		// response.
		Boolean isMSPBuild = false;
		String licenseType = null;
		try {
			isMSPBuild = ServiceDeskUtil.getInstance().isMSPLicense();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		try {
			licenseType = ServiceDeskUtil.getInstance().getLicenseType();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		resultJson.put("license_type", licenseType);
		resultJson.put("is_msp_build", isMSPBuild);
		resultJson.put("is_remote_server_build", AssetUtil.isRemote);
		AuthenticationUtil.writeResponse(response, resultJson);
	}

	/**
	 * Exceptions are not caught here. They reach handleV3Call and become error 4004.
	 */
	public static void handlePostLoginPropsCall(HttpServletRequest request, HttpServletResponse response) throws Exception{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		JSONObject resultJson = new JSONObject();

		CurrencyUtil currencyUtil = new CurrencyUtil();
		JSONObject baseCurrency = currencyUtil.getBaseCurrencyJson();
		// base_currency is left out of the response when no base currency is configured.
		if(baseCurrency != null)
		{
			Double exchangeRate = currencyUtil.getAssociatedExchangeRate(baseCurrency.getString("baseCurrencyCode"));
			JSONObject currencyJson = new JSONObject();
			currencyJson.put("name",baseCurrency.get("baseCurrencyName"))
			.put("symbol",baseCurrency.get("baseCurrencySymbol"))
			.put("code", baseCurrency.getString("baseCurrencyCode"))
			.put("exchange_rate",exchangeRate);
			resultJson.put("base_currency",currencyJson);
		}
		String buildNumber   = SDDataManager.getInstance().getBuildNumber();
		resultJson.put("build_number", buildNumber);
		resultJson.put("portal_id", MDHSettings.getInstance().getUserDefaultHelpdesk(userId, request));
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.GET,null,null,null,Boolean.FALSE,userId,Boolean.valueOf(false),null);
		JSONObject apiJson = apiRequest.er.getResultJSON(EntityOperation.GET);
		// User fields are copied only on status 2000. optLong gives 0 when status_code is missing,
		// so the block is skipped in that case. A missing response_status throws instead.
		if(apiJson.getJSONObject("response_status").optLong("status_code") == 2000L)
		{
			JSONObject user = apiJson.getJSONObject("user");
			resultJson.put("name",user.get("name"));
			resultJson.put("email_id",user.get("email_id"));
			resultJson.put("is_technician",user.get("is_technician"));
			resultJson.put("department",user.get("department"));
			// opt returns null for a missing id, and put then leaves id out. The get calls above
			// throw if their key is missing.
			resultJson.put("id",user.opt("id"));
		}
		resultJson.put("language",ResourcesUtil.getInstance().getLocale(userId));
		List<String> userRoles = ServiceDeskUtil.getInstance().getUserRolesForApi(userId);
		// CloseComment is added only outside asset builds, and only when close confirmation is
		// enabled.
		if(!ServiceDeskUtil.getInstance().isAssetBuild() && com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().isCloseConfirmationEnabled()) {
			userRoles.add("CloseComment");
		}
		JSONArray rolesJson = new JSONArray();
		for(String role:userRoles){
			rolesJson.put(role);
		}
		resultJson.put("roles",rolesJson);

		if(ServiceDeskUtil.getInstance().IS_MAPS_ENABLED){
            String isMapsEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("Enabled", "Maps");
            // enabled is the string "false" when the config value is missing or the user is not a
            // technician.
            if (isMapsEnabled == null || !ServiceDeskUtil.getInstance().isTechnician())
             isMapsEnabled = "false";
            JSONObject mapsObj = new JSONObject();
            mapsObj.put("enabled",isMapsEnabled);
            resultJson.put("maps",mapsObj);
        }
		
		if (ServiceDeskUtil.getInstance().isMSPLicense()) {
			Map accountsMap = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
			JSONObject accountsObj = new JSONObject();
			accountsObj.put("totalRows",accountsMap.size());
			// append creates the accounts array on first use, so an empty map yields totalRows 0
			// and no accounts key.
			for (Iterator iterator = accountsMap.keySet().iterator(); iterator.hasNext();) {
				JSONObject resultObj = new JSONObject();
				Long key = (Long) iterator.next();
				String value = (String) accountsMap.get(key);
				// Account ids are sent as strings, not numbers.
				resultObj.put("accountid",String.valueOf(key));
				resultObj.put("accountname",value);
				accountsObj.append("accounts",resultObj);
			}
			resultJson.put("permittedaccounts",accountsObj);
			resultJson.put("ORG_ACC_ID",MSPFactory.getAccountUtil().getMSPOrganization());
		}
		AuthenticationUtil.writeResponse(response,resultJson);
	}

}
