/*
 * Gathers purchase-order data for pages and approval handling: it puts additional-field labels and
 * defaults, approver arrays and approval levels into the servlet request as attributes, and reads
 * PO, approval, status and notification rows through DataAccessUtil queries or the v3 list API.
 * The class keeps no fields, so the only shared state is the request attributes and any DataObject
 * a caller passes in. getApproverList uses getAllApproversIDAndNameOfPurchaseOrder as a filter, so
 * only approvers with a matching AaaUser row are shown. addPOVendorCurrencyDetails only adds a row
 * to the caller's DataObject and does not write it to storage.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class POUtil {

    /**
     * Sorts each ColumnAliases row by a substring of its column name; the branches are tested in
     * order, so a name that contains several markers lands in the first match, and a name with
     * none is skipped. Every kept column gets its alias as a request attribute under the column
     * name; default values are exposed only when mode is "new". Returns without setting all_fields
     * or cost_fields when there is no alias data.
     */
    public void setAdditionalFields(HttpServletRequest req, String mode) throws Exception {

        DataObject addInfo = getAdditionalFieldsInfo();

        if (addInfo.isEmpty() || !addInfo.containsTable("ColumnAliases"))
            return;

        Row row;
        String colName, colAlias, colValue;

        // Both maps are LinkedHashMap so the JSP sees columns in row order; cost columns map to
        // their configured OPERATION and never appear in allColumns, which maps the other columns
        // to FIELD_TYPE.
        HashMap costColumns = new LinkedHashMap();
        HashMap allColumns = new LinkedHashMap();
        Iterator rows = addInfo.getRows("ColumnAliases");
        while (rows.hasNext()) {
            row = (Row) rows.next();
            colName = (String) row.get("COLUMNNAME");
            colAlias = (String) row.get("ALIASNAME");
            colValue = (String) row.get("DEFAULT_VALUE");
            String colType = (String) row.get("FIELD_TYPE");
            if (colName.indexOf("UDF_LONG") >= 0) {
                if ("new".equals(mode)) {
                    req.setAttribute("long_" + colName, colValue);
                }
                req.setAttribute(colName, colAlias);
                allColumns.put(colName, row.get("FIELD_TYPE"));

            } else if (colName.indexOf("UDF_DATE") >= 0) {
                if ("new".equals(mode)) {
                    req.setAttribute("date_" + colName, colValue);
                }
                req.setAttribute(colName, colAlias);
                allColumns.put(colName, row.get("FIELD_TYPE"));

            } else if (colName.indexOf("UDF_COST") >= 0) {
                // A blank cost default becomes "0" so new forms start with a number, e.g. "" or "
                // " gives cost_UDF_COST1 = "0".
                if (colValue == null || colValue.trim().equals("")) {
                    colValue = "0";
                }
                if ("new".equals(mode)) {
                    req.setAttribute("cost_" + colName, colValue);
                }
                req.setAttribute(colName, colAlias);
                String config_json = (String) row.get("CONFIG_JSON");
                // CONFIG_JSON must be parseable JSON with an OPERATION key, otherwise JSONObject
                // throws and no attributes after this row are set.
                JSONObject config = new JSONObject(config_json);
                costColumns.put(colName, config.get("OPERATION"));

            } else if (colName.indexOf("UDF_CHAR") >= 0) {
                if ("new".equals(mode)) {
                    req.setAttribute("text_" + colName, colValue);
                }
                req.setAttribute(colName, colAlias);
                allColumns.put(colName, row.get("FIELD_TYPE"));
                // Only text columns can be pick lists; their choices go under "pick_" plus the
                // column name.
                if ("Pick List".equals(colType))
                    req.setAttribute("pick_" + colName, getPickListValue(colName));
            }

        }
        req.setAttribute("all_fields", allColumns);
        req.setAttribute("cost_fields", costColumns);

    }

    /**
     * Builds four parallel JavaScript array literals (ids, mail flag, cost limit, name) as strings
     * for a page to embed, one entry per approver in map order. Example: approvers 5 (mail set,
     * limit 1000) and 7 (no mail, limit 500) give "new Array('5','7')", "new Array('1','0')" and
     * "new Array('1000','500')". With no approver data every attribute is the string "null"; if
     * every approver is skipped the arrays are "new Array()".
     */
    public void setApprovers(HttpServletRequest req) throws Exception {
        HashMap map = getPOApproverDetails(null);
        String approversId = "";
        String approversMail = "";
        String approversCost = "";
        String approversName = "";
        String loggedUserId = null;
        boolean ownerApprovalSt = canOwnerApprove();
        Long loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        if (loggedUser != null) {
            loggedUserId = loggedUser.toString();
        }
        if (map != null && map.size() > 0) {
            Iterator itApp = map.keySet().iterator();
            while (itApp.hasNext()) {
                String id = (String) itApp.next();
                POApprover pApp = (POApprover) map.get(id);
                String maildId = pApp.mailId;
                String costLimit = pApp.costLimit;
                String name = pApp.name;
                String hasMail = "0";
                if (maildId != null && maildId.length() > 0) {
                    hasMail = "1";
                }
                // The logged-in user is left out of the arrays unless canOwnerApprove allows
                // owners to approve.
                if ((loggedUserId != null && id.equals(loggedUserId)) && !ownerApprovalSt) {
                    continue;
                }
                // An empty approversId marks the first kept entry, which gets no leading comma;
                // all four strings grow together so their indexes stay aligned.
                if (approversId.equals("")) {
                    approversId = "'" + id + "'";
                    approversMail = "'" + hasMail + "'";
                    approversCost = "'" + costLimit + "'";
                    approversName = "'" + XSSEncoder.getInstance().encodeJS(name) + "'";
                } else {
                    approversId += ",'" + id + "'";
                    approversMail += ",'" + hasMail + "'";
                    approversCost += ",'" + costLimit + "'";
                    approversName = approversName + ",'" + XSSEncoder.getInstance().encodeJS(name) + "'";
                }

            }
            req.setAttribute("APPROVERIDS", "new Array(" + approversId + ")");
            req.setAttribute("APPROVERMAILSTATUS", "new Array(" + approversMail + ")");
            req.setAttribute("APPROVERCOSTLIMIT", "new Array(" + approversCost + ")");
            req.setAttribute("APPROVERNAME", "new Array(" + approversName + ")");
        } else {
            req.setAttribute("APPROVERIDS", "null");
            req.setAttribute("APPROVERMAILSTATUS", "null");
            req.setAttribute("APPROVERCOSTLIMIT", "null");
            req.setAttribute("APPROVERNAME", "null");
        }

    }

    /**
     * Reads the PO's undeleted approval levels from the v3 list API, then loads each level's
     * approvals, and publishes three TreeMaps keyed by level number so they iterate in ascending
     * level order: level name, rule value, and a map of approver id to name. Two levels with the
     * same number overwrite each other. Any failure is printed and rethrown before the request
     * attributes are set.
     */
    public void getApproverList(Long poID, HttpServletRequest req) throws Exception {

        TreeMap<Long, String> conditionMap = new TreeMap<Long, String>();
        TreeMap<Long, String> levelMap = new TreeMap<Long, String>();
        TreeMap<Object, Object> appNameMap = new TreeMap<Object, Object>();
        Long approverID = null;
        Long approvalLevelId = null;
        Long approvalLevel = null;
        String approverName = null;
        String levelName = null;
        JSONArray levelJSON = new JSONArray();
        JSONObject approvalLevelobj = null;
        try {
            // User ids of the PO's approvers that have an AaaUser row; approvers not in this map
            // are dropped below.
            TreeMap allApproverIdTreeMap = getAllApproversIDAndNameOfPurchaseOrder(poID);
            String url = new StringBuilder().append("/purchase_orders/").append(poID).append("/").append("approval_levels").toString();
            NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo(url);
            JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
            JSONObject list_info = new JSONObject();
            list_info.put("search_criteria", searchRule);
            levelJSON = SDPAPIUtil.invokeListAPICall("purchase_approval_level", list_info, url, MDHThreadLocal.getUserId(), Boolean.valueOf(true), Boolean.valueOf(true)).er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");

            if (levelJSON != null) {
                for (int i = 0; i < levelJSON.length(); i++) {
                    TreeMap<Long, String> appNameArr;
                    approvalLevelobj = levelJSON.getJSONObject(i);
                    approvalLevelId = approvalLevelobj.optLong("id");
                    approvalLevel = approvalLevelobj.optLong("level");
                    levelName = approvalLevelobj.optString("name");
                    // Each level JSON must contain a rule object with a value string, otherwise
                    // getJSONObject/getString throws.
                    String configuredRule = approvalLevelobj.getJSONObject("rule").getString("value");
                    levelMap.put(approvalLevel, levelName);
                    conditionMap.put(approvalLevel, configuredRule);
                    JSONObject approvalsObj = SDPAPIUtil.getJSONObjectForEntity("approval_level", approvalLevelId, EntityOperation.GET, null, navInfo, true, null);
                    JSONArray approvals = approvalsObj.optJSONArray("approvals");
                    appNameArr = new TreeMap<Long, String>();
                    for (int j = 0; j < approvals.length(); j++) {
                        JSONObject approvalobj = approvals.getJSONObject(j);
                        if (!approvalobj.optBoolean("deleted")) {
                            // An on-behalf-of approver, when present, is recorded in place of the
                            // assigned approver.
                            if (approvalobj.optJSONObject("obo_approver") != null) {
                                approverID = approvalobj.getJSONObject("obo_approver").optLong("id");
                                approverName = approvalobj.getJSONObject("obo_approver").optString("name");
                            } else {
                                approverID = approvalobj.getJSONObject("approver").optLong("id");
                                approverName = approvalobj.getJSONObject("approver").optString("name");
                            }
                            if (allApproverIdTreeMap.containsKey(approverID)) {
                                appNameArr.put(approverID, approverName);
                                // A level gets an entry in appNameMap only once at least one of
                                // its undeleted approvers passes the filter, so levels with no
                                // shown approvers are missing from poAppName but still present in
                                // the other two maps.
                                appNameMap.put(approvalLevel, appNameArr);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        req.setAttribute("appLevelName", levelMap);
        req.setAttribute("appCondition", conditionMap);
        req.setAttribute("poAppName", appNameMap);
    }

    /**
     * Returns the action_on value of the ApprovalLevel row whose level equals approvalLevel within
     * getPOLevelInfoDO's result, or null when no such row exists.
     */
    public Long getLastNotifyDate(Long poId, Long approvalLevel) throws Exception {
        Long lastNotifyDate = null;
        DataObject poLevelDO = getPOLevelInfoDO(poId);
        Criteria criteria = new Criteria(Column.getColumn("ApprovalLevel", "level"), approvalLevel, 0);
        Row poLevelRow = poLevelDO.getRow("ApprovalLevel", criteria);
        if (poLevelRow != null) {
            lastNotifyDate = (Long) poLevelRow.get("action_on");
        }
        return lastNotifyDate;
    }

    //To Get ApprovalDetails status
    public Long getApproverStatus(Long poID, Long approvalLevel, Long approverId) throws Exception {
        return getApproverStatus(poID, approvalLevel, approverId, null);
    }

    /**
     * Takes the first ApprovalLevel row in getPOApproverInfo's result, then finds the
     * ApprovalDetails row for that level id, approver and on-behalf-of approver, and returns its
     * STATUSID. Returns null when either row is absent.
     */
    public Long getApproverStatus(Long poID, Long approvalLevel, Long approverId, Long oboApproverId) throws Exception {
        Long approverStatusId = null;
        DataObject daOb = getPOApproverInfo(poID, approvalLevel);
        if (daOb.containsTable("ApprovalLevel")) {
            Row poLevelRow = daOb.getRow("ApprovalLevel");
            Long levelInfoId = (Long) poLevelRow.get("id");
            Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), levelInfoId, 0);
            criteria = criteria.and(Column.getColumn("ApprovalDetails", "APPROVERID"), approverId, 0);
            criteria = criteria.and(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"), oboApproverId, 0);
            Row poApprovalRow = daOb.getRow("ApprovalDetails", criteria);
            if (poApprovalRow != null) {
                approverStatusId = (Long) poApprovalRow.get("STATUSID");
            }
        }
        return approverStatusId;

    }

    //get purchaseOrder status
    public String getPurchaseOrderStatus(Long poId) throws Exception {
        // Reads STATUSID from the first PurchaseOrder row and turns it into a name with
        // getStatusName; returns null when the PO data has no PurchaseOrder table.
        String statusName = null;
        DataObject dObj = getPODataObject(poId);
        if (dObj.containsTable("PurchaseOrder")) {
            Row row = dObj.getFirstRow("PurchaseOrder");
            Long statusId = (Long) row.get("STATUSID");
            statusName = getStatusName(statusId);
        }
        return statusName;
    }

    //To get Rejected approver Details
    public HashMap getPORejectedApproverDetails(Long poId) throws Exception {
        // Joins ApprovalDetails to Purchase_ApprovalLevel (approval_level_id = LevelID) and then
        // to ApprovalLevel (LevelID = id). It keeps rows for this PO where both the level and the
        // individual approval are in the status returned for "Denied". Only the first matching row
        // is reported; the result is null when nothing matches. The map keys, including
        // "RajectedDate", must match what callers read.
        HashMap hm = null;
        SelectQueryImpl slQuery = new SelectQueryImpl(new Table("ApprovalDetails"));
        String[] levelInfoId = {"LevelID"};
        String[] levelID = {"id"};
        String[] level = {"approval_level_id"};
        Join join = new Join("ApprovalDetails", "Purchase_ApprovalLevel", level, levelInfoId, 1);
        slQuery.addJoin(join);
        Join levelInfo = new Join("Purchase_ApprovalLevel", "ApprovalLevel", levelInfoId, levelID, 1);
        slQuery.addJoin(levelInfo);
        Criteria c = new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"), poId, 0);
        c = c.and(Column.getColumn("ApprovalLevel", "status_id"), getNewPOApprovalStatusID("Denied"), 0);
        c = c.and(Column.getColumn("ApprovalDetails", "STATUSID"), getNewPOApprovalStatusID("Denied"), 0);
        slQuery.setCriteria(c);
        slQuery.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        DataObject dObj = DataAccessUtil.getInstance().get(slQuery);
        if (dObj.containsTable("ApprovalDetails")) {
            hm = new HashMap();
            Row row = dObj.getFirstRow("ApprovalDetails");
            hm.put("ApproverName", ServiceDeskUtil.getInstance().getUserName((Long) row.get("APPROVERID")));
            hm.put("RajectedDate", (Long) row.get("ACTION_DATE"));
            hm.put("RejectedDescription", (String) row.get("COMMENTS"));
        }
        return hm;
    }

    //to get the mail recipient's details once they approved or denied the level
    public HashMap getPOLevelApprovedApproverDetails(Long poId, Long approvalLevel, Long mailRecepientId) throws Exception {
        // Scans the level's approvals from getApproversDetails and reports the one whose approver
        // is mailRecepientId and whose status is approved or denied. If several match, the last
        // one wins. Returns null when mailRecepientId is null or nothing matches.
        HashMap hm = null;
        JSONArray approvalArray = getApproversDetails(poId, approvalLevel);
        for (int i = 0; i < approvalArray.length(); i++) {
            JSONObject approvalObj = approvalArray.optJSONObject(i);
            Long approvalStatus = approvalObj.optJSONObject("status").optLong("id");
            Long approver = approvalObj.optJSONObject("approver").optLong("id");
            if (approvalStatus.equals(MultiLevelApprovalUtil.approved) || approvalStatus.equals(MultiLevelApprovalUtil.denied)) {
                if (mailRecepientId != null && mailRecepientId.equals(approver)) {
                    hm = new HashMap();
                    hm.put("ApproverName", ServiceDeskUtil.getInstance().getUserName(approver));
                    hm.put("ApprovedDate", approvalObj.optLong("action_taken_on"));
                    hm.put("ApprovedDescription", approvalObj.optString("comments"));
                }

            }
        }
        return hm;
    }

    // Maps the user ID of each approver of the PO to the first name
    public TreeMap getAllApproversIDAndNameOfPurchaseOrder(Long purchaseOrderId) throws Exception {
        // Keys are user ids, so the TreeMap is sorted by id; an approver id without an AaaUser row
        // is simply absent. The values come from FIRST_NAME only.
        TreeMap<Long, String> allApproverTreeMap = new TreeMap<Long, String>();
        ArrayList allApproverIdArrayList = getAllApproversIDArrayListOfPurchaseOrder(purchaseOrderId);
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
        Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), allApproverIdArrayList.toArray(), 8);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        DataObject poApproverDO = DataAccessUtil.getInstance().get(sql);
        if (poApproverDO.containsTable("AaaUser")) {
            Iterator approverItr = poApproverDO.getRows("AaaUser");
            while (approverItr.hasNext()) {
                Row approverRow = (Row) approverItr.next();
                allApproverTreeMap.put((Long) approverRow.get("USER_ID"), (String) approverRow.get("FIRST_NAME"));
            }
        }
        return allApproverTreeMap;
    }

    /**
     * Loads a PO with its status, owner, vendor organization, line items with their components,
     * and additional-field row in one query. Items and components are joined through
     * PurchaseOrderItem, so a PO with several items yields several PurchaseOrderItem and
     * ComponentDefinition rows in the returned DataObject.
     */
    public DataObject getPurchaseOrderDetails(Long poId) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
        sql.addSelectColumn(Column.getColumn("POStatus", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("POStatus", "STATUSNAME"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
        sql.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
        sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields", "*"));

        String[] statusId = {"STATUSID"};
        Join status = new Join("PurchaseOrder", "POStatus", statusId, statusId, 1);
        sql.addJoin(status);

        String[] ownerId = {"OWNERID"};
        String[] userId = {"USER_ID"};
        Join owner = new Join("PurchaseOrder", "AaaUser", ownerId, userId, 1);
        sql.addJoin(owner);

        String[] vendorId = {"VENDORID"};
        String[] orgId = {"ORG_ID"};
        Join vendor = new Join("PurchaseOrder", "SDOrganization", vendorId, orgId, 1);
        sql.addJoin(vendor);

        String[] purchaseOrderId = {"PURCHASEORDERID"};
        Join poext = new Join("PurchaseOrder", "PurchaseOrderItem", purchaseOrderId, purchaseOrderId, 1);
        sql.addJoin(poext);

        Join addfield = new Join("PurchaseOrder", "PurchaseOrder_Fields", purchaseOrderId, purchaseOrderId, 1);
        sql.addJoin(addfield);

        String[] componentId = {"COMPONENTID"};
        Join product = new Join("PurchaseOrderItem", "ComponentDefinition", componentId, componentId, 1);
        sql.addJoin(product);
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Returns all POStatusNotification rows for the given status id.
     */
    public DataObject getPONotificationDetails(Long poStatusID) throws Exception {
        return DataAccessUtil.getInstance().get("POStatusNotification", new Criteria(Column.getColumn("POStatusNotification", "STATUSID"), poStatusID, 0));
    }

    /**
     * Same lookup as getPONotificationDetails but on PRStatusNotification; the parameter is a PR
     * status id despite its name.
     */
    public DataObject getPRNotificationDetails(Long poStatusID) throws Exception {
        return DataAccessUtil.getInstance().get("PRStatusNotification", new Criteria(Column.getColumn("PRStatusNotification", "STATUSID"), poStatusID, 0));
    }

    /**
     * Builds one POVendorCurrency row from request parameters and form values and adds it to poDO;
     * porow must already carry PURCHASEORDERID. Money fields are rounded by getDouble2Dec and set
     * only when the form value is non-empty, so untouched columns keep their defaults. TOTALPRICE
     * is always set, so getTotalvalue must hold a number.
     */
    private void addPOVendorCurrencyDetails(DataObject poDO, Row porow, HttpServletRequest request, PurchaseOrderForm form) throws Exception {

        Row poRow = new Row("POVendorCurrency");
        poRow.set("PURCHASEORDERID", porow.get("PURCHASEORDERID"));
        poRow.set("CURRENCYID", request.getParameter("poCurrencyId"));
        SDResourceBundle bnd = new SDResourceBundle(request);

        // Only a null parameter is skipped here; a present but empty or non-numeric exchangeRate
        // makes new Double throw NumberFormatException.
        if (request.getParameter("exchangeRate") != null) {
            poRow.set("EXCHANGERATE", new Double(request.getParameter("exchangeRate")));
        }

        if (form.getTaxratevalue() != null && !form.getTaxratevalue().equals("")) {
            poRow.set("SALESTAX", ServiceDeskUtil.getDouble2Dec(new Double(form.getTaxratevalue())));
        }
        if (form.getPriceadjustment() != null && !form.getPriceadjustment().equals("")) {
            poRow.set("PRICEADJUST", ServiceDeskUtil.getDouble2Dec(new Double(form.getPriceadjustment())));
        }

        if (form.getShippingcost() != null && !form.getShippingcost().equals("")) {
            poRow.set("SHIPPINGPRICE", ServiceDeskUtil.getDouble2Dec(new Double(form.getShippingcost())));
        }
        if (form.getSalestax() != null && !form.getSalestax().equals("")) {
            poRow.set("ADDITIONALTAX", ServiceDeskUtil.getDouble2Dec(new Double(form.getSalestax())));
        }
        if (form.getDiscountvalue() != null && !form.getDiscountvalue().equals("")) {
            poRow.set("DISCOUNT", ServiceDeskUtil.getDouble2Dec(new Double(form.getDiscountvalue())));
        }
        poRow.set("TOTALPRICE", ServiceDeskUtil.getDouble2Dec(new Double(form.getTotalvalue())));
        // reads getCost1..getCost4 of the form by reflection into the UDF_COST columns
        Class c = form.getClass();
        Class[] param_types = null;
        Object[] param_values = null;
        // getDeclaredMethod finds only methods declared on the form's own runtime class, so
        // getCost1 to getCost4 must be declared there and take no arguments, otherwise
        // NoSuchMethodException is thrown.
        for (int i = 1; i <= 4; i++) {
            String text = (String) c.getDeclaredMethod("getCost" + i, param_types).invoke(form, param_values);
            // A negative cost aborts with the localized invalid-input message before addRow, so
            // poDO is left unchanged; e.g. "-5" throws while "0" is stored as 0.0.
            if (text != null && !text.trim().equals("") && Double.parseDouble(text) < 0) {
                throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
            }
            if (text != null && !text.trim().equals("")) {
                poRow.set("UDF_COST" + i, new Double(text));
            }
        }
        poDO.addRow(poRow);
    }

    /**
     * Fetches every POVendorCurrency column for the given PO id; the result is empty when the PO
     * has no currency row.
     */
    private DataObject getPOVendorCurrencyDetails(Long poId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("POVendorCurrency"));
        sql.addSelectColumn(new Column("POVendorCurrency", "*"));
        Criteria cri = new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"), poId, 0);
        sql.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sql);
    }

}
