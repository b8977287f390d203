/*
 * Serves the Struts requests that set up and use the integration with the UEM endpoint-management
 * server. It saves and tests connection settings, tracks the bundled server's download state,
 * reads and updates agent settings, streams agent installers and lists time zones. execute reads
 * the "action" parameter and runs the matching block. Each block either writes a JSON or zip body
 * itself and returns null, or forwards to a named mapping for page views. The blocks rely on the
 * singletons DCBundlingUtil, DCAPIChannel and IntegrationUtil, which hold the deployment status
 * and configuration that the download and status blocks read and change. getFinalURL rewrites URLs
 * sent back by the remote server so they open in integration mode with a session ticket.
 */
package com.calvodex.servicedesk.asset.action;

import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.mesolutions.sso.SDPAuthenticationUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.dc.DCAPIException;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.UEMScheduleScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.time.ZoneId;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts entry point. A null ActionForward tells Struts the body has already been written, so
 * every JSON or download block returns null or reaches the final return null, while page views
 * return a mapping forward.
 */
public class DCBundlingAction extends Action {
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws IOException, Exception {
	Logger logger = Logger.getLogger(DCBundlingAction.class.getName());
	String action = request.getParameter("action");
	// Localized texts for remarks are resolved through this bundle, built from the current
	// request.
	SDResourceBundle bnd = new SDResourceBundle(request);
	request.getParameter("operation");
	// InvokeTools is matched case-insensitively and handled before anything else. An "operation"
	// parameter wins over "data". When both are absent the request falls through to the dispatcher
	// below, where no block matches and null is returned.
	if (action != null && "InvokeTools".equalsIgnoreCase(action)) {
				String dcaction = request.getParameter("operation");
				String data = request.getParameter("data");
				if (dcaction != null) {
					// Passes the operation and workstation name on as request attributes for the
					// AssetAction forward to read.
					request.setAttribute("action", String.valueOf(dcaction));
					request.setAttribute("wsName", request.getParameter("wsName"));
					return mapping.findForward("AssetAction");
				} else if (data != null) {
					try {
						JSONObject dataJson = new JSONObject(data);
						// Only the JSON payload is handed to the executor; the other three slots
						// are null, so the remote call is driven entirely by dataJson.
						ExecutorData executorData = new ExecutorData(null, null, null, dataJson);
						JSONObject resultJson = new JSONObject();
						resultJson = DCAPIChannel.getInstance().execute(executorData);
						// A URL key is rewritten only when present. sdp_status qualifies only when
						// its value contains "http", so a plain status text such as "done" is
						// passed back untouched.
						if (resultJson.has("rds_uri") || resultJson.has("chat_uri") || (resultJson.has("sdp_status") && resultJson.getString("sdp_status").contains("http"))) {
							String url = "";
							String urlKey = "";
							// When several keys exist, the priority is rds_uri, then chat_uri,
							// then sdp_status; only the first one found is rewritten.
							if (resultJson.has("rds_uri")) {
								urlKey = "rds_uri";
							} else if (resultJson.has("chat_uri")) {
								urlKey = "chat_uri";
							} else {
								urlKey = "sdp_status";
							}
							url = resultJson.getString(urlKey);
							String sessionID = request.getSession().getId();
							// No server prefix is passed, so the URL keeps its own host or path
							// and only gains integrationMode=true plus the ticket for this
							// session.
							url = getFinalURL(null, url, sessionID);
							resultJson.put(urlKey, url);
						}
						response.setHeader("Content-disposition","attachment; filename=actionForward.json");
						response.setContentType("application/json");
						response.setCharacterEncoding("UTF-8");
						response.getWriter().print(resultJson.toString());
						response.getWriter().close();
					} catch (Exception e) {
						// Any failure, including malformed JSON in data, ends with a 500 status
						// and no body.
						logger.log(Level.SEVERE,"Exception while getting URL from DCIntegration : "+e.getMessage(),e);
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					}
				return null;
				}
			}
	
	logger.log(Level.INFO,"action --> "+action);
	// An empty action is treated like a missing one and goes to the integration page forward at
	// the end.
	if(action != null && !"".equals(action))
	{
		
		
		// The action checks are separate if statements, not else-if. After a block that does not
		// return (remove, modify, status, getDcHttpsStatus, getTimeZones), the remaining checks
		// still run but match nothing, and the method ends at the final return null.
		if ("remove_server_settings".equals(action))
		{
			response.setHeader("Content-disposition", "attachment; filename=removeServerSettings.json");
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			try
			{
				JSONObject responseJSON = new JSONObject();
				// Deletes the integration entry registered under "UEM Products". Any failure,
				// including the ID lookup, is reported as status failure with HTTP 200.
				IntegrationUtil.getInstance().deleteService(IntegrationUtil.getInstance().getServiceID("UEM Products"));
				responseJSON.put("status", "success");
				out.print(responseJSON.toString());
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("status", "failure");
				out.print(responseJSON.toString());
			}
		}
		if ("modify_server_settings".equals(action))
		{
			
			response.setHeader("Content-disposition", "attachment; filename=modifyServerSettings.json");
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			
			try
			{
				PrintWriter out = response.getWriter();
				// Only an exact "application/json" content type is handled. With a charset suffix
				// or any other type nothing is written, and the reply is an empty 200.
				if ("application/json".equals(request.getContentType()))
				{
					StringBuilder buffer = new StringBuilder();
					BufferedReader reader = request.getReader();    
					String s = null;
					while ((s = reader.readLine()) != null) 
					{
						buffer.append(s);
					}
				
					s = buffer.toString();
					// Only the text before the first "&" is parsed as JSON. For example,
					// {"server_name":"h","server_port":"8020","is_https":"true"}&x=1 yields that
					// object and ignores x=1. server_name, server_port and is_https are required;
					// getString throws otherwise and the outer catch sends 500.
					String[] sArr = s.split("&", 2);
					JSONObject responseJSON = new JSONObject();
					JSONObject updateJSON = new JSONObject(sArr[0]);
					String serverName = updateJSON.getString("server_name");
					String port = updateJSON.getString("server_port");
					String apiKey=null;
					// A key sent by the client arrives RSA-encrypted and is decrypted here.
					// Without one, the stored key is reused, so server or port can be edited
					// without re-entering the key.
					if(updateJSON.has("api_key"))
					{
						apiKey = updateJSON.getString("api_key");
						apiKey = SecurityUtil.getInstance().decryptDataWithRSA(apiKey);

					}
					else
					{
						apiKey = DCBundlingUtil.getDCAPIKey();
					}
					// The plain-text key replaces whatever was sent, so
					// addOrUpdateDCServerSettings below receives the decrypted value.
					updateJSON.put("api_key", apiKey);
					String httpsMode = updateJSON.getString("is_https");
					String testStatus = null;
					
					try
					{
						// The server, port and key under test are applied before validation runs,
						// whatever the validation outcome turns out to be.
						DCBundlingUtil.overRideDCConfigurationForUIOperation("SERVER", serverName);
						DCBundlingUtil.overRideDCConfigurationForUIOperation("PORT", port);
						DCBundlingUtil.overRideDCConfigurationForUIOperation("API_KEY", apiKey);
						
						// is_https must be the exact string "true" to test over https; any other
						// value tests over http.
						if("true".equals(httpsMode))
						{
							testStatus = DCBundlingUtil.getInstance().validateDCServerSettings("https", serverName, port, apiKey);

						}
						else
						{
							testStatus = DCBundlingUtil.getInstance().validateDCServerSettings("http", serverName, port, apiKey);

						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						// Exceptions are sorted by message and class name. Certificate-path
						// (PKIX), handshake or non-TLS replies become failure-HTTPS; class names
						// ending in ConnectException become failure-noconnect; anything else
						// becomes failure-general. testStatus stays null on this path, so the
						// block below writes nothing more.
						if(String.valueOf(ex.getMessage()).indexOf("PKIX") >= 0 || ex.getClass().getCanonicalName().endsWith("SSLHandshakeException") || String.valueOf(ex.getMessage()).indexOf("Unrecognized SSL message") >= 0)
						{
							responseJSON.put("status", "failure-HTTPS");
							out.print(responseJSON.toString());
							out.close();
						}
						else if(ex.getClass().getCanonicalName().endsWith("ConnectException"))
						{
							responseJSON.put("status", "failure-noconnect");
							out.print(responseJSON.toString());
							out.close();
						}
						else
						{
							responseJSON.put("status", "failure-general");
							out.print(responseJSON.toString());
							out.close();	
						}
						
					}
					
					// Maps the validation result: "failure" becomes failure-noconnect and
					// "invalid_apikey" becomes failure-invalidapikey. Any other non-null value
					// counts as a pass and the settings are saved.
					if(testStatus != null)
					{
						if("failure".equals(testStatus))
						{
							responseJSON.put("status", "failure-noconnect");
							out.print(responseJSON.toString());
							out.close();
						}
						else if("invalid_apikey".equals(testStatus))
						{
							responseJSON.put("status", "failure-invalidapikey");
							out.print(responseJSON.toString());
							out.close();
						}
					
						else
						{
							DCBundlingUtil.getInstance().addOrUpdateDCServerSettings(request, updateJSON);
							
							// The compatibility check runs after saving, so an incompatible server
							// stays configured. Its status is marked unsupported and the reply
							// carries the upgrade link.
							if(!DCCommonUtil.getInstance().checkDCBuildCompatability())
							{
								DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_SDP_UNSUPPORTED_VERSION);
								responseJSON.put("status", "failure-incompatible");
								responseJSON.put("dc_patch_url",DCBundlingUtil.getDCUpgradeLink());
								out.print(responseJSON.toString());
								out.close();
							}
							else
							{	
								responseJSON.put("status", "success");
								out.print(responseJSON.toString());
								out.close();
							}
						}
					}
				}
			}
				
			catch(Exception ex)
			{
				ex.printStackTrace();
				// Reached for read, parse or missing-field errors; the client gets 500 and no
				// JSON.
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}		
			
		}
		
			
		
		
		if ("download".equals(action))
		{
			JSONObject responseJSON = new JSONObject();
			try
			{
				// Only YET_TO_DOWNLOAD starts a deployment. The status is set to DOWNLOADING
				// before initiateDCDeployment, so a later request arriving while the download runs
				// sees DOWNLOADING and gets invalid_state.
				if(DCBundlingUtil.getInstance().getDCStatus().equals(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD))
				{
					// Parameters left over from an earlier attempt are cleared before the new
					// attempt starts.
					DCBundlingUtil.getInstance().resetDCParams();
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_DOWNLOADING);
				DCBundlingUtil.getInstance().initiateDCDeployment(DCBundlingUtil.getInstance().getDCDownloadURL());
				responseJSON.put("init_status", "success");
				// Records the installer path under the server root as a file-IO audit entry, with
				// the current user and client IP.
				SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(request),
						"dc_setup.exe",
						null,
						SDDataManager.getInstance().getRootDir() + File.separator + "DC" + File.separator + "dc_setup" + ".exe",
						ServiceDeskUtil.getInstance().getUserId(),
						"Scan : DC Automatic Download",
						SDPAPIUtil.getClientIP(request),
						false);
				}
				else
				{
					// Any state other than DOWNLOADING, such as an error state, is reset to
					// YET_TO_DOWNLOAD so the next download request can start. The current request
					// still reports invalid_state.
					if(!DCBundlingUtil.getInstance().getDCStatus().equals(DCBundlingUtil.DC_STATUS_DOWNLOADING))
					{
						DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
					}
					responseJSON.put("init_status", "invalid_state");
				}
			}
			catch (NoRouteToHostException | UnknownHostException | DCAPIException e)
			{
				e.printStackTrace();
				DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
				responseJSON.put("init_status", "failure");
				responseJSON.put("proxy_required", "true");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
				responseJSON.put("init_status", "failure");
				responseJSON.put("proxy_required", "true");
			}
			response.setHeader("Content-disposition","attachment; filename=download.json");
			PrintWriter out = response.getWriter();
			out.write(responseJSON.toString());
			out.close();
			return null;
		}
		if ("status".equals(action))
		{
			response.setHeader("Content-disposition", "attachment; filename=status.json");
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			JSONObject responseJSON = null;
			try
			{
				// If building the status throws, the whole reply is replaced by
				// {"call_status":"failure"}.
				responseJSON = getDCStatusAndOtherInfoAsJSON();
			}
			catch(Exception e)
			{
				responseJSON = new JSONObject().put("call_status", "failure");
				e.printStackTrace();
			}
			try {
				PrintWriter out = response.getWriter();
				out.print(responseJSON.toString());
				out.close();
			}
			catch (IOException e) {
				e.printStackTrace();
				
			}
		}
		else if ("getDcHttpsStatus".equals(action))
		{
			response.setHeader("Content-disposition", "attachment; filename=getDcHttpsStatus.json");
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			JSONObject responseJSON = new JSONObject();
			try
			{
				// isDCHttps is a three-way code: 1 for https, 0 for http, -1 when no server is
				// configured. call_status separates these values from a failed lookup.
				if(DCBundlingUtil.getInstance().isDCConfigured())
				{
					if(DCAPIChannel.getInstance().isDcHttps())
								{
										responseJSON.put("isDCHttps", 1);

								}
								else
								{
										responseJSON.put("isDCHttps", 0);
								}
				}
				else
				{
					responseJSON.put("isDCHttps", -1);
				}

							responseJSON.put("call_status", "success");
			}
			catch(Exception e)
			{
							responseJSON.put("call_status", "failure");
							e.printStackTrace();
			}
			try {
				PrintWriter out = response.getWriter();
				out.print(responseJSON.toString());
				out.close();
				
			}
			catch (IOException e) {
				e.printStackTrace();
				
			}
		}
		// Three guards run in order: demo build, integration not registered, server not
		// configured. Each answers with call_status failure and a resource key as remark. Only
		// when all pass are the remote settings printed unchanged.
		if("get_agent_settings".equals(action))
		{
			PrintWriter out =null;
			
			try
			{
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition","attachment; filename=getAgentSettings.json");
				out =  response.getWriter();
				if(SDDataManager.getInstance().isDemoBuild())
				{
					JSONObject resp=new JSONObject();
					resp.put("remark", "sdp.demo.errormsg");
					resp.put("call_status","failure");
					resp.put("uem_integ_prod",DCBundlingUtil.getInstance().getIntegProdName());
					resp.put("uem_central","Endpoint Central(formerly Desktop Central)");
					out.print(resp.toString());
					return null;
				}
			
				if(!IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products"))
				{
					JSONObject resp=new JSONObject();
					resp.put("remark", "sdp.uem.notconfigured.admin");
					resp.put("call_status", "failure");
					// When the integration is not registered, the generic label "UEM Product" is
					// used instead of the configured name from getIntegProdName.
					resp.put("uem_integ_prod","UEM Product");
					resp.put("uem_central","UEM Product");
					out.print(resp.toString());
					return null;
				}
				
				if (!(DCBundlingUtil.getInstance().isDCConfigured()))
				{
					JSONObject resp=new JSONObject();
					resp.put("remark", "sdp.dc.header.dcdown.admin");
					resp.put("call_status", "failure");
					resp.put("uem_integ_prod",DCBundlingUtil.getInstance().getIntegProdName());
					resp.put("uem_central","Endpoint Central(formerly Desktop Central)");
					out.print(resp.toString());
					return null;
				}
				
				out.print(DCBundlingUtil.getInstance().getAllAgentSettings(null).toString());
				return null;

			}
			catch(DCAPIException dce)
			{
				dce.printStackTrace();
				JSONObject resp=new JSONObject();
				resp.put("uem_central","Endpoint Central(formerly Desktop Central)");
				// Two remote messages get specific remarks: one starting with "Requested user is
				// not present", and the exact admin-role sync message. For the latter, uem_central
				// is replaced by this product's localized name (asset or service desk edition).
				// Any other message gets the generic remark.
				if(dce.getMessage()!=null && dce.getMessage().startsWith("Requested user is not present"))
				{
					resp.put("remark", "sdp.dc.user.notavailable");
				}
				else if("Administrator roles could not be synched to the UEM Product".equals(dce.getMessage()))
				{
					resp.put("remark", "sdp.admin.user.notsycnhed");
					String ourProductName = bnd.getString(ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedeskplus")	;
					resp.put("uem_central", ourProductName);
				}
				else
				{
					resp.put("remark", "sdp.agentsettings.unknownerror.get");
				}
				resp.put("call_status", "failure");
				resp.put("uem_integ_prod",DCBundlingUtil.getInstance().getIntegProdName());
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=getAgentSettings.json");
				out =  response.getWriter();
				out.print(resp.toString());
				return null;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				JSONObject resp=new JSONObject();
				resp.put("call_status", "failure");
				resp.put("remark", "sdp.agentsettings.unknownerror.get");
				resp.put("uem_integ_prod",DCBundlingUtil.getInstance().getIntegProdName());
				resp.put("uem_central","Endpoint Central(formerly Desktop Central)");
				response.setContentType("application/json");
				response.setHeader("Content-disposition", "attachment; filename=getAgentSettings.json");
				out =  response.getWriter();
				out.print(resp.toString());
				return null;
			}
		}
		
		if ("update_agent_settings".equals(action))
		{
			
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");
			
			response.setHeader("Content-disposition", "attachment; filename=updateAgentSettings.json");
			PrintWriter out = null;
		
			try
			{
				out =  response.getWriter();
				// Only the literal content type "plain/text" is accepted. The settings are read
				// from request parameters rather than the body; any other type is answered with an
				// unexpected-content-type remark.
				if("plain/text".equals(request.getContentType()))
				{
					String serverIPAddress 		= request.getParameter("serverIPAddress");
					String autoSaveIPChange 	= request.getParameter("autoSaveIPChange");
					String hideAgentUninstall 	= request.getParameter("hideAgentUninstall");
					String hideAgentServiceStop = request.getParameter("hideAgentServiceStop");
					String natAddress 			= request.getParameter("natAddress");
					String remotecontrolprompt  = request.getParameter("remotecontrolprompt");
					String isAlwaysPrompt = request.getParameter("isAlwaysPrompt");
					String notifyUser =  request.getParameter("notifyUser");    
					String endUserDisconnect = request.getParameter("endUserDisconnect");
					String isIdleSessionTimeout = request.getParameter("isIdleSessionTimeout");
					String idleTimeout = request.getParameter("idleTimeout");
					String timeoutAction = request.getParameter("timeoutAction");
					String isClientCertAuthEnabled = request.getParameter("isClientCertAuthEnabled");
					String isStrictHttpsCommEnabled = request.getParameter("isStrictHttpsCommEnabled");
					
					// Every parameter is copied under its own name, so these keys must match what
					// updateAllAgentSettings reads. Values stay strings, for example "true" rather
					// than a boolean.
					JSONObject updateJSON = new JSONObject();
	
					
					updateJSON.put("serverIPAddress",serverIPAddress);
					updateJSON.put("autoSaveIPChange",autoSaveIPChange);
					updateJSON.put("hideAgentUninstall",hideAgentUninstall);
					updateJSON.put("hideAgentServiceStop",hideAgentServiceStop);
					updateJSON.put("natAddress",natAddress);
					updateJSON.put("remotecontrolprompt",remotecontrolprompt);
					updateJSON.put("isAlwaysPrompt",isAlwaysPrompt);
					updateJSON.put("notifyUser",notifyUser);
					updateJSON.put("endUserDisconnect",endUserDisconnect);
					updateJSON.put("isIdleSessionTimeout",isIdleSessionTimeout);
					updateJSON.put("idleTimeout",idleTimeout);
					updateJSON.put("timeoutAction",timeoutAction);
					updateJSON.put("isClientCertAuthEnabled",isClientCertAuthEnabled);
					updateJSON.put("isStrictHttpsCommEnabled",isStrictHttpsCommEnabled);
	
					
					Boolean status = DCBundlingUtil.getInstance().updateAllAgentSettings(updateJSON);
					// A false result from the remote update is reported with the generic update
					// remark.
					if (status.equals(Boolean.TRUE))
					{
						JSONObject resp = new JSONObject();
						resp.put("status","success");
						out.print(resp.toString());
						out.close();
					}
					else
					{
						JSONObject resp = new JSONObject();
						resp.put("status","failure");
						resp.put("remark", "sdp.agentsettings.unknownerror.update");
						out.print(resp.toString());
						out.close();
					}
				}
				
				else
				{
					JSONObject resp = new JSONObject();
					resp.put("status","failure");
					resp.put("remark", "sdp.common.unexpected.contenttype");
					out.print(resp.toString());
				}
			}
			catch(DCAPIException dce)
			{
				dce.printStackTrace();
				JSONObject resp = new JSONObject();
				resp.put("status","failure");
				// Uses the same message mapping as get_agent_settings, with the generic update
				// remark as fallback.
				if(dce.getMessage()!=null && dce.getMessage().startsWith("Requested user is not present"))
				{
					resp.put("remark", "sdp.dc.user.notavailable");
				}
				else if("Administrator roles could not be synched to the UEM Product".equals(dce.getMessage()))
				{
					resp.put("remark", "sdp.admin.user.notsycnhed");
					String ourProductName = bnd.getString(ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedeskplus")	;
					resp.put("uem_central", ourProductName);
				}
				else
				{
					resp.put("remark", "sdp.agentsettings.unknownerror.update");
				}
				resp.put("uem_integ_prod",DCBundlingUtil.getInstance().getIntegProdName());
				out = response.getWriter();
				out.print(resp.toString());
				return null;
			}
			catch (IOException e)
			{
				JSONObject resp = new JSONObject();
				resp.put("status","failure");
				resp.put("remark", "sdp.agentsettings.unknownerror.update");
				out.print(resp.toString());
				e.printStackTrace();
				return null;
			}
			catch (Exception e)
			{
				JSONObject resp = new JSONObject();
				resp.put("status","failure");
				resp.put("remark", "sdp.agentsettings.unknownerror.update");
				out.print(resp.toString());
				e.printStackTrace();
				return null;
			}
			finally
			{
				// Runs after every return in the catches as well. Closing again after the success
				// paths has no effect on a PrintWriter.
				out.close();
			}
			return null;
		}
		if("get_agent_download_links".equals(action))
		{
			JSONObject resp = new JSONObject();
		
			try
			{
				// On failure resp is still the empty object created above, so the reply is just
				// {"status":"failure"}.
				resp = DCBundlingUtil.getInstance().getDCAgentDownloadLinksAsJSON();
			} 
			catch (Exception e1)
			{
				logger.log(Level.SEVERE,  "Problem with fetching authorization key from DC!");
				e1.printStackTrace();
				resp.put("status","failure");
			}
			response.setHeader("Content-disposition", "attachment; filename=getAgentDownloadLinks.json");
			response.setContentType("application/json");
			response.setCharacterEncoding("UTF-8");

			try
			{
				PrintWriter out = response.getWriter();
				out.print(resp.toString());
				out.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
			return null;
		}
		// Page views: this action and troubleshoot only forward to their mappings and write no
		// body.
		if("show_dc_bundle_page".equals(action))
		{
			return mapping.findForward("download");
		}
		if("troubleshoot".equals(action))
		{
			return mapping.findForward("troubleshoot");
		}
		if("get_dc_agreement_link".equals(action))
		{
			response.setHeader("Content-disposition", "attachment; filename=getDCAgreementLink.json");
			String dcUrl = null;
			PrintWriter out = response.getWriter();
			try
			{
				// Only a non-null agreement link counts as success, and the link itself is not
				// returned. Both null and an exception fall through to the failure reply below.
				dcUrl = DCBundlingUtil.getInstance().getDCAgreementLink();
				if(dcUrl != null)
				{
					JSONObject responseJSON = new JSONObject();
					responseJSON = new JSONObject().put("status", "success");
					out.write(responseJSON.toString());
					out.close();
					return null;
				}
			} 
			catch (Exception e)
			{
				e.printStackTrace();	
			}
			
			JSONObject responseJSON = new JSONObject();
			responseJSON = new JSONObject().put("status", "failure");
			out.write(responseJSON.toString());
			out.close();
			return null;
		}
		
		if("show_dc_license_agreement".equals(action))
		{
			 String dcUrl = DCBundlingUtil.getInstance().getDCAgreementLink();
			 // Fetches the agreement page on the server and hands its body to the dclicagreement
			 // view. releaseConnection in finally frees the connection even when the request
			 // throws; that exception then leaves execute.
			 GetMethod method = new GetMethod(dcUrl);
			 HttpClient client = new HttpClient();
			 try
			 {
	         client.executeMethod(method);
	         String content = method.getResponseBodyAsString();
	         request.setAttribute("agreement_content",content);
			 }
			 finally
			 {
				 method.releaseConnection();
			 }
			return mapping.findForward("dclicagreement");
		}
		
		if("get_dc_download_link".equals(action))
		{
			response.setHeader("Content-disposition", "attachment; filename=get_dc_download_link.json");
			try
			{
				PrintWriter out =  response.getWriter();
				String url =  DCBundlingUtil.getInstance().getDCDownloadURL();
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("dc_download_link",url);
				out.write(responseJSON.toString());
				out.close();
			}
			catch (Exception e)
			{
				// Errors are only logged here, so the client may receive an empty body.
				e.printStackTrace();	
			}
			
				return null;
		}
		
		
		
		// The three agent downloads share two guards: the server must first be deployed, then
		// configured. Each failed guard sends a JSON failure whose remark text differs for SDAdmin
		// users and other users.
		if("download_windows_agent".equals(action) || "download_linux_agent".equals(action) || "download_mac_agent".equals(action))
		{
							try
							{
								    if(!DCBundlingUtil.getInstance().isDCDeployed())
									{
										response.setContentType("application/json");
										response.setHeader("Content-disposition","attachment; filename=agent_download.json");
										PrintWriter out =  response.getWriter();
										JSONObject responseJSON=new JSONObject().put("status","failure");
										if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
										{
											responseJSON.put("remark",bnd.getString("sdp.dc.header.deploydc.admin", new Object[]{"UEM Product","UEM Product"}));
										}
										else
										{
											responseJSON.put("remark",bnd.getString("sdp.dc.header.deploydc.nonadmin.guide", new Object[]{"UEM Product"}));
										}
										out.print(responseJSON.toString());
										out.close();
										return null;
									}
									
									if(!DCBundlingUtil.getInstance().isDCConfigured())
									{
										response.setContentType("application/json");
										response.setHeader("Content-disposition","attachment; filename=agent_download.json");
										PrintWriter out =  response.getWriter();
										JSONObject responseJSON=new JSONObject().put("status","failure");
										if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
										{
											responseJSON.put("remark", bnd.getString("sdp.dc.header.dcdown.admin", new Object[]{DCBundlingUtil.getInstance().getIntegProdName()}));
										}
										else
										{
											responseJSON.put("remark",bnd.getString("sdp.dc.header.dcdown.nonadmin.guide", new Object[]{DCBundlingUtil.getInstance().getIntegProdName()}));
										}
										out.print(responseJSON.toString());
										out.close();
										return null;
									}
									
									
									// The API key is fetched for the requesting user, so the
									// installer comes with that user's rights. A DCAPIException
									// here, such as a missing user, goes to the catch below.
									String apiKey = DCAPIChannel.getInstance().getAPIKeyOfDCForUser();
									
									String encName = null;
									if("download_windows_agent".equals(action))
									{
										// The download file name is encoded for the browser named
										// in the User-Agent header. Headers are set before the
										// utility writes the zip into the response.
										encName = AttachmentUtil.getInstance().getFileName("LocalOffice_windows.zip",request.getHeader("USER-AGENT"));
										response.setHeader("Content-Disposition", encName+";");
										response.setContentType("application/zip");
										
										DCBundlingUtil.getInstance().downloadWindowsAgentFromDC(apiKey, response);
									}
									else if("download_linux_agent".equals(action))
									{
										encName = AttachmentUtil.getInstance().getFileName("LocalOffice_linux.zip",request.getHeader("USER-AGENT"));
										response.setHeader("Content-Disposition", encName+";");
										response.setContentType("application/zip");
										
										DCBundlingUtil.getInstance().downloadLinuxAgentFromDC(apiKey, response);
									}
									else
									{
										encName = AttachmentUtil.getInstance().getFileName("LocalOffice_mac.zip",request.getHeader("USER-AGENT"));
										response.setHeader("Content-Disposition", encName+";");
										response.setContentType("application/zip");
										
										DCBundlingUtil.getInstance().downloadMacAgentFromDC(apiKey, response);
									}
									
									// Logs the agent download as a file-IO audit entry with user
									// and client IP.
									SDPAPIUtil.logFileIO(com.adventnet.iam.security.SecurityUtil.getRequestPath(request),
											encName,
											null,
											ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "agent" + File.separator + encName,
											ServiceDeskUtil.getInstance().getUserId(),
											"Scan : Download Agent",
											SDPAPIUtil.getClientIP(request),
											false);
								}
							
								catch(DCAPIException dce)
								{
									response.setContentType("application/json");
									response.setHeader("Content-disposition","attachment; filename=agent_download.json");
									PrintWriter out =  response.getWriter();
									logger.log(Level.INFO,  "Something went wrong while validating api key : "+dce.getMessage());
									JSONObject responseJSON=new JSONObject().put("status","failure");
									// Same message mapping as in get_agent_settings, except that
									// an unmatched message gets no remark at all.
									if(dce.getMessage()!=null && dce.getMessage().startsWith("Requested user is not present"))
									{
										responseJSON.put("remark","sdp.dc.user.notavailable");
									}
									else if("Administrator roles could not be synched to the UEM Product".equals(dce.getMessage()))
									{
										responseJSON.put("remark","sdp.admin.user.notsycnhed");
										String ourProductName = bnd.getString(ServiceDeskUtil.getInstance().isAssetBuild() ? "sdp.common.assetexplorer" : "sdp.common.servicedeskplus")	;
										responseJSON.put("uem_central",ourProductName);
									}
									responseJSON.put("uem_integ_prod",DCBundlingUtil.getInstance().getIntegProdName());
									out.print(responseJSON.toString());
									out.close();
									return null;
								}
								catch(Exception e)
								{
									response.setContentType("application/json");
									response.setHeader("Content-disposition","attachment; filename=agent_download.json");
									PrintWriter out =  response.getWriter();
									e.printStackTrace();
									JSONObject responseJSON=new JSONObject().put("status","failure");
									responseJSON.put("remark",bnd.getString("sdp.vulnerability.error.unknownexception.msg"));
									out.print(responseJSON.toString());
									out.close();
									return null;
								}
					// If streaming the zip has committed the response, nothing more is written.
					// Otherwise a success JSON is added.
					if(!response.isCommitted()) {
					PrintWriter out = response.getWriter();
					JSONObject responseJSON=new JSONObject().put("status","success");
					out.print(responseJSON.toString());
					out.close();
					}
		}
		if("getTimeZones".equals(action)) {
			try {
				// A non-null list from the remote server is sent unchanged; null triggers a
				// fallback built from the JVM's zone IDs. Either way, default_id and its display
				// name come from this server's default zone.
				JSONArray timeZones = DCAPIChannel.getInstance().getTimeZones();
				if(timeZones!=null) {
					response.setContentType("application/json");
					response.setHeader("Content-disposition","attachment; filename=timezones.json");
					response.setCharacterEncoding("UTF-8");
					PrintWriter out = response.getWriter();
					JSONObject responseJSON = new JSONObject();
					ZoneId defaultID = ZoneId.systemDefault();
					responseJSON.put("default_id", defaultID.toString());
					TimeZone timeZone = TimeZone.getTimeZone(defaultID);
					responseJSON.put("default_display_name", UEMScheduleScanUtil.getTimeZoneDisplayName(timeZone));
					responseJSON.put("timeZonesList", timeZones);
					out.write(responseJSON.toString());
					out.close();
				}else {
					timeZones = new JSONArray();
					
					Set <String> zoneIds = ZoneId.getAvailableZoneIds();
					
					// Each available zone ID becomes an entry with "id" and "displayName". For
					// example, "Asia/Tokyo" gives id "Asia/Tokyo" with the name
					// UEMScheduleScanUtil derives from its TimeZone.
					for(String id:zoneIds) {
						ZoneId zoneId = ZoneId.of(id);
						TimeZone timeZone = TimeZone.getTimeZone(zoneId);
						timeZones.put(new JSONObject().put("id",id).put("displayName", UEMScheduleScanUtil.getTimeZoneDisplayName(timeZone)));
					}
					
					response.setContentType("application/json");
					response.setHeader("Content-disposition","attachment; filename=timezones.json");
					response.setCharacterEncoding("UTF-8");
					PrintWriter out = response.getWriter();
					JSONObject responseJSON = new JSONObject();
					ZoneId defaultID = ZoneId.systemDefault();
					responseJSON.put("default_id", defaultID.toString());
					TimeZone timeZone = TimeZone.getTimeZone(defaultID);
					responseJSON.put("default_display_name", UEMScheduleScanUtil.getTimeZoneDisplayName(timeZone));
					responseJSON.put("timeZonesList", timeZones);
					out.write(responseJSON.toString());
					out.close();
				}
				
			}
			catch (Exception e) {
				e.printStackTrace();
				// Any failure yields 500 with no body.
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
		
		return null;
	
		}
	else
	{
		// Reached when action is null or empty: shows the integration page.
		String forwardTo = "integrationpage";
		return mapping.findForward(forwardTo);
	}
}
/**
 * Gathers everything the setup page polls for into one object: deployment status, customer and OS
 * type, error summary, asset count, manual-proceed flag, remote-server flag and whether other
 * products of this family were found. Exceptions propagate to the status block, which sends
 * call_status failure instead.
 */
private JSONObject getDCStatusAndOtherInfoAsJSON() throws Exception
		{
			org.json.JSONObject responseJSON = new org.json.JSONObject();
			Integer status = DCBundlingUtil.getInstance().getDCStatus();
			responseJSON.put("dc_status", status);
			// Only the error state adds a fixed message and a link to the manual setup page.
			if (status == DCBundlingUtil.DC_STATUS_ERROR)
			{
				responseJSON.put("error_message", "We faced an error trying to deploy DC");
				responseJSON.put("manual_link", "/app#/admin/uemproducts");
			}
			responseJSON.put("call_status", "success");
			responseJSON.put("customer_type", DCBundlingUtil.getInstance().getCustomerTypeForDC());
			responseJSON.put("server_os", DCBundlingUtil.getInstance().getSDPServerOSType());
			responseJSON.put("error_summary", DCBundlingUtil.getInstance().getDCErrorsIfAny());
			responseJSON.put("asset_count", DCBundlingUtil.getInstance().getOldAssetCountForSDP());
			responseJSON.put("proceed_manual", DCBundlingUtil.getInstance().getDCParameter("IS_PROCEED_MANUAL"));
			responseJSON.put("is_remote_server", ServiceDeskUtil.getInstance().isRemoteServer());
			responseJSON.put("is_other_dc_products_identified", GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OTHER_DC_PRODUCTS_IDENTIFIED", "DESKTOPCENTRAL", "false"));
		if(UEMMetaDataUtil.isUEMCompatible())
		{
			responseJSON.put("required_dc_version",UEMMetaDataUtil.getCompatibleBuildNumber());
			responseJSON.put("dc_patch_url", DCBundlingUtil.getDCUpgradeLink());
		}

		return responseJSON;
	}

	/**
	 * Appends integrationMode=true and a session ticket to a URL, keeping any fragment after "#"
	 * at the end so the query stays before it. The separator is "&" when a "?" is already present,
	 * otherwise "?". For example, url "view?id=5#tab" with no server becomes
	 * "view?id=5&integrationMode=true" plus the ticket, then "#tab".
	 */
	public static String getFinalURL(String dcServerURL,String url,String sessionID) throws Exception
	{
		String feature;
		if(url.contains("#"))
		{
		String[] dcurl = url.split("#");
		String ampOrQues = dcurl[0].contains("?") ? "&" : "?";
		dcurl[0] = dcServerURL != null ? dcServerURL + "/" + dcurl[0] + ampOrQues + "integrationMode=true" : dcurl[0] + ampOrQues + "integrationMode=true";
		// The ticket is appended before the fragment is reattached, so it lands in the query part.
		dcurl[0] = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(dcurl[0],sessionID);
		feature = dcurl[0] + "#" + dcurl[1];
		}
		else
		{
		String ampOrQues = url.contains("?") ? "&" : "?";
		// Without a "#" the whole URL is treated as path and query and gets the same suffix and
		// ticket.
		feature = dcServerURL != null ? dcServerURL + "/" + url + ampOrQues + "integrationMode=true" : url + ampOrQues + "integrationMode=true";
		feature = SDPAuthenticationUtil.getInstance().appendTicketToPluginURL(feature, sessionID);
		}
		return feature;
	}
}
