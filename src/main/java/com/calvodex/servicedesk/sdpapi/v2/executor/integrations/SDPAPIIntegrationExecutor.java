/*
 * Handles version-2 API requests for integration services and their actions: listing, adding,
 * updating and deleting them, and running an action. performOperation sends the execute_actions
 * entity to executeActionHandler and, for administrators only, every other entity to
 * integrationHandler. integrationHandler branches first on the operation name and then on whether
 * the URL names a service or an action under a service. For services named in
 * testConnectionServiceList it tests the connection before saving credentials, and turns the
 * resulting status, or an exception from the test, into a status message. Results are never
 * returned: both handlers write output JSON and operation statuses into the shared apiForm, and
 * validation failures are thrown as exceptions built by messageUtil.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.integrations;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance works on the one SDPAPIForm passed to its constructor. The static tables below are
 * filled once when the class loads and are shared by every instance.
 */
public class SDPAPIIntegrationExecutor extends SDPAPIV2ModuleExecutor{

    private static Logger logger = Logger.getLogger(SDPAPIIntegrationExecutor.class.getName());

    /**
     * Maps each field name to its type and is handed out by getFieldTypeMap. OBJECT entries hold
     * nested JSON such as actions, configuration and globalConfig. The map is public, static and
     * mutable, so a change here affects every request.
     */
    public static Map attributeToType = new HashMap();
    /**
     * Returned by getDefaultFields. All five names are also keys in attributeToType.
     */
    public static String[] defaultFields = {"id", "name", "description", "actions", "configuration"};

    /**
     * Service names that must pass IntegrationUtil.testConnection before their details are saved.
     * Names not listed are treated as success without a test; in the action-add path this happens
     * only once a server URL has been parsed. Matching uses ArrayList.contains, so it is exact and
     * case-sensitive.
     */
    public static ArrayList testConnectionServiceList = new ArrayList();

    static {
        attributeToType.put("id", "Integer");
        attributeToType.put("name", "String");
        attributeToType.put("description", "String");
        attributeToType.put("actions", SDPAPIFieldTypeConstants.OBJECT);
        // These three keys repeat ones set just above with the same types. HashMap keeps one entry
        // per key, so the map ends with nine entries.
        attributeToType.put("id", "Integer");
        attributeToType.put("name", "String");
        attributeToType.put("description", "String");
        attributeToType.put("request_configs", SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put("response_configs", SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put("isEnabled", "Boolean");
        attributeToType.put("configuration", SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put("globalConfig", SDPAPIFieldTypeConstants.OBJECT);
        // Order in this list has no effect; callers only test membership.
        testConnectionServiceList.add("UEM Products");
        testConnectionServiceList.add("Mobile Device Manager Plus");
        testConnectionServiceList.add("Password Manager Pro");
        testConnectionServiceList.add("ADManager Plus");
        testConnectionServiceList.add("ADSelfService Plus");
        testConnectionServiceList.add("OpManager");
    }

    public SDPAPIIntegrationExecutor(SDPAPIForm apiForm) {
        super(apiForm);
    }

    /**
     * Always returns null. Callers get their results from the output and status entries that the
     * handlers add to apiForm.
     */
    public Object performOperation() throws SDPAPIException, Exception {
        String entity = this.apiForm.getEntity();
        // The entity is checked before the role, so action execution is routed without the SDAdmin
        // or organization-admin check that every other entity must pass here.
        if (entity.equals("execute_actions")) {
            executeActionHandler();
        } else if ((ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) || (MDHSettings.getInstance().isOrganizationAdmin())) {
            integrationHandler();
        } else {
            // Any non-execute request from a user with neither role stops here with an
            // authorization error, before apiForm input is read.
            throw this.messageUtil.constructSDException("sdp.common.operation.autherror");
        }
        return null;
    }

    @Override
    public String[] getDefaultFields() throws Exception {
        return defaultFields;
    }

    @Override
    public Map getFieldTypeMap() throws Exception {
        return attributeToType;
    }

    /**
     * Returns normally when IntegrationUtil knows the service. Otherwise it logs at INFO and
     * throws a not-found exception whose single message parameter is the ID in text form.
     */
    private void checkServiceIDExistence(Long serviceID) throws Exception {
        if (!IntegrationUtil.getInstance().hasService(serviceID)) {
            logger.log(Level.INFO,"The service with ID [{0}] does not exist in the application." , serviceID);
            List paramsList = new LinkedList();
            paramsList.add(serviceID.toString());
            throw this.messageUtil.constructSDException("sdp.apiv2.integrations.serviceid.notfound", paramsList);
        }
    }

    /**
     * Same pattern as the service check, for action IDs, using the actionid not-found message key.
     */
    private void checkActionIDExistence(Long actionID) throws Exception {
        if (!IntegrationUtil.getInstance().hasServiceAction(actionID)) {
            logger.log(Level.INFO,"The action with ID [{0}] does not exist in the application." , actionID);
            List paramsList = new LinkedList();
            paramsList.add(actionID.toString());
            throw this.messageUtil.constructSDException("sdp.apiv2.integrations.actionid.notfound", paramsList);
        }
    }

    /**
     * Checks in a fixed order. The action must exist, or a not-found error is thrown. Then it must
     * be among the IDs listed for the service, or a conflict error is thrown with the action ID
     * and then the service ID as parameters. Because existence is checked first, an unknown action
     * never produces the conflict message. contains compares Long values with equals, so boxed IDs
     * match by value.
     */
    private void checkServiceActionAssociation(Long serviceID, Long actionID) throws Exception {
        checkActionIDExistence(actionID);
        ArrayList allActionIDs = IntegrationUtil.getInstance().getAllActionIDsInAService(serviceID);
        if (!allActionIDs.contains(actionID)) {
            logger.log(Level.INFO,"The action with ID [{0}] does not belong to the mentioned Service with ID [{1}]", new Object[]{actionID, serviceID});
            List paramsList = new LinkedList();
            paramsList.add(actionID.toString());
            paramsList.add(serviceID.toString());
            throw this.messageUtil.constructSDException("sdp.apiv2.integrations.actionservice.conflict", paramsList);
        }
    }

    /**
     * Dispatches on the operation name (add, update, GET or GET_ALL, delete) and then on the URL
     * shape. Entity integrations with no parent addresses services; entity actions under parent
     * integrations addresses one service's actions. A sophisticated operation is rejected as an
     * invalid URL. An operation name matching none of the four branches returns with no output or
     * status.
     */
    public void integrationHandler() throws Exception {
        logger.log(Level.FINE,"integrationHandler");
        String operation = this.apiForm.getOperationName();
        String entity = this.apiForm.getEntity();
        String parentEntity = this.apiForm.getParentEntity();
        String sOp = this.apiForm.getSophisticatedOperation();
        Long entityID = this.apiForm.getEntityID();
        Long parentEntityID = this.apiForm.getParentEntityID();
        // Shared by the whole call: each branch appends the localized services label before
        // building its message, and the bridge calls receive this same list.
        List paramsList = new LinkedList();
        if (sOp == null) {
            if ("add".equals(operation)) {
                // Most branches below use only the first element of this array. The action add for
                // the bridge-handled service passes the whole array on.
                JSONArray inputArray = this.apiForm.getEntityInputArray();
                JSONObject outputJson = new JSONObject();
                // Adding a service needs the collection URL, with no parent and no ID. Because
                // entityID is null in this branch, the later saveServiceDetails call that passes
                // entityID also passes null.
                if ((entity.equals("integrations")) && (parentEntity == null) && (entityID == null)) {
                    JSONObject inputJson = inputArray.getJSONObject(0);
                    // Runs in addservice mode before any field is read or saved, so an exception
                    // from it ends the request before any connection test or write.
                    IntegrationUtil.getInstance().parseInputJson(inputArray, "addservice");
                    // Three cases. The first name compared here, with at least one action, goes to
                    // the bridge's testConnectionAndSyncMenus with Boolean.FALSE. Any other
                    // service with at least one action is connection-tested first. A service with
                    // no actions is saved at once.
                    if ((inputJson.getString("name").equals("Site24x7 Integration")) && (inputJson.has("actions")) && (inputJson.getJSONArray("actions").length() > 0)) {
                        // The bridge implementation is loaded by class name at run time and built
                        // with its no-argument constructor. The same pattern repeats wherever
                        // sdpBridge is used, creating a new instance each time.
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        sdpBridge.testConnectionAndSyncMenus(Boolean.FALSE, inputJson, outputJson, paramsList, this.apiForm, this.messageUtil, entityID);
                    } else if ((inputJson.has("actions")) && (inputJson.getJSONArray("actions").length() > 0)) {
                        // Only the first action's request_configs supply connection data. In this
                        // shape, request_params holds server, port and protocol as separate
                        // values, and url_params holds api_key.
                        JSONObject action = inputJson.getJSONArray("actions").getJSONObject(0);
                        String apiKey = null;
                        String server = null;
                        Long port = null;
                        String protocol = null;
                        JSONObject requestConfigsObj = new JSONObject();
                        if (action.has("request_configs")) {
                            requestConfigsObj = action.getJSONObject("request_configs");
                            JSONObject requestParamsObj = new JSONObject();
                            JSONObject urlParamsObj = new JSONObject();
                            if (requestConfigsObj.has("request_params")) {
                                requestParamsObj = requestConfigsObj.getJSONObject("request_params");
                                if (requestParamsObj.has("server")) {
                                    server = requestParamsObj.getString("server");
                                }
                                if (requestParamsObj.has("port")) {
                                    // port arrives as a string and is parsed to Long. A value such
                                    // as 80a throws NumberFormatException, and nothing here
                                    // catches it.
                                    port = Long.parseLong(requestParamsObj.getString("port"));
                                }
                                if (requestParamsObj.has("protocol")) {
                                    protocol = requestParamsObj.getString("protocol");
                                }
                            }
                            if (requestConfigsObj.has("url_params")) {
                                urlParamsObj = requestConfigsObj.getJSONObject("url_params");
                                if (urlParamsObj.has("api_key")) {
                                    apiKey = urlParamsObj.getString("api_key");
                                    // The key in the request is RSA-encrypted and is decrypted
                                    // before the connection test. A missing api_key leaves apiKey
                                    // null.
                                    apiKey = SecurityUtil.getInstance().decryptDataWithRSA(apiKey);
                                }
                            }
                        }
                        String name = inputJson.getString("name");
                        String uemProductName = null;
                        if (inputJson.has("globalConfig")) {
                            // Re-parsing the toString form accepts globalConfig either as a nested
                            // object or as a JSON string. Only the parameter UEM_product supplies
                            // a product name.
                            JSONObject gcObj = new JSONObject(inputJson.get("globalConfig").toString());
                            if ("UEM_product".equals(gcObj.getString("parameter"))) {
                                uemProductName = gcObj.getString("value");
                            }
                        }
                        if (uemProductName == null) {
                            // Falls back to the stored UEMPRODUCTS setting. No default is applied
                            // after this, so the name can stay null.
                            uemProductName = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
                        }
                        // Services outside testConnectionServiceList keep this value and are saved
                        // without a test.
                        String status ="success";
                        if (testConnectionServiceList.contains(name)) {
                            // The status chooses the branch below. success saves,
                            // incorrect_product reports a product-name mismatch, and any other
                            // value gets the generic update failure. No try block surrounds this
                            // call, so an exception from the test ends the request.
                            status = IntegrationUtil.getInstance().testConnection(name, server, port, protocol, apiKey, uemProductName);
                        }
                        logger.log(Level.INFO, "status : " + status);
                        if (status.equals("success")) {
                            // entityID is null here, so no existing service is targeted. The
                            // returned ID drives the read-back for the response, the log entry and
                            // the bot setup.
                            Long serviceID = IntegrationUtil.getInstance().saveServiceDetails(inputJson, entityID);
                            JSONObject integrations = new JSONObject();
                            // The empty JSONObject is replaced at once, so the response holds the
                            // stored data as read back, not the request body.
                            integrations = IntegrationUtil.getInstance().getFullServiceData(serviceID, true);
                            outputJson.put("integrations", integrations);
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("success", "api.added.success", paramsList));
                            // The name is taken from the stored data. When present, it drives the
                            // system log entry and, for the name compared case-insensitively
                            // below, bot command setup through the bridge.
                            String serviceName = integrations.has("name") ? integrations.getString("name") : null;
                            if (serviceName != null) {
                                // The final argument differs by operation in this class: 1 after
                                // an add, 2 after an update and 3 after a removal.
                                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", new StringBuilder().append(serviceName).append(" integration is added.").toString(), " ", 2, 1);
                                if (serviceName.equalsIgnoreCase("msTeams")) {
                                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                    sdpBridge.initBotCommands(serviceID);
                                }
                            }
                        } else if ("incorrect_product".equals(status)) {
                            // Nothing is saved and the services label is not added for this
                            // message.
                            this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "api.associatedapplications.update.prodname.failure"));
                        } else {
                            // Reached for failure and for any other status the test may return;
                            // nothing has been saved.
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));
                        }
                    } else {
                        // Without actions there is nothing to test, so the service is saved
                        // directly with a null ID.
                        Long serviceID = IntegrationUtil.getInstance().saveServiceDetails(inputJson, null);
                        JSONObject integrations = IntegrationUtil.getInstance().getFullServiceData(serviceID, true);
                        outputJson.put("integrations", integrations);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                        this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("success", "api.added.success", paramsList));
                        String serviceName = integrations.has("name") ? integrations.getString("name") : null;
                        if (serviceName != null) {
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", new StringBuilder().append(serviceName).append(" integration is added.").toString(), " ", 2, 1);
                            if (serviceName.equalsIgnoreCase("msTeams")) {
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                sdpBridge.initBotCommands(serviceID);
                            }
                        }
                        // Reached for the bridge-handled name only when it has no actions, since
                        // the first branch took it otherwise. isEnabled is stored as its string
                        // form in global config and recorded in history; for example, isEnabled
                        // false gives the history key status_disabled_edit.
                        if ((inputJson.getString("name").equals("Site24x7 Integration")) && (inputJson.has("isEnabled"))) {
                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("SITE24X7_TECH_MENU", "SITE24x7", inputJson.get("isEnabled").toString());
                            IntegrationUtil.getInstance().addHistory(new StringBuilder().append("status_").append(inputJson.getBoolean("isEnabled") ? "enabled_" : "disabled_").append("edit").toString(), serviceName, serviceID);
                        }
                    }
                } else {
                    // Any other add must address actions under integrations with no action ID;
                    // anything else is an invalid URL. The service must exist before the input is
                    // parsed.
                    if ((parentEntity == null) || (!parentEntity.equals("integrations")) || (!entity.equals("actions")) || (entityID != null)) {
                        throw this.messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                    }
                    checkServiceIDExistence(parentEntityID);
                    IntegrationUtil.getInstance().parseInputJson(inputArray, "addaction");
                    JSONObject inputJson = inputArray.getJSONObject(0);
                    // Supplies the stored service name used to route this request and, later, for
                    // the plain history entry.
                    JSONObject serviceDetails = IntegrationUtil.getInstance().getServiceDetails(parentEntityID);
                    if (serviceDetails.getString("name").equals("Site24x7 Integration")) {
                        // The bridge takes the service input shape, so the whole action array is
                        // wrapped under an actions key instead of passing only its first element.
                        JSONObject input = new JSONObject().put("actions", inputArray);
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        sdpBridge.testConnectionAndSyncMenus(Boolean.FALSE, input, outputJson, paramsList, this.apiForm, this.messageUtil, parentEntityID);
                    } else {
                        // perAction and inputJson are both getJSONObject(0) of the same array, so
                        // they are the same object. The edits to inputJson in the MDMP copy below
                        // therefore also change perAction, after it has been saved.
                        JSONObject perAction = inputArray.getJSONObject(0);
                        String apiKey = null;
                        String server = null;
                        Long port = null;
                        String protocol = null;
                        // The name comes from the stored service, not from the request body, and
                        // is what gets matched against testConnectionServiceList.
                        String name = IntegrationUtil.getInstance().getIntegrationServiceName(parentEntityID);
                        // An empty status matches none of the branches below. It only changes once
                        // a server has been parsed, so an action without request_params.url is
                        // neither tested nor saved.
                        String status = "";
                        JSONObject actionObject = perAction;
                        if (actionObject.has("request_configs")) {
                            JSONObject reqConfigs = actionObject.getJSONObject("request_configs");
                            if (reqConfigs.has("auth_details")) {
                                JSONObject authDetails = reqConfigs.getJSONObject("auth_details");
                                // A JSON null accesstoken prints as the text null, so both a
                                // missing and a null token fall back to the key already stored for
                                // this service. A real token is RSA-decrypted. Without
                                // auth_details, apiKey stays null.
                                if ((authDetails.has("accesstoken")) && (!"null".equals(authDetails.get("accesstoken").toString()))) {
                                    apiKey = SecurityUtil.getInstance().decryptDataWithRSA(authDetails.getString("accesstoken"));
                                } else {
                                    apiKey = IntegrationUtil.getInstance().getApiKey(parentEntityID);
                                }
                            }
                            if (reqConfigs.has("request_params")) {
                                JSONObject requestParams = reqConfigs.getJSONObject("request_params");
                                if (requestParams.has("url")) {
                                    // Here the server data comes from one URL, unlike the
                                    // add-service shape. For example, scheme https, host h and
                                    // port 8443 give protocol https, server h and port 8443. With
                                    // no port in the URL, getPort returns -1, so port becomes -1
                                    // rather than null. A malformed URL throws outside the try
                                    // block below and ends the request.
                                    URL url = new URL(requestParams.getString("url"));
                                    port = new Long(url.getPort());
                                    server = url.getHost();
                                    protocol = url.getProtocol();
                                }
                            }
                        }
                        String uemProductName = null;
                        if (server != null) {
                            try {
                                // The product name comes from the top-level API input rather than
                                // the action element. If it is absent, the stored setting is used;
                                // if that is also null, the fixed default name is used, so this
                                // path never passes a null product.
                                if (this.apiForm.getAPIInputData().has("globalConfig")) {
                                    JSONObject gcObj = new JSONObject(this.apiForm.getAPIInputData().get("globalConfig").toString());
                                    if ("UEM_product".equals(gcObj.getString("parameter"))) {
                                        uemProductName = gcObj.getString("value");
                                    }
                                }
                                if (uemProductName == null) {
                                    uemProductName = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
                                    if (uemProductName == null) {
                                        uemProductName = "Endpoint Central";
                                    }
                                }
                                // A name outside the list counts as success once a server is
                                // known; no test runs.
                                if (testConnectionServiceList.contains(name)) {
                                    status = IntegrationUtil.getInstance().testConnection(name, server, port, protocol, apiKey, uemProductName);
                                } else {
                                    status ="success";
                                }
                                logger.log(Level.INFO,"status : " + status);
                            } catch (Exception e) {
                                logger.log(Level.FINE,"Exception occured while checking the server connection\n" + e.getMessage());
                                // TLS problems are told apart by text. A message containing PKIX
                                // or Unrecognized SSL message, or an exception class whose name
                                // ends with SSLHandshakeException, gives Failure-HTTPS; anything
                                // else gives failure. String.valueOf turns a null message into the
                                // text null, so indexOf never runs on null.
                                if ((String.valueOf(e.getMessage()).indexOf("PKIX") < 0) && (!e.getClass().getCanonicalName().endsWith("SSLHandshakeException")) && (String.valueOf(e.getMessage()).indexOf("Unrecognized SSL message") < 0)) {
                                    status = "failure";
                                } else {
                                    status = "Failure-HTTPS";
                                }
                            }

                        }
                        if (status.equals("success")) {
                            // The action is stored first, before menus or UEM settings change. The
                            // third argument is null here, whereas the update-action path passes
                            // the existing action ID.
                            Long actionID = IntegrationUtil.getInstance().saveServiceActionDetails(perAction, parentEntityID, null);
                            // All three values come from the same URL, so this holds whenever the
                            // action carried a URL and passed the check.
                            if ((port != null) && (protocol != null) && (server != null)) {
                                IntegrationUtil.getInstance().updateMenusForMEApp(parentEntityID, true);
                                if (name.equals("UEM Products")) {
                                    // Read before updateUEMProduct writes the new name, so the
                                    // history entry below can record both the previous and the new
                                    // product.
                                    String prevUEMProduct = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
                                    DCBundlingUtil.getInstance().markUEMProductAsRunning(uemProductName);
                                    IntegrationUtil.getInstance().updateUEMProduct(new JSONObject().put("parameter", "UEM_product").put("category", "UEMPRODUCTS").put("value", uemProductName));
                                    // On service-desk builds, the UEM action can be shared with
                                    // the MDMP service. With the default product name, the action
                                    // is copied to MDMP when MDMP is not yet integrated or
                                    // isDCMDMPSame is true. With any other product, an MDMP
                                    // service that is integrated and marked the same loses its
                                    // Basic action, and IS_DC_MDMP_SAME is set to false.
                                    if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                                        boolean isMDMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Mobile Device Manager Plus");
                                        Long mdmpServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Mobile Device Manager Plus");
                                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                        boolean isDCMDMPSame = sdpBridge.isDCMDMPSame();
                                        if (uemProductName.equals("Endpoint Central")) {
                                            if (((!isMDMPIntegrated) || (isDCMDMPSame)) && (mdmpServiceID != null)) {
                                                JSONObject mdmpServiceDetails = IntegrationUtil.getInstance().getServiceDetails(mdmpServiceID);
                                                if (!mdmpServiceDetails.has("actions")) {
                                                    mdmpServiceDetails.put("actions", new JSONArray());
                                                }
                                                // The copy gets a fixed description and, in place of
                                                // its own ID, the ID of the MDMP action with the
                                                // same name, looked up with the action's name.
                                                inputJson.put("description", "Authentication Info for Mobile Device Manager Plus");
                                                inputJson.remove("id");
                                                Long mdmActionId = IntegrationUtil.getInstance().getActionID(inputJson.getString("name"), mdmpServiceID);
                                                inputJson.put("id", mdmActionId);
                                                // This only changes mdmpServiceDetails in memory.
                                                // The save below uses inputJson directly, unlike the
                                                // service-update path, which saves the whole MDMP
                                                // details.
                                                mdmpServiceDetails.getJSONArray("actions").put(0, inputJson);
                                                IntegrationUtil.getInstance().saveServiceActionDetails(inputJson, mdmpServiceID, null);
                                                IntegrationUtil.getInstance().updateMenusForMEApp(mdmpServiceID, true);
                                                sdpBridge.updateDCMDMPSameParam();
                                            }
                                        } else if ((mdmpServiceID != null) && (isMDMPIntegrated) && (isDCMDMPSame)) {
                                            Long mdmActionID = IntegrationUtil.getInstance().getActionID("Basic", mdmpServiceID);
                                            IntegrationUtil.getInstance().deleteServiceAction(mdmActionID);
                                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_DC_MDMP_SAME", "MOBILEDEVICEMANAGERPLUS", "false");
                                        }
                                    }
                                    // Records old and new product names for the UEM service. Other
                                    // services get a plain edit entry further down instead.
                                    IntegrationUtil.getInstance().addHistory("edit", name, prevUEMProduct, uemProductName, parentEntityID);
                                }
                                // On service-desk builds, saving a URL for the MDMP service itself
                                // also refreshes the flag through updateDCMDMPSameParam.
                                if ((ServiceDeskUtil.getInstance().isServiceDeskBuild()) && (IntegrationUtil.getInstance().getIntegrationServiceName(parentEntityID).equals("Mobile Device Manager Plus"))) {
                                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                    sdpBridge.updateDCMDMPSameParam();
                                }
                            }
                            JSONObject integrations = new JSONObject();
                            // The response returns the action as read back under the actions key,
                            // not the whole service.
                            integrations = IntegrationUtil.getInstance().getServiceActionDetails(actionID, true);
                            outputJson.put("actions", integrations);
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            if (!"UEM Products".equals(name)) {
                                IntegrationUtil.getInstance().addHistory("edit", serviceDetails.getString("name"), parentEntityID);
                            }
                            // A UEM action with a server is still saved when the DC build is
                            // incompatible. In that case the DC status is set to unsupported and
                            // the status type becomes failure-incompatible, with the success
                            // message key.
                            if ((server != null) && (IntegrationUtil.getInstance().getIntegrationServiceName(parentEntityID).equals("UEM Products")) && (!DCCommonUtil.getInstance().checkDCBuildCompatability())) {
                                DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_SDP_UNSUPPORTED_VERSION);
                                this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("failure-incompatible", "api.updated.success", paramsList));
                            } else {
                                this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                            }
                            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(parentEntityID);
                            if (serviceName != null) {
                                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", new StringBuilder().append(serviceName).append(" integration is updated.").toString(), " ", 2, 2);
                            }
                        } else if ((server != null) && (status.equals("invalid_apikey"))) {
                            this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "sdp.admin.DCServerSettingsAction.apifailure.message"));
                        } else if ((server != null) && (status.equals("invalid_mdmp_apikey"))) {
                            this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "mdm.api_key_invalid_error"));
                        } else if ((server != null) && (status.equals("Failure-HTTPS"))) {
                            // For the three names compared here, the message key is empty and the
                            // raw status is returned under ERROR_DETAILS.TYPE. The next two names
                            // have their own HTTPS message keys. Any other name gets the generic
                            // update failure.
                            if ((name.equals("UEM Products")) || (name.equals("ADSelfService Plus")) || (name.equals("OpManager"))) {
                                this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", ""));
                                this.apiForm.addOutput(new JSONObject().put("ERROR_DETAILS", new JSONObject().put("TYPE", status)));
                            } else if (name.equals("Mobile Device Manager Plus")) {
                                this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "mdm.https_error_msg"));
                            } else if (name.equals("Password Manager Pro")) {
                                this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "pmp.security.error"));
                            } else {
                                paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                                this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));
                            }
                        } else if ((server != null) && (status.equals("failure"))) {
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));
                        } else if ((server != null) && (status.equals("incorrect_product"))) {
                            logger.log(Level.INFO,"incorrect product");
                            this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "api.associatedapplications.update.prodname.failure"));
                        }
                    }
                }
                // Added even when only an error status was recorded; the error branches put
                // nothing into outputJson.
                this.apiForm.addOutput(outputJson);
            } else if ("update".equals(operation)) {
                JSONArray inputArray = this.apiForm.getEntityInputArray();
                JSONObject inputJson = inputArray.getJSONObject(0);
                JSONObject outputJson = new JSONObject();
                // Starts as success, so a service that is not connection-tested is saved without a
                // test.
                String status = "success";
                if ((entity.equals("integrations")) && (parentEntity == null)) {
                    // Updating a service needs its ID in the URL. A missing ID and an unknown ID
                    // each raise their own error before the input is parsed.
                    if (entityID == null) {
                        throw this.messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                    checkServiceIDExistence(entityID);
                    IntegrationUtil.getInstance().parseInputJson(inputArray, "updateservice");
                    // For the bridge-handled name, only the first key present is applied, in the
                    // order isEnabled, actions, globalConfig. status stays success, so a
                    // globalConfig in the input also reaches the block after this if-else.
                    if ((inputJson.has("name")) && (inputJson.getString("name").equals("Site24x7 Integration"))) {
                        if (inputJson.has("isEnabled")) {
                            GlobalConfigUtil.getInstance().updateGlobalConfigValue("SITE24X7_TECH_MENU", "SITE24x7", inputJson.get("isEnabled").toString());
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            // Example: isEnabled true gives the history key status_enabled_edit,
                            // recorded under this service ID.
                            IntegrationUtil.getInstance().addHistory(new StringBuilder().append("status_").append(inputJson.getBoolean("isEnabled") ? "enabled_" : "disabled_").append("edit").toString(), inputJson.getString("name"), entityID);
                            this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                        } else if (inputJson.has("actions")) {
                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                            sdpBridge.testConnectionAndSyncMenus(Boolean.TRUE, inputJson, outputJson, paramsList, this.apiForm, this.messageUtil, entityID);
                        } else if (inputJson.has("globalConfig")) {
                            JSONObject globalConfig = inputJson.getJSONObject("globalConfig");
                            // value can be any JSON type; its toString form is stored.
                            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(globalConfig.getString("parameter"), globalConfig.getString("category"), globalConfig.get("value").toString());
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                        }
                    } else {
                        String apiKey = null;
                        String server = null;
                        Long port = null;
                        String protocol = null;
                        // optString gives an empty string when name is absent, so a request
                        // without a name is never tested.
                        String name = inputJson.optString("name");
                        // A test needs both a listed name and a non-empty actions array. Otherwise
                        // status stays success and the service is saved untested.
                        if ((testConnectionServiceList.contains(name)) && (inputJson.has("actions") && inputJson.getJSONArray("actions").length() > 0)) {
                            JSONObject actionObject = inputJson.getJSONArray("actions").getJSONObject(0);
                            if (actionObject.has("request_configs")) {
                                JSONObject reqConfigs = actionObject.getJSONObject("request_configs");
                                if (reqConfigs.has("auth_details")) {
                                    JSONObject authDetails = reqConfigs.getJSONObject("auth_details");
                                    if ((authDetails.has("accesstoken")) && (!"null".equals(authDetails.get("accesstoken").toString()))) {
                                        apiKey = SecurityUtil.getInstance().decryptDataWithRSA(authDetails.getString("accesstoken"));
                                    } else {
                                        // With no usable token, the stored key is looked up
                                        // through getServiceID(name) by service name, not by the
                                        // entityID in the URL.
                                        apiKey = IntegrationUtil.getInstance().getApiKey(IntegrationUtil.getInstance().getServiceID(name));
                                    }
                                }
                                if (reqConfigs.has("request_params")) {
                                    JSONObject requestParams = reqConfigs.getJSONObject("request_params");
                                    if (requestParams.has("url")) {
                                        URL url = new URL(requestParams.getString("url"));
                                        port = new Long(url.getPort());
                                        server = url.getHost();
                                        protocol = url.getProtocol();
                                    }
                                }
                            }
                            if (server != null) {
                                try {
                                    String uemProductName = null;
                                    if (inputJson.has("globalConfig")) {
                                        JSONObject gcObj = new JSONObject(inputJson.get("globalConfig").toString());
                                        if ("UEM_product".equals(gcObj.getString("parameter"))) {
                                            uemProductName = gcObj.getString("value");
                                        }
                                    }
                                    if (uemProductName == null) {
                                        // No default product is applied here, so uemProductName
                                        // may reach testConnection as null.
                                        uemProductName = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
                                    }
                                    status = IntegrationUtil.getInstance().testConnection(name, server, port, protocol, apiKey, uemProductName);
                                    logger.log(Level.INFO,"status : " + status);
                                } catch (Exception e) {
                                    // Same split as in the action-add path: certificate or
                                    // handshake failures become Failure-HTTPS, and anything else
                                    // becomes failure.
                                    if ((String.valueOf(e.getMessage()).indexOf("PKIX") < 0) && (!e.getClass().getCanonicalName().endsWith("SSLHandshakeException")) && (String.valueOf(e.getMessage()).indexOf("Unrecognized SSL message") < 0)) {
                                        status = "failure";
                                    } else {
                                        status = "Failure-HTTPS";
                                    }
                                }

                            }
                        }
                        if (status.equals("success")) {
                            JSONObject configObject = null;
                            if (inputJson.has("name")) {
                                // configuration arrives as a JSON string and is parsed only for
                                // the name compared case-insensitively. If it contains
                                // supportGroupAction, the bridge maps support groups instead, and
                                // the service is not saved and gets no status here.
                                if ((inputJson.getString("name").equalsIgnoreCase("msTeams")) && (inputJson.has("configuration"))) {
                                    configObject = new JSONObject(inputJson.getString("configuration"));
                                }
                            }
                            if ((configObject != null) && (configObject.has("supportGroupAction"))) {
                                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                sdpBridge.mapSupportGroups("msTeams", configObject);
                            } else {
                                // entityID was checked above, so this call gets the existing
                                // service's ID. The returned ID drives every step below.
                                Long serviceID = IntegrationUtil.getInstance().saveServiceDetails(inputJson, entityID);
                                // True only when a tested action carried a URL, since server is
                                // parsed from nowhere else.
                                if ((port != null) && (protocol != null) && (server != null)) {
                                    IntegrationUtil.getInstance().updateMenusForMEApp(serviceID, true);
                                    if (IntegrationUtil.getInstance().getIntegrationServiceName(serviceID).equals("UEM Products")) {
                                        // updateUEMProduct runs only after this if-else, so the
                                        // stored value here is still the previous product. The new
                                        // one is globalConfig.value when given and stays the same
                                        // otherwise. Example: stored A and value B give history A
                                        // to B, and B is marked running.
                                        String uemProduct = GlobalConfigUtil.getInstance().getGlobalConfigValue("UEM_product", "UEMPRODUCTS");
                                        String prevUEMProduct = uemProduct;
                                        if (inputJson.has("globalConfig")) {
                                            JSONObject globalConfig = new JSONObject(inputJson.get("globalConfig").toString());
                                            uemProduct = globalConfig.getString("value");
                                        }
                                        IntegrationUtil.getInstance().addHistory("edit", name, prevUEMProduct, uemProduct, serviceID);
                                        DCBundlingUtil.getInstance().markUEMProductAsRunning(uemProduct);
                                        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                                            boolean isMDMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Mobile Device Manager Plus");
                                            Long mdmpServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Mobile Device Manager Plus");
                                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                            boolean isDCMDMPSame = sdpBridge.isDCMDMPSame();
                                            // Mirrors the action-add logic. The actions array
                                            // exists here because a server is only parsed from it,
                                            // so getJSONArray cannot fail.
                                            if (uemProduct.equals("Endpoint Central")) {
                                                if (((!isMDMPIntegrated) || (isDCMDMPSame)) && (mdmpServiceID != null)) {
                                                    JSONObject mdmpServiceDetails = IntegrationUtil.getInstance().getServiceDetails(mdmpServiceID);
                                                    if (!mdmpServiceDetails.has("actions")) {
                                                        mdmpServiceDetails.put("actions", new JSONArray());
                                                    }
                                                    JSONObject action = inputJson.getJSONArray("actions").getJSONObject(0);
                                                    action.put("description", "Authentication Info for Mobile Device Manager Plus");
                                                    action.remove("id");
                                                    Long mdmActionId = IntegrationUtil.getInstance().getActionID(action.getString("name"), mdmpServiceID);
                                                    action.put("id", mdmActionId);
                                                    // put(0, ...) replaces the first stored action or
                                                    // fills an empty array. Unlike the action-add path,
                                                    // the whole MDMP details, including this array, are
                                                    // saved through saveServiceDetails.
                                                    mdmpServiceDetails.getJSONArray("actions").put(0, action);
                                                    IntegrationUtil.getInstance().saveServiceDetails(mdmpServiceDetails, mdmpServiceID);
                                                    IntegrationUtil.getInstance().updateMenusForMEApp(mdmpServiceID, true);
                                                    sdpBridge.updateDCMDMPSameParam();
                                                }
                                            } else if ((mdmpServiceID != null) && (isMDMPIntegrated) && (isDCMDMPSame)) {
                                                Long mdmActionID = IntegrationUtil.getInstance().getActionID("Basic", mdmpServiceID);
                                                IntegrationUtil.getInstance().deleteServiceAction(mdmActionID);
                                                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_DC_MDMP_SAME", "MOBILEDEVICEMANAGERPLUS", "false");
                                            }
                                        }
                                    }
                                    if ((ServiceDeskUtil.getInstance().isServiceDeskBuild()) && (IntegrationUtil.getInstance().getIntegrationServiceName(serviceID).equals("Mobile Device Manager Plus"))) {
                                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                                        sdpBridge.updateDCMDMPSameParam();
                                    }
                                }
                                // For the name compared here, a globalConfig parameter adds a
                                // history entry. optBoolean reads a missing or non-boolean value
                                // as false. Example: ADSSP_PLUGIN_REQ with value true gives
                                // req_status_enabled_edit.
                                if (("ADSelfService Plus".equals(name)) && (inputJson.has("globalConfig"))) {
                                    JSONObject globalConfig = new JSONObject(inputJson.get("globalConfig").toString());
                                    String parameter = globalConfig.optString("parameter");
                                    boolean value = globalConfig.optBoolean("value");
                                    if ("ADSSP_PLUGIN_TECH".equals(parameter)) {
                                        IntegrationUtil.getInstance().addHistory(new StringBuilder().append("tech_status_").append(value ? "enabled" : "disabled").append("_").append("edit").toString(), name, serviceID);
                                    } else if ("ADSSP_PLUGIN_REQ".equals(parameter)) {
                                        IntegrationUtil.getInstance().addHistory(new StringBuilder().append("req_status_").append(value ? "enabled" : "disabled").append("_").append("edit").toString(), name, serviceID);
                                    }
                                }
                                JSONObject integrations = new JSONObject();
                                // The response holds the stored service as read back after all
                                // updates above.
                                integrations = IntegrationUtil.getInstance().getFullServiceData(serviceID, true);
                                outputJson.put("integrations", integrations);
                                paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                                // Same incompatible-build handling as in the action-add path: the
                                // service is saved, but the status type becomes
                                // failure-incompatible.
                                if ((server != null) && (IntegrationUtil.getInstance().getIntegrationServiceName(serviceID).equals("UEM Products")) && (!DCCommonUtil.getInstance().checkDCBuildCompatability())) {
                                    DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_SDP_UNSUPPORTED_VERSION);
                                    this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("failure-incompatible", "api.updated.success", paramsList));
                                } else {
                                    this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                                }
                                String serviceName = integrations.has("name") ? integrations.getString("name") : null;
                                if (serviceName != null) {
                                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", new StringBuilder().append(serviceName).append(" integration is updated.").toString(), " ", 2, 2);
                                }
                            }
                        } else if ((server != null) && (status.equals("invalid_apikey"))) {
                            this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "sdp.admin.DCServerSettingsAction.apifailure.message"));
                        } else if ((server != null) && (status.equals("invalid_mdmp_apikey"))) {
                            this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "mdm.api_key_invalid_error"));
                        } else if ((server != null) && (status.equals("Failure-HTTPS"))) {
                            if ((name.equals("UEM Products")) || (name.equals("ADSelfService Plus")) || (name.equals("OpManager"))) {
                                this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", ""));
                                this.apiForm.addOutput(new JSONObject().put("ERROR_DETAILS", new JSONObject().put("TYPE", status)));
                            } else if (name.equals("Mobile Device Manager Plus")) {
                                this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "mdm.https_error_msg"));
                            } else if (name.equals("Password Manager Pro")) {
                                this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "pmp.security.error"));
                            } else {
                                paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                                this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));
                            }
                        } else if ((server != null) && (status.equals("failure"))) {
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "api.updated.failure", paramsList));
                        } else if ((server != null) && (status.equals("incorrect_product"))) {
                            logger.log(Level.INFO,"incorrect product");
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("error", "api.associatedapplications.update.prodname.failure"));
                        }
                    }
                    // Runs after either branch whenever status is still success, including the
                    // support-group path. updateUEMProduct receives the globalConfig, and another
                    // success status is recorded, so one request can end with two success
                    // statuses.
                    if ((inputJson.has("globalConfig")) && (status.equals("success"))){
                        JSONObject globalConfig = new JSONObject(inputJson.get("globalConfig").toString());
                        IntegrationUtil.getInstance().updateUEMProduct(globalConfig);
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                    }
                } else {
                    // Updating an action needs the actions URL under integrations plus an action
                    // ID. The association check confirms the action belongs to the service before
                    // the input is parsed. No connection test runs on this path.
                    if ((parentEntity == null) || (!parentEntity.equals("integrations")) || (!entity.equals("actions"))) {
                        throw this.messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                    }
                    if (entityID == null) {
                        throw this.messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                    checkServiceActionAssociation(parentEntityID, entityID);
                    IntegrationUtil.getInstance().parseInputJson(inputArray, "updateaction");
                    // entityID is passed as the third argument, where the add path passes null.
                    Long actionID = IntegrationUtil.getInstance().saveServiceActionDetails(inputJson, parentEntityID, entityID);
                    JSONObject integrations = new JSONObject();
                    integrations = IntegrationUtil.getInstance().getServiceActionDetails(actionID, true);
                    outputJson.put("actions", integrations);
                    paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("success", "api.updated.success", paramsList));
                }
                this.apiForm.addOutput(outputJson);
            } else if (("GET".equals(operation)) || ("GET_ALL".equals(operation))) {
                JSONObject outputJson = new JSONObject();
                if ((entity.equals("integrations")) && (parentEntity == null)) {
                    if (entityID == null) {
                        ArrayList allServiceIDs = IntegrationUtil.getInstance().getAllServiceIDs();
                        // An empty service list is an error, not an empty result.
                        if (allServiceIDs.isEmpty()) {
                            paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                            throw this.messageUtil.constructSDException("api.notfound", paramsList);
                        }
                        JSONArray integrationsArray = IntegrationUtil.getInstance().getAllServicesData(true);
                        // A listed UEM service triggers one DC connection test per request; the
                        // loop stops at the first match. Each element is cast to JSONObject and
                        // must have a name, or getString throws.
                        for (Object integration : integrationsArray) {
                            if ((integration != null) && ("UEM Products".equals(((JSONObject) integration).getString("name")))) {
                                DCBundlingUtil.getInstance().testDCConnection();
                                break;
                            }
                        }
                        outputJson.put("integrations", integrationsArray);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    } else {
                        checkServiceIDExistence(entityID);
                        JSONObject integrations = IntegrationUtil.getInstance().getFullServiceData(entityID, true);
                        // The same DC connection test runs when the single requested service is
                        // the UEM service.
                        if ((integrations != null) && ("UEM Products".equals(integrations.getString("name")))) {
                            DCBundlingUtil.getInstance().testDCConnection();
                        }
                        outputJson.put("integrations", integrations);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    }
                } else {
                    if ((parentEntity == null) || (!parentEntity.equals("integrations")) || (!entity.equals("actions"))) {
                        throw this.messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                    }
                    // With an action ID, that action is returned after the association check.
                    // Without one, the whole service data is returned under integrations instead
                    // of just its actions.
                    if (entityID != null) {
                        checkServiceActionAssociation(parentEntityID, entityID);
                        JSONObject actions = IntegrationUtil.getInstance().getServiceActionDetails(entityID, true);
                        outputJson.put("actions", actions);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    } else {
                        checkServiceIDExistence(parentEntityID);
                        JSONObject integrations = IntegrationUtil.getInstance().getFullServiceData(parentEntityID, true);
                        outputJson.put("integrations", integrations);
                        paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    }
                }

                // Validation errors above throw before this point, so output and the success
                // status are added only for a completed fetch.
                this.apiForm.addOutput(outputJson);
                this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("success", "api.fetched.success", paramsList));
            } else if ("delete".equals(operation)) {
                // Deleting a service needs its ID, and the service must exist before any change is
                // made.
                if ((entity.equals("integrations")) && (parentEntity == null)) {
                    if (entityID == null) {
                        throw this.messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                    checkServiceIDExistence(entityID);
                    JSONObject integrations = IntegrationUtil.getInstance().getFullServiceData(entityID, true);
                    String serviceName = integrations.has("name") ? integrations.getString("name") : null;
                    // The first name compared here is not deleted. The bridge is called, its first
                    // action (if any) is removed, configuration is reloaded and a delete entry
                    // goes to history. Every other service is removed with deleteService.
                    if (integrations.getString("name").equals("Site24x7 Integration")) {
                        AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                        sdpBridge.SDPMenuAPIGetResponse(null);
                        if (integrations.getJSONArray("actions").length() > 0) {
                            IntegrationUtil.getInstance().deleteServiceAction(integrations.getJSONArray("actions").getJSONObject(0).getLong("id"));
                        }
                        sdpBridge.loadSite24x7Configuration();
                        IntegrationUtil.getInstance().addHistory("delete", serviceName, entityID);
                    } else {
                        IntegrationUtil.getInstance().deleteService(entityID);
                        // Removing the UEM service also resets the UEM metadata: the down notice
                        // is sent with false, configured becomes false and the product name
                        // returns to the generic label.
                        if (integrations.getString("name").equals("UEM Products")) {
                            UEMMetaDataUtil.notifyUEMServiceDown(false);
                            UEMMetaDataUtil.setIsConfigured(false);
                            UEMMetaDataUtil.setProductName("UEM Product");
                        }
                    }
                    paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("success", "api.deleted.success", paramsList));
                    if (serviceName != null) {
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", new StringBuilder().append(serviceName).append(" integration is removed.").toString(), " ", 2, 3);
                    }
                } else {
                    // Deleting an action needs the actions URL under integrations, an action ID
                    // and a confirmed association.
                    if ((parentEntity == null) || (!parentEntity.equals("integrations")) || (!entity.equals("actions"))) {
                        throw this.messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                    }
                    if (entityID == null) {
                        throw this.messageUtil.constructSDException("sdp.apiv2.event.associated.id.not.found");
                    }
                    checkServiceActionAssociation(parentEntityID, entityID);
                    IntegrationUtil.getInstance().getAllActionIDsInAService(parentEntityID);
                    // The owning service is found from the action ID and supplies the name that
                    // selects the UEM handling below.
                    Long serviceID = IntegrationUtil.getInstance().getServiceID(entityID);
                    String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceID);
                    // Removing a UEM action resets the UEM metadata the same way service deletion
                    // does. On service-desk builds, an MDMP service that is integrated and marked
                    // the same also loses its Basic action, and its menus are updated with false.
                    if (serviceName.equals("UEM Products")) {
                        UEMMetaDataUtil.notifyUEMServiceDown(false);
                        UEMMetaDataUtil.setIsConfigured(false);
                        UEMMetaDataUtil.setProductName("UEM Product");
                        if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                            boolean isMDMPIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("Mobile Device Manager Plus");
                            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                            boolean isDCMDMPSame = sdpBridge.isDCMDMPSame();
                            if ((isMDMPIntegrated) && (isDCMDMPSame)) {
                                Long mdmpServiceID = IntegrationUtil.getInstance().getIntegrationServiceID("Mobile Device Manager Plus");
                                if (mdmpServiceID != null) {
                                    Long mdmActionID = IntegrationUtil.getInstance().getActionID("Basic", mdmpServiceID);
                                    IntegrationUtil.getInstance().deleteServiceAction(mdmActionID);
                                    IntegrationUtil.getInstance().updateMenusForMEApp(mdmpServiceID, false);
                                }
                            }
                        }
                    }
                    // The requested action is removed after any MDMP clean-up, then menus are
                    // updated with false for its service.
                    IntegrationUtil.getInstance().deleteServiceAction(entityID);
                    IntegrationUtil.getInstance().updateMenusForMEApp(serviceID, false);
                    // History uses the parent ID from the URL, while the menu update uses the
                    // service ID looked up from the action.
                    IntegrationUtil.getInstance().addHistory("delete", serviceName, parentEntityID);
                    paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                    this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("success", "api.deleted.success", paramsList));
                    if (serviceName != null) {
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Integration Service", new StringBuilder().append(serviceName).append(" integration is removed.").toString(), " ", 2, 3);
                    }
                }
            }
        } else {
            // A sophisticated operation is rejected for every entity and operation.
            throw this.messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
        }
    }

    /**
     * Runs an action either by the ID in the URL or from a description in the request body. Only a
     * plain URL, with no parent and no sophisticated operation, is accepted.
     */
    public void executeActionHandler() throws Exception {
        List paramsList = new LinkedList();
        logger.log(Level.FINE, "executeActionHandler");
        String operation = this.apiForm.getOperationName();
        String parentEntity = this.apiForm.getParentEntity();
        String sOp = this.apiForm.getSophisticatedOperation();
        Long entityID = this.apiForm.getEntityID();
        if ((sOp == null) && (parentEntity == null)) {
            if (entityID != null) {
                // An unknown action ID throws before anything runs.
                checkActionIDExistence(entityID);
                // The technician ID from the form is passed to executeAction as the user running
                // the action.
                Long userID = this.apiForm.getTechnicianID();
                JSONObject outputJson = new JSONObject();
                JSONObject response;
                // GET runs the action without field values, and add passes the first input element
                // as field values. Any other operation is an invalid URL.
                if ("GET".equals(operation)) {
                    response = IntegrationUtil.getInstance().executeAction(entityID, null, null, null, userID);
                } else if ("add".equals(operation)) {
                    JSONArray servicesArray = this.apiForm.getEntityInputArray();
                    JSONObject fieldValues = servicesArray.getJSONObject(0);
                    response = IntegrationUtil.getInstance().executeAction(entityID, fieldValues, null, null, userID);
                } else {
                    throw this.messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
                }
                // A message of InternalServerErrorInSDP becomes an operation error instead of
                // output. Any other message is returned to the caller inside response.
                if (response.has("message")) {
                    if (response.getString("message").equals("InternalServerErrorInSDP")) {
                        throw this.messageUtil.constructSDException("sdp.api.operation.error");
                    }
                }

                outputJson.put("response", response);
                this.apiForm.addOutput(outputJson);
                paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("success", "api.executed.success", paramsList));
            } else {
                // Without an ID, the body must contain an execute_actions object, or getJSONObject
                // throws. The result goes through the two-argument addOutput under the key
                // response.
                JSONObject jo = this.apiForm.getAPIInputData();
                JSONObject outputJson = new JSONObject();
                outputJson.put("response", IntegrationUtil.getInstance().executeAction(jo.getJSONObject("execute_actions")));
                this.apiForm.addOutput("response", outputJson);
                paramsList.add(IntegrationUtil.bnd.getString("common.services"));
                this.apiForm.addOperationStatus("0", this.messageUtil.constructMSGForm("success", "api.executed.success", paramsList));
            }
        } else {
            throw this.messageUtil.constructSDException("sdp.api.errormessage.invalid.url");
        }
    }
}
