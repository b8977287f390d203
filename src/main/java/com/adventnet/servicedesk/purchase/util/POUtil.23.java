/*
 * Keeps purchase request and purchase order item rows in step with product edits, and answers
 * purchase-related lookups. The update methods select the items whose request or order passes a
 * status-name test against Closed and Canceled, then send an update through ResourcesUtil. The
 * isProductUsedIn methods only run selects and report usage by whether the result DataObject holds
 * the item table. The approval helpers read ApprovalDetails and GlobalConfig rows, or call the
 * list API for an order's approval levels, searching on deleted and level. Each method builds its
 * own queries, so nothing is shared between calls except the static logger.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state, so any instance can serve concurrent callers and the methods may be
 * called in any order.
 */
public class POUtil {
    /**
     * Used only at FINE level to trace the status DataObject and criteria built in getCriteria.
     */
    private static Logger logger = Logger.getLogger(POUtil.class.getName());

    /**
     * Renames purchase request items for a product and sets their component type. An item changes
     * only when its COMPONENTID equals productId and its REQUESTID is matched against the
     * sub-select of qualifying requests built below. A system log entry follows the update.
     */
    public void updatePurchaseRequestItem(Long productId, String productName, Long productTypeId) throws Exception {
        String[] status = new String[]{"Closed", "Canceled"};
        UpdateQuery uQuery = new UpdateQueryImpl("PRRequestedItems");
        Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems", "COMPONENTID"), productId, 0);

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PurchaseRequest"));
        // POStatus is joined twice in this sub-select, once for the request and once for the
        // linked order, so the aliases prps and pops keep the two STATUSNAME columns apart.
        Join requestStatusJoin = new Join("PurchaseRequest", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "PurchaseRequest", "prps", 1);
        subQuery.addJoin(requestStatusJoin);
        subQuery.addSelectColumn(Column.getColumn("PurchaseRequest", "REQUESTID"));

        Join prpoAssociationJoin = new Join("PurchaseRequest", "PRPOAssociation", new String[]{"REQUESTID"}, new String[]{"REQUESTID"}, "PurchaseRequest", "prpoa", 1);
        subQuery.addJoin(prpoAssociationJoin);

        Join poJoin = new Join("PRPOAssociation", "PurchaseOrder", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, "prpoa", "po", 1);
        subQuery.addJoin(poJoin);
        Join poStatusJoin = new Join("PurchaseOrder", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "po", "pops", 1);
        subQuery.addJoin(poStatusJoin);

        // The first branch compares both the request status and the linked order status against
        // Closed and Canceled.
        Criteria cri = new Criteria(Column.getColumn("prps", "STATUSNAME"), status, 9);
        cri = cri.and(new Criteria(Column.getColumn("pops", "STATUSNAME"), status, 9));
        Criteria cri1 = new Criteria(Column.getColumn("prps", "STATUSNAME"), status, 9);
        // The second branch also covers requests with no PRPOAssociation row, which the null
        // prpoa.REQUESTID test picks out. These requests have no order status to compare, so the
        // first branch alone would drop them.
        cri1 = cri1.and(new Criteria(Column.getColumn("prpoa", "REQUESTID"), null, 0));
        cri = cri.or(cri1);
        subQuery.setCriteria(cri);

        // Wraps the sub-select so its REQUESTID list can serve as the right-hand side of the item
        // criteria.
        DerivedColumn prCondtlColumn = new DerivedColumn("REQUESTID", subQuery);
        criteria = criteria.and(new Criteria(Column.getColumn("PRRequestedItems", "REQUESTID"), prCondtlColumn, 8));
        uQuery.setCriteria(criteria);
        uQuery.setUpdateColumn("ITEMNAME", productName);
        uQuery.setUpdateColumn("COMPONENTTYPEID", productTypeId);
        ResourcesUtil.getInstance().update(uQuery);
        // The log entry names only the component id, not the new name or how many rows changed.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "PRRequestedItems", "Item Name updated", "ComponentId : " + productId.toString() + " was updated", 2, 2);
    }

    /**
     * Does the same for purchase order items, but without aliases, because POStatus is joined only
     * once here. An item changes only when its COMPONENTID equals productId and its order passes
     * the status test.
     */
    public void updatePurchaseOrderItem(Long productId, String productName, Long productTypeId) throws Exception {
        String[] status = new String[]{"Closed", "Canceled"};
        UpdateQuery uQuery = new UpdateQueryImpl("PurchaseOrderItem");
        Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "COMPONENTID"), productId, 0);

        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        Join requestStatusJoin = new Join("PurchaseOrder", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
        subQuery.addJoin(requestStatusJoin);
        subQuery.addSelectColumn(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"));

        subQuery.setCriteria(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), status, 9));

        // Derived column of PURCHASEORDERIDs from the sub-select, which the item's PURCHASEORDERID
        // is matched against.
        DerivedColumn poCondtlColumn = new DerivedColumn("PURCHASEORDERID", subQuery);
        criteria = criteria.and(new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poCondtlColumn, 8));
        uQuery.setCriteria(criteria);
        uQuery.setUpdateColumn("ITEMNAME", productName);
        uQuery.setUpdateColumn("COMPONENTTYPEID", productTypeId);
        ResourcesUtil.getInstance().update(uQuery);
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "PurchaseOrderItem", "Item Name updated", "ComponentId : " + productId.toString() + " was updated", 2, 2);
    }

    /**
     * Returns null when purchaseOrderId is null, and in that case no query runs. Otherwise it
     * returns every column of the order's items together with the PurchaseLot rows joined on
     * PURCHASEORDERITEMID.
     */
    public DataObject getPurchaseOrderItemDetails(Long purchaseOrderId) throws Exception {
        DataObject PurchaseItemDO = null;
        if (purchaseOrderId != null) {
            SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));
            Join poLotJoin = new Join("PurchaseOrderItem", "PurchaseLot", new String[]{"PURCHASEORDERITEMID"}, new String[]{"PURCHASEORDERITEMID"}, 1);
            sql.addJoin(poLotJoin);
            sql.addSelectColumn(new Column("PurchaseOrderItem", "*"));
            sql.addSelectColumn(new Column("PurchaseLot", "*"));
            Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), purchaseOrderId, 0);
            sql.setCriteria(criteria);
            PurchaseItemDO = DataAccessUtil.getInstance().get(sql);
        }
        return PurchaseItemDO;
    }

    /**
     * Picks the APPROVALID from the ApprovalDetails row whose OBO_APPROVERID equals oboApprover.
     * The rows come from getPOApproverInfo for the given order and level. The result is null when
     * no row matches.
     */
    public Long getApprovalId(Long poId, Long levelId, Long oboApprover) throws Exception {
        Long returnValue = null;
        DataObject dob = this.getPOApproverInfo(poId, levelId);
        Criteria cri = new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"), oboApprover, 0);
        // Filters the already fetched DataObject in memory, so this line makes no second query.
        Row row = dob.getRow("ApprovalDetails", cri);
        if (row != null) {
            returnValue = (Long)row.get("APPROVALID");
        }

        return returnValue;
    }

    /**
     * Turns five status names (Pending Approval, Approved, Ordered, Partially Received, Open) into
     * an OR of PurchaseOrder.STATUSID equality tests. For example, if three matching status ids
     * come back, the result is id1 OR id2 OR id3. If no POStatus row matches, the loop never runs
     * and the method returns null.
     */
    public Criteria getCriteria() throws Exception {
        Criteria criteria = null;
        Criteria c1 = new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Pending Approval", 0).or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Approved", 0));
        c1 = c1.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Ordered", 0));
        c1 = c1.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Partially Received", 0));
        c1 = c1.or(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), "Open", 0));
        DataObject dO = DataAccessUtil.getInstance().get("POStatus", c1);
        logger.log(Level.FINE, "dooooooooo " + dO);
        Iterator it = dO.getRows("POStatus");

        while(it.hasNext()) {
            Row row = (Row)it.next();
            Long statusId = (Long)row.get("STATUSID");
            // The first id starts the chain and each later id is ORed onto it. The name-to-id
            // lookup happens at call time, so the criteria follow whatever ids the POStatus table
            // holds.
            if (criteria == null) {
                criteria = new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusId, 0);
            } else {
                criteria = criteria.or(new Criteria(Column.getColumn("PurchaseOrder", "STATUSID"), statusId, 0));
            }
        }

        logger.log(Level.FINE, "criteriassssssssss " + criteria);
        return criteria;
    }

    /**
     * Reports whether any purchase order item whose COMPONENTID is among productIds belongs to an
     * order that passes the status test against Closed and Canceled.
     */
    public Boolean isProductUsedInPO(String[] productIds) throws Exception {
        Boolean dO = null;
        String[] poStatus = new String[]{"Closed", "Canceled"};
        SelectQuery sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));
        sql.addSelectColumn(new Column("PurchaseOrderItem", "PURCHASEORDERITEMID"));
        Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "COMPONENTID"), productIds, 8);

        String[] poid = new String[]{"PURCHASEORDERID"};
        Join poJoin = new Join("PurchaseOrderItem", "PurchaseOrder", poid, poid, 1);
        sql.addJoin(poJoin);
        sql.addSelectColumn(new Column("PurchaseOrder", "PURCHASEORDERID"));
        String[] statusid = new String[]{"STATUSID"};
        Join poStatusJoin = new Join("PurchaseOrder", "POStatus", statusid, statusid, 1);
        sql.addJoin(poStatusJoin);
        sql.addSelectColumn(new Column("POStatus", "STATUSID"));
        criteria = criteria.and(new Criteria(Column.getColumn("POStatus", "STATUSNAME"), poStatus, 9));
        sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        // The answer comes only from whether the result DataObject holds the PurchaseOrderItem
        // table. No rows are counted or read.
        dO = dObj.containsTable("PurchaseOrderItem");
        return dO;
    }

    /**
     * Same check for purchase request items. It uses the two-branch status rule from
     * updatePurchaseRequestItem, with the COMPONENTID match ANDed into both branches.
     */
    public Boolean isProductUsedInPR(String[] productIds) throws Exception {
        Boolean dO = null;
        String[] poStatus = new String[]{"Closed", "Canceled"};
        SelectQuery sql = new SelectQueryImpl(new Table("PRRequestedItems"));
        sql.addSelectColumn(new Column("PRRequestedItems", "ITEMID"));
        Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems", "COMPONENTID"), productIds, 8);

        String[] requestId = new String[]{"REQUESTID"};
        Join prJoin = new Join("PRRequestedItems", "PurchaseRequest", requestId, requestId, "PRRequestedItems", "prequest", 1);
        sql.addJoin(prJoin);

        Join prStatusJoin = new Join("PurchaseRequest", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "prequest", "prps", 1);
        sql.addJoin(prStatusJoin);

        Join prpoAssociationJoin = new Join("PurchaseRequest", "PRPOAssociation", new String[]{"REQUESTID"}, new String[]{"REQUESTID"}, "prequest", "prpoa", 1);
        sql.addJoin(prpoAssociationJoin);

        Join poJoin = new Join("PRPOAssociation", "PurchaseOrder", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, "prpoa", "po", 1);
        sql.addJoin(poJoin);
        Join poStatusJoin = new Join("PurchaseOrder", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, "po", "pops", 1);
        sql.addJoin(poStatusJoin);

        // Both cri and cri1 start from the same product criteria, so the OR at the end keeps the
        // product filter on each side.
        Criteria cri = criteria.and(new Criteria(Column.getColumn("prps", "STATUSNAME"), poStatus, 9));
        cri = cri.and(new Criteria(Column.getColumn("pops", "STATUSNAME"), poStatus, 9));
        Criteria cri1 = criteria.and(new Criteria(Column.getColumn("prps", "STATUSNAME"), poStatus, 9));
        cri1 = cri1.and(new Criteria(Column.getColumn("prpoa", "REQUESTID"), null, 0));
        criteria = cri.or(cri1);
        // The aliased tables are selected in full here, but the answer still depends only on
        // PRRequestedItems being present.
        sql.addSelectColumn(Column.getColumn("prequest", "*"));
        sql.addSelectColumn(Column.getColumn("prps", "*"));
        sql.addSelectColumn(Column.getColumn("prpoa", "*"));
        sql.addSelectColumn(Column.getColumn("po", "*"));
        sql.addSelectColumn(Column.getColumn("pops", "*"));
        sql.setCriteria(criteria);
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        dO = dObj.containsTable("PRRequestedItems");
        return dO;
    }

    /**
     * Checks for Resources rows whose COMPONENTID is among productIds. Unlike the PO and PR
     * checks, no status filter applies.
     */
    public Boolean isProductUsedInAsset(String[] productIds) throws Exception {
        SelectQuery sql = new SelectQueryImpl(new Table("Resources"));
        sql.addSelectColumn(new Column("Resources", "RESOURCEID"));
        sql.setCriteria(new Criteria(Column.getColumn("Resources", "COMPONENTID"), productIds, 8));
        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        return dObj.containsTable("Resources");
    }

    /**
     * Builds a map from UDF column name to its alias for PurchaseOrder_Fields. It returns an empty
     * map, not null, when no alias rows match.
     */
    public HashMap getPurchaseAdditionalFieldNames() throws Exception {
        DataObject purchaseUdfDO = null;
        String aliasName = null;
        String columnName = null;
        HashMap udf_fields = new HashMap();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("ColumnAliases"));
        sql.addSelectColumn(new Column("ColumnAliases", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "PurchaseOrder_Fields", 0);
        // Narrows the match to column names built on the UDF_COST* pattern, so other
        // PurchaseOrder_Fields aliases are left out.
        criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), "UDF_COST*", 3));
        sql.setCriteria(criteria);
        purchaseUdfDO = DataAccessUtil.getInstance().get(sql);
        if (purchaseUdfDO.containsTable("ColumnAliases")) {
            Iterator fieldRows = purchaseUdfDO.getRows("ColumnAliases");

            while(fieldRows.hasNext()) {
                Row fieldRow = (Row)fieldRows.next();
                aliasName = (String)fieldRow.get("ALIASNAME");
                columnName = (String)fieldRow.get("COLUMNNAME");
                // If a column name repeats, the later row's alias replaces the earlier one.
                udf_fields.put(columnName, aliasName);
            }
        }

        return udf_fields;
    }

    /**
     * Sets PARTNO on the product's request items first, then on its order items. Each pass selects
     * matching item ids whose parent passes the status test against Canceled and Closed, then
     * updates by that id list. A pass with no matches runs no update.
     */
    public void updatePartNoInPurchaseModule(Long componentId, String partNo) throws Exception {
        DataObject requestItemDO = null;
        Object[] itemIdArray = null;
        Iterator itr = null;
        Row row = null;
        Long itemId = null;
        SelectQueryImpl sql = new SelectQueryImpl(new Table("PRRequestedItems"));
        Join prJoin = new Join("PRRequestedItems", "PurchaseRequest", new String[]{"REQUESTID"}, new String[]{"REQUESTID"}, 1);
        sql.addJoin(prJoin);
        Join statusJoin = new Join("PurchaseRequest", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
        sql.addJoin(statusJoin);
        sql.addSelectColumn(new Column("PRRequestedItems", "ITEMID"));
        sql.addSelectColumn(new Column("PurchaseRequest", "REQUESTID"));
        sql.addSelectColumn(new Column("POStatus", "STATUSID"));
        Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems", "COMPONENTID"), componentId, 0);
        criteria = criteria.and(Column.getColumn("POStatus", "STATUSNAME"), new String[]{"Canceled", "Closed"}, 9);
        sql.setCriteria(criteria);
        requestItemDO = DataAccessUtil.getInstance().get(sql);
        if (requestItemDO.containsTable("PRRequestedItems")) {
            // The array is sized from the row count of the same DataObject, and the loop fills one
            // slot per row, so every slot gets an ITEMID.
            itemIdArray = new Object[requestItemDO.size("PRRequestedItems")];
            int i = 0;

            for(itr = requestItemDO.getRows("PRRequestedItems"); itr.hasNext(); ++i) {
                row = (Row)itr.next();
                itemIdArray[i] = row.get("ITEMID");
            }

            // The update filters by the collected ITEMIDs rather than by a join. Items whose
            // request fails the status test keep their old part number.
            UpdateQuery uQuery = new UpdateQueryImpl("PRRequestedItems");
            criteria = new Criteria(Column.getColumn("PRRequestedItems", "ITEMID"), itemIdArray, 8);
            uQuery.setCriteria(criteria);
            uQuery.setUpdateColumn("PARTNO", partNo);
            ResourcesUtil.getInstance().update(uQuery);
        }

        // The sql, criteria and requestItemDO variables are reused for the order pass. They are
        // fully reassigned here, so nothing carries over from the request pass.
        sql = new SelectQueryImpl(new Table("PurchaseOrderItem"));
        Join poJoin = new Join("PurchaseOrderItem", "PurchaseOrder", new String[]{"PURCHASEORDERID"}, new String[]{"PURCHASEORDERID"}, 1);
        sql.addJoin(poJoin);
        statusJoin = new Join("PurchaseOrder", "POStatus", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1);
        sql.addJoin(statusJoin);
        sql.addSelectColumn(new Column("PurchaseOrderItem", "PURCHASEORDERITEMID"));
        sql.addSelectColumn(new Column("PurchaseOrder", "PURCHASEORDERID"));
        sql.addSelectColumn(new Column("POStatus", "STATUSID"));
        criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "COMPONENTID"), componentId, 0);
        criteria = criteria.and(Column.getColumn("POStatus", "STATUSNAME"), new String[]{"Canceled", "Closed"}, 9);
        sql.setCriteria(criteria);
        requestItemDO = DataAccessUtil.getInstance().get(sql);
        if (requestItemDO.containsTable("PurchaseOrderItem")) {
            itemIdArray = new Object[requestItemDO.size("PurchaseOrderItem")];
            int i = 0;

            for(itr = requestItemDO.getRows("PurchaseOrderItem"); itr.hasNext(); ++i) {
                row = (Row)itr.next();
                itemIdArray[i] = row.get("PURCHASEORDERITEMID");
            }

            UpdateQuery uQuery = new UpdateQueryImpl("PurchaseOrderItem");
            criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID"), itemIdArray, 8);
            uQuery.setCriteria(criteria);
            uQuery.setUpdateColumn("PARTNO", partNo);
            ResourcesUtil.getInstance().update(uQuery);
        }

    }

    /**
     * Reads the MandatePurchaseApprovalComments parameter under the ApprovalAction category from
     * the cached GlobalConfig DataObject.
     */
    public boolean isPurchaseApprovalCommentMandatory() throws Exception {
        boolean isApprovalComentMandatory = false;
        ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "ApprovalAction", 0);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "MandatePurchaseApprovalComments", 0);
        c1 = c1.and(c2);
        DataObject globaConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        String temp = null;
        Object obj = globaConfigDO.getValue("GlobalConfig", "PARAMVALUE", c1);
        if (obj != null) {
            temp = obj.toString();
        }

        // The check ignores case, so "TRUE" or "true" gives true, while "yes", any other text or a
        // missing row (temp is null) gives false.
        if ("true".equalsIgnoreCase(temp)) {
            isApprovalComentMandatory = true;
        }

        return isApprovalComentMandatory;
    }

    /**
     * Returns the rule value of the non-deleted approval level for the given order and level
     * number, or null when the API lists no such level.
     */
    public String getPOApprovalCondition(Long poId, Long level) throws Exception {
        String condition = null;
        // For poId 42 this gives "/purchase_orders/42/approval_levels", which is the path for the
        // list call below.
        String url = "/purchase_orders/" + poId + "/" + "approval_levels";
        SDPAPIUtil.getNavigationInfo(url);
        // The search criteria come out as
        // {"field":"deleted","condition":"eq","value":false,"children":[{"field":"level","condition":"eq","value":level,"logical_operator":"AND"}]},
        // so the level test is ANDed with the non-deleted test.
        JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);

        JSONArray child_cri = new JSONArray();
        JSONObject searchcri = (new JSONObject()).put("field", "level").put("condition", "eq").put("value", level).put("logical_operator", "AND");

        child_cri.put(searchcri);
        searchRule.put("children", child_cri);

        JSONObject list_info = new JSONObject().put("search_criteria", searchRule);
        APIRequest apireq = SDPAPIUtil.invokeListAPICall("purchase_approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true);
        // Only the first returned level is used, and optJSONObject(0) gives null when the array is
        // empty.
        JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
        if(levelobj != null) {
            condition = levelobj.getJSONObject("rule").getString("value");
        }
        return condition;
    }
    /**
     * Runs the same API search as getPOApprovalCondition but returns the level's id instead of its
     * rule value.
     */
    public Long getLevelId(Long poId, Long approvalLevel) throws Exception {
        Long levelId = null;
        String url = "/purchase_orders/" + poId + "/" + "approval_levels";
        SDPAPIUtil.getNavigationInfo(url);
        JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);

        JSONArray child_cri = new JSONArray();
        JSONObject searchcri = (new JSONObject()).put("field", "level").put("condition", "eq").put("value", approvalLevel).put("logical_operator", "AND");

        child_cri.put(searchcri);
        searchRule.put("children", child_cri);

        JSONObject list_info = new JSONObject().put("search_criteria", searchRule);
        APIRequest apireq = SDPAPIUtil.invokeListAPICall("purchase_approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true);
        JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
        if(levelobj != null) {
            // Uses org.json's optLong, which yields 0 rather than null when the level object has
            // no usable id. A found level without an id therefore returns 0.
            levelId = levelobj.optLong("id");
        }
        return levelId;
    }
}
