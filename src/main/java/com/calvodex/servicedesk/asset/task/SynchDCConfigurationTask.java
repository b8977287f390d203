/*
 * Synchronises this helpdesk's settings with the UEM (Desktop Central) server each time the task
 * engine runs it. It first makes sure a helpdesk id is set on the thread, then reads the UEM API
 * key. With a key, it may switch the integration from http to https, reads product metadata to
 * mark the service up or down, and refreshes the end-of-support and security-update messages
 * stored in GlobalConfig. It then sets the password-reset flag, syncs the scan schedule and logs
 * mail statistics. Most steps have their own try block, so a failure in one step does not stop the
 * steps after it.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.asset.util.UEMScheduleScanUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.mail.sender.SenderStatistics;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchDCConfigurationTask implements Task{

	private Logger logger = Logger.getLogger(SynchDCConfigurationTask.class.getName());

	@Override
	public void executeTask(TaskContext context) throws TaskExecutionException {
		logger.log(Level.INFO, "SynchDCConfigurationTask Task Started");
		// Kept so the finally block can put back the thread's original helpdesk id, including null
		// when none was set.
		Long currHelpdeskId = MDHThreadLocal.getHelpdesk();
		try{
			// Without a helpdesk context the default helpdesk is used, so the lookups below have a
			// tenant to work on.
			if(currHelpdeskId == null){
				MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
			}
			String apiKey = DCCommonUtil.getInstance().getDCApiKey();
			// With no key, both UI flags are cleared so no stale message shows. Returning here
			// still runs the finally block but skips the mail statistics log at the end.
			if(apiKey == null){
				logger.log(Level.INFO, "UEM API Key not configured");
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SHOW_DC_SECURITY_UPDATE_MSG", "DESKTOPCENTRAL", "false");
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DC_EOS_MSG", "DESKTOPCENTRAL", "0");
				return;
			}
			try{
	           Criteria httpsCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"CALL_HTTPS_API", 0);
	           Criteria showHttpsMsgCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"SHOW_HTTPS_ENFORCED_MSG", 0);
	           // One query fetches both parameters, and each row is then picked out of the result
	           // by its own criteria.
	           DataObject gcDO = DataAccessUtil.getInstance().get("GlobalConfig", httpsCri.or(showHttpsMsgCri));
	           Row httpsRow = gcDO.getRow("GlobalConfig", httpsCri);
	           String httpsVar = (String) httpsRow.get("PARAMVALUE");
	           // The migration is attempted only while CALL_HTTPS_API is "true". A successful
	           // switch sets it to "false", so later runs skip this block.
	           if("true".equals(httpsVar)){
	        	   Row showHttpsMsgRow = gcDO.getRow("GlobalConfig", showHttpsMsgCri);
	        	   JSONObject dcAppJSON = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
	        	   if(dcAppJSON != null){
		        	   String proto = dcAppJSON.get("protocol").toString();
		        	   // Only an integration still on http is moved. For any other protocol the
		        	   // two rows are written back unchanged below.
		        	   if(apiKey != null && !"".equals(apiKey) && "http".equalsIgnoreCase(proto)){
		        		   try{
			        		   String response = DCAPIChannel.getInstance().getHttpsResponse(apiKey);
								if(response != null){
									JSONObject responseJSON = new JSONObject(response);
									if(responseJSON.has("serverHTTPSPort")){
										// Parsed only so that a non-numeric port throws.
										// NumberFormatException is not caught by the JSONException
										// handler, so the outer handler logs it and neither row is
										// written.
										Long.parseLong(responseJSON.optString("serverHTTPSPort"));
										// Builds a save payload holding only the request_params
										// and auth_details of the "Basic" action of the "UEM
										// Products" service, plus the action id.
										JSONObject action =
												IntegrationUtil.getInstance().getFullActionDetails(IntegrationUtil.getInstance().getActionID("Basic", IntegrationUtil.getInstance().getServiceID("UEM Products")));
										JSONObject request_configs = action.getJSONObject("request_configs");
										JSONObject new_request_configs = new JSONObject();
										new_request_configs.put("request_params", request_configs.getJSONObject("request_params"));
										new_request_configs.put("auth_details", request_configs.getJSONObject("auth_details"));
										JSONObject newAction = new JSONObject();
										URL url = new URL(action.getJSONObject("request_configs").getJSONObject("request_params").getString("url"));
										action.getJSONObject("request_configs").getJSONObject("request_params").put("url", "https://"+ SecurityUtil.getInstance().removeURLCharacters(url.getHost())+":"+responseJSON.optString("serverHTTPSPort"));
										newAction.put("request_configs", new_request_configs);
										newAction.put("id", action.getLong("id"));
										JSONObject inputData = new JSONObject();
										inputData.put("actions", new JSONArray().put(newAction));
										inputData.put("name", "UEM Products");
										// The new port is also stored in the DC configuration used
										// by UI operations, so it matches the saved service
										// details.
										DCBundlingUtil.overRideDCConfigurationForUIOperation("PORT", responseJSON.optString("serverHTTPSPort"));
										IntegrationUtil.getInstance().saveServiceDetails(inputData, IntegrationUtil.getInstance().getServiceID("UEM Products"));
										logger.log(Level.INFO, "updating the DC server settings to port "+responseJSON.optString("serverHTTPSPort")+" and https protocol.");
										// These flag changes are in memory only until the
										// updateRow and update calls after this block.
										showHttpsMsgRow.set("PARAMVALUE", "true");
										httpsRow.set("PARAMVALUE", "false");
									}
								}else{
									logger.log(Level.INFO, "response for https enforcement api was Null");
								}
							} catch (JSONException ex) {
								ex.printStackTrace();
								String validateStatus = null;
								JSONObject action =
										IntegrationUtil.getInstance().getFullActionDetails(IntegrationUtil.getInstance().getActionID("Basic", IntegrationUtil.getInstance().getServiceID("UEM Products")));
								JSONObject request_configs = action.getJSONObject("request_configs");
								JSONObject new_request_configs = new JSONObject();
								new_request_configs.put("request_params", request_configs.getJSONObject("request_params"));
								new_request_configs.put("auth_details", request_configs.getJSONObject("auth_details"));
								JSONObject newAction = new JSONObject();
								URL url = new URL(action.getJSONObject("request_configs").getJSONObject("request_params").getString("url") );
								//Fall back to the default HTTPS port
								action.getJSONObject("request_configs").getJSONObject("request_params").put("url", "https://"+ SecurityUtil.getInstance().removeURLCharacters(url.getHost())+":"+8383);
								newAction.put("request_configs", new_request_configs);
								newAction.put("id", action.getLong("id"));
								JSONObject inputData = new JSONObject();
								inputData.put("actions", new JSONArray().put(newAction));
								inputData.put("name", "UEM Products");
								DCBundlingUtil.overRideDCConfigurationForUIOperation("PORT", "8383");
								IntegrationUtil.getInstance().saveServiceDetails(inputData, IntegrationUtil.getInstance().getServiceID("UEM Products"));
								logger.log(Level.INFO, "updating the DC server settings to port "+8383+" and https protocol");
								showHttpsMsgRow.set("PARAMVALUE", "true");
								httpsRow.set("PARAMVALUE", "false");
							}
		        	   }
						// Runs whether or not the flags were changed above, so both rows are
						// always written once the protocol check is reached.
						gcDO.updateRow(showHttpsMsgRow);
						gcDO.updateRow(httpsRow);
						ResourcesUtil.getInstance().update(gcDO);
	        	   }
	           }
		  }catch(Exception e){
			  logger.log(Level.INFO, "Error in getting https enforcement details :: "+e.getMessage());
			  e.printStackTrace();
		  }
			// A null result is taken to mean the UEM service is down. The flags are cleared and
			// the method returns, skipping every later step except the finally block.
			JSONObject productMeta = DCAPIChannel.getInstance().getProductMeta(apiKey);
			if(productMeta==null){
				//UEM service is down.
				UEMMetaDataUtil.notifyUEMServiceDown(false);
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SHOW_DC_SECURITY_UPDATE_MSG", "DESKTOPCENTRAL", "false");
				GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("DC_EOS_MSG", "DESKTOPCENTRAL", "0");
		    	return;
			}else{
				try{
					//UEM Service is Up.
					UEMMetaDataUtil.notifyUEMServiceUp();
					String productName = null;
					// The product code is turned into a display name through PRODUCT_CODE_TO_NAME.
					// An unknown code gives a null name.
					String productCode = productMeta.optString("productCode");
					if(productCode != null){
						productName = (String) IntegrationUtil.PRODUCT_CODE_TO_NAME.get(productCode);
					}
					UEMMetaDataUtil.setProductName(productName);
					// A missing or non-numeric build number throws here. The catch below then
					// skips the compatibility check and the edition update.
					UEMMetaDataUtil.setBuildNumber(Integer.parseInt(productMeta.optString("buildNumber")));
					DCCommonUtil.getInstance().checkDCBuildCompatability(productMeta);
					UEMMetaDataUtil.setProductEdition(productMeta.optString("productEdition"));
				}catch(Exception e){
					logger.log(Level.INFO, "Error while setting meta data : "+e.getMessage());
				}
			}
			try{
				Criteria upgMsgCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"DC_PATCH_URL", 0);
		        Criteria showUpgMsgCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"SHOW_DC_SECURITY_UPDATE_MSG", 0);

		        DataObject gcDO = DataAccessUtil.getInstance().get("GlobalConfig", upgMsgCri.or(showUpgMsgCri));
		        Row showUpgMsgRow = gcDO.getRow("GlobalConfig", showUpgMsgCri);
		        
		        // The EOS row is read in its own query, filtered by both parameter and category,
		        // so it is saved apart from the upgrade rows.
		        Criteria showEOSCri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"DC_EOS_MSG", 0);
		        showEOSCri = showEOSCri.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"DESKTOPCENTRAL", 0));
		        DataObject eosDO = DataAccessUtil.getInstance().get("GlobalConfig", showEOSCri);
		        Row showEOSMsgRow = eosDO.getRow("GlobalConfig", showEOSCri);
	            try {
					JSONObject eosJSON = DCAPIChannel.getInstance().getDCEOSMessage(DCBundlingUtil.getDCAPIKey());
					if(eosJSON != null && eosJSON.has("eosState") && eosJSON.has("eosVHMsgHtml") ){
						String eosState = eosJSON.get("eosState").toString();
						String eosVHMsgHtml = eosJSON.getString("eosVHMsgHtml");
						// An eosState of "0" means no message is needed. Otherwise the list tags
						// are stripped and "Your" is replaced by the integrated product name. For
						// example, "<ul><li>Your X</li></ul>" becomes " P X", where P is that
						// name.
						if("0".equals(eosState)){
							//Product EOS message not needed
							showEOSMsgRow.set("PARAMVALUE", "0");
						}else{
							String prodName = DCBundlingUtil.getInstance().getIntegProdName();
							eosVHMsgHtml = eosVHMsgHtml.replace("<li>", " ");
							eosVHMsgHtml = eosVHMsgHtml.replace("</li>", "");
							eosVHMsgHtml = eosVHMsgHtml.replace("<ul>", "");
							eosVHMsgHtml = eosVHMsgHtml.replace("</ul>", "");
							eosVHMsgHtml = eosVHMsgHtml.replace("Your", prodName);

							showEOSMsgRow.set("PARAMVALUE", eosVHMsgHtml);
						}
					}else{
						//No EOS details returned
						showEOSMsgRow.set("PARAMVALUE", "0");
					}
					eosDO.updateRow(showEOSMsgRow);
					ResourcesUtil.getInstance().update(eosDO);
				} catch (Exception e) {
					logger.log(Level.INFO, "Error in SETTING DC EOS :: "+e.getMessage());
					e.printStackTrace();
					//EOS message is to be disabled in case of exception
					showEOSMsgRow.set("PARAMVALUE", "0");
					eosDO.updateRow(showEOSMsgRow);
					ResourcesUtil.getInstance().update(eosDO);
				}
	            
				JSONObject responseJSON = DCAPIChannel.getInstance().getDCUpgradeMessage(DCBundlingUtil.getDCAPIKey());
				// Only a display message containing "Security" counts as a security update. Its
				// url is saved into DC_PATCH_URL.
				if(responseJSON != null && responseJSON.has("displayMsg") && responseJSON.getString("displayMsg").contains("Security")){
					logger.log(Level.INFO,"Security update available");
					Row upgMsgRow = gcDO.getRow("GlobalConfig", upgMsgCri);
					upgMsgRow.set("PARAMVALUE", responseJSON.getString("url"));
					gcDO.updateRow(upgMsgRow);
					DataAccessUtil.getInstance().update(gcDO);
					// The user preference is reset only when the flag goes from "false" to shown,
					// not on every run while it is already shown.
					String showMsgVar = (String) showUpgMsgRow.get("PARAMVALUE");
					if("false".equals(showMsgVar)){
						DCBundlingUtil.getInstance().resetDCUserPref("DC_UPGRADE_MSG_PREFERENCE");
					}
					showUpgMsgRow.set("PARAMVALUE", "true");
				}
				else{
					logger.log(Level.INFO,"Upgrade message not required");
					// Any other response, including null, hides the security update message.
					showUpgMsgRow.set("PARAMVALUE", "false");
				}
				gcDO.updateRow(showUpgMsgRow);
				ResourcesUtil.getInstance().update(gcDO);
			}
			catch(Exception e){
				logger.log(Level.INFO,"Error in Upgrade message code");
				e.printStackTrace();
			}
			try{
				boolean isDefaultCred = false;
				// The reset prompt is enabled only when the metadata reports that the default
				// credentials are still active. Otherwise it is stored as "false".
				if(productMeta!=null && productMeta.has("isDefaultCredActive") && productMeta.getBoolean("isDefaultCredActive")){
					isDefaultCred = true;
				}
				DCBundlingUtil.getInstance().setDCParameter("SHOW_PWD_RESET_MSG", String.valueOf(isDefaultCred));
			}catch(Exception e){
				e.printStackTrace();
			}
			try{
				//Check whether the schedule scan is changed from UEM 
				JSONObject uemSchedFromUem = DCAPIChannel.getInstance().getScheduleInfo();
				// The local schedule is synced only when UEM returns a taskID. Errors here are
				// logged without a stack trace.
				if(uemSchedFromUem!=null && uemSchedFromUem.has("taskID")){
					Long taskID = uemSchedFromUem.getLong("taskID");
					UEMScheduleScanUtil.synchScheduleInstanceWithUEM(taskID);
				}
			}catch(Exception e){
				logger.log(Level.INFO, "Error while synching uem schedule");
			}
			
			try{
				//Log the mail sender statistics of the current helpdesk
				SenderStatistics.logStats(MDHThreadLocal.getHelpdesk());
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Restores the caller's helpdesk context even after an early return or an exception.
			MDHThreadLocal.setHelpdeskId(currHelpdeskId);
		}
		// Reached only when the try block ends without one of the early returns above.
		MailUtilities.getInstance().logSendingStats();
	}

	@Override
	public void stopTask() throws TaskExecutionException {
	}

}
