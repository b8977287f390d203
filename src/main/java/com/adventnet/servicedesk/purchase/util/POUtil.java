/*
 * Purchase-order helpers reached through a lazily created shared instance. It builds lookup maps
 * for vendor component pricing, cost centers and GL codes, and checks whether a user may approve a
 * purchase order at a given approval level. The approval check runs the approver checks first,
 * then the PO status, then the level and cost-limit checks, and returns an error map. The
 * status-update and send-to-approve entry points collect their text from the HTTP request, or take
 * it as arguments, and pass everything to fuller overloads. No instance fields are kept, so the
 * class-level logger and the cached instance are the only shared state.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class POUtil
{
    /**
     * Written to only by validatePOApproval, and only when it rejects an approval.
     */
    private static Logger logger = Logger.getLogger( POUtil.class.getName() );
    /**
     * Holds the single instance that getInstance hands out. It may be an object of whatever class
     * ServiceDeskUtil registers under "PO_UTIL", not just POUtil itself.
     */
    private static POUtil poutil = null;
    private static Hashtable poStatusMapping = new Hashtable();
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances. The registered
     * "PO_UTIL" object is preferred, and a plain POUtil is created only when that lookup returns
     * null.
     */
    public static synchronized POUtil getInstance() throws Exception
    {
        if(poutil == null)
        {
            ServiceDeskUtil.getInstance();
            poutil = (POUtil) ServiceDeskUtil.getUtilClassInstance("PO_UTIL", null);
            if(poutil == null)
            {
                poutil = new POUtil();
            }
        }
        
        return poutil;
    }
    
    /**
     * Returns a map keyed by component ID with ItemList values in ascending COMPONENTNAME order,
     * because the query sorts by name and a LinkedHashMap keeps insertion order. A null comp_id
     * returns every component linked to the vendor; otherwise only the listed IDs are returned.
     */
    public HashMap getAllComponents(Long vendorID, String[] comp_id) throws Exception{
        HashMap data = new LinkedHashMap();
        try{
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentVendor"));
            String[] column = {"COMPONENTID"};
            Join join1 = new Join("ComponentVendor", "ComponentDefinition", column ,column ,2);
            sq.addJoin(join1);
            Criteria criteria = new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorID, 0);
            if(comp_id!=null){
               criteria = criteria.and(Column.getColumn("ComponentDefinition", "COMPONENTID"), comp_id, 8);
            }
            sq.setCriteria(criteria);
            sq.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTVENDORID"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTID"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor", "VENDORID"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTPRICE"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor", "WARRANTYPERIODYRS"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor", "WARRANTYPERIODMTHS"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor", "MAINTVENDORID"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor", "SUPPORT"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor", "COMMENTS"));
            sq.addSelectColumn(Column.getColumn("ComponentVendor", "TAXRATE"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition", "MANUFACTURERNAME"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition", "PARTNO"));
            sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMMENTS"));
            sq.addSortColumn(new SortColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), true));

            sq.setRange(new Range(1,0));
            CVTableModel cvModel = AssetSelectQueryUtil.getInstance().getCVModel(sq);
            int rowCount = cvModel.getRowCount();
            Iterator it;
            // Row keys are Column objects and are matched by substring of the column name.
            // "COMPONENTID" matches the COMPONENTID column of both tables, but the join makes them
            // equal, so ID is the same whichever is seen last.
            for(int i = 0; i < rowCount; i++){
                HashMap row = (HashMap) cvModel.getRow( i );
                ItemList list = new ItemList();
                it = row.keySet().iterator();
                while(it.hasNext()){
                    Column key = (Column) it.next();
                    if(key.getColumnName().indexOf("COMPONENTNAME") >=0){
                        list.NAME = row.get(key).toString();
                    }
                    if(key.getColumnName().indexOf("COMPONENTPRICE") >=0){
                       // A missing price is stored as "0", so callers always get a numeric string.
                       // TAXRATE below follows the same rule.
                       list.PRICE = row.get(key)==null?"0":row.get(key).toString();
                    }
                    if(key.getColumnName().indexOf("TAXRATE") >=0){
                       list.taxrate = row.get(key)==null?"0":row.get(key).toString();
                    }
                    if(key.getColumnName().indexOf("COMPONENTID") >=0){
                        list.ID = row.get(key).toString();
                    }
                    if(key.getColumnName().indexOf("PARTNO") >=0){
                        list.partno = (String) row.get(key);
                        // Both a real null and the literal text "null" become an empty part
                        // number.
                        if(list.partno == null || "null".equals(list.partno)){
                            list.partno = "";
                        }
                    }
                }
                // If two rows carry the same component ID, the later row replaces the earlier one
                // in the map.
                data.put(list.ID,list);
            }
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        return data;
    }
    
    /**
     * Maps CCID to "CODE,NAME". For example, CODE "CC01" with NAME "Finance" gives "CC01,Finance".
     * A null ccid lists every cost center. Exceptions are only printed, so a failed query returns
     * whatever was collected, possibly an empty map.
     */
    public HashMap getCostCenter(String ccid) throws Exception {
        HashMap hash = new LinkedHashMap();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseCostCenter"));
            if(ccid != null){
               Criteria cri = new Criteria(Column.getColumn("PurchaseCostCenter","CCID"), ccid, 0);
               sq.setCriteria(cri);
            }
            sq.addSelectColumn(Column.getColumn("PurchaseCostCenter","*"));
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            // The DataObject holds no PurchaseCostCenter table when nothing matched, and the map
            // then stays empty.
            if(dObj.containsTable("PurchaseCostCenter")){
               Iterator rows = dObj.getRows("PurchaseCostCenter");
               while(rows.hasNext()){
                   Row row = (Row) rows.next();
                   hash.put(row.get("CCID").toString(), row.get("CODE").toString()+","+row.get("NAME").toString());
               }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return hash;
    }
    
    /**
     * Builds the same CCID to "CODE,NAME" map as getCostCenter. When the current user has
     * restricted access, only cost centers linked through PurchaseCCDepartment to a department on
     * one of the user's sites are kept.
     */
    public HashMap getPRCostCenter() throws Exception {
        HashMap hash = new LinkedHashMap();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseCostCenter"));
            Map userSites = null;
            if(ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                userSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId());
                Join join1 = new Join("PurchaseCostCenter", "PurchaseCCDepartment", new String[]{"CCID"}, new String[]{"CCID"}, 1);
                Join join2 = new Join("PurchaseCCDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 1);
                sq.addJoin(join1);
                sq.addJoin(join2);
                // The site IDs are the keys of the map returned by getUserSites, and the values
                // are ignored.
                Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), userSites.keySet().toArray(), 8);
                sq.setCriteria(cri);
            }
            sq.addSelectColumn(Column.getColumn("PurchaseCostCenter","*"));
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            if(dObj.containsTable("PurchaseCostCenter")){
               Iterator rows = dObj.getRows("PurchaseCostCenter");
               while(rows.hasNext()){
                   Row row = (Row) rows.next();
                   hash.put(row.get("CCID").toString(), row.get("CODE").toString()+","+row.get("NAME").toString());
               }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return hash;
    }
    
    /**
     * Maps GLCODEID to GLCODE. A null glid lists all GL codes, and failures are printed and yield
     * an empty or partial map.
     */
    public HashMap getGLCode(String glid) throws Exception {
        HashMap hash = new LinkedHashMap();
        try {
            SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseGLCodes"));
            if(glid != null){
               Criteria cri = new Criteria(Column.getColumn("PurchaseGLCodes","GLCODEID"), glid, 0);
               sq.setCriteria(cri);
            }
            sq.addSelectColumn(Column.getColumn("PurchaseGLCodes","*"));
            DataObject dObj = DataAccessUtil.getInstance().get(sq);
            if(dObj.containsTable("PurchaseGLCodes")){
               Iterator rows = dObj.getRows("PurchaseGLCodes");
               while(rows.hasNext()){
                   Row row = (Row) rows.next();
                   hash.put(row.get("GLCODEID").toString(), row.get("GLCODE").toString());
               }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return hash;
    }
    
    /**
     * Returns true when an ApprovalDetails row exists for this approver at the given level of the
     * entity and its OBO_APPROVERID is null. With isPO the Purchase_ApprovalLevel tables are tried
     * first. A miss there still falls through to the PR_ApprovalLevel check with the same
     * purchaseId.
     */
    public boolean isConfiguredAsBackupApprover(Long purchaseId, Long approvalLevelId, Long approverId, boolean isPO) throws Exception{
        DataObject dob = null;
        try {
             if(isPO) {
                SelectQuery slqId = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
                String[] levelInfoId = {"LevelID"};
                String[] levelId = {"id"};
                String[] level = {"approval_level_id"};
                Join levelInfo = new Join("Purchase_ApprovalLevel", "ApprovalLevel", levelInfoId, levelId, 2);
                slqId.addJoin(levelInfo);
                // ApprovalLevel and ApprovalDetails are both joined on LevelID, so the details
                // checked belong to the same level row as the entity link.
                Join join1 = new Join("Purchase_ApprovalLevel", "ApprovalDetails", levelInfoId, level, 2);
                slqId.addJoin(join1);
                slqId.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
                Criteria cri = new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"), purchaseId, 0);
                // approvalLevelId is compared with ApprovalLevel.level, the level number, not with
                // the ApprovalLevel id.
                cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel", "level"),approvalLevelId, 0));
                cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approverId, 0));
                cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"), null, 0));
                slqId.setCriteria(cri);
                DataObject apprDO = DataAccessUtil.getInstance().get(slqId);
                if(apprDO.containsTable("ApprovalDetails")){
                    return true;
                }
            }
            // This query is reached both when isPO is false and when the purchase-order query
            // found nothing.
            SelectQuery slqId = new SelectQueryImpl(Table.getTable("PR_ApprovalLevel"));
            String[] levelInfoId = {"LevelID"};
            String[] levelId = {"id"};
            String[] level = {"approval_level_id"};
            Join levelInfo = new Join("PR_ApprovalLevel", "ApprovalLevel", levelInfoId, levelId, 2);
            slqId.addJoin(levelInfo);
            Join join1 = new Join("PR_ApprovalLevel", "ApprovalDetails", levelInfoId, level, 2);
            slqId.addJoin(join1);
            slqId.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
            Criteria cri = new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"), purchaseId, 0);
            cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel", "level"),approvalLevelId, 0));
            cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"), approverId, 0));
            cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"), null, 0));
            slqId.setCriteria(cri);
            DataObject apprDO = DataAccessUtil.getInstance().get(slqId);
            if(apprDO.containsTable("ApprovalDetails")){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return false;
    
    }
    
    /**
     * Returns an empty map when the approval may go ahead. Otherwise the map holds an "errorcode"
     * entry and, for some cases, "status" and "associatedentity" entries. Checks run in order, and
     * the first failure decides the code.
     */
    public HashMap<String, Object> validatePOApproval(Long approvalLevelId, Long poId, Long approverId,
            Long oboApprover) throws Exception {
        String status = "status"; //No I18N
        String errorcode = "errorcode"; //No I18N
        HashMap<String, Object> validationResult = new HashMap<String, Object>();

        // Error 60002 is set only when the user is neither a PO approver nor configured as a
        // backup approver for this PO level.
        if ((!isPOApprover(approverId)) && (!isConfiguredAsBackupApprover(poId, approvalLevelId, approverId, true))) {
            validationResult.put(errorcode, 60002);
        } else if (!canApprovePO(poId.toString(), approverId)) {
            validationResult.put(errorcode, 60007);
        } else {
            DataObject poDO = getPODataObject(poId);

            String poStatusName = getStatusName((Long) poDO.getFirstValue("PurchaseOrder", "STATUSID"));
            // These statuses mean the PO is already past approval, so 60005 is returned together
            // with the current status name.
            if ("Approved".equals(poStatusName) || "Rejected".equals(poStatusName) || "Ordered".equals(poStatusName) || "Partially Received".equals(poStatusName) || "Items Received".equals(poStatusName) || "Payment Done".equals(poStatusName) || "Invoice Received".equals(poStatusName) || "Canceled".equals(poStatusName) || "Closed".equals(poStatusName)) {
                validationResult.put("associatedentity", "Purchase Order"); //No I18N
                validationResult.put(errorcode, 60005);
                validationResult.put(status, poStatusName);
            } else if ("Pending Approval".equals(poStatusName)) {
                // Even a valid approver must be one of this level's approvers, or 60002 is
                // returned.
                ArrayList allLevelApprovers = getApproverIdsOfLevel(poId, approvalLevelId);
                if(!allLevelApprovers.contains(approverId)) {
                    validationResult.put(errorcode, 60002);
                } else {
                    // Status IDs are turned into names so that they can be compared with the fixed
                    // strings below.
                    String levelStatus = getNewPOApprovalStatusName(getLevelStatusId(poId, approvalLevelId));
                    String approverStatus = getNewPOApprovalStatusName(getApproverStatus(poId, approvalLevelId, approverId, oboApprover));
                    if ("Approved".equals(levelStatus)) {
                        validationResult.put(errorcode, 60004);
                        validationResult.put(status, levelStatus);
                    } else if ("Approved".equals(approverStatus)) {
                        validationResult.put(errorcode, 60003);
                        validationResult.put(status, levelStatus);
                    } else if (!"Pending Approval".equals(levelStatus)) {
                        validationResult.put(errorcode, 60000);
                    } else {
                        Double totalValue = (Double) poDO.getFirstValue("PurchaseOrder", "TOTALPRICE");
                        // When an OBO approver is given, that person's cost limit is checked
                        // instead of the acting approver's limit.
                        Double costLimit = getApproverCostLimit(oboApprover == null ? approverId:oboApprover);
                        // -1 means the approver has no cost limit
                        if(costLimit != -1 && costLimit <= totalValue){
                            validationResult.put(errorcode, 60006);
                        }
                    }
                }
            } else if ("Open".equals(poStatusName)) {
                validationResult.put("errorcode", 60000);
            }
        }

        // Only rejected validations are logged, so an empty result leaves no log entry.
        if(validationResult.size() > 0){
            logger.log(Level.SEVERE, "POUtil :: validatePOApproval ==> validationResult : "+validationResult); //No I18N
        }
        return validationResult;
    }
    
    /**
     * Only the "reject" operation needs a field, "comments". Every other operation gets an empty
     * list.
     */
    public List<String> getMandatoryAttrsForPOApproval(SDPAPIForm apiForm){
        List<String> attributes = new ArrayList<String>();
        String operation = apiForm.getSophisticatedOperation();
        if("reject".equals(operation)) { //No I18N
            attributes.add("comments");
        }
        return attributes;
    }
    
    /**
     * Reads the PO ID and the mail and description texts from request parameters only, without
     * URL-decoding them, and always passes approval level 1. A missing or non-numeric poID makes
     * Long.valueOf throw NumberFormatException.
     */
    public void updatePOStatus(String purchaseOrderStatus, HttpServletRequest req, Long userID, boolean isNotifyEnabled) throws Exception {
        String poID = req.getParameter("poID"); //No I18N
        String reasonForStatusChange = req.getParameter("description"); //No I18N
        String notifyto = req.getParameter("mail_ids"); //No I18N
        String mailSubject = req.getParameter("subject"); //No I18N
        String protocol = req.getScheme();
        updatePOStatus(Long.valueOf(poID), purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol, isNotifyEnabled, 1l);
    }
    
    
    
    public void updatePOStatus(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, boolean isNotifyEnabled, Long approvalLevel, Long approvalId) throws Exception {
        // Values missing from the request parameters are taken from the request attributes
        String reasonForStatusChange = req.getParameter("description"); //No I18N
        String notifyto = req.getParameter("mail_ids"); //No I18N
        if(notifyto == null) {
            notifyto = (String)req.getAttribute("mail_ids");
        }
        String mailSubject = req.getParameter("subject"); //No I18N
        if(mailSubject == null) {
            mailSubject = (String)req.getAttribute("subject");
        }
        if(reasonForStatusChange==null){
            reasonForStatusChange=(String)req.getAttribute("description");
        }
        String protocol = req.getScheme();
        // Each of the three values must be present as either a parameter or an attribute, because
        // decoding a null string throws NullPointerException. Decoding also turns '+' into a space
        // and %XX sequences into UTF-8 characters.
        reasonForStatusChange = URLDecoder.decode(reasonForStatusChange, "UTF-8");
        notifyto = URLDecoder.decode(notifyto, "UTF-8");
        mailSubject = URLDecoder.decode(mailSubject, "UTF-8");
        updatePOStatus(poID, purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol, isNotifyEnabled, approvalLevel);
    }
    
    /**
     * Passes every argument to the fuller sendTOApprove overload unchanged and adds a trailing
     * null argument.
     */
    public void sendTOApprove(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel, String module) throws Exception {
        sendTOApprove(poID, purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol, isNotifyEnabled, approvalLevel, module, null);
    }

}
