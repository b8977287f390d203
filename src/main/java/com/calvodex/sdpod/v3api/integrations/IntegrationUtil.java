package com.calvodex.sdpod.v3api.integrations;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.start.TrayIconInfoParser;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.actionplugin.util.HSKeyGenerator;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.common.util.GlobalVariablesUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.ssl.util.DCSSLProtocolSocketFactory;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.SDTxHandler;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


public class IntegrationUtil {

    private static IntegrationUtil integUtil;
    private static Logger logger = Logger.getLogger(IntegrationUtil.class.getName());
    public static SDResourceBundle bnd = null;
    private static Boolean fromClient = false;
    protected MessageUtil messageUtil = MessageUtil.getInstance();
    public static final HashMap PRODUCT_CODE_TO_NAME = new HashMap<>();
    private JSONArray configArray;

    static {
        PRODUCT_CODE_TO_NAME.put("RAP", "Remote Access Plus");
        PRODUCT_CODE_TO_NAME.put("PMP", "Patch Manager Plus");
        if (ServiceDeskUtil.isMSPLicense()) {
            PRODUCT_CODE_TO_NAME.put("DCMSP", "Endpoint Central");
        } else {
            PRODUCT_CODE_TO_NAME.put("DCEE", "Endpoint Central");
        }
        PRODUCT_CODE_TO_NAME.put("DCP", "Device Control Plus");
        PRODUCT_CODE_TO_NAME.put("ACP", "Application Control Plus");
        PRODUCT_CODE_TO_NAME.put("VMP", "Vulnerability Manager Plus");
    }


    public static IntegrationUtil getInstance() throws Exception {
        if (integUtil == null) {
            integUtil = new IntegrationUtil();
        }
        Locale locale = Locale.getDefault();
        bnd = new SDResourceBundle(locale);
        return integUtil;
    }

    private void checkActionKeyTypes(JSONObject perAction) throws Exception {
        if (perAction.has("request_configs")) {
            checkType(perAction, "request_configs", JSONObject.class);
        }
        if (perAction.has("request_params")) {
            checkType(perAction, "request_params", JSONObject.class);
        }
        if (perAction.has("auth_details")) {
            checkType(perAction, "auth_details", JSONObject.class);
        }
        if (perAction.has("url_params")) {
            checkType(perAction, "url_params", JSONObject.class);
        }
        if (perAction.has("request_headers")) {
            checkType(perAction, "request_headers", JSONObject.class);
        }
        if (perAction.has("request_payload")) {
            checkType(perAction, "request_payload", JSONObject.class);
        }
        if (perAction.has("request_fields")) {
            checkType(perAction, "request_fields", JSONObject.class);
        }

        if (perAction.has("response_configs")) {
            checkType(perAction, "response_configs", JSONObject.class);
        }
        if (perAction.has("response_fields")) {
            checkType(perAction, "response_fields", JSONObject.class);
        }
        if (perAction.has("response_script")) {
            checkType(perAction, "response_script", JSONObject.class);
        }

    }

    private void checkExistence(JSONObject input, String key) throws Exception {
        List paramsList = new LinkedList();
        paramsList.add(key);
        if(!input.has(key)){
            throw messageUtil.constructSDException("sdp.api.validation.mandatory.notfound", paramsList);
        }
    }

    private void checkEmpty(JSONObject input, String key) throws Exception {
        List paramsList = new LinkedList();
        if(input.get(key) == null || input.get(key).toString().trim().length() == 0){
            throw messageUtil.constructSDException("sdp.api.validation.mandatory.update.empty", paramsList);
        }
    }

    private void checkType(JSONObject input, String key,Class type) throws Exception {
        List paramsList = new LinkedList();
        paramsList.add(key);
        if(!type.isInstance(input.get(key))){
            throw messageUtil.constructSDException("sdp.api.validation.invalid", paramsList);
        }
    }

    private void validateDataType(JSONObject input, String key,Class type) throws Exception {
        checkExistence(input, key);
        checkType(input, key, type);
    }

    private void validateData(JSONObject input, String key) throws Exception {
        checkExistence(input, key);
        checkEmpty(input, key);
    }

    public void parseActionJsonForAdd(JSONObject perAction) throws Exception {
        validateData(perAction, "name");

        validateDataType(perAction, "request_configs", JSONObject.class);
        JSONObject reqConfig = perAction.getJSONObject("request_configs");
        validateDataType(reqConfig, "request_params", JSONObject.class);
        JSONObject reqParams = reqConfig.getJSONObject("request_params");
        validateData(reqParams, "http_method");
        validateData(reqParams, "url");

        validateDataType(reqConfig, "auth_details", JSONObject.class);
        JSONObject authDetails = reqConfig.getJSONObject("auth_details");
        validateData(authDetails, "auth_mechanism");

        checkActionKeyTypes(perAction);
    }

    public void parseActionJsonForUpdate(JSONObject perAction) throws Exception {
        validateData(perAction, "id");
        if (perAction.has("name")) {
            checkEmpty(perAction, "name");
        }
        checkActionKeyTypes(perAction);
    }

    public void parseInputJson(JSONArray inputArray, String operation) throws Exception {

        if (inputArray.toString().equals("[{}]")) {
            throw messageUtil.constructSDException("sdp.api.errormessage.inputdata.entitykeynotfound");
        }

        if (operation.equalsIgnoreCase("addservice")) {
            JSONObject inputJson = inputArray.getJSONObject(0);
            if(inputJson.has("actions")) {
                inputJson.put("actions", new JSONArray(inputJson.getString("actions")));
            }
            validateData(inputJson, "name");
            validateDataType(inputJson, "actions", JSONArray.class);
            JSONArray allActions = inputJson.getJSONArray("actions");
            int allActionsLength = allActions.length();
            for (int j = 0; j < allActionsLength; j++) {
                JSONObject perAction = allActions.getJSONObject(j);
                parseActionJsonForAdd(perAction);
            }
        }
        if (operation.equalsIgnoreCase("addaction")) {
            int inputArrayLength = inputArray.length();
            for (int j = 0; j < inputArrayLength; j++) {
                JSONObject perAction = inputArray.getJSONObject(j);
                parseActionJsonForAdd(perAction);
            }
        }
        if (operation.equalsIgnoreCase("updateservice")) {
            JSONObject inputJson = inputArray.getJSONObject(0);
            if(inputJson.has("actions")) {
                inputJson.put("actions", new JSONArray(inputJson.get("actions").toString()));
            }
            validateData(inputJson, "id");
            if (inputJson.has("name")) {
              checkEmpty(inputJson, "name");
            }
            if(inputJson.has("actions")) {
                checkType(inputJson, "actions", JSONArray.class);
                JSONArray allActions = inputJson.getJSONArray("actions");
                int allActionsLength = allActions.length();
                for (int j = 0; j < allActionsLength; j++) {
                    JSONObject perAction = allActions.getJSONObject(j);
                    parseActionJsonForUpdate(perAction);
                }
            }
        }
        if (operation.equalsIgnoreCase("updateaction")) {
            JSONObject perAction = inputArray.getJSONObject(0);
            parseActionJsonForUpdate(perAction);
        }

    }

    private void handleDuplicateServiceNameException(String serviceName) throws Exception {
        List paramsList = new LinkedList();
        Long serviceID = getInstance().getServiceID(serviceName);
        logger.log(Level.INFO, "DuplicateServiceNameException: Service name [{0}] already exists with ID {1}", new Object[]{serviceName, serviceID});
        paramsList.add(serviceName);
        paramsList.add(serviceID);
        throw MessageUtil.getInstance().constructSDException("api.integ.dupservicename", paramsList);
    }

    private void handleDuplicateActionNameException(String actionName, Long serviceID) throws Exception {
        List paramsList = new LinkedList();
        Long actionID = getInstance().getActionID(actionName, serviceID);
        logger.log(Level.INFO, "DuplicateServiceNameException: Service name [{0}] already exists with ID {1}", new Object[]{actionName, actionID});
        paramsList.add(actionName);
        paramsList.add(actionID);
        throw MessageUtil.getInstance().constructSDException("api.integ.dupactionname", paramsList);
    }

    public Long getServiceID(Long actionID) throws Exception {
        JSONObject cacheObject = getIntegrationDetailsFromCache();
        Long serviceID = null;
        boolean serviceIDFound = false;
        try {
            JSONArray actionIDArray = cacheObject.getJSONArray("actionID");
            int arrayLength = actionIDArray.length();
            for (int i = 0; i < arrayLength; i++) {
                JSONObject actionIDObject = actionIDArray.getJSONObject(i);
                Iterator<String> keys = actionIDObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals(String.valueOf(actionID))) {
                        serviceID = actionIDObject.getLong(key);
                        serviceIDFound = true;
                        break;
                    }
                }
                if (serviceIDFound) {
                    break;
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error occurred while retrieving serviceID for actionID {0}: {1}", new Object[]{actionID, e.getMessage()});
        }
        return serviceID;
    }

    private String getServicName(Long serviceId) throws Exception {
        JSONObject cacheObject = getIntegrationDetailsFromCache();
        String serviceName = null;
        try {
            JSONArray serviceNameArray = cacheObject.getJSONArray("serviceName");
            int arrayLength = serviceNameArray.length();
            for (int i = 0; i < arrayLength; i++) {
                JSONObject serviceNameObject = serviceNameArray.getJSONObject(i);
                Iterator<String> keys = serviceNameObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Long serviceObjectID = serviceNameObject.getLong(key);
                    if (serviceObjectID.equals(serviceId)) {
                        serviceName = key;
                        break;
                    }
                }
                if (serviceName != null) {
                    break;
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error occurred while retrieving serviceName for serviceId {0}: {1}", new Object[]{serviceId, e.getMessage()});
        }
        return serviceName;
    }

    public Long getServiceID(String serviceName) throws Exception {
        JSONObject cacheObject = getIntegrationDetailsFromCache();
        Long serviceID = null;
        try {
            JSONArray serviceNameArray = cacheObject.getJSONArray("serviceName");
            int arrayLength = serviceNameArray.length();
            for (int i = 0; i < arrayLength; i++) {
                JSONObject serviceNameObject = serviceNameArray.getJSONObject(i);
                if (serviceNameObject.has(serviceName)) {
                    serviceID = serviceNameObject.getLong(serviceName);
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error occurred while retrieving serviceID for serviceName {0}: {1}", new Object[]{serviceName, e.getMessage()});
        }
        return serviceID;
    }

    public Long getActionID(String actionName, Long serviceID) throws Exception {
        Long actionID = null;
        try {
            JSONObject cacheObject = getIntegrationDetailsFromCache();
            JSONArray actionIDArray = cacheObject.getJSONArray("actionID");
            int arrayLength = actionIDArray.length();
            for (int i = 0; i < arrayLength; i++) {
                JSONObject actionIDObject = actionIDArray.getJSONObject(i);
                String actionIDKey = actionIDObject.keys().next();
                Long serviceIDForAction = actionIDObject.getLong(actionIDKey);
                if (serviceIDForAction.equals(serviceID)) {
                    JSONObject serviceActions = cacheObject
                            .getJSONObject("serviceID")
                            .optJSONObject(String.valueOf(serviceID));
                    if (serviceActions.optJSONObject("actions").has(actionName)) {
                        actionID = serviceActions.optJSONObject("actions").getLong(actionName);
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            logger.log(Level.SEVERE, "Error occurred while retrieving actionID for actionName {0} and serviceID {1}: {2}", new Object[]{actionName, serviceID, e.getMessage()});
        }
        return actionID;
    }

    public String getEncryptedValue(String str) throws Exception {
        try {
            return CryptoUtil.encrypt(str);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception when encrypting value: {0}", e.getMessage());
            e.printStackTrace();
            return str;
        }
    }

    public String getDecryptedValue(String str) throws Exception {
        try {
            if (str == null) {
                return str;
            }
            return CryptoUtil.decrypt(str);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception when decrypting value: {0}", e.getMessage());
            e.printStackTrace();
            return str;
        }
    }

    public void jsonObjectExpander(JSONObject jsonObject, String paramType, List encryptMe, Long actionID) throws Exception {
        Iterator itr = jsonObject.keys();
        while (itr.hasNext()) {
            String key = (String) itr.next();
            String paramValue = jsonObject.get(key).toString();
            JSONObject template = new JSONObject();
            template.put("param_key", key);
            if (encryptMe.contains(key)) {
                if (paramValue != null && !"null".equalsIgnoreCase(paramValue)) {
                    try {
                        paramValue = SecurityUtil.getInstance().decryptDataWithRSA(paramValue);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Catching exception if unable to decrypt value (When sent within backend, won't be able to encrypt)", e.getMessage());
                        // That means that the value is from within server
                    }
                } else { // Sent as NULL from clientside
                    JSONObject reqConfig = getServiceActionReqConfigDetails(actionID);
                    if (reqConfig != null && !reqConfig.isNull(paramType)) {
                        JSONObject paramObject = reqConfig.getJSONObject(paramType);
                        paramValue = paramObject.getString(key);
                    } else {
                        paramValue = "";
                    }
                }
                template.put("param_value", getEncryptedValue(paramValue));
                template.put("is_encrypted", Boolean.TRUE);
                encryptMe.remove(key);
            } else {
                template.put("param_value", paramValue);
                template.put("is_encrypted", Boolean.FALSE);
            }
            template.put("param_type", paramType);
            configArray.put(template);
        }

    }

    public void deleteServiceRequestDataDetails(Long actionID) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceRequestData", "SERVICEACTIONID"), actionID, 0);
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting request data for action with ID {0} : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
    }

    public void addServiceRequestDataDetails(Long actionID, String data) {
        try {
            DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("ServiceRequestData");
            row.set("SERVICEACTIONID", actionID);
            row.set("DATA", data);
            dObj.addRow(row);
            ResourcesUtil.getInstance().add(dObj);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding request data for action with ID {0}.", new Object[]{actionID});
            e.printStackTrace();
        }
    }

    public JSONArray getRequestConfigArray(Long actionID, JSONObject request_configs) throws Exception {
        // Get encrypt me list  and create list corresponding to each section
        JSONArray encryptMe = new JSONArray();
        if (request_configs.has("encrypt_me")) {
            encryptMe = request_configs.getJSONArray("encrypt_me");
        }
        List reqParmsEncryptMe = new ArrayList();
        List urlParmsEncryptMe = new ArrayList();
        List reqHeadersEncryptMe = new ArrayList();
        List authDetailsEncryptMe = new ArrayList();
        List response_fromat = new ArrayList();
        int encryptMeLength = encryptMe.length();
        try {
            for (int i = 0; i < encryptMeLength; i++) {
                String keyMap = encryptMe.getString(i);
                String[] split = keyMap.split("\\.");
                try {
                    if (split[0].equals("request_params")) {
                        reqParmsEncryptMe.add(split[1]);
                    } else if (split[0].equals("url_params")) {
                        urlParmsEncryptMe.add(split[1]);
                    } else if (split[0].equals("request_headers")) {
                        reqHeadersEncryptMe.add(split[1]);
                    } else if (split[0].equals("auth_details")) {
                        authDetailsEncryptMe.add(split[1]);
                    } else if (split[0].equals("response_format")) {
                        response_fromat.add(split[1]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // For each section migrate each key-value pair into JSONsub
        // Construct the big JSONArray of all the config (key,value) pairs
        if (request_configs.has("request_params")) {
            JSONObject request_params = request_configs.getJSONObject("request_params");
            jsonObjectExpander(request_params, "request_params", reqParmsEncryptMe, actionID);
        }
        if (request_configs.has("url_params")) {
            JSONObject url_params = request_configs.getJSONObject("url_params");
            jsonObjectExpander(url_params, "url_params", urlParmsEncryptMe, actionID);
        }
        if (request_configs.has("request_headers")) {
            JSONObject request_headers = request_configs.getJSONObject("request_headers");
            jsonObjectExpander(request_headers, "request_headers", reqHeadersEncryptMe, actionID);
        }
        if (request_configs.has("auth_details")) {
            JSONObject auth_details = request_configs.getJSONObject("auth_details");
            getServiceID(actionID);
            jsonObjectExpander(auth_details, "auth_details", authDetailsEncryptMe, actionID);
        }
        if (request_configs.has("response_format")) {
            JSONObject error_details = request_configs.getJSONObject("response_format");
            jsonObjectExpander(error_details, "response_format", response_fromat, actionID);
        }
        if (request_configs.has("request_payload")) {
            deleteServiceRequestDataDetails(actionID);
            String request_payload_string = request_configs.get("request_payload").toString();
            if (!request_payload_string.equals("{}")) {
                JSONObject request_payload = new JSONObject(request_payload_string);
                String payLoadType = request_payload.has("type") ? request_payload.get("type").toString() : "";
                String payLoadData = request_payload.has("data") ? request_payload.get("data").toString() : "";
                addServiceRequestDataDetails(actionID, payLoadData);
                JSONObject payloadDataObj = new JSONObject();
                payloadDataObj.put("param_key", "payload_data_type");
                if (payLoadType.equalsIgnoreCase("form_url_encoded")) {
                    payloadDataObj.put("param_value", "form_url_encoded");
                } else {
                    payloadDataObj.put("param_value", payLoadType);
                }
                payloadDataObj.put("param_type", "payload_params");
                payloadDataObj.put("is_encrypted", Boolean.FALSE);
                configArray.put(payloadDataObj);
            }
        }
        return configArray;
    }

    public synchronized void saveServiceActionReqConfigDetails(Long actionID, JSONObject requestConfigs) throws Exception {
        configArray = new JSONArray();
        configArray = getRequestConfigArray(actionID, requestConfigs);
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        //For each row in configArray, replace the existing row of the same type and key
        try {
            int len = configArray.length();

            for (int i = 0; i < len; i++) {
                JSONObject configObject = configArray.getJSONObject(i);
                Criteria crit = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, 0);
                crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), configObject.getString("param_type"), 0));
                crit = crit.and(new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_KEY"), configObject.getString("param_key"), 0));
                ResourcesUtil.getInstance().delete(crit);
                Row row = new Row("ServiceActionConfig");
                row.set("SERVICEACTIONID", actionID);
                row.set("PARAM_KEY", configObject.getString("param_key"));
                row.set("PARAM_TYPE", configObject.getString("param_type"));
                row.set("PARAM_VALUE", configObject.getString("param_value"));
                row.set("IS_ENCRYPTED", Boolean.valueOf(configObject.getBoolean("is_encrypted")));
                dObj.addRow(row);
            }

            try {
                SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                    @Override
                    public void execute() throws Exception {
                        ResourcesUtil.getInstance().add(dObj);
                    }
                });
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception at while saving request config details for action with ID {0}.", new Object[]{actionID});
                e.printStackTrace();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception at while saving request config details for action with ID {0}.", new Object[]{actionID});
            e.printStackTrace();
        }
    }

    public void saveServiceActionFieldsDetails(Long actionID, final JSONArray fieldDetails, Boolean isResponseField) throws Exception {
        // Save each field
        int fieldDetailsLength = fieldDetails.length();

        for (int i = 0; i < fieldDetailsLength; i++) {
            JSONObject fieldObject = fieldDetails.getJSONObject(i);
            if (fieldObject.has("id")) {
                // Get from the database, set and save
                Long id = fieldObject.getLong("id");
                Criteria crit = new Criteria(Column.getColumn("ServiceActionFields", "SERVICEACTIONFIELDID"), id, 0);
                final DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionFields", crit);
                Row row = dObj.getRow("ServiceActionFields", crit);
                if (fieldObject.has("label")) {
                    row.set("FIELDLABEL", fieldObject.getString("label"));
                }
                if (fieldObject.has("default_value")) {
                    row.set("DEFAULTVALUE", fieldObject.getString("default_value"));
                }
                if (fieldObject.has("type")) {
                    row.set("FIELDTYPE", fieldObject.getString("type"));
                }
                dObj.updateRow(row);
                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().update(dObj);
                        }
                    });
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception at saveServiceActionFieldsDetails() for actionID {0} ", new Object[]{actionID});
                    e.printStackTrace();
                }
            } else {
                // Add row
                final DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
                Row integrationFieldRow = new Row("ServiceActionFields");
                integrationFieldRow.set("FIELDLABEL", fieldObject.getString("label"));
                integrationFieldRow.set("DEFAULTVALUE", fieldObject.getString("default_value"));
                integrationFieldRow.set("FIELDTYPE",fieldObject.has("type")? fieldObject.getString("type") :"String");
                integrationFieldRow.set("SERVICEACTIONID", actionID);
                integrationFieldRow.set("ISRESPONSEFIELD", isResponseField);
                dObj.addRow(integrationFieldRow);
                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().add(dObj);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void deleteResponseScript(Long actionID) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceResponseScript", "SERVICEACTIONID"), actionID, 0);
            ResourcesUtil.getInstance().delete(crit);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting response script for action with ID {0} ", new Object[]{actionID});
            e.printStackTrace();
        }
    }

    public void addResponsScript(Long actionID, String script) {
        try {
            DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("ServiceResponseScript");
            row.set("SERVICEACTIONID", actionID);
            row.set("SCRIPT", script);
            dObj.addRow(row);
            ResourcesUtil.getInstance().add(dObj);

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding response script for action with ID {0} ", new Object[]{actionID});
            e.printStackTrace();
        }
    }

    public void saveResponseScript(Long actionID, String script) {
        deleteResponseScript(actionID);
        addResponsScript(actionID, script);
    }

    public Long saveServiceActionDetails(JSONObject action, Long serviceID, Long actionID) throws Exception {
        logger.log(Level.FINE, "saveServiceActionDetails()");
        if (actionID == null) {
            // Add row 
            String actionName = action.getString("name");
            if (getActionID(actionName, serviceID) == null) {
                String actionDescription = action.has("description") ? action.getString("description") : "";
                DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("ServiceAction");
                row.set("SERVICEID", serviceID);
                row.set("ACTIONNAME", actionName);
                row.set("DESCRIPTION", actionDescription);
                dObj.addRow(row);
                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().add(dObj);
                        }
                    });
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while adding an action");
                    e.printStackTrace();
                }
                actionID = (Long) row.get("SERVICEACTIONID");
                // Save Request Configs 
                if (action.has("request_configs")) {
                    JSONObject requestConfig = action.getJSONObject("request_configs");
                    saveServiceActionReqConfigDetails(actionID, requestConfig);
                    if (requestConfig.has("request_fields")) {
                        saveServiceActionFieldsDetails(actionID, requestConfig.getJSONArray("request_fields"), false);
                    }

                }
                // Save Response Configs
                if (action.has("response_configs")) {
                    JSONObject responseConfig = action.getJSONObject("response_configs");
                    if (responseConfig.has("response_fields")) {
                        saveServiceActionFieldsDetails(actionID, responseConfig.getJSONArray("response_fields"), true);
                    }
                    if (responseConfig.has("response_script")) {
                        saveResponseScript(actionID, responseConfig.getString("response_script"));
                    }

                }

            } else {
                handleDuplicateActionNameException(actionName, serviceID);
            }
        } else {
            // Update row.
            if (action.has("name")) {
                String actionName = action.getString("name");
                if (getActionID(actionName, serviceID) != null && getActionID(actionName, serviceID).compareTo(actionID) != 0) {
                    handleDuplicateActionNameException(actionName, serviceID);
                }
            }
            if (action.has("name") || action.has("description")) {
                Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, 0);
                final DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
                Row row = dObj.getRow("ServiceAction", crit);
                if (action.has("name")) {
                    row.set("ACTIONNAME", action.getString("name"));
                }
                if (action.has("description")) {
                    row.set("DESCRIPTION", action.getString("description"));
                }
                dObj.updateRow(row);
                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().update(dObj);
                        }
                    });
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while updating an action");
                    e.printStackTrace();
                }
            }

            // Save Request Configs 
            if (action.has("request_configs")) {
                JSONObject requestConfig = action.getJSONObject("request_configs");
                saveServiceActionReqConfigDetails(actionID, requestConfig);
                if (requestConfig.has("request_fields")) {
                    saveServiceActionFieldsDetails(actionID, requestConfig.getJSONArray("request_fields"), false);
                }
            }
            // Save Response Configs
            if (action.has("response_configs")) {
                JSONObject responseConfig = action.getJSONObject("response_configs");
                if (responseConfig.has("response_fields")) {
                    saveServiceActionFieldsDetails(actionID, responseConfig.getJSONArray("response_fields"), true);
                }
                if (responseConfig.has("response_script")) {
                    saveResponseScript(actionID, responseConfig.getString("response_script"));
                }
            }

        }
        return actionID;
    }

    public Long saveServiceDetails(JSONObject inputJson, Long serviceID) throws Exception {
        // Add or update the service and also save all actions
        logger.log(Level.FINE, "Saving service details.");
        String serviceName = null;
        if (serviceID == null) { // Add row.
            serviceName = inputJson.getString("name");
            if (getServiceID(serviceName) == null) {
                String serviceDescription = inputJson.has("description") ? inputJson.getString("description") : "";
                String serviceConfiguration = inputJson.optString("configuration", null);
                Boolean isEnabled = inputJson.optBoolean("isEnabled",true);
                DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("Services");
                row.set("SERVICENAME", serviceName);
                row.set("DESCRIPTION", serviceDescription);
                if (serviceConfiguration != null) {
                    JSONObject configObject = new JSONObject(serviceConfiguration);
                    if (configObject.has("hostedDomain") && configObject.getString("hostedDomain").equals("")) {
                        configObject.put("appKey", UUID.randomUUID().toString().toUpperCase());
                        configObject.put("hostedDomain", ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl());

                    }
                    if("outlookOffice".equals(serviceName)) {
                        configObject = generatePublicAndPrivateKeysForOutlookOffice(configObject);
                    }
                    serviceConfiguration = configObject.toString();
                }
                row.set("CONFIGURATION", serviceConfiguration);
                if (isEnabled != null) {
                    row.set("ISENABLED",isEnabled);
                }
                dObj.addRow(row);
                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().add(dObj);
                        }
                    });
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while adding a service.");
                    e.printStackTrace();
                }
                serviceID = row.getLong("SERVICEID");
                if (isEnabled != null && "Key Manager Plus".equals(serviceName)) { // For "Key Manager Plus" the history records the enabled/disabled status
                    addHistory("status_" + (isEnabled ? "enabled_":"disabled_") + "edit", serviceName, serviceID);
                } else if (!"UEM Products".equals(serviceName)) {
                    addHistory("add", serviceName, serviceID);
                }
                if ("outlookOffice".equals(serviceName)) {
                    populateActionableCardNotifications(serviceID);
                }
                // Save all actions of the new service
                if (inputJson.has("actions")) {
                    JSONArray allActions = inputJson.getJSONArray("actions");
                    int allActionsLength = allActions.length();
                    for (int j = 0; j < allActionsLength; j++) {
                        JSONObject perAction = allActions.getJSONObject(j);
                        saveServiceActionDetails(perAction, serviceID, null);
                    }
                }
            } else {
                handleDuplicateServiceNameException(serviceName);
            }
        } else { // Update row.
            if (inputJson.has("name")) {
                serviceName = inputJson.getString("name");
                if (getServiceID(serviceName) != null && getServiceID(serviceName).compareTo(serviceID) != 0) {
                    handleDuplicateServiceNameException(serviceName);
                }
            }
            if (inputJson.has("name") || inputJson.has("description") || inputJson.has("isEnabled") || inputJson.has("configuration")) {
                Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, 0);
                final DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
                Row row = dObj.getRow("Services", crit);
                if (inputJson.has("name")) {
                    row.set("SERVICENAME", inputJson.getString("name"));
                }
                if (inputJson.has("description")) {
                    row.set("DESCRIPTION", inputJson.getString("description"));
                }
                if (inputJson.has("configuration")) {
                    String serviceConfiguration = inputJson.optString("configuration", null);
                    JSONObject configObject = new JSONObject(serviceConfiguration);
                    if (configObject.has("hostedDomain") && configObject.getString("hostedDomain").equals("")) {
                        configObject.put("hostedDomain", ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl());
                    }
                    if(inputJson.has("name") && "outlookOffice".equals(inputJson.getString("name"))) {
                        JSONObject serviceConfigObj = getIntegrationServiceConfiguration(serviceID);
                        configObject.put("exponent", serviceConfigObj.getString("exponent"));
                        configObject.put("modulus", serviceConfigObj.getString("modulus"));
                        configObject.put("privateKey", serviceConfigObj.getString("privateKey"));
                        configObject.put("publicKey", serviceConfigObj.getString("publicKey"));
                    }
                    row.set("CONFIGURATION", configObject.toString());
                }
                String operation = "edit";
                boolean skipHistory = false;
                serviceName = getIntegrationServiceName(serviceID);
                if (inputJson.has("isEnabled") && inputJson.getBoolean("isEnabled") != row.getBoolean("ISENABLED")) {
                    row.set("ISENABLED", Boolean.valueOf(inputJson.getBoolean("isEnabled")));
                    operation = ((inputJson.getBoolean("isEnabled") ? "status_enabled_" : "status_disabled_") + operation);
                }
                if ("UEM Products".equals(serviceName) && "edit".equals(operation)) {
                    skipHistory = true;
                } else if (serviceName.equalsIgnoreCase("solarwinds") && ServiceDeskUtil.getInstance().getUserId() == null) {
                    skipHistory = true;
                }
                if ("ADSelfService Plus".equals(serviceName) && inputJson.has("globalConfig")) {
                    skipHistory = true;
                }
                dObj.updateRow(row);
                try {
                    SDTxHandler.runInTransaction(new SDTxHandler.Transaction() {
                        @Override
                        public void execute() throws Exception {
                            ResourcesUtil.getInstance().update(dObj);
                        }
                    });
                } catch (Exception e) {
                    logger.log(Level.INFO, "Exception while updating a service.");
                    e.printStackTrace();
                }
                if (!skipHistory) {
                    addHistory(operation, serviceName, serviceID);
                }
                
            }
            // Save all actions of the service
            if (inputJson.has("actions")) {
                JSONArray allActions = inputJson.getJSONArray("actions");
                int allActionsLength = allActions.length();
                for (int j = 0; j < allActionsLength; j++) {
                    JSONObject perAction = allActions.getJSONObject(j);
                    Long actionID = perAction.has("id") ? perAction.getLong("id") : null;
                    saveServiceActionDetails(perAction, serviceID, actionID);
                }
                String actionServiceName = getServicName(serviceID);
                if ("Site24x7 Integration".equals(actionServiceName)) {
                    addHistory("edit", actionServiceName, serviceID);
                }
            }
        }
        return serviceID;
    }
	
    public JSONObject getTicketProperties(String module,Long moduleId){
        JSONObject ticketFieldValues=new JSONObject();
        try{
            if(module.equals("Request")){
                AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                LinkedHashMap requestDetails = sdpBridge.getRequestDetails(moduleId.toString(), new String[]{});
                String entityJSONString = SDPAPIJSONUtil.getInstance().getJSONResponseString(requestDetails,"Success");
                entityJSONString=sdpBridge.getResourceInfoInJSON(moduleId.toString(), entityJSONString);
                JSONObject requestModuleFIelds=new JSONObject(entityJSONString);
                Iterator itr = requestModuleFIelds.keys();
                while(itr.hasNext()){
                    String title=(String)itr.next();
                    String value=requestModuleFIelds.getString(title);
                    ticketFieldValues.put(module+"."+title, value);
                }
            }
        }catch(Exception e){}
        return ticketFieldValues;
    }

    public String getActionName(Long actionID) {
        String actionName = "";
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, 0);
            actionName = DBUtilities.getInstance().getResultObject("ServiceAction", crit, "ACTIONNAME").toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return actionName;
    }



    public JSONObject getServiceSpecificFields(Long serviceId, String mode) throws Exception {
        JSONObject field_labels = new JSONObject();
        JSONObject field_values = new JSONObject();
        JSONObject servicePlaceHolderValues = new JSONObject();
        JSONObject servicePlaceHolderLabels = new JSONObject();

        SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Services"));
        String[] joinCol1 = {"SERVICEID"};
        String[] joinCol2 = {"SERVICEID"};
        Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, 2);
        sq1.addJoin(join1);
        Criteria allActionsForThisService = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceId, 0);
        sq1.addSelectColumn(Column.getColumn("Services", "*"));
        sq1.addSelectColumn(Column.getColumn("ServiceAction", "*"));
        String[] joinCol3 = {"SERVICEACTIONID"};
        String[] joinCol4 = {"SERVICEACTIONID"};
        Join join2 = new Join("ServiceAction", "ServiceActionFields", joinCol3, joinCol4, 2);
        new Join("ServiceAction", "ServiceActionFields", joinCol3, joinCol4, 2);
        sq1.addJoin(join2);
        Criteria responseFields = new Criteria(Column.getColumn("ServiceActionFields", "ISRESPONSEFIELD"), Boolean.TRUE, 0);
        sq1.setCriteria(allActionsForThisService.and(responseFields));
        sq1.addSelectColumn(Column.getColumn("ServiceActionFields", "*"));
        String[] joinCol5 = {"SERVICEACTIONFIELDID"};
        String[] joinCol6 = {"SERVICEACTIONFIELDID"};
        Join join3 = new Join("ServiceActionFields", "ServiceActionFieldsData", joinCol5, joinCol6, 2);
        sq1.addJoin(join3);
        sq1.addSelectColumn(Column.getColumn("ServiceActionFields", "*"));
        sq1.addSelectColumn(Column.getColumn("ServiceActionFieldsData", "*"));
        DataObject dobj = DataAccessUtil.getInstance().get(sq1);
        Iterator iterator = dobj.getRows("ServiceActionFields");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            field_labels.put(row.get("SERVICEACTIONFIELDID").toString(), getActionName((Long) row.get("SERVICEACTIONID")) + "." + row.get("FIELDLABEL").toString());
        }
        iterator = dobj.getRows("ServiceActionFieldsData");
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            field_values.put(row.get("SERVICEACTIONFIELDID").toString(), row.get("VALUE"));
        }

        iterator = field_labels.keys();
        while (iterator.hasNext()) {
            String key = iterator.next().toString();
            servicePlaceHolderValues.put(field_labels.getString(key).replaceAll(" ", "_"), field_values.getString(key));
            servicePlaceHolderLabels.put(field_labels.getString(key).replaceAll(" ", "_"), field_labels.getString(key).replaceAll("\\u0000", "_"));
        }
        logger.log(Level.INFO, "Printing the servicePlaceHolderValues{0}", servicePlaceHolderValues);
        logger.log(Level.INFO, "Printing the servicePlaceHolderLabels{0}", servicePlaceHolderLabels);
        if(mode.equalsIgnoreCase("labels")) {
            return servicePlaceHolderLabels;
        }
        else  if(mode.equalsIgnoreCase("values")){
            return servicePlaceHolderValues;
        }
        else
        return null;
    }

    /**
     * Replaces the ${{key}} and ${{module.key}} placeholders in the given string
     * with the given values and removes the placeholders that are left unmatched.
     */
    public String replacedString(String placeHolderString, JSONObject placeHolderValues, String module) {
        try {
            placeHolderString = GlobalVariablesUtil.replace(placeHolderString, true, false);
        } 
        catch(Exception e) {
            e.printStackTrace();
        }
        try {
            Iterator<String> itr = placeHolderValues.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                Object value = placeHolderValues.get(key);
                String valueString = value.toString();
                if (value instanceof JSONObject || value instanceof JSONArray) 
                    valueString = StringEscapeUtils.escapeJava(valueString);

                placeHolderString = placeHolderString.replace("${{" + key + "}}", valueString);
                String moduleKey = module + "." + key;
                if (placeHolderString.contains("${{" + moduleKey + "}}")) {
                    String moduleKeyPlaceholder = "${{" + moduleKey + "}}";
                    String moduleValueString = StringEscapeUtils.escapeJava(value.toString());
                    placeHolderString = placeHolderString.replace(moduleKeyPlaceholder, moduleValueString);
                }
                if (placeHolderString.contains("${{" + module + "}}")) {
                    placeHolderString = placeHolderString.replace("\"${{" + module + "}}\"", StringEscapeUtils.escapeJava(placeHolderValues.toString()));
                }
            }
            // Remove the unmatched ${{...}} parameters
            placeHolderString = placeHolderString.replaceAll("\\$\\{\\{.*?\\}\\}", "");
        } 
        catch(Exception e) {
            e.printStackTrace();
        }
        return placeHolderString;
    }

    public void addServiceIntegrationAuditDetails(JSONObject actionDetails) throws Exception {
        DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("ServiceIntegAudit");
        if (actionDetails.has("module")) {
            row.set("MODULE", actionDetails.getString("module"));
        }
        if (actionDetails.has("moduleID")) {
            row.set("MODULEID", actionDetails.getLong("moduleID"));
        }
        row.set("SERVICEACTIONID", actionDetails.getLong("serviceActionId"));
        row.set("USERID", actionDetails.getLong("userId"));
        row.set("TIMESTAMP", actionDetails.getLong("timeStamp"));
        row.set("REQUESTDATA", actionDetails.getString("requestData"));
        row.set("RESPONSEDATA", actionDetails.getString("responseData"));
        dObj.addRow(row);
        ResourcesUtil.getInstance().add(dObj);
    }

    public JSONObject getServiceAction(Long actionID) throws Exception {
        JSONObject list_info = new JSONObject();
        JSONObject search_value = new JSONObject().put("field", "id").put("condition", "=").put("values", actionID).put("logical_operator", "AND");
        JSONObject search_enabled = new JSONObject().put("field", "is_active").put("condition", "=").put("values", "true").put("logical_operator", "AND");
        list_info.put("search_criteria", new JSONArray().put(search_value).put(search_enabled));
        JSONArray response = SDPAPIUtil.getJSONArrayForEntity("app_service_action", list_info, null, true, false);
        if (response.length() == 0) {
            return null;
        }
        return response.getJSONObject(0);
    }

    public JSONObject executeServiceAction(JSONObject metadata) throws Exception {
        Long actionID = metadata.getLong("actionID");
        JSONObject webhook_data = getServiceAction(actionID);
        JSONObject resultJson = new JSONObject();
        if (webhook_data == null) {
            resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
            return resultJson;
        }
        JSONObject fieldValues = metadata.getJSONObject("fieldValues");
        String module = webhook_data.optString("module");
        if (!module.equalsIgnoreCase(metadata.getString("module"))) {
            resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
            return resultJson;
        }
        fieldValues.put("module", module);
        JSONObject pre_payload = null;
        try {
            if (webhook_data.optJSONObject("pre_deluge") != null) {
                Long customFunctionID = webhook_data.getJSONObject("pre_deluge").getLong("id");
                pre_payload = CustomFunctionUtil.executeScript(customFunctionID, new JSONObject().put("metadata", new JSONObject().put("fieldValues", metadata.getJSONObject("fieldValues")).toString()));
                resultJson.put("pre_deluge", pre_payload);
                if ("success".equals(pre_payload.getString("result")) && pre_payload.has("output")) {
                    if (pre_payload.getJSONObject("output").optJSONObject("fieldValues") != null) {
                        metadata.put("fieldValues", pre_payload.getJSONObject("output").getJSONObject("fieldValues"));
                    }
                    if (pre_payload.getJSONObject("output").optBoolean("skipWebhook", false)) {
                        return new JSONObject().put("pre_deluge", pre_payload);
                    }
                }
            }
            resultJson.put("response", executeAction(actionID, metadata.getJSONObject("fieldValues"), module, null, null));
            if (webhook_data.optJSONObject("post_deluge") != null) {
                Long customFunctionID = webhook_data.getJSONObject("post_deluge").getLong("id");
                JSONObject post_deluge = new JSONObject().put("metadata", new JSONObject().put("response", resultJson.get("response")).put("fieldValues", metadata.getJSONObject("fieldValues")).toString());
                post_deluge = CustomFunctionUtil.executeScript(customFunctionID, post_deluge);
                resultJson.put("post_deluge", post_deluge);
                if ("success".equals(post_deluge.getString("result")) && post_deluge.has("output") && post_deluge.getJSONObject("output").has("message")) {
                    resultJson.getJSONObject("response").put("message", post_deluge.getJSONObject("output").getString("message"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultJson.put("response", new JSONObject().put("message", bnd.getString("sdp.admin.scriptaction.failure")));
            return resultJson;
        } finally {
            if (resultJson.has("response") && !resultJson.getJSONObject("response").has("message")) {
                resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.success"));
            }
            if (resultJson.has("response") && "InternalServerErrorInSDP".equals(resultJson.getJSONObject("response").optString("message"))) {
                resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.failure"));
            }
            if (resultJson.has("response") && resultJson.getJSONObject("response").optLong("code") >= 400L) {
                resultJson.getJSONObject("response").put("message", bnd.getString("sdp.admin.scriptaction.failure"));
            }
        }
        return resultJson;
    }
    public JSONObject executeAction(Long actionID, JSONObject fieldValues,String module,Long moduleID,Long userID) throws Exception {
        // 1. Get connection details
        // 2. Make the connection
        // 3. Get the result
        // 4. Save the result
        // 5. Send the result as JSON Object
        logger.log(Level.INFO, "Executing action with ID {0}", actionID);
        JSONObject resultJson = new JSONObject();
        JSONObject actionDetails = getFullActionDetails(actionID);
        Long serviceID = getServiceID(actionID);
        JSONObject apiConfig = actionDetails.getJSONObject("request_configs");

        String responseData = null;
        int responseCode;
        String requestDetails = null;
        JSONObject ticketProperties =new JSONObject();
        try {
            if(moduleID != null){
                ticketProperties=getTicketProperties(module,moduleID);
                JSONObject serviceSpecificFields = getServiceSpecificFields(serviceID, "values");
                //add service.xxx values
                Iterator<String> iterator = serviceSpecificFields.keys();
                while(iterator.hasNext()){
                    String key = iterator.next();
                    String value = serviceSpecificFields.getString(key);
                    ticketProperties.put(key.replace(key, "Service."+key), value);
                }
            }
            if(fieldValues != null && fieldValues.length() !=0){
                Iterator itr = fieldValues.keys();
                while (itr.hasNext()) {
                    String key = (String) itr.next();
                    ticketProperties.put(key,fieldValues.get(key).toString());
                    if (key.equals("udf_fields") || fieldValues.optJSONObject(key) != null){
                        Iterator itr1 = fieldValues.getJSONObject(key).keys();
                        while (itr1.hasNext()) {
                            String key1 = (String) itr1.next();
                            ticketProperties.put(key+"."+key1,fieldValues.getJSONObject(key).get(key1).toString());
                        }
                    }
                }
            }
            JSONObject url_params = new JSONObject();
            JSONObject auth_details = new JSONObject();
            JSONObject request_headers = new JSONObject();
            if(apiConfig.get("url_params") instanceof JSONObject){
                url_params = new JSONObject(replacedString(apiConfig.getJSONObject("url_params").toString(), ticketProperties, module));
            } 
            
            JSONObject request_params = new JSONObject();
            if(apiConfig.optJSONObject("request_params") instanceof JSONObject){
                request_params = new JSONObject(replacedString(apiConfig.getJSONObject("request_params").toString(), ticketProperties, module));
            }
            

            if(apiConfig.get("request_headers") instanceof JSONObject){
                request_headers = new JSONObject(replacedString(apiConfig.getJSONObject("request_headers").toString(), ticketProperties, module));
            }

            if(apiConfig.get("auth_details") instanceof JSONObject){
                auth_details = new JSONObject(replacedString(apiConfig.getJSONObject("auth_details").toString(), ticketProperties, module));
            }
            String url = request_params.getString("url");
            String requestType = request_params.has("http_method") ? request_params.getString("http_method") : "GET";
            Iterator<String> urlParamItr = url_params.keys();
            int i = 0;
            while (urlParamItr.hasNext()) {
                String key = urlParamItr.next();
                String value = url_params.getString(key);
                if (i == 0) {
                    // First item
                    url = url + "?" + key + "=" + URLEncoder.encode(value, "UTF-8");
                    i++;
                } else {
                    url = url + "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
                }
            }
            

            HashMap connectionDetails = new HashMap();
            connectionDetails.put( "url", url );
            connectionDetails.put( "requestType", requestType );
            connectionDetails.put( "headers", request_headers);
            boolean isHttps = false;

            if(url.toLowerCase().startsWith("https:")) {
                isHttps = true;
            }

            // Payload is not being processed for GET
            if (requestType.equalsIgnoreCase("post") || requestType.equalsIgnoreCase("put") || requestType.equalsIgnoreCase("patch")) {
                if (apiConfig.has("request_payload") && apiConfig.get("request_payload") instanceof JSONObject) {
                    JSONObject request_payload = new JSONObject(replacedString(apiConfig.getJSONObject("request_payload").toString(), ticketProperties, module));
                    String type = request_payload.has("type") ? request_payload.get("type").toString() : "";
                    String postData = request_payload.has("data") ? request_payload.get("data").toString() : "";
                    
                    if (type.equals("raw_json")) {
                        connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
                    }
                    connectionDetails.put( "content", postData);

                    if (type.equals("form_encode")) {
                        String content = "";
                        urlParamItr = request_payload.getJSONObject("data").keys();
                        i = 0;
                        while (urlParamItr.hasNext()) {
                            String key = urlParamItr.next();
                            String value = request_payload.getJSONObject("data").get(key).toString();
                            content = content + "&" + key + "=" + URLEncoder.encode(value, "UTF-8");
                        }
                        connectionDetails.put( "content", content);
                    }
                }
                if (fieldValues != null && fieldValues.optBoolean("is_override", false)) {
                    // Add override payload details to content
                    connectionDetails.put("content", fieldValues.toString());
                    connectionDetails.put("Content-Type", "application/json;charset=UTF-8");
                }
            }
            requestDetails = connectionDetails.toString();

            // Handle authorization
            String authMechanism = auth_details.getString("auth_mechanism");
            if (authMechanism.equalsIgnoreCase("Basic")) {
                String userName = auth_details.getString("username");
                String passWord = auth_details.getString("password");
                String userpassword = userName + ":"
                        + passWord;
                String encodedAuthorization = java.util.Base64.getEncoder().encodeToString(userpassword.getBytes());
                String authorizationData = "Basic " + encodedAuthorization;
                connectionDetails.put( "authorization", authorizationData );
            } else if (authMechanism.equalsIgnoreCase("Zoho-oauthtoken")) {
                String accessToken = auth_details.getString("accessToken");
                String authorizationData = "Zoho-oauthtoken " + accessToken;
                connectionDetails.put( "authorization", authorizationData );
            } else {
                // Other methods, yet to be handled
                logger.log(Level.FINE, "Auth mechanism other than 'Basic' and 'Zoho-oauthtoken' yet to be handled");
            }
            if (url.startsWith("/")) {
                logger.log(Level.FINE, "url.startsWith('/') yet to be handled");
            } else {
                // Make the connection
                HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails,isHttps);
                responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
                String responseMessage = connection.getResponseMessage();
                responseCode = connection.getResponseCode();
                String contentEncodingType = connection.getContentEncoding();
                String contentType = connection.getContentType();
                // have to parse data
                try {
                    // if data is in JSON
                    resultJson.put("data", new JSONObject(responseData));
                }
                catch(Exception e) {
                    try {
                        responseData = responseData.replace("\\","");
                        resultJson.put("data", new JSONObject(responseData));
                    }
                    catch(Exception je) {
                        resultJson.put("data", responseData);
                    }
                }

                resultJson.put("message", responseMessage);
                resultJson.put("code", responseCode);
                resultJson.put("type", contentType);
                resultJson.put("encoding", contentEncodingType);

                // Regenerate the expired Site24x7 access token, save it for both actions and retry
                if ((getActionName(actionID).equals("Get Available credits") || getActionName(actionID).equals("send_sms")) && getServiceDetails(getServiceID(actionID)).getString("name").equalsIgnoreCase("Site24x7") 
                    && resultJson.getJSONObject("data").has("error_code") && (resultJson.getJSONObject("data").getInt("error_code") == 1120 || resultJson.getJSONObject("data").getInt("error_code") == 1102)) { // No I18N
                    JSONObject responseJSON = executeAction(getActionID("getAccessToken",getServiceID(actionID)), null, null, null, userID);
                    if (responseJSON.has("data") && responseJSON.getJSONObject("data").has("access_token")) {
                        String accessToken = responseJSON.getJSONObject("data").getString("access_token"); // No I18N
                        Long getCreditID = IntegrationUtil.getInstance().getActionID("Get Available credits", serviceID);
                        JSONObject getCredit = actionDetails.getJSONObject("request_configs");
                        JSONObject authDetails = getCredit.getJSONObject("auth_details");
                        authDetails.put("accessToken", accessToken);
                        getCredit.put("auth_details", authDetails);
                        getCredit.put("encrypt_me", new JSONArray().put("auth_details.accessToken")); // No I18N
                        getCredit.remove("url_params"); getCredit.remove("request_params"); getCredit.remove("request_headers"); getCredit.remove("response_format"); getCredit.remove("request_payload"); //No I18N
                        IntegrationUtil.getInstance().saveServiceActionReqConfigDetails(getCreditID, getCredit);
                        Long sendSMSID = IntegrationUtil.getInstance().getActionID("send_sms", serviceID);
                        JSONObject sendSMS = actionDetails.getJSONObject("request_configs");
                        sendSMS.put("auth_details", authDetails);
                        sendSMS.put("encrypt_me", new JSONArray().put("auth_details.accessToken")); // No I18N
                        sendSMS.remove("url_params"); sendSMS.remove("request_params"); sendSMS.remove("request_headers"); sendSMS.remove("response_format"); sendSMS.remove("request_payload"); //No I18N
                        IntegrationUtil.getInstance().saveServiceActionReqConfigDetails(sendSMSID, sendSMS);
                        resultJson = IntegrationUtil.getInstance().executeAction(actionID, fieldValues,module, moduleID, userID);
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while executing action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            resultJson.put("message","InternalServerErrorInSDP");
            e.printStackTrace();
        }
        try {
            Date date = new Date();
            responseData = resultJson.toString();
            JSONObject historyObject = new JSONObject();
            historyObject.put("moduleID", moduleID);
            historyObject.put("module", module);
            historyObject.put("timeStamp", date.getTime());
            historyObject.put("userId", userID);
            historyObject.put("serviceActionId", actionID);
            historyObject.put("requestData", requestDetails);
            historyObject.put("responseData", responseData);
            addServiceIntegrationAuditDetails(historyObject);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while adding entries to the table SERVICEINTEGAUDIT for action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            if (userID != null) {
                e.printStackTrace();
            }
        }
        return resultJson;
    }

    public ArrayList getAllServiceIDs() throws Exception {
        ArrayList allServiceIDs = new ArrayList();
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
        sq.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        Iterator iter = dObj.getRows("Services");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            allServiceIDs.add(row.get("SERVICEID"));
        }
        return allServiceIDs;
    }

    public JSONObject getServiceDetails(String serviceName) throws Exception {
        return getServiceDetails(getServiceID(serviceName));
    }

    public JSONObject getServiceDetails(Long serviceID) throws Exception {
        JSONObject serviceDetails = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, 0);
            DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
            if (dObj.containsTable("Services")) {
                Row row = dObj.getRow("Services");
                serviceDetails.put("id", row.get("SERVICEID"));
                serviceDetails.put("name", row.get("SERVICENAME"));
                serviceDetails.put("description", row.get("DESCRIPTION"));
                JSONObject configuration = row.get("CONFIGURATION") != null ? new JSONObject(row.get("CONFIGURATION").toString()) : null;
                serviceDetails.put("configuration", configuration);
                serviceDetails.put("isEnabled", row.get("ISENABLED"));
            }
            return serviceDetails;
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching details for service with ID [{0}] : {1}", new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
            throw e;
        }
    }

    public ArrayList getAllActionIDsInAService(Long serviceID) throws Exception {
        ArrayList<Long> allActionIDs = new ArrayList<>();
        SelectQueryImpl sq = new SelectQueryImpl(new Table("Services"));
        String[] joinCol1 = {"SERVICEID"};
        String[] joinCol2 = {"SERVICEID"};
        Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, 2);
        sq.addJoin(join1);
        Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, 0);
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEACTIONID"));
        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        Iterator iter = dObj.getRows("ServiceAction");
        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            allActionIDs.add((Long) row.get("SERVICEACTIONID"));
        }
        return allActionIDs;
    }

    public JSONObject getFullActionDetails(Long actionID) throws Exception {
        JSONArray integration_details = getIntegrationServicesDetails();
        int integrationDetailsLength = integration_details.length();
        for (int i = 0; i < integrationDetailsLength; i++) {
            JSONObject integration = integration_details.getJSONObject(i);
            JSONArray actions = integration.getJSONArray("actions");
            int actionsLength = actions.length();
            for (int j = 0; j < actionsLength; j++) {
                if (actions.getJSONObject(j).getLong("id") == actionID.longValue()) {
                    return actions.getJSONObject(j);
                }
            }
        }
        return null;
    }



    public JSONObject getActionFromIntegrationServicesDetails(String serviceName, String actionName) throws Exception {
        JSONArray integrationDetails = getIntegrationServicesDetails();
        int integrationDetailsLength = integrationDetails.length();
        for (int i = 0; i < integrationDetailsLength; i++) {
            JSONObject integration = integrationDetails.getJSONObject(i);
            String intName = integration.getString("name");
            if (intName.equalsIgnoreCase(serviceName)) {
                JSONArray actions = integration.getJSONArray("actions");
                int actionsLength = actions.length();
                for (int j = 0; j < actionsLength; j++) {
                    if (actions.getJSONObject(j).getString("name").equalsIgnoreCase(actionName)) {
                        return new JSONObject().put("service", integration).put("action", actions.getJSONObject(j));
                    }
                }
            }
        }
        return null;
    }

    private Object getJSONForServiceActionReqConfig(Iterator itr) throws Exception {
        return getJSONForServiceActionReqConfig(itr, false);
    }

    private Object getJSONForServiceActionReqConfig(Iterator itr, boolean removeEncryptedValues) throws Exception {
        JSONObject jsonObject = new JSONObject();
        while (itr.hasNext()) {
            Row row = (Row) itr.next();
            Boolean isEncrypted = (Boolean) row.get("IS_ENCRYPTED");
            String paramValue = (String) row.get("PARAM_VALUE");
            if (isEncrypted && !removeEncryptedValues) {
                paramValue = getDecryptedValue(paramValue);
                jsonObject.put((String) row.get("PARAM_KEY"), paramValue);
            } else if (!isEncrypted) {
                jsonObject.put((String) row.get("PARAM_KEY"), paramValue);

            }
        }
        if (jsonObject.length() == 0) {
            return JSONObject.NULL;
        } else {
            return jsonObject;
        }
    }

    public String getServiceRequestData(Long actionID) {
        String data = null;
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceRequestData", "SERVICEACTIONID"), actionID, 0);
            data = (String) DBUtilities.getInstance().getResultObject("ServiceRequestData", crit, "DATA");

        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching request data for action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return data;
    }

    public JSONArray getServiceActionFields(Long actionID, Boolean isResponseField) {
        JSONArray fieldDetails = new JSONArray();
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceActionFields", "SERVICEACTIONID"), actionID, 0).and(new Criteria(Column.getColumn("ServiceActionFields", "ISRESPONSEFIELD"), isResponseField, 0));
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionFields", crit);
            if (dObj.containsTable("ServiceActionFields")) {
                Iterator itr = dObj.getRows("ServiceActionFields");
                while (itr.hasNext()) {
                    JSONObject fieldObject = new JSONObject();
                    Row integrationFieldRow = (Row) itr.next();
                    fieldObject.put("id", integrationFieldRow.get("SERVICEACTIONFIELDID"));
                    fieldObject.put("label", integrationFieldRow.get("FIELDLABEL"));
                    fieldObject.put("default_value", integrationFieldRow.get("DEFAULTVALUE"));
                    fieldObject.put("type", integrationFieldRow.get("FIELDTYPE"));
                    fieldDetails.put(fieldObject);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching fields for action with ID [{0}], isResponseField - [{1}] : {2}", new Object[]{actionID, isResponseField, e.getMessage()});
            e.printStackTrace();
        }
        return fieldDetails;
    }
 
    public JSONObject getServiceActionReqConfigDetails(Long actionID) {
        return getServiceActionReqConfigDetails(actionID, false);
    }

    // Encrypted values are left out when removeEncryptedValues is set
    public JSONObject getServiceActionReqConfigDetails(Long actionID, boolean removeEncryptedValues) {
        JSONObject outputJson = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceActionConfig", "SERVICEACTIONID"), actionID, 0);
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceActionConfig", crit);
            // URL Params
            Criteria urlParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "url_params", 0);
            Iterator itr1 = dObj.getRows("ServiceActionConfig", urlParams);
            outputJson.put("url_params", getJSONForServiceActionReqConfig(itr1, removeEncryptedValues));

            // Request Headers
            Criteria requestHeaders = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "request_headers", 0);
            Iterator itr2 = dObj.getRows("ServiceActionConfig", requestHeaders);
            outputJson.put("request_headers", getJSONForServiceActionReqConfig(itr2, removeEncryptedValues));

            // Request Params
            Criteria requestParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "request_params", 0);
            Iterator itr3 = dObj.getRows("ServiceActionConfig", requestParams);
            outputJson.put("request_params", getJSONForServiceActionReqConfig(itr3, removeEncryptedValues));

            // Auth Details
            Criteria authDetailsCrit = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "auth_details", 0);
            Criteria authDetails_Encrypt = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "AuthDetails_Encrypt", 0);
            Criteria bindAll = authDetailsCrit.or(authDetails_Encrypt);
            Iterator itr4 = dObj.getRows("ServiceActionConfig", bindAll);
            outputJson.put("auth_details", getJSONForServiceActionReqConfig(itr4, removeEncryptedValues));
            Criteria response_format = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "response_format", 0);
            if (response_format != null) {
                Iterator itr5 = dObj.getRows("ServiceActionConfig", response_format);
                outputJson.put("response_format", getJSONForServiceActionReqConfig(itr5, removeEncryptedValues));
            }
            // Request payload
            Criteria payloadParams = new Criteria(Column.getColumn("ServiceActionConfig", "PARAM_TYPE"), "payload_params", 0);
            Row row = dObj.getRow("ServiceActionConfig", payloadParams);
            JSONObject request_payload = new JSONObject();
            if (row != null) {
                String serviceRequestData = getServiceRequestData(actionID);
                if (serviceRequestData == null) {
                    serviceRequestData = "{}";
                }
                try {
                    request_payload.put("data", new JSONObject(serviceRequestData));
                } catch (Exception e) {
                    request_payload.put("data", serviceRequestData);
                }
                // Type of request payload
                request_payload.put("type", row.get("PARAM_VALUE"));
                outputJson.put("request_payload", request_payload);
            } else {
                outputJson.put("request_payload", JSONObject.NULL);
            }
            // Request fields
            JSONArray reqFields = getServiceActionFields(actionID, false);
            if (reqFields.length() == 0) {
                outputJson.put("request_fields", JSONObject.NULL);
            } else {
                outputJson.put("request_fields", reqFields);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching request_configs for action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return outputJson;
    }

    public String getResponseScript(Long actionID) {
        String script = "";
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceResponseScript", "SERVICEACTIONID"), actionID, 0);
            script = (String) DBUtilities.getInstance().getResultObject("ServiceResponseScript", crit, "SCRIPT");
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching response_script for action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }
        return script;
    }

    public JSONObject getServiceActionDetails(Long actionID) throws Exception {
        return getServiceActionDetails(actionID, false);
    }

    public JSONObject getServiceActionDetails(Long actionID, boolean removeEncryptedValues) throws Exception {
        logger.log(Level.FINE, "Fetch action with ID [{0}]", actionID);
        JSONObject actionDetails = new JSONObject();
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, 0);
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
            Row row = dObj.getRow("ServiceAction");
            actionDetails.put("id", row.get("SERVICEACTIONID"));
            actionDetails.put("name", row.get("ACTIONNAME"));
            actionDetails.put("isEnabled", row.get("ISENABLED"));
            Object desc = row.get("DESCRIPTION");
            desc = desc == null || !desc.toString().isEmpty() ? desc : JSONObject.NULL;
            actionDetails.put("description", desc );
            actionDetails.put("request_configs", getServiceActionReqConfigDetails(actionID, removeEncryptedValues));
            JSONObject response_configs = new JSONObject();
            JSONArray resFields = getServiceActionFields(actionID, Boolean.TRUE);
            if (resFields.length() == 0) {
                response_configs.put("response_fields", JSONObject.NULL);
            } else {
                response_configs.put("response_fields", resFields);
            }
            String script = getResponseScript(actionID);
            response_configs.put("response_script", script == null ? JSONObject.NULL : script);
            actionDetails.put("response_configs", response_configs);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while fetching action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
            throw e;
        }
        return actionDetails;
    }
    
    public JSONObject getFullServiceData(Long serviceID) throws Exception {
        return getFullServiceData(serviceID, false);
    }

    public JSONObject getFullServiceData(Long serviceID, boolean removeEncryptedValues) throws Exception {
        logger.log(Level.FINE, "Fetch service with ID [{0}]", serviceID);
        JSONObject integrations = getServiceDetails(serviceID);
        if(serviceID != null && integrations.getString("name").equals("Site24x7 Integration")) {
            integrations.put("isEnabled", Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("SITE24X7_TECH_MENU","SITE24X7")));
        }
        // We have to add the global config as well 
        try { // adding global config to the output
            if (integrations.has("configuration")) {
                if (integrations.getJSONObject("configuration").has("globalConfig")) {
                    JSONArray globalConfig = integrations.getJSONObject("configuration").getJSONArray("globalConfig");
                    for (int i = globalConfig.length() - 1;i>-1;i--) {
                        JSONObject fetchConfig = globalConfig.getJSONObject(i);
                        String value = GlobalConfigUtil.getInstance()
                                .getGlobalConfigValue(
                                        fetchConfig.getString("parameter"),
                                        fetchConfig.getString("category"));
                        if("UEM_product".equals(fetchConfig.getString("parameter"))) {
                            if(value!=null) { 
                                integrations.put(fetchConfig.getString("parameter"), value);
                            }
                            else {
                                integrations.put(fetchConfig.getString("parameter"), "Endpoint Central");
                            }
                        } else {
                            integrations.put(fetchConfig.getString("parameter"), Boolean.valueOf(value));
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        /* Add support group mapping to the MS Teams integration details */
        if(integrations.getString("name").equals("msTeams")) {
            JSONObject config = integrations.getJSONObject("configuration");
            AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            JSONArray supportGroups = sdpBridge.getSupportGroupsMapping("msTeams");
            if (supportGroups != null) {
                config.put("supportGroups", supportGroups);
            }

            // Remove the teams Json if it is empty
            if(config.has("teams")) {
                JSONObject teams = config.getJSONObject("teams");
                if(teams.isEmpty()) {
                    config.remove("teams");
                }
            }
            integrations.put("configuration", config);
        }

        ArrayList allActionIDs = getAllActionIDsInAService(serviceID);
        Iterator iter = allActionIDs.iterator();
        JSONArray allActions = new JSONArray();
        while (iter.hasNext()) {
            Long actionID = (Long) iter.next();
            JSONObject action_details = getServiceActionDetails(actionID, removeEncryptedValues);
            allActions.put(action_details);
        }
        integrations.put("actions", allActions);
        return integrations;
    }

    public JSONArray getAllServicesData() throws Exception {
        return getAllServicesData(false);
    }

    public JSONArray getAllServicesData(boolean removeEncryptedValues) throws Exception {
        logger.log(Level.FINE, "Fetch all services");
        JSONArray integrations = new JSONArray();
        ArrayList allServiceIDs = getAllServiceIDs();
        Iterator iter = allServiceIDs.iterator();
        while (iter.hasNext()) {
            integrations.put(getFullServiceData((Long) iter.next(), removeEncryptedValues));
        }
        return integrations;
    }

    public Boolean hasService(Long serviceID) {
        try {
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, 0);
            DataObject dObj = DBUtilities.getInstance().getRows("Services", crit);
            return dObj != null && !dObj.isEmpty();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while checking existence of service with ID [{0}] : {1}", new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
            return false;
        }

    }

    public void deleteService(Long serviceID) throws Exception {
        logger.log(Level.INFO, "Deleting service with ID [{0}]", serviceID);
        try {
            Criteria crit = new Criteria(Column.getColumn("Services", "SERVICEID"), serviceID, 0);
            String serviceName = getIntegrationServiceName(serviceID);
            ResourcesUtil.getInstance().delete(crit);
            addHistory("delete", serviceName, serviceID);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting service with ID [{0}] : {1}", new Object[]{serviceID, e.getMessage()});
            e.printStackTrace();
            throw e;
        }
    }

    public Boolean hasServiceAction(Long actionID) {
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, 0);
            DataObject dObj = DBUtilities.getInstance().getRows("ServiceAction", crit);
            return dObj != null && !dObj.isEmpty();
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while checking existence of action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
            return false;
        }

    }

    public void deleteServiceAction(Long actionID) throws Exception {
        logger.log(Level.INFO, "Deleting action with ID [{0}]", actionID);
        try {
            Criteria crit = new Criteria(Column.getColumn("ServiceAction", "SERVICEACTIONID"), actionID, 0);
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting action with ID [{0}] : {1}", new Object[]{actionID, e.getMessage()});
            e.printStackTrace();
        }

    }

    public JSONArray getMEIntegrationServicesDetails() {
        JSONArray meServices= new JSONArray();
        JSONArray serviceDetails = getIntegrationServicesDetails();
        int len = serviceDetails.length();
        ArrayList meList= new ArrayList<>();
        meList.add("Mobile Device Manager Plus");
        meList.add("UEM Products");
        meList.add("Site24x7 Integration");
        meList.add("Key Manager Plus");
        // For OpManager
        meList.add("OpManager");
        // For PMP integration
        meList.add("Password Manager Pro");
        meList.add("ADSelfService Plus");
        meList.add("ADManager Plus");
        for (int i = 0 ; i < len ; i++ ) {
            String name = serviceDetails.getJSONObject(i).getString("name");
            if(meList.contains(name)){
               meServices.put(serviceDetails.getJSONObject(i));
            }
        }
        return meServices;
    }

    public JSONArray getIntegrationServicesDetails() {
        JSONArray serviceArray = (JSONArray) CacheUtil.getFromCache("INTEGRATION_SERVICES");
        try {
            if (serviceArray == null) {
                JSONArray allServicesData = getAllServicesData();
                serviceArray = new JSONArray();
                for (int i = allServicesData.length()-1 ; i > -1; i-- ) {
                    JSONObject serviceObject = allServicesData.getJSONObject(i);
                    serviceArray.put(serviceObject);
                }
                ArrayList list = new ArrayList();
                list.add("Services");
                list.add("ServiceAction");
                list.add("ServiceActionConfig");
                CacheUtil.addToCache("INTEGRATION_SERVICES", serviceArray, list);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while getting service integration details");
            e.printStackTrace();
        }
        return serviceArray;
    }

    public void updateIntegrationServiceConfiguration(JSONObject serviceConfigObject, Long serviceID) {
        JSONObject serviceObject = getIntegrationService(serviceID);
        serviceObject.remove("actions");
        serviceObject.put("configuration", serviceConfigObject);
        try {
            saveServiceDetails(serviceObject, serviceID);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while updating service integration details");
            e.printStackTrace();
        }
    }


    public void updateIntegrationServiceConfiguration(JSONObject serviceConfigObject, String serviceName) {
        Long serviceID = getIntegrationServiceID(serviceName);
        if (serviceID != null)
            updateIntegrationServiceConfiguration(serviceConfigObject, serviceID);
    }

    public Long getIntegrationServiceID(String serviceName) {
        JSONArray serviceArray = getIntegrationServicesDetails();
        for (int i = 0; serviceArray != null && i < serviceArray.length(); i++) {
            JSONObject serviceObject = serviceArray.getJSONObject(i);
            if (serviceObject.getString("name").equalsIgnoreCase(serviceName)) {
                return serviceObject.getLong("id");
            }
        }
        return null;
    }

    public String getIntegrationServiceName(Long serviceID) {
        JSONObject serviceObject = getIntegrationService(serviceID);
        return serviceObject != null ? serviceObject.getString("name") : null;
    }

    public String getIntegrationServiceName(String appKey) {
        JSONArray serviceArray = getIntegrationServicesDetails();
        for (int i = 0; i < serviceArray.length(); i++) {
            JSONObject serviceObject = serviceArray.getJSONObject(i);
            if (serviceObject.getJSONObject("configuration").getString("appKey").equals(appKey)) {
                return serviceObject.getString("name");
            }
        }
        return null;
    }

    public JSONObject getIntegrationService(Long serviceID) {
        if (serviceID != null) {
            JSONArray serviceArray = getIntegrationServicesDetails();
            for (int i = 0; i < serviceArray.length(); i++) {
                JSONObject serviceObject = serviceArray.getJSONObject(i);
                if (serviceObject.getLong("id") == serviceID.longValue()) {
                    return serviceObject;
                }
            }
        }
        return null;
    }

    public JSONObject getIntegrationService(String serviceName) {
        Long serviceID = getIntegrationServiceID(serviceName);
        return serviceID != null ? getIntegrationService(serviceID) : null;
    }

    public JSONObject getIntegrationServiceConfiguration(Long serviceID) {
        String port = null;
        String server = null;
        String protocal = null;
        JSONObject serviceObj = getIntegrationService(serviceID);
        try{
            String url = getBasicActionURL(serviceObj);
            if (url != null) {
                URL conUrl = new URL(url);
                server = conUrl.getHost();
                port = "" + conUrl.getPort();
                protocal = conUrl.getProtocol();
            }
        }catch(Exception e){e.printStackTrace();}
        JSONObject config = new JSONObject();
        if (serviceObj != null && serviceObj.has("configuration") && serviceObj.getJSONObject("configuration") != null)
            config = serviceObj.getJSONObject("configuration");
        if (port != null && !config.has("port"))
            config.put("port", port);
        if (server != null && !config.has("server"))
            config.put("server", server);
        if (protocal != null && !config.has("protocol"))
            config.put("protocol", protocal);
        return config;
    }

    public JSONObject getIntegrationServiceConfiguration(String serviceName) {
        Long serviceID = getIntegrationServiceID(serviceName);
        return serviceID != null ? getIntegrationServiceConfiguration(serviceID) : null;
    }

    public String getIntegrationServiceAppID(String serviceName) {
        JSONObject serviceObject = getIntegrationService(serviceName);
        return serviceObject != null ? serviceObject.getJSONObject("configuration").getString("appID") : null;
    }

    public void addAlert(String serviceName, String alert) {
        JSONObject configObject = getIntegrationServiceConfiguration(serviceName);
        updateIntegrationServiceConfiguration(configObject.put("alert", alert), serviceName);
    }

    public void removeAlert(String serviceName) {
        JSONObject configObject = getIntegrationServiceConfiguration(serviceName);
        if (configObject.has("alert")) {
            configObject.remove("alert");
            updateIntegrationServiceConfiguration(configObject, serviceName);
        }
    }

    public boolean isServiceEnabled(String serviceName){
        if (MDHThreadLocal.isESMDirectory()){
            return false;
        }
        JSONObject services = serviceEnableDO();
        return services.getJSONObject("nameMap").optBoolean(serviceName,false);
    }
    
    private JSONObject serviceEnableDO() {
        JSONObject services = (JSONObject) CacheUtil.getFromCache("INTEGRATION_ENABLE_DETAILS");
        try {
            if(services == null){
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Services"));
                sql.addSelectColumn(Column.getColumn("Services", "SERVICENAME"));
                sql.addSelectColumn(Column.getColumn("Services", "ISENABLED"));
                sql.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
                ArrayList list = new ArrayList();
                DataObject serviceDO = DataAccessUtil.getInstance().get(sql);
                Iterator iterator = serviceDO.getRows("Services");
                JSONObject serviceNameMap = new JSONObject();
                JSONObject serviceIDMap = new JSONObject();
                while (iterator.hasNext()){
                    Row row = (Row)iterator.next();
                    serviceNameMap.put((String) row.get("SERVICENAME"),(Boolean) row.get("ISENABLED"));
                    serviceIDMap.put((row.get("SERVICEID")).toString(),(Boolean) row.get("ISENABLED"));
                }
                services = new JSONObject();
                services.put("nameMap", serviceNameMap);
                services.put("idMap", serviceIDMap);
                list.add("Services");
                CacheUtil.addToCache("INTEGRATION_ENABLE_DETAILS", services, list);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return services;
    }

    public boolean saveFieldsData(Long serviceID,String module, String moduleID, String value) throws Exception {
        if (serviceID != null) {
            DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
            Row row = new Row("ServiceActionFieldsData");
            row.set("SERVICEID", serviceID);
            row.set("MODULE", module);
            row.set("MODULEID", moduleID);
            row.set("VALUE", value);
            dObj.addRow(row);
            try {
                ResourcesUtil.getInstance().add(dObj);
                return true;
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while adding service action field data.");
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public void updateFieldsData(Long fieldsDataID, String value) throws Exception {
        UpdateQuery updateQuery = new UpdateQueryImpl("ServiceActionFieldsData");
        updateQuery.setUpdateColumn("VALUE", value);
        Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEACTIONFIELDSDATAID"), fieldsDataID, 0);
        updateQuery.setCriteria(crit);
        ResourcesUtil.getInstance().update(updateQuery);
    }

    public void updateFieldsData(String serviceName, String module, String moduleID, String value) throws Exception {
        JSONObject fieldsData = getFieldsData(serviceName, module, moduleID);
        if (fieldsData != null) {
            Long fieldsDataID = fieldsData.getLong("fieldsDataID");
            updateFieldsData(fieldsDataID, value);
        } else {
            saveFieldsData(getIntegrationServiceID(serviceName), module, moduleID, value);
        }
    }

    public void deleteFieldsData(Long fieldsDataID) {
        try {
            Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEACTIONFIELDSDATAID"), fieldsDataID, 0);
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting service action fields data with fieldsDataID [{0}] : {1}", new Object[]{fieldsDataID, e.getMessage()});
            e.printStackTrace();
        }
    }

    public void deleteFieldsData(String serviceName, String module, String moduleID) throws Exception {
        deleteFieldsData(getServiceID(serviceName), module, moduleID);
    }

    public void deleteFieldsData(Long serviceID, String module, String moduleID) {
        try {
            Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, 0);
            Criteria crit1 = crit.and(new Criteria(new Column("ServiceActionFieldsData", "MODULE"), module, 0));
            Criteria crit2 = crit1.and(new Criteria(new Column("ServiceActionFieldsData", "MODULEID"), moduleID, 0));
            ResourcesUtil.getInstance().delete(crit2);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting service action fields data with fieldsDataID [{0}] : {1}", new Object[]{moduleID, e.getMessage()});
            e.printStackTrace();
        }
    }

    public void deleteFieldsDataByValue(String serviceName, String key, String value) {
        Long serviceID = getIntegrationServiceID(serviceName);
        if (serviceID != null) {
            JSONArray fieldsDataArray = getFieldsDataArray(serviceName, "support_group", key, value);
            for (int i = 0; i < fieldsDataArray.length(); i++) {
                JSONObject fieldsDataObject = fieldsDataArray.getJSONObject(i);
                Long moduleID = fieldsDataObject.getLong("moduleID");
                deleteFieldsData(serviceID, "support_group", moduleID.toString());
            }
        }
    }

    public JSONObject getAllFieldsData() {
        JSONObject fieldsData = (JSONObject) CacheUtil.getFromCache("SERVICE_ACTION_FIELDS_DATA");
        if (fieldsData == null || fieldsData.length() == 0) {
            fieldsData = new JSONObject();
            try {
                ArrayList serviceIDs = getAllServiceIDs();
                for (int i = 0; i < serviceIDs.size(); i++) {
                    Long serviceID = (Long)serviceIDs.get(i);
                    JSONObject services = getServiceDetails(serviceID);
                    JSONObject serviceFieldData = new JSONObject();
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("ServiceActionFieldsData"));
                    Column column = new Column("ServiceActionFieldsData", "*");
                    selectQuery.setCriteria(new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, 0));
                    selectQuery.addSelectColumn(column);
                    DataObject dObj = DBUtilities.getInstance().getRows(selectQuery);
                    Iterator iter = dObj.getRows("ServiceActionFieldsData");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        String module = row.get("MODULE").toString();
                        String moduleID = row.get("MODULEID").toString();
                        JSONObject value = new JSONObject().put("value", new JSONObject(row.get("VALUE").toString()));
                        value.put("fieldsDataID", new Long(row.get("SERVICEACTIONFIELDSDATAID").toString()));
                        if (serviceFieldData.has(module)) {
                            JSONObject moduleData = serviceFieldData.getJSONObject(module);
                            moduleData.put(moduleID, value);
                            serviceFieldData.put(module, moduleData);
                        } else {
                            serviceFieldData.put(module, new JSONObject().put(moduleID, value));
                        }
                    }
                    if (serviceFieldData.length() > 0) {
                        fieldsData.put(services.getString("name"), serviceFieldData);
                    }
                }
                ArrayList list = new ArrayList(1);
                list.add("ServiceActionFieldsData");
                CacheUtil.addToCache("SERVICE_ACTION_FIELDS_DATA", fieldsData, list);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while fetching from SERVICEACTIONFIELDSDATA");
                e.printStackTrace();
            }

        }
        return fieldsData;
    }

    public JSONObject getFieldsData(String serviceName) {
        return getAllFieldsData().optJSONObject(serviceName);
    }

    public JSONObject getFieldsData(String serviceName, String module) {
        JSONObject serviceObject = getFieldsData(serviceName);
        if (serviceObject != null) {
            return serviceObject.optJSONObject(module);
        }
        return null;
    }

    public JSONObject getFieldsData(String serviceName, String module, String moduleID) {
        JSONObject moduleObject = getFieldsData(serviceName, module);
        if (moduleObject != null) {
            return moduleObject.optJSONObject(moduleID.toString());
        }
        return null;
    }

    public JSONObject getFieldsData(String serviceName, String module, String key, String value) {
        JSONObject moduleObject = getFieldsData(serviceName, module);
        if (moduleObject != null) {
            Iterator i = moduleObject.keys();
            while (i.hasNext()) {
                String moduleID = i.next().toString();
                JSONObject moduleIDObject = moduleObject.getJSONObject(moduleID);
                JSONObject valueObject = moduleIDObject.getJSONObject("value");
                if (valueObject.has(key) && valueObject.getString(key).equals(value)) {
                    return moduleIDObject.put("moduleID", moduleID);
                }
            }
        }
        return null;
    }

    public JSONArray getFieldsDataArray(String serviceName, String module, String key, String value) {
        JSONObject moduleObject = getFieldsData(serviceName, module);
        JSONArray fieldsData = new JSONArray();
        if (moduleObject != null) {
            Iterator i = moduleObject.keys();
            while (i.hasNext()) {
                String moduleID = i.next().toString();
                JSONObject moduleIDObject = moduleObject.getJSONObject(moduleID);
                JSONObject valueObject = moduleIDObject.getJSONObject("value");
                if (valueObject.has(key) && valueObject.getString(key).equals(value)) {
                    moduleIDObject.put("moduleID", moduleID);
                    fieldsData.put(moduleIDObject);
                }
            }
        }
        return fieldsData;
    }


    // Maps each id found in the stored field values back to its field data entries
    public JSONObject getReverseFieldData(){
        JSONObject fieldsData = (JSONObject) CacheUtil.getFromCache("REVERSE_SERVICE_ACTION_FIELDS_DATA");
        if (fieldsData == null || fieldsData.length() == 0) {
            fieldsData = new JSONObject();
            try {
                JSONArray services = getIntegrationServicesDetails();
                for (int i = 0; i < services.length(); i++) {
                    JSONObject service = services.getJSONObject(i);
                    Long serviceID = service.getLong("id");
                    JSONObject serviceFieldData = new JSONObject();
                    SelectQuery selectQuery = new SelectQueryImpl(new Table("ServiceActionFieldsData"));
                    Column column = new Column("ServiceActionFieldsData", "*");
                    selectQuery.setCriteria(new Criteria(new Column("ServiceActionFieldsData", "SERVICEID"), serviceID, 0));
                    selectQuery.addSelectColumn(column);
                    DataObject dObj = DBUtilities.getInstance().getRows(selectQuery);
                    Iterator iter = dObj.getRows("ServiceActionFieldsData");
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        String module = row.get("MODULE").toString();
                        String moduleID = row.get("MODULEID").toString();
                        JSONObject value = new JSONObject().put("value", new JSONObject(row.get("VALUE").toString()));
                        value.put("fieldsDataID", new Long(row.get("SERVICEACTIONFIELDSDATAID").toString()));
                        value.put("moduleId", moduleID);
                        Object tempBoo = value.getJSONObject("value").opt("id");
                        if (tempBoo != null) {
                            JSONObject moduleValues = new JSONObject();
                            if (tempBoo instanceof JSONArray) {
                                JSONArray arrayOfIds = value.getJSONObject("value").getJSONArray("id");
                                for (int j = 0; j < arrayOfIds.length(); j++) {
                                    moduleValues.put(arrayOfIds.getString(j), new JSONArray("[" + value.toString() + "]"));
                                }
                            } else {
                                moduleValues.put(tempBoo.toString(), new JSONArray("[" + value.toString() + "]"));
                            }
                            if (serviceFieldData.has(module)) {
                                JSONObject moduleData = serviceFieldData.getJSONObject(module);
                                JSONObject mergedJSON = new JSONObject(moduleData, JSONObject.getNames(moduleData));
                                for(String key: JSONObject.getNames(moduleValues))
                                {
                                    if(mergedJSON.has(key)){
                                        mergedJSON.getJSONArray(key).put(moduleValues.getJSONArray(key).get(0));
                                    }else{
                                        mergedJSON.put(key,moduleValues.get(key));
                                    }

                                }
                                serviceFieldData.put(module, mergedJSON);
                            } else {
                                serviceFieldData.put(module, moduleValues);
                            }
                        }
                    }
                    if (serviceFieldData.length() > 0) {
                        fieldsData.put(service.getString("name"), serviceFieldData);
                    }
                }
                ArrayList list = new ArrayList(1);
                list.add("ServiceActionFieldsData");
                CacheUtil.addToCache("REVERSE_SERVICE_ACTION_FIELDS_DATA", fieldsData, list);
            } catch (Exception e) {
                logger.log(Level.INFO, "Exception while fetching from SERVICEACTIONFIELDSDATA");
                e.printStackTrace();
            }

        }
        return fieldsData;
    }


    public void handleEntityDelete(String module, String moduleID) {
        try {
            Criteria crit = new Criteria(new Column("ServiceActionFieldsData", "MODULE"), module, 0);
            crit = crit.and(new Criteria(new Column("ServiceActionFieldsData", "MODULEID"), moduleID, 0));
            ResourcesUtil.getInstance().delete(crit);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while deleting service action fields data with module[{0}] and moduleID [{1}] : {2}", new Object[]{module, moduleID, e.getMessage()});
            e.printStackTrace();
        }
    }

    public void handleUserEntity(String action, String userId, JSONObject oldObject, JSONObject newObject) {
    }


    public String executeIntegrationServiceAction(String actionName, Long serviceID,JSONObject payload) throws Exception {
        if (serviceID != null) {
            Long actionID = getActionID(actionName, serviceID);
            JSONObject actionDetails = getFullActionDetails(actionID);
            String serviceName = getIntegrationServiceName(serviceID);
            logger.fine("Executing action: " + actionName + " for service: " + serviceName);
            String contentType = null;
            String accessToken = null;
            String urlParams = "";
            String requestType = null;
            String url = "";
            String authorization = null;
            Boolean ishttps = false;
            JSONObject request_headers_obj = null;
            if (actionDetails.has("request_configs")) {
                JSONObject requestConfiguration = actionDetails.getJSONObject("request_configs");
                if (requestConfiguration.has("request_headers") && requestConfiguration.get("request_headers") instanceof JSONObject) {
                    request_headers_obj = requestConfiguration.getJSONObject("request_headers");
                    if (request_headers_obj.has("contentType")) {
                        contentType = request_headers_obj.getString("contentType");
                    }
                }
                if (requestConfiguration.has("auth_details")) {
                    JSONObject authDetails = requestConfiguration.getJSONObject("auth_details");
                    if (authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("Bearer")) {
                        accessToken = authDetails.getString("accessToken");
                    } else if (authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("Basic")) {
                        String clientID = authDetails.getString("client_id");
                        String clientSecret = authDetails.getString("client_secret");
                        String auth = clientID + ":" + clientSecret;
                        String encodedAuth = java.util.Base64.getEncoder().encodeToString(auth.getBytes());
                        authorization = "Basic " + encodedAuth;
                    }
                }
                if (requestConfiguration.has("url_params") && !requestConfiguration.get("url_params").toString().equals("null")) {
                    JSONObject urlParamObj = requestConfiguration.getJSONObject("url_params");
                    Iterator keyIterator = urlParamObj.keys();
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next().toString();
                        String value = urlParamObj.getString(key);
                        urlParams += key + "=" + value + "&";
                    }
                    urlParams = urlParams.substring(0, urlParams.length() - 1);
                }
                if (requestConfiguration.has("request_params")) {
                    JSONObject requestParamObject = requestConfiguration.getJSONObject("request_params");
                    requestType = requestParamObject.getString("http_method");
                    url = requestParamObject.getString("url");
                    if(payload != null && payload.has("request_params") && payload.getJSONObject("request_params").has("http_method")){
                        requestType = payload.getJSONObject("request_params").getString("http_method");
                    }
                    if(payload != null && payload.has("request_params") && payload.getJSONObject("request_params").has("url")){
                        url = payload.getJSONObject("request_params").getString("url");
                    }
                }
                if (payload != null && payload.has("request_configs")) {
                    JSONObject payloadConfig = payload.getJSONObject("request_configs");
                    if (payloadConfig.has("url")) {
                        url = replaceTemplateFields(url, payloadConfig.getJSONObject("url"));
                    }
                }
            }
            HashMap connectionDetails = new HashMap();
            if(payload != null && payload.has("content")) {
                connectionDetails.put("content", payload.getJSONObject("content").toString());
                if (! urlParams.isEmpty()) {
                    url += urlParams;
                }
            }
            else if (! urlParams.isEmpty()) {
                connectionDetails.put("content", urlParams);
            }
            if (request_headers_obj != null) {
                connectionDetails.put("headers", request_headers_obj);
            }
            if (requestType != null) {
                connectionDetails.put("requestType", requestType);
            }
            if (accessToken != null) {
                connectionDetails.put("accessToken", accessToken);
            }
            if (authorization != null) {
                connectionDetails.put("authorization", authorization);
            }
            if (contentType != null) {
                connectionDetails.put("Content-Type", contentType);
            }
           
            connectionDetails.put("url", url);
            if(url.toLowerCase().startsWith("https:")) {
                ishttps = true;
            }
            connectionDetails.put("ishttps", ishttps);
            return (String)CommonUtil.getInstance().getResponseObject(connectionDetails);
        }
        return null;
    }

    public void handleEntityForIntegration(String module, String action, Long userId, EntityBeanObject oldJSON, EntityBeanObject newJSON) throws Exception {
        if (module.equals("user")) {
            JSONObject serviceObject = integUtil.getIntegrationService("msCalendar");
            if (serviceObject != null) {
                if (serviceObject.getBoolean("isEnabled")) {
                    if(newJSON != null && ("LDAP".equals(newJSON.optString("isFrom"))
                            || "AD".equals(newJSON.optString("isFrom")))) {
                        return;
                    }
                    JSONObject jobInputJson = new JSONObject();
                    jobInputJson.put("moduleId", userId);
                    jobInputJson.put("EXECUTORTYPE", "external_integration");
                    jobInputJson.put("service", "mscalendar");
                    jobInputJson.put("action", action);
                    jobInputJson.put("module", "user");
                    jobInputJson.put("email_id" , (newJSON != null) ? newJSON.optString("email_id") : null);
                    JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
                }
            }
        }
    }

    private String replaceTemplateFields(String template, JSONObject fields) {
        Iterator placeholders = fields.keys();
        while (placeholders.hasNext()) {
            String placeholder = placeholders.next().toString();
            template = template.replace("${" + placeholder + "}", fields.getString(placeholder));
        }
        return template;
    }

    public boolean isServiceEnabled(Long serviceID) {
        JSONObject services = serviceEnableDO();
        return services.getJSONObject("idMap").optBoolean(serviceID.toString(),false);
    }

    private JSONObject generatePublicAndPrivateKeysForOutlookOffice(JSONObject configObject) throws Exception {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            KeyPair keyPair = kpg.generateKeyPair();
            Key publicKey = keyPair.getPublic();
            Key privateKey = keyPair.getPrivate();

            RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
            String exponent = new String(Base64.encodeInteger(rsaPublicKey.getPublicExponent()),
                     StandardCharsets.UTF_8);
            String modulus = new String(Base64.encodeInteger(rsaPublicKey.getModulus()), StandardCharsets.UTF_8);
            String privateKeyStr = new String(Base64.encodeBase64(privateKey.getEncoded()), StandardCharsets.UTF_8);
            configObject.put("exponent", exponent);
            configObject.put("modulus", modulus);
            configObject.put("privateKey", privateKeyStr);
            String xmlVal = "<RSAKeyValue><Modulus>" + modulus + "</Modulus><Exponent>" + exponent + "</Exponent></RSAKeyValue>";
            configObject.put("publicKey", xmlVal);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return configObject;
    }

    public String getIntegrationServicePrivateKey(String serviceName) {
        JSONObject serviceObject = getIntegrationService(serviceName);
        return serviceObject != null ? serviceObject.getJSONObject("configuration").getString("privateKey") : null;
    }

    public String getIntegrationServiceOriginator(String serviceName) {
        JSONObject serviceObject = getIntegrationService(serviceName);
        return serviceObject != null ? serviceObject.getJSONObject("configuration").getString("originator") : null;
    }
    public String getIntegrationServiceHostedDomain(String serviceName) throws Exception {
        JSONObject serviceObject = getIntegrationService(serviceName);
        return serviceObject != null ? serviceObject.getJSONObject("configuration").getString("hostedDomain") : null;
    }

    public boolean getIsIntegrationServiceEnabled(String serviceName){
        JSONObject serviceObject = getIntegrationService(serviceName);
        return serviceObject != null ? serviceObject.getBoolean("isEnabled") : false;
    }

    private void populateActionableCardNotifications(Long serviceID) throws Exception {
        try {
            DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
            String[] notify_types = {"RequesterAck_E-Mail","TechIntimation_E-Mail", "Technician_E-Mail", "Approval_Request"};
            int notify_types_len = notify_types.length;
            for (int count = 0; count < notify_types_len; count++) {
                Row row = new Row("ACTIONABLECARD_NOTIFICATIONS");
                row.set("SERVICEID", serviceID);
                row.set("NOTIFY_TYPE", notify_types[count]);
                dObj.addRow(row);
            }
            ResourcesUtil.getInstance().add(dObj);
        } 
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public String executeAction(JSONObject inputData) throws Exception {
        String contentType = null;
        String accessToken = null;
        String urlParams = "";
        String requestType = null;
        String url = "";
        String authorization = null;
        String protectedParams="";
        JSONObject payload = null;
        Boolean ishttps = false;
            if (inputData.has("request_configs")) {
                JSONObject requestConfiguration = inputData.getJSONObject("request_configs");
                payload = requestConfiguration.optJSONObject("payload");
                if (requestConfiguration.has("request_headers") && requestConfiguration.get("request_headers") instanceof JSONObject) {
                    JSONObject request_headers_obj = requestConfiguration.getJSONObject("request_headers");
                    if (request_headers_obj.has("contentType")) {
                        contentType = request_headers_obj.getString("contentType");
                    }else if (request_headers_obj.has("Authorization")) {
                        authorization = request_headers_obj.getString("Authorization");
                    }
                }
                if (requestConfiguration.has("auth_details")) {
                    JSONObject authDetails = requestConfiguration.getJSONObject("auth_details");
                    if (authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("Bearer")) {
                        accessToken = authDetails.getString("accessToken");
                    } else if (authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("Basic")) {
                        String clientID = authDetails.getString("client_id");
                        String clientSecret = authDetails.getString("client_secret");
                        String auth = clientID + ":" + clientSecret;
                        String encodedAuth = java.util.Base64.getEncoder().encodeToString(auth.getBytes());
                        authorization = "Basic " + encodedAuth;
                    }else if (authDetails.has("auth_mechanism") && authDetails.getString("auth_mechanism").equals("apiKey")) {
                        authorization = authDetails.getString("apiKey");
                    }
                }
                if (requestConfiguration.has("url_params") && !requestConfiguration.get("url_params").toString().equals("null")) {
                    JSONObject urlParamObj = requestConfiguration.getJSONObject("url_params");
                    Iterator keyIterator = urlParamObj.keys();
                    String rootDir = ServiceDeskUtil.getInstance().getServerHomeDir();
                    String trayIconFilePath = rootDir + File.separator + "conf" + File.separator + "TrayIconInfo.xml";
                    TrayIconInfoParser trayIconInfoParser = new TrayIconInfoParser(trayIconFilePath);
                    Properties sysProp = trayIconInfoParser.getSystemInfo();
                    String sdpProtocol = (String) sysProp.get("RequestScheme");
                    String sdpPort = (String) sysProp.get("WebPort");
                    String sdpHost=InetAddress.getLocalHost().getHostName();
                    if(sdpHost.lastIndexOf(":")>-1){
                        sdpPort=sdpHost.substring(sdpHost.lastIndexOf(":")+1);
                        sdpHost=sdpHost.substring(0,sdpHost.lastIndexOf(":"));
                    } 
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next().toString();
                        String value = urlParamObj.getString(key);
                        switch (value) {
                            case "${sdpHost}":
                                value = sdpHost;
                                break;
                            case "${sdpPort}":
                                value = sdpPort;
                                break;
                            case "${sdpProtocol}":
                                value = sdpProtocol;
                                break;
                            case "${userName}":
                            {
                                String userName = ServiceDeskUtil.getInstance().getLoginName();
                                String domainName = ServiceDeskUtil.getInstance().getDomainNameForLogin(userName);
                                if (domainName != null && !"-".equals(domainName) && !"_".equals(domainName)) {
                                    userName = domainName + URLEncoder.encode("\\", "UTF-8") + userName;
                                }
                                value = userName;
                                break;
                            }
                            default:
                                break;
                        }
                        urlParams += key + "=" + value + "&";
                    }
                    urlParams = urlParams.substring(0, urlParams.length() - 1);
                }
                 if (requestConfiguration.has("protected_params")) {
                    JSONObject protParamObject = requestConfiguration.getJSONObject("protected_params");
                    Iterator keyIterator = protParamObject.keys();
                    while (keyIterator.hasNext()) {
                        String key = keyIterator.next().toString();
                        String value = protParamObject.getString(key);
                        protectedParams += key + "=" + value + "&";
                    }
                    protectedParams = protectedParams.substring(0, protectedParams.length() - 1);
                }
                if (requestConfiguration.has("request_params")) {
                    JSONObject requestParamObject = requestConfiguration.getJSONObject("request_params");
                    requestType = requestParamObject.getString("http_method");
                    url = requestParamObject.getString("url");
                }
                if (payload != null && payload.has("request_configs")) {
                    JSONObject payloadConfig = payload.getJSONObject("request_configs");
                    if (payloadConfig.has("url")) {
                        url = replaceTemplateFields(url, payloadConfig.getJSONObject("url"));
                    }
                }
                HashMap connectionDetails = new HashMap();
                if (! urlParams.isEmpty()) {
                    url += "?" + urlParams;
                }
                if (requestType != null) {
                    connectionDetails.put("requestType", requestType);
                }
                if (accessToken != null) {
                    connectionDetails.put("accessToken", accessToken);
                }
                if (authorization != null) {
                    connectionDetails.put("authorization", authorization);
                }
                if (contentType != null) {
                    connectionDetails.put("Content-Type", contentType);
                }
                if (!protectedParams.isEmpty()) {
                    connectionDetails.put("protected_param", protectedParams);
                }
                connectionDetails.put("url", url);
                if(url.toLowerCase().startsWith("https:")) {
                ishttps = true;
                }
                connectionDetails.put("ishttps", ishttps);
                return (String)CommonUtil.getInstance().getResponseObject(connectionDetails);
            }
            return null;
    }
    
        public boolean isMEAppIntegrated(String serviceName) {
            if (MDHThreadLocal.isESMDirectory()){
                return false;
            }
            try {
                Long serviceID = IntegrationUtil.getInstance().getServiceID(serviceName);
                Long actionID= IntegrationUtil.getInstance().getActionID("Basic", serviceID);
                if (actionID == null) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    
        public boolean isMEAppEnabled (String appName,String plugin) throws Exception
        {
            boolean isEnabled=false;
            String enabledVal = GlobalConfigUtil.getInstance().getGlobalConfigValue(plugin,appName);
            if(enabledVal!=null && enabledVal.equals("true")){
                isEnabled=true;
            }
            
            return isEnabled;
        }
        public String getMEAppURL(String appName) throws Exception {
            if (isMEAppIntegrated(appName)){
               
                String port = null;
                String server = null;
                String protocal = null;
                JSONObject serviceObj = getIntegrationService(appName);
                String url = getBasicActionURL(serviceObj);
                if (url != null) {
                    URL conUrl = new URL(url);
                    server = conUrl.getHost();
                    port = "" + conUrl.getPort();
                    protocal = conUrl.getProtocol();
                    StringBuilder base = null;                    
                    if(port!=null && !port.equals("")){
                        Long.parseLong(port);
                    }
                    base = new StringBuilder();
                    if("https".equalsIgnoreCase(protocal)){
                        base.append("https");
                    }
                    else{
                        base.append("http");
                    }
                    base.append("://").append(SecurityUtil.getInstance().removeURLCharacters(server)).append(":").append(port);
 
                    return base.toString();
                }
            }
            return null;
        }
        public void updateMenusForMEApp(Long serviceID , Boolean status){
        try {
            Criteria app_crit = new Criteria(Column.getColumn("MenuAction", "SERVICEID"), serviceID, 0);
            DataObject appMenuDO = DataAccessUtil.getInstance().get("MenuAction", app_crit);
            Iterator rowItr = appMenuDO.getRows("MenuAction");
            while (rowItr.hasNext()) {
                Row menuRow = (Row) rowItr.next();
                menuRow.set("ISENABLED",status);
                appMenuDO.updateRow(menuRow);
            }
            ResourcesUtil.getInstance().update(appMenuDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
        
        public String testConnection(String appName, String appServerName, Long appServerPort,String appProtocol,String apiKey,String productSelected ) throws Exception {
            boolean isServerRunning = false;
            String rootDir = ServiceDeskUtil.getInstance().getServerHomeDir();
            appServerName = SecurityUtil.getInstance().removeURLCharacters(appServerName);
            appProtocol = SecurityUtil.getInstance().removeURLCharacters(appProtocol);
            String trayIconFilePath = rootDir + File.separator + "conf" + File.separator + "TrayIconInfo.xml";
            TrayIconInfoParser trayIconInfoParser = new TrayIconInfoParser(trayIconFilePath);
            Properties sysProp = trayIconInfoParser.getSystemInfo();
            String sdpProtocol = (String) sysProp.get("RequestScheme");
            String sdpPort = (String) sysProp.get("WebPort");
            String sdpHost=InetAddress.getLocalHost().getHostName();
            String invokeServlet = "";
            if(appName.equalsIgnoreCase("UEM Products")){
                DCBundlingUtil.overRideDCConfigurationForUIOperation("SERVER", appServerName);
                DCBundlingUtil.overRideDCConfigurationForUIOperation("PORT", appServerPort+"");
                DCBundlingUtil.overRideDCConfigurationForUIOperation("API_KEY", apiKey.trim());
                String isAPIValid = DCBundlingUtil.getInstance().requestValidateAPIKey(appProtocol, appServerName, appServerPort+"", "/DCRequestServlet?action=validateAPIkey", apiKey.trim());
                if(isAPIValid != null && isAPIValid.equalsIgnoreCase("false")){
                    return "invalid_apikey";
                }
                boolean isDCServerRunning = false;
                String servletUrl = "/DCRequestServlet";
                String url = servletUrl + "?action=isServerRunning&apiKey=" + apiKey.trim();
                String contentType= "text/xml; charset=\"UTF-8\"";
                URLConnection urlConn =DCCommonUtil.getInstance().createSDPURLConnection(appProtocol, appServerName, appServerPort+"", url, contentType, true, true, true, null);
                Document doc = DCCommonUtil.getInstance().createDocument(urlConn.getInputStream());
                Element root = doc.getDocumentElement();
                NodeList list = root.getElementsByTagName("ServerStatus");
                for (int i = 0; i < list.getLength(); i++) {
                    Node node = list.item(i);
                    NamedNodeMap map = node.getAttributes();
                    Node statusNode = map.getNamedItem("status");
                    String statusValue = statusNode.getNodeValue();
                    if (statusValue != null && statusValue.equals("running")) {
                        isDCServerRunning = true;
                    }
                }
                if(isDCServerRunning){
                    String productCode = getProductNameFromProduct(appProtocol, appServerName, appServerPort, apiKey);
                    String productNameFromProduct = (String) PRODUCT_CODE_TO_NAME.get(productCode);
                    logger.log(Level.INFO,"productSelect : "+productSelected);
                    if(productNameFromProduct == null || !productSelected.startsWith(productNameFromProduct)){
                        return "incorrect_product";
                    }
                    return "success";
                }else{
                    return "failure";
                }
            }else if(appName.equalsIgnoreCase("Mobile Device Manager Plus")){
            String appUrl = appProtocol + "://" + appServerName + ":" + appServerPort;
            URL mdmpUrl = new URL(appUrl);
            boolean isMDMPServerRunning = true;
            URLConnection mdmpConnection = mdmpUrl.openConnection();
            mdmpConnection.connect();
            if (isMDMPServerRunning) {
                AeSdpBridgeInterface sdpBridge = null;
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                    sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                }
                boolean isMDMPKeyValid = sdpBridge.isMDMPKeyValid(appUrl,apiKey);
                if(!isMDMPKeyValid){
                    return "invalid_mdmp_apikey";
                }
                return "success";
            } else {
                return "failure";
            }
            
            }else if(appName.equalsIgnoreCase("Password Manager Pro")){
            String appUrl = appProtocol + "://" + appServerName + ":" + appServerPort + "/api/json/request?";
            String userName = ServiceDeskUtil.getInstance().getLoginName();
            String domainName = ServiceDeskUtil.getInstance().getDomainNameForLogin(userName);
            if (domainName != null && !"-".equals(domainName) && !"_".equals(domainName)) {
                userName = domainName + URLEncoder.encode("\\", "UTF-8") + userName;
            }
            appUrl = appUrl + "APP_USERNAME=" + userName;
            String protectedParam = "APP_AUTHTOKEN=" + apiKey;
            protectedParam = protectedParam + "&OPERATION_NAME=GET_RESOURCES";
            protectedParam = protectedParam + "&INPUT_DATA=" + URLEncoder.encode("{\"operation\":{\"Details\":{\"LIMIT\":\"50\",\"VIEWTYPE\":\"FAVOURITEPASSWORD\",\"STARTINDEX\":\"0\"}}}", "UTF-8");
            HashMap connectionDetails = new HashMap();
            connectionDetails.put("url", appUrl);
            connectionDetails.put("requestType", "GET");
            connectionDetails.put("protected_param", protectedParam);
            HttpURLConnection connection = CommonUtil.getInstance().getResponseAsConnection(connectionDetails, true);
            String responseData = CommonUtil.getInstance().getResponseFromConnection(connection);
            connection.getResponseMessage();
            connection.getResponseCode();
            JSONObject response=null;
            try {
                response = new JSONObject(responseData);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "PMP integration API Key check connection returns not a JSON\n" + ex);
            }
            if(response != null && response.has("operation") && response.getJSONObject("operation").has("result") && response.getJSONObject("operation").getJSONObject("result").has("status")){
                String status = response.getJSONObject("operation").getJSONObject("result").getString("status");
                if(status.equalsIgnoreCase("success")){
                    return "success";
                }else{
                    return "invalid_apikey";
                }
            }
            return "failure";
            
            }
            if (appServerName.equals("localhost")) {
                appServerName = SecurityUtil.getInstance().removeURLCharacters(InetAddress.getLocalHost().getHostName());
            }

            if (appName.equalsIgnoreCase("ADManager Plus") || appName.equalsIgnoreCase("ADSelfService Plus")) {
                String testedFor = "CalvoDex%20ADManager%20Plus";
                if (appName.equalsIgnoreCase("ADSelfService Plus")) {
                    testedFor = "CalvoDex%20ADSelfService%20Plus";
                }
                invokeServlet = appProtocol + "://" + appServerName + ":" + appServerPort + "/servlet/ProductConfig?appName=" + testedFor + "&host=" + sdpHost +"&port=" + sdpPort + "&protocol=" + sdpProtocol+"&product=CalvoDex%20ServiceDesk%20Plus";
               logger.log(Level.FINE,"invoking servlet : "+invokeServlet);
            }
            
            if(appName.equalsIgnoreCase("OpManager")){ 
               invokeServlet = appProtocol+"://"+appServerName+":"+appServerPort+"/unauthenticatedservlets/com.adventnet.nms.servlets.ConnectionCheckServlet"; 
               logger.log(Level.FINE,"invoking servlet for opmanager : "+invokeServlet);
            }

            if (!"".equals(invokeServlet)) {
                CloseableHttpClient httpClient = HttpClients.custom()
                                            .setSSLSocketFactory(new SSLConnectionSocketFactory(SSLContextBuilder.create().build()))
                                            .build();
                HttpGet httpGet = new HttpGet(invokeServlet);
                try {
                    try {
                        httpGet.setConfig(RequestConfig.custom().setRedirectsEnabled( false ).build());
                        HttpResponse response = httpClient.execute(httpGet);

                        String outStr = EntityUtils.toString(response.getEntity());
                        logger.log(Level.FINE, "output string from other ME servers ::" + outStr);
                        if (outStr.contains("Successfully Configured.") || outStr.contains("Successfully connected to the server !!") || outStr.contains("Successfully connected to the OpManagerCentral server !!")) {
                            isServerRunning = true;
                        }
                    } catch (SSLHandshakeException hex) {
                        hex.printStackTrace();
                        isServerRunning = false;
                        throw new Exception(hex.getMessage());
                    } catch (MalformedURLException malEx) {
                        isServerRunning = false;
                    } catch (ConnectException conEx) {
                        isServerRunning = false;
                    } catch (FileNotFoundException fnfEx) {
                        isServerRunning = false;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        isServerRunning = false;
                    }
                } finally {
                    httpGet.releaseConnection();
                    httpClient.close();
                }
            }
            if (isServerRunning) {
                return "success";
            } else {
                return "failure";
            }
        }
        public JSONObject getIntegrationDetailsFromCache() throws Exception {
        List tableNames = new ArrayList<>();
        tableNames.add("Services");
        tableNames.add("ServiceAction");
        JSONObject cacheObj = (JSONObject) CacheUtil.getFromCache("SERVICE_DETAILS");
        if (cacheObj == null) {
            cacheObj = new JSONObject();
            JSONArray actionIDArray = new JSONArray();
            JSONArray serviceNameArray = new JSONArray();
            JSONObject serviceIDObject = new JSONObject(); // Service ID to nested JSONObject of its actions
            SelectQueryImpl sq1 = new SelectQueryImpl(new Table("Services"));
            String[] joinCol1 = {"SERVICEID"};
            String[] joinCol2 = {"SERVICEID"};
            Join join1 = new Join("Services", "ServiceAction", joinCol1, joinCol2, 1);
            sq1.addJoin(join1);
            sq1.addSelectColumn(Column.getColumn("Services", "SERVICEID"));
            sq1.addSelectColumn(Column.getColumn("Services", "SERVICENAME"));
            sq1.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEID"));
            sq1.addSelectColumn(Column.getColumn("ServiceAction", "ACTIONNAME"));
            sq1.addSelectColumn(Column.getColumn("ServiceAction", "SERVICEACTIONID"));

            DataObject serviceDO = ResourcesUtil.getInstance().get(sq1);
            // Iterate over services
            Iterator<Row> serviceIterator = serviceDO.getRows("Services");
            while (serviceIterator.hasNext()) {
                Row serviceRow = serviceIterator.next();
                Long serviceID = serviceRow.getLong("SERVICEID");
                String serviceName = serviceRow.getString("SERVICENAME");
                JSONObject serviceNameObject = new JSONObject();
                serviceNameObject.put(serviceName, serviceID);
                serviceNameArray.put(serviceNameObject);
                JSONObject serviceObject = new JSONObject();
                serviceObject.put("actions", new JSONObject()); // Holds the service's actions by name
                serviceIDObject.put(String.valueOf(serviceID), serviceObject);
            }
            // Iterate over actions
            Iterator<Row> actionIterator = serviceDO.getRows("ServiceAction");
            while (actionIterator.hasNext()) {
                Row actionRow = actionIterator.next();
                String actionName = actionRow.getString("ACTIONNAME");
                Long actionID = actionRow.getLong("SERVICEACTIONID");
                Long serviceIDForAction = actionRow.getLong("SERVICEID");
                JSONObject actionIDObject = new JSONObject();
                actionIDObject.put(String.valueOf(actionID), serviceIDForAction);
                actionIDArray.put(actionIDObject);
                JSONObject serviceObject = serviceIDObject.optJSONObject(String.valueOf(serviceIDForAction));
                if (serviceObject != null) {
                    JSONObject serviceActions = serviceObject.getJSONObject("actions");
                    serviceActions.put(actionName, actionID);
                }
            }
            cacheObj.put("actionID", actionIDArray);
            cacheObj.put("serviceName", serviceNameArray);
            cacheObj.put("serviceID", serviceIDObject);
            CacheUtil.addToCache("SERVICE_DETAILS", cacheObj, tableNames);
        }
        return cacheObj;
    }

    public JSONObject getAuthToken(Long userId, String appName) {
        JSONObject authObject = null;
        try {
            authObject = getInstance().getFieldsData(appName, "user", userId.toString());
            if(authObject != null) {
                if(!authObject.has("AuthTicket")) {
                    authObject = null;
                }
                else if(authObject.has("ValidDate")) {
                    Long expiryDateTime = authObject.getLong("ValidDate");
                    if(expiryDateTime < System.currentTimeMillis()) {
                        authObject = null;
                    }
                }
            }
            if(authObject == null && appName.equals("ADManager Plus")) {
                String domainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(userId);
                JSONObject authDetails = getADAuthToken(userId, domainName);
                if (authDetails.has("AuthTicket")) {
                    String authToken = authDetails.get("AuthTicket").toString();
                    authToken = AuthUtil.encryptString(authToken);
                    authObject = new JSONObject();
                    authObject.put("AuthTicket", authToken);
                    authObject.put("ValidDate", authDetails.getLong("ValidDate"));
                    getInstance().updateFieldsData("ADManager Plus", "user", userId.toString(), authObject.toString());
                } else if(authDetails.has("STATUS_MESSAGE")) {
                    authObject = new JSONObject();
                    authObject.put("STATUS_MESSAGE", authDetails.getString("STATUS_MESSAGE"));
                    getInstance().updateFieldsData("ADManager Plus", "user", userId.toString(), authObject.toString());
                }
            }
            if(authObject != null && authObject.has("AuthTicket")) {
                String authToken = authObject.get("AuthTicket").toString();
                authToken = AuthUtil.decryptString(authToken);
                authObject.put("AuthTicket", authToken);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return authObject;
    } 

    public JSONObject getADAuthToken(Long userId, String domainName) {
        JSONObject authObject = new JSONObject();
        String admpUrl = null;
        Long serviceID = getIntegrationServiceID("ADManager Plus");
        JSONObject admpConfig = getIntegrationServiceConfiguration(serviceID);
        if(admpConfig.has("server") && admpConfig.has("port") && admpConfig.has("protocol")) {
            admpUrl = admpConfig.getString("protocol") + "://" +
                      admpConfig.getString("server") + ":" +
                      admpConfig.get("port").toString();
        }

        try {
            HSKeyGenerator.getInstance();
            String handShakeKey=HSKeyGenerator.getKey();
            String loginName = (String) ServiceDeskUtil.getInstance().getLoginNameFor(userId);
            String postContent = "PRODUCT_NAME=CalvoDex ServiceDesk Plus&HANDSHAKE_KEY="+handShakeKey+"&loginName="+ loginName + "&domainName=" + domainName;
            String response = CommonUtil.getInstance().getResponseObjectFromURL(admpUrl+"/RestAPI/GetAuthToken","POST",postContent);
            authObject = new JSONObject(response);

        } catch(Exception e) {
            e.printStackTrace();
        }
        return authObject;
    }

    private String getProductNameFromProduct(String protocol, String serverName, Long port, String apiKey) {
        String productCode = null;
        try {
            serverName = SecurityUtil.getInstance().removeURLCharacters(serverName);
            if("https".equals(protocol)) {
                int portInt = port.intValue();
                DCCommonUtil.getInstance().handleKeystoreFile(serverName, portInt, DCCommonUtil.DC_KEYSTORE_PATH, DCCommonUtil.DC_KEYSTORE_PASSPHRASE, "uemproducts");
                Protocol myhttps = new Protocol("dchttps", new DCSSLProtocolSocketFactory(), portInt);
                Protocol.registerProtocol("dchttps", myhttps);
                protocol = "dc" + protocol;
            }
            String url = protocol + "://" + serverName + ":" + port + "/dcapi/productMeta";
            org.apache.commons.httpclient.HttpClient httpClient = new org.apache.commons.httpclient.HttpClient();
            GetMethod method = new GetMethod(url);
            String response;
            try {
                method.addRequestHeader("Authorization", apiKey);
                method.setRequestHeader("User-Agent", DCBundlingUtil.DC_USER_AGENT);
                method.setFollowRedirects(false);
                httpClient.executeMethod( method );
                response = method.getResponseBodyAsString();
            } finally {
                method.releaseConnection();
            }
            JSONObject metaObj = new JSONObject(response);
            productCode = metaObj.getString("productCode");
            logger.log(Level.INFO, "productCode : " + productCode);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return productCode;
    }
    
    public void updateUEMProduct(JSONObject globalConfig) {
        try {
            GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig(globalConfig.getString("parameter"), globalConfig.getString("category"), globalConfig.get("value").toString());
            if(globalConfig.getString("parameter").equals("UEM_product") && !globalConfig.get("value").equals("Endpoint Central")) {
                IntegrationUtil.getInstance().getIntegrationServiceID("UEM Products");
                Criteria app_crit = null;
                app_crit = new Criteria(Column.getColumn("MenuAction", "INTERNAL_NAME"), "dc_remote_control", 1);
                app_crit = app_crit.and(new Criteria(Column.getColumn("MenuAction", "NAME"), "Remote Control", 1));
                if(globalConfig.get("value").equals("Remote Access Plus")) {
                    app_crit = app_crit.and(new Criteria(Column.getColumn("MenuAction", "INTERNAL_NAME"), "dc_tools", 1));
                }
                DataObject appMenuDO = DataAccessUtil.getInstance().get("MenuAction", app_crit);
                Iterator rowItr = appMenuDO.getRows("MenuAction");
                while (rowItr.hasNext()) {
                    Row menuRow = (Row) rowItr.next();
                    menuRow.set("ISENABLED", false);
                    appMenuDO.updateRow(menuRow);
                }
                ResourcesUtil.getInstance().update(appMenuDO);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addHistory(String operation, String appName, Long serviceId) throws Exception {
        addHistory(operation, appName, null, null, serviceId);
    }
    public void addHistory(String operation, String appName, String prevUEMName, String currUEMName, Long serviceId) throws Exception {
        if(serviceId == null) {
            return;
        }
        if(appName.equals("BulkSMS") || appName.equals("Clickatell") || appName.equals("Clickatell_Platform")|| appName.equals("Custom")){
            return;
        } 
        HashMap<String, Object> paramMap = new HashMap<>();
        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
        paramMap.put("module", "integration");
        paramMap.put("operation", operation);
        paramMap.put("entityId", serviceId);
        if(operation.contains("edit")) {
            fieldDiffArrayList.add(new FieldDiff("name", null, appName));
            if(operation.contains("status")){
                fieldDiffArrayList.add(new FieldDiff("status", Boolean.valueOf(!operation.contains("enabled")), Boolean.valueOf(operation.contains("enabled"))));
            }
        }
        if("add".equals(operation)) { // No I18N 
            fieldDiffArrayList.add(new FieldDiff("name", null, appName));
            paramMap.put("currentValue", appName);
        } else if ("delete".equals(operation)) { // No I18N 
            fieldDiffArrayList.add(new FieldDiff("name", appName, null));
            paramMap.put("previousValue", appName);
        }
        if(prevUEMName != null && currUEMName != null){
            if(prevUEMName.equals(currUEMName)){
                prevUEMName = null;
            }
            fieldDiffArrayList.add(new FieldDiff("uem_product", prevUEMName, currUEMName));  //No I18N 
        }
        if (fieldDiffArrayList.size() > 0) {
            try {
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    public String getApiKey(Long serviceId) throws Exception {
        JSONObject serviceDetails = IntegrationUtil.getInstance().getIntegrationService(getIntegrationServiceName(serviceId));
        String apiKey = null;
        if(serviceDetails.has("actions") && serviceDetails.getJSONArray("actions").length() > 0) {
            JSONObject actions = serviceDetails.getJSONArray("actions").getJSONObject(0);
            JSONObject authdetails = actions.getJSONObject("request_configs").getJSONObject("auth_details");
            if(authdetails.has("accesstoken")) {
                apiKey = authdetails.getString("accesstoken");
            }
            else if (serviceDetails.has("configuration") && serviceDetails.getJSONObject("configuration").has("apiKey")) {
                apiKey = serviceDetails.getJSONObject("configuration").getString("apiKey");
            }
        }
        return apiKey;
    }

    private String getBasicActionURL(JSONObject serviceObj){
        String url = null;
        if(serviceObj.has("actions")){
            JSONArray actionsArray = serviceObj.getJSONArray("actions");
            if(actionsArray.length()>0){
                JSONObject actionObject = actionsArray.getJSONObject(0);
                if(actionObject.has("request_configs")){
                    JSONObject reqConfigs = actionObject.getJSONObject("request_configs");
                    if(reqConfigs.has("request_params")){
                        JSONObject requestParams = reqConfigs.getJSONObject("request_params");
                        if(requestParams.has("url")){
                            url = requestParams.getString("url");
                        }
                    }
                }
            }
        }
        return url;
    }
}
