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
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.PurchaseOrderAPIUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Locale;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONObject;
import cb.jdynamite.JDynamiTe;
import com.adventnet.servicedesk.notification.util.Base64Coder;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import java.io.File;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.WOToPOCommonUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.adventnet.iam.xss.IAMEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.text.NumberFormat;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.purchase.repository.POHistory;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import java.util.Properties;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import java.util.Collection;
import java.util.TreeMap;
import java.util.regex.Matcher;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.reports.utils.DoubleFormat;
import com.calvodex.servicedesk.contract.util.ContractUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.setup.util.Organization;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.purchase.form.PurchaseRequestForm;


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



	
	/**
	 * The reset branch and the notify branch are independent. The reset runs only for module
	 * "sendApprovalNotification" when notification is off and a level id is found. The notify
	 * branch runs whenever notification is on and notifyto is non-null, so a single call can run
	 * either branch, neither, or in principle both.
	 */
	public void sendTOApprove(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel,String module, Long approverId) throws Exception {
        SDResourceBundle rb = null;
        // With no request available, the resource bundle's locale comes from the approver's id
        // instead of from the request.
        if(req == null){  
            Locale locale = ResourcesUtil.getInstance().getLocale(approverId);
            rb  = new SDResourceBundle(locale);
        }else{
            rb = new SDResourceBundle(req);
        }
        // reasonForStatusChange must be non-null, because replace is called on it directly.
        // Turning % into &#37; before decoding stops a literal percent sign from being read as a
        // %XX escape. For example, "50% off" passes through as "50&#37; off", while "a+b" still
        // decodes to "a b".
        reasonForStatusChange = reasonForStatusChange.replace("%", "&#37;");
        reasonForStatusChange = URLDecoder.decode(reasonForStatusChange, "UTF-8");

        Long now = new Long(System.currentTimeMillis());
        Long levelId = getLevelId(poID,approvalLevel);
        // Reset the level and its approvals to pending and mark the order as pending approval
        if(module != null && module.equals("sendApprovalNotification") && !isNotifyEnabled && levelId != null){
            // One input object, holding the pending status and the current time as
            // action_taken_on, is reused for every approval and then for the level itself.
            JSONObject inputJson = new JSONObject();
            inputJson.put("status", new JSONObject().put("id",MultiLevelApprovalUtil.pending));
            inputJson.put("action_taken_on", System.currentTimeMillis());
            String url1 = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId;
            NavigationInfo navInfo1 = SDPAPIUtil.getNavigationInfo(url1);
            // The level is fetched to get its approvals list, and each approval is updated through
            // its own nested URL before the level is updated.
            JSONObject levelJSON = SDPAPIUtil.getJSONObjectForEntity("approval_level", levelId, EntityOperation.GET, null, navInfo1, true, null);
            JSONArray approvalJSONArray = levelJSON.getJSONArray("approvals");
            for(int i=0;i<approvalJSONArray.length();i++){ 
                JSONObject approvalJSON = approvalJSONArray.getJSONObject(i);
                Long approvalId = approvalJSON.getLong("id");
                String url2 = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+approvalId;
                SDPAPIUtil.invokeUpdateAPI("purchase_approval",approvalId,url2,inputJson,userID,true,true,false,false,null,false,false);
            }
            SDPAPIUtil.invokeUpdateAPI("purchase_approval_level",levelId,url1,inputJson,userID,true,true,false,false,null,false,false);
            JSONObject newPOBean = new JSONObject();
            // The status is looked up by the name "Pending Approval" and wrapped as an entity
            // bean, so the order update sets it by id.
            EntityBeanObject status = SDPAPIUtil.getEntityBeanObject("purchase_status", PurchaseOrderAPIUtil.getPurchaseStatusID("Pending Approval"));
            newPOBean.put("status", status);
            SDPAPIUtil.invokeUpdateAPI("purchase_order", poID, null, newPOBean, userID, true, true, false, true,null,false, false);
        }
        if(isNotifyEnabled && notifyto != null){
            String apiurl = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+"send_notification";
            // Element 0 of the content is the subject and is used only when the caller passed no
            // subject. Element 1 is the description template that holds the $Comment placeholder.
            String[] notificationContent = NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification",getPurchaseOrderDetails(poID));
            JSONObject approvalJson = new JSONObject();
            JSONObject notification = new JSONObject();
            if (mailSubject == null) {
                mailSubject = notificationContent[0];
            }
            String description = notificationContent[1];
            if ((reasonForStatusChange != null) && (reasonForStatusChange.length() > 0)) {
                // The comment is HTML-encoded, and then each $ becomes &#36; because replaceAll
                // treats $ in a replacement as a group reference. For example, "cost $5" would
                // otherwise fail. Newlines become <br> so line breaks survive in the HTML mail.
                description = description.replaceAll("\\$Comment", XSSEncoder.getInstance().encodeHTML(reasonForStatusChange)
                                 .replace("$", "&#36;").replaceAll("\n", "<br>"));
            } else {
                description = description.replaceAll("\\$Comment", "");
            }
            notification.put("title", mailSubject);
            notification.put("description", description);
            approvalJson.put("approval", new JSONObject().put("notification", notification));

            // The send_notification result lists approvals whose mail failed and approvals with no
            // email address. If either list is non-empty, the method throws, even though other
            // approvers may already have been mailed.
            APIRequest apireq = SDPAPIUtil.invokeConvenienceOperation("purchase_approval", null, apiurl, EntityOperation.UPDATE, approvalJson, userID, "send_notification", null, true, true, true, true, null, false);
            JSONObject approvalResult = apireq.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("approval");
            if (!approvalResult.getJSONArray("mail_sent_failed_approvals").isEmpty() || !approvalResult.getJSONArray("empty_email_approvals").isEmpty()) {
                throw new Exception("Sending approval mail notification failed");
            }
        }
    }
	
	/**
	 * Returns the text "true" or "false", not a boolean. Each item of the order is joined to
	 * PurchaseLot on PURCHASEORDERITEMID. The result is "true" if any item has a matching lot row,
	 * and "false" when the order has no items or no item has a lot.
	 */
	public String isPOPartiallyReceived(Long poID) throws Exception {
		String partiallyReceived = "false";
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
      	Criteria c = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poID, 0);
      	sql.setCriteria(c);
      	String[] column11 = {"PURCHASEORDERITEMID"};
		Join join1 = new Join("PurchaseOrderItem","PurchaseLot",column11,column11,1);
		sql.addJoin(join1);
		sql.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
      	sql.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
      
      	DataObject poitemDO = DataAccessUtil.getInstance().get(sql);
      	if (poitemDO.containsTable("PurchaseOrderItem")) {
      		Iterator rows = poitemDO.getRows("PurchaseOrderItem");
      		while (rows.hasNext()) {
      			Row row = (Row) rows.next();
      			Row purLot = poitemDO.getRow("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"), row.get("PURCHASEORDERITEMID") , 0));
				if(purLot != null){
					partiallyReceived = "true";
				}
      		}
      	}

		return partiallyReceived;	
	}
	
	/**
	 * Convenience overload that leaves both approvalId and mode null.
	 */
	public DataObject updatePOStatus(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel) throws Exception {
		return updatePOStatus(poID, purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol, isNotifyEnabled, approvalLevel,null,null);
	}
	/**
	 * Convenience overload that leaves mode null.
	 */
	public DataObject updatePOStatus(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel,Long approvalId) throws Exception {
		return updatePOStatus(poID, purchaseOrderStatus, req, userID, reasonForStatusChange, notifyto, mailSubject, protocol, isNotifyEnabled, approvalLevel,approvalId,null);
	}    
	/**
	 * Approval outcomes go through the approval operations first. The order row is then reloaded
	 * and updated for the status change, the overdue flag is reset where needed, technicians are
	 * notified, and the row is saved last.
	 */
	public DataObject updatePOStatus(Long poID, String purchaseOrderStatus, HttpServletRequest req, Long userID, String reasonForStatusChange, String notifyto, String mailSubject, String protocol, boolean isNotifyEnabled, Long approvalLevel,Long approvalId, String mode) throws Exception {

		SDResourceBundle rb = new SDResourceBundle(req);
		String operation="U";
		Long now = new Long(System.currentTimeMillis());
		PurchaseFactory purchaseFactory = new PurchaseFactory("PurchaseOrder");
		// A null or zero approvalId is looked up from the order, the approval level and the acting
		// user before the approve or reject URL is built.
		if(("Approved".equals(purchaseOrderStatus)) || ("Rejected".equals(purchaseOrderStatus))) {
			if(approvalId == null || approvalId == 0){
				approvalId = getApprovalIdForHeader(poID,approvalLevel,userID);
			}
			Long levelId = getLevelId(poID,approvalLevel);
			JSONObject inputJson = new JSONObject();
			JSONObject approval = new JSONObject();
			approval.put("comments", reasonForStatusChange);
			inputJson.put("approval", approval);
			// The transient map carries the notify flag and mode into the approval operation;
			// subject and recipients are added only when notification is on.
			HashMap transientObj = new HashMap();
			transientObj.put("isNotifyEnabled", isNotifyEnabled);
			transientObj.put("mode",mode);
			if(isNotifyEnabled){
				transientObj.put("mailSubject",mailSubject);
				transientObj.put("notifyto",notifyto);
			}
			if("Approved".equals(purchaseOrderStatus)){
				String approveUrl = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+approvalId+"/"+"approve";
				SDPAPIUtil.invokeConvenienceOperation("purchase_approval",approvalId,approveUrl,EntityOperation.UPDATE,inputJson,userID,"approve",null,false,false,false,false,transientObj,false);	
				// When outgoing mail is not configured, the level number is advanced and the next
				// level is sent for approval; for example, approving level 1 moves on to level 2.
				// approvalLevel must be non-null here, because it is unboxed.
				if(!ServiceDeskUtil.getInstance().isOutgoingMailConfigured()){
					approvalLevel = approvalLevel + 1;
					sendTOApprove(poID, purchaseOrderStatus, req,userID, reasonForStatusChange, notifyto,mailSubject, protocol, isNotifyEnabled, approvalLevel,"sendApprovalNotification");
				}				
			}else if("Rejected".equals(purchaseOrderStatus)){
				String rejectUrl = "/purchase_orders/"+poID+"/"+"approval_levels"+"/"+levelId+"/"+"approvals"+"/"+approvalId+"/"+"reject";
				SDPAPIUtil.invokeConvenienceOperation("purchase_approval",approvalId,rejectUrl,EntityOperation.UPDATE,inputJson,userID,"reject",null,false,false,false,false,transientObj,false);	
			}
		}
		
		// On Closed, every request raised for this order gets its purchase request status set to
		// Closed, with mail to the requester enabled. If no request ids come back, this step is
		// skipped.
		if("Closed".equals(purchaseOrderStatus)){
			PurchaseRepository purchaseRepository = new PurchaseRepository();
			Map<Long, Long> requestDetails = purchaseRepository.getRequestsRaisedForPO(poID);
        	Long [] requestIDs = getRequestIds(requestDetails);
        	if(requestIDs != null){
        		PurchaseApprovalForm formObj;
				for(Long requestId :requestIDs) {
					formObj = new PurchaseApprovalForm(); 
					formObj.setRequestId(requestId);
					formObj.setMailIds(purchaseRepository.getPRRequesterMailID(requestId));
					formObj.setEnableMailNotify(true);
					purchaseFactory.updatePRStatus(formObj,"Closed");
        	 	}
        	}

		}
            
        // The order is loaded only after the approval operations have run, so statusName reflects
        // the state those operations left behind.
        DataObject poDO = getPODataObject(poID);

        Row poRow = poDO.getFirstRow("PurchaseOrder"); 
        Long statusId = (Long)poRow.get("STATUSID");
        Long vendorId = (Long)poRow.get("VENDORID");
        String statusName = getStatusName(statusId);
		Vector pohistory = new Vector(1);

		// For approvals and rejections, history and notifyPOAction are skipped here. For any other
		// status, one status-change entry is added to history and passed along with the
		// notification.
		if(!purchaseOrderStatus.equals("Approved")  && !purchaseOrderStatus.equals("Rejected")){
			purchaseFactory.addToHistoryIfApplicable(pohistory, null,  null, "STATUSID", purchaseOrderStatus, statusName,operation);
			notifyPOAction(req, purchaseOrderStatus, poID, mailSubject, reasonForStatusChange, userID, notifyto, poDO, isNotifyEnabled, pohistory);
		}
		
		// The row changes only when the requested status differs from the current one. Approved
		// never looks up a status id here, so its STATUSID is left as the approve operation set
		// it.
		if(!purchaseOrderStatus.equals(statusName)){ 

			Long statID = null;
			if(!purchaseOrderStatus.equals("Approved")){
				PurchaseRepository purchaseRepository = new PurchaseRepository();
				statID = purchaseRepository.getStatusID(purchaseOrderStatus);
			}
			if(statID != null){
				// COMMENTS joins fields with ":::", usually a timestamp followed by a resource
				// key. Canceled puts the user id and the reason first. For example, Ordered at
				// time 1000 gives "1000:::ae.purchase.order.listview.tooltip.ordered.state" and
				// sets ORDEREDDATE to 1000.
				poRow.set("STATUSID", statID);
				if("Canceled".equals(purchaseOrderStatus)){
					poRow.set("COMMENTS", userID+":::"+now+":::"+reasonForStatusChange+":::ae.purchase.order.listview.tooltip.canceled.state");
				}else if("Ordered".equals(purchaseOrderStatus)){
					poRow.set("COMMENTS", now+":::ae.purchase.order.listview.tooltip.ordered.state");
					poRow.set("ORDEREDDATE", now);
				}else if("Items Received".equals(purchaseOrderStatus)){
					poRow.set("COMMENTS", now+":::ae.purchase.order.listview.tooltip.received.state");
				}else if("Partially Received".equals(purchaseOrderStatus)){  
					poRow.set("COMMENTS", now+":::ae.purchase.order.listview.tooltip.partiallyreceived.state");				
				} else if("Payment Done".equals(purchaseOrderStatus)){
					poRow.set("COMMENTS", now+":::ae.purchase.order.listview.tooltip.payment.state");
				}else if("Payment Done".equals(purchaseOrderStatus)){
					poRow.set("COMMENTS", now+":::ae.purchase.order.listview.tooltip.payment.state");
				}else if("Invoice Received".equals(purchaseOrderStatus)){
					poRow.set("COMMENTS", now+":::ae.purchase.order.listview.tooltip.invoice.state");
				}else if("Pending Approval".equals(purchaseOrderStatus)){
					poRow.set("COMMENTS", System.currentTimeMillis()+":::ae.purchase.listview.tooltip.pendingapproval.case4");
				}else if("Closed".equals(purchaseOrderStatus)){
					// Closing clears COMMENTS completely rather than storing a key.
					poRow.set("COMMENTS", null);
				}
				
			}

		}
		 // For these four statuses the overdue-notified flag is reset to false even if the status
		 // did not change, so an overdue notice can be sent again later.
		 if(purchaseOrderStatus.equals("Pending Approval")||purchaseOrderStatus.equals("Approved")||purchaseOrderStatus.equals("Partially Received")||purchaseOrderStatus.equals("Ordered")){
			logger.log(Level.INFO, "Resetting the PURCHASEORDER.ISOVERDUENOTIFIED for PO Status Change");
			poRow.set("ISOVERDUENOTIFIED",Boolean.FALSE);
		}
		// updateRow only records the change in poDO; the database write happens in the final
		// update call.
		poDO.updateRow(poRow);

		// Associated technicians are notified before the updated row is saved, so a failure while
		// saving happens after they have already been notified.
		sendNotificationToAssociatedTechnicians(purchaseOrderStatus,poID,reasonForStatusChange);
		
		return ResourcesUtil.getInstance().update(poDO);
	}
	

    
    /**
     * Sends the status-change notice when allowed and records it, then updates history. The mail
     * body depends on purchaseOrderStatus: seven listed statuses get a short message, and any
     * other status gets the rendered print preview. purchaseOrderStatus must not be null, because
     * it is dereferenced after the mail step. notificationId stays null whenever no mail is sent
     * or sending fails, and that null is what reaches the history update.
     */
    public void notifyPOAction(HttpServletRequest req, String purchaseOrderStatus, Long poID, String mailSubject, String reasonForStatusChange, Long userID, String notifyto, DataObject poDO, boolean isnotify, Vector pohistory) throws Exception {
        Long notificationId = null;
        NotificationFactory nfFactory = NotificationFactory.getInstance();
        DataObject notifyDO = null;
        String notificationType = null;
        String mailContent = null;
        String[] notificationContent = null;
        // Resolves the status name to its id, then loads that status's notification settings; a
        // null or table-less result means no configured notice.
        DataObject poStatusNotificationDO = getPONotificationDetails(new PurchaseRepository().getStatusID(purchaseOrderStatus));
        // && binds tighter than ||, so this reads (isnotify and configured) or (isnotify and
        // Payment Done/Invoice Received). Those two statuses mail even without configuration, but
        // then notificationContent stays null and the recipients must come from notifyto.
        if (isnotify && poStatusNotificationDO != null && poStatusNotificationDO.containsTable("POStatusNotification") || isnotify && ("Payment Done".equals(purchaseOrderStatus) || "Invoice Received".equals(purchaseOrderStatus))) {
            
            if (poStatusNotificationDO != null && poStatusNotificationDO.containsTable("POStatusNotification")) {
                Row rowObj = poStatusNotificationDO.getFirstRow("POStatusNotification");
                notifyDO = nfFactory.getNotificationDetails((Long) rowObj.get("NOTIFICATIONCONTENTID"));
                notificationType = null;
                if (notifyDO != null && notifyDO.containsTable("NotificationContent")) {
                    Row rowObj1 = notifyDO.getFirstRow("NotificationContent");
                    notificationType = (String) rowObj1.get("NOTIFICATIONTYPE");
                }
                // Configured MAILIDS are appended to any caller-supplied recipients with a comma,
                // e.g. "a@x" plus "b@y" gives "a@x,b@y", rather than replacing them.
                if (rowObj.get("MAILIDS") != null) {
                    if(notifyto == null){
                       notifyto = (String) rowObj.get("MAILIDS"); 
                    }
                    else{
                       notifyto = notifyto  +","+ (String) rowObj.get("MAILIDS"); 
                    }
                    
                }
                
                // Template subject and body are loaded only for a non-empty type; otherwise
                // notificationContent stays null and the generated body is used below.
                if (!"".equals(notificationType) && notificationType != null) {
                    notificationContent = nfFactory.getNotificationContent(notificationType, getPurchaseOrderDetails(poID));
                }
            }
            
            String messageId = null;
            SDResourceBundle bnd = new SDResourceBundle(userID);
            // With no recipient at all, nothing is sent, but the history update at the end still
            // runs.
            if (notifyto != null) {
                
                String protocol = ServiceDeskUtil.getInstance().getScheme();
                String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
                
                boolean hasCustomLogo = hasCustomLogo();
                // Default logo under the root directory's custom/customimages folder, replaced by
                // the configured company logo path when hasCustomLogo() is true.
                String companyLogoName = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customimages" + File.separator + "AcmeLogo.gif";
                if (hasCustomLogo) {
                    companyLogoName = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
                }
                
                // The inline image key COMPANYLOGO matches the "cid:COMPANYLOGO" reference placed
                // in customparam, which lets the preview HTML show the logo.
                HashMap inlineImages = new LinkedHashMap(1);
                inlineImages.put("COMPANYLOGO", companyLogoName); //Path Of Active Logo Name
                
                HashMap customparam = new LinkedHashMap();
                customparam.put("COMPANYLOGO", "cid:COMPANYLOGO"); //CID Of Active Logo Name
                customparam.put("CUSTOM_DESCRIPTION", reasonForStatusChange);
                // Wrapping the approve section in HTML comment markers hides it in the rendered
                // preview.
                customparam.put("HIDE_APPROVE_TAG_START","<!--");
                customparam.put("HIDE_APPROVE_TAG_END","-->");
                customparam.put("ENTEREMAIL",bnd.getString("sdp.emailcheck.mailjserror"));
                customparam.put("INVALIDEMAILJSERROR",bnd.getString("sdp.common.notify.invalidemailjserror"));
                // These seven statuses get a short notice with a link; every other status falls to
                // the else branch, which mails the whole print preview.
                if("Approved".equals(purchaseOrderStatus) || "Canceled".equals(purchaseOrderStatus) || "Rejected".equals(purchaseOrderStatus) || "Ordered".equals(purchaseOrderStatus) || "Closed".equals(purchaseOrderStatus) || "Payment Done".equals(purchaseOrderStatus) || "Invoice Received".equals(purchaseOrderStatus)){
                    mailContent = null;
                    // The view link carries poID and the current helpdesk portal id.
                    String url = protocol + "://" + webUrl + "/PurchaseOrder.do?module=view&poID=" + poID + "&amp;sectionLoad=false&PORTALID=" + MDHThreadLocal.getHelpdesk();
                    if (notificationContent != null) {
                        // A caller-supplied subject wins; the template subject's $Link placeholder
                        // is filled only for Approved, Canceled and Rejected.
                        if (mailSubject == null) {
                            mailSubject = notificationContent[0];
                            if("Approved".equals(purchaseOrderStatus) || "Canceled".equals(purchaseOrderStatus) || "Rejected".equals(purchaseOrderStatus)){
                               mailSubject = mailSubject.replaceAll("\\$Link", protocol + "://" + webUrl + "/PurchaseOrder.do?module=view&poID=" + poID + "&amp;sectionLoad=false&PORTALID=" + MDHThreadLocal.getHelpdesk());
                            }
                        }
                        mailContent = notificationContent[1];
                    }
                    // The template body is kept only for Approved, Canceled, Rejected and Closed.
                    // Ordered, Payment Done and Invoice Received, and any status with no template,
                    // get a generated body: the HTML-encoded reason, a resource-bundle message and
                    // the link.
                    if (mailContent == null || !("Approved".equals(purchaseOrderStatus) || "Canceled".equals(purchaseOrderStatus) || "Rejected".equals(purchaseOrderStatus) || "Closed".equals(purchaseOrderStatus))) {
                        mailContent = XSSEncoder.getInstance().encodeHTML(reasonForStatusChange);                       
                        mailContent = mailContent + "<BR><BR>" + bnd.getString("sdp.puchase.POStatusChange.mailNotifMessage") + " <BR>";
                        mailContent = mailContent + "<a href=\"" + url + "\">" + url + "</a>";
                    } else {
                       // Each "$" in the encoded reason becomes &#36; first, because replaceAll
                       // reads "$" in a replacement as a group reference. A reason like "cost $5"
                       // would otherwise fail with a missing-group error instead of being
                       // inserted.
                       mailContent = mailContent.replaceAll("\\$Comment", XSSEncoder.getInstance().encodeHTML(reasonForStatusChange).replace("$", "&#36;")).replaceAll("\\$Link", url);
                    }
                    // The short notice is sent with no inline images, so the logo mapping built
                    // above is not used on this path.
                    inlineImages = null;
                    // Send failures here are logged and swallowed, and messageId stays null. No
                    // notification row is written, but the method continues to the history update.
                    try {
                        messageId = nfFactory.sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, inlineImages);
                    } catch (Exception ex) {
                       logger.log(Level.SEVERE, "Error while sending mail Notification. ");
                       ex.printStackTrace();
                    }
                    // On success, the notification is stored and linked to the purchase order; its
                    // id is later passed to the history update.
                    if (messageId != null) {
                        notificationId = nfFactory.populateNotificationTable(null, userID, mailSubject, mailContent, null, messageId, notifyto, null, null, null);
                        ServiceDeskUtil.getInstance().populateNotifyPO(notificationId, poID, false);
                    }
                } else {
                    // The preview is rendered from poprintpreview.html under custom/customtemplate
                    // with customparam, and the logo is sent inline. Unlike the branch above, a
                    // send failure here propagates to the caller.
                    messageId = nfFactory.sendMailNotification(notifyto, mailSubject, getPrintPreviewHTML(poDO, poID, SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customtemplate" + File.separator + "poprintpreview.html", customparam, req).toString(), null, "text/html", null, null, inlineImages);
                    if (messageId != null) {
                        // The stored notification text is the plain reason, not the rendered
                        // preview HTML that was mailed.
                        notificationId = nfFactory.populateNotificationTable(null, userID, mailSubject, reasonForStatusChange, null, messageId, notifyto, null, null, null);
                        ServiceDeskUtil.getInstance().populateNotifyPO(notificationId, poID, false);
                    }
                }
            }
        }
        
        // History is written for every status except Approved and Rejected, whether or not any
        // mail went out.
        if (!purchaseOrderStatus.equals("Approved") && !purchaseOrderStatus.equals("Rejected")) {
            Long modificationDate = new Long(System.currentTimeMillis());
            PurchaseFactory poFactory = new PurchaseFactory("PurchaseOrder");
            poFactory.updateHistoryInformation(poID, userID, notificationId, pohistory, modificationDate, reasonForStatusChange);
        }
    }

    /**
     * Mails a rendered purchase-order preview. poID must parse as a Long. attachmentID must be
     * mutable, because the stored preview's attachment id is appended to it. Returns the message
     * id from NotificationFactory.sendMail.
     */
    public String sendMail(String sendTO, String subject, String desc, String tmplPath, String poID, Long userID, List<Long> attachmentID, HttpServletRequest request, String ccAddress) throws Exception {

        DataObject poDO = getPODataObject(Long.valueOf(poID));

        HashMap customparam = new LinkedHashMap();
        customparam.put("COMPANYLOGO", "cid:COMPANYLOGO");
        customparam.put("CUSTOM_DESCRIPTION", desc);
        // Sections meant only for the on-screen print preview are commented out of the mailed
        // copy.
        customparam.put("HIDE_TAG_START_FOR_PRINTPREVIEW", "<!--");
        customparam.put("HIDE_TAG_END_FOR_PRINTPREVIEW", "-->");
        customparam.put("HIDE_APPROVE_TAG_START","<!--");
        customparam.put("HIDE_APPROVE_TAG_END","-->");

        JDynamiTe tmpl = null;
        // Without a request, the resource-bundle strings are absent and the notifyTo audience
        // switches are skipped.
        if (request != null) {
            SDResourceBundle bnd = new SDResourceBundle(request);
            customparam.put("ENTEREMAIL",bnd.getString("sdp.emailcheck.mailjserror"));
            customparam.put("INVALIDEMAILJSERROR",bnd.getString("sdp.common.notify.invalidemailjserror"));
            String notifyTo = request.getParameter("notifyTo");
            // For a vendor audience, the approval status block is commented out and the
            // approved-by and rejected-by markers are blanked to &nbsp;.
            if ("Vendor".equals(notifyTo)) {
                customparam.put("SHOW_APPROVAL_STATUS_START", "<!--");
                customparam.put("SHOW_APPROVAL_STATUS_END", "-->");
                customparam.put("HIDE_APPROVED_BY_START", "&nbsp;");
                customparam.put("HIDE_APPROVED_BY_END", "&nbsp;");
                customparam.put("HIDE_APPROVED_BY_LABEL_START", "&nbsp;");
                customparam.put("HIDE_APPROVED_BY_LABEL_END", "&nbsp;");
                customparam.put("HIDE_REJECTED_BY_LABEL_START", "&nbsp;");
                customparam.put("HIDE_REJECTED_BY_LABEL_END", "&nbsp;");

            }
            // For an owner audience, userID becomes null before the attachment is created and the
            // mail is built.
            if ("Owner".equals(notifyTo)) {
                userID = null;
            }
        }

        customparam.put("PO_CURRENCY", getPOCurrencySymbol(Long.valueOf(poID)));

        tmpl = getPrintPreviewHTML(poDO, Long.valueOf(poID), tmplPath, customparam, request);

        NotificationFactory notifyFactory = NotificationFactory.getInstance();
        HashMap inlineImages = new LinkedHashMap(1);
        boolean hasCustomLogo = hasCustomLogo();
        String printPreviewLogoPath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customimages" + File.separator + "AcmeLogo.gif";
        if (hasCustomLogo) {
            printPreviewLogoPath = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
        }
        String mailContent = "";
        try {
            if (desc != null) {
                mailContent = desc;
            }
            String encodedImage = null;
            // tmp holds the attachment copy and tmpl the mail body. Both render the same preview
            // but embed the logo differently.
            String tmp = tmpl.toString();
            // For the attachment, cid:COMPANYLOGO is swapped for the Base64-encoded logo so the
            // saved file shows the logo on its own. If encoding fails, the error is only printed,
            // the attachment keeps the cid reference, and no inline image is added to the mail.
            try {               
                encodedImage = Base64Coder.encodeFile(printPreviewLogoPath, "CompanyLogo");
                tmp = tmp.replaceAll("cid:COMPANYLOGO", encodedImage);
                inlineImages.put("COMPANYLOGO", printPreviewLogoPath);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            File htmlFile = null;
           
            // The preview is attached to the purchase_order entity; the field is looked up with a
            // null name.
            Entity entity = Entity.getByName("purchase_order");
            Field field = EntityFields.getFieldByName(entity, null);
            
            htmlFile = AttachmentAPIUtil.getInstance().createTempFile(tmp, "popreview.html");
           
            // Stores the temporary popreview.html as an attachment; a failure here propagates
            // through the catch below.
            EntityOrRelationshipResponse response = AttachmentAPIUtil.getInstance().handleAttachments(htmlFile, null, null, entity, null, field, userID, null);
            
            // The new attachment's entity id is read from the first response message and appended
            // at the end of the caller's list, so it is mailed along with the other attachments.
            attachmentID.add(attachmentID.size(), ((EntityMessages) response.getMessages().get(0)).getEntityId());
            
            // The mail body is desc (or "") followed by the preview that still uses the cid
            // reference, which the inline COMPANYLOGO image resolves.
            mailContent = mailContent + tmpl.toString();
        } catch (Exception exe) {
            throw exe;
        }
        // When the global setting is exactly "false", userID is cleared so the mail is not sent
        // with the user as sender. Any other value, including null, keeps it.
        if ("false".equals(isUserIdASFromAddress())) {
            userID = null;
        }
        
        OutgoingMailBuilder builder = new OutgoingMailBuilder();

        OutgoingMail outgoingMail = builder.setToAddress(sendTO)
                .setTitle(subject)
                .setDescription(mailContent)
                .setCcAddress(ccAddress)
                .setContentType("text/html")
                .setAttachmentIds(attachmentID)
                .setUserId(userID)
                .setInlineAttachments(inlineImages)
                .build();
        
        String messageId = notifyFactory.sendMail(outgoingMail);
        
        return messageId;
    }

    /**
     * Reads PARAMVALUE of the USERID_AS_FROMADDRESS row from the cached GlobalConfig; the row must
     * exist in the cache, because its value is read directly.
     */
    public String isUserIdASFromAddress() throws Exception {
        DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "USERID_AS_FROMADDRESS", 0);
        Row row = gcDO.getRow("GlobalConfig", cri);
        return (String) row.get("PARAMVALUE");
    }

    /**
     * Follows PurchaseOrder.VENDORID to SDOrgContactInfo.ORG_ID, then CONTACTINFO_ID to
     * AaaContactInfo. Only the first contact row is examined. Returns "" when there is no row or
     * its EMAILID is null; an empty or blank address is returned as is.
     */
    public String getPOVendorMailID(Long poId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        String[] column11 = {"VENDORID"};
        String[] column21 = {"ORG_ID"};
        Join join11 = new Join("PurchaseOrder", "SDOrgContactInfo", column11, column21, 1);
        sq.addJoin(join11);

        String[] column1 = {"CONTACTINFO_ID"};
        String[] column2 = {"CONTACTINFO_ID"};
        Join join1 = new Join("SDOrgContactInfo", "AaaContactInfo", column1, column2, 1);
        sq.addJoin(join1);

        Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0);
        sq.setCriteria(cri);
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));

        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        Row row = null;
        Iterator rows;
        if (dObj.containsTable("AaaContactInfo")) {
            rows = dObj.getRows("AaaContactInfo");
            if (rows.hasNext()) {
                row = (Row) rows.next();
                String mailId = (String) row.get("EMAILID");
                if (mailId != null) {
                    return (String) row.get("EMAILID");
                }                
            }
        }

        return "";
    }

    /**
     * Follows PurchaseOrder.OWNERID to AaaUser.USER_ID, then through AaaUserContactInfo to
     * AaaContactInfo. poId is passed to the criteria as a String without parsing. As with the
     * vendor lookup, only the first row counts, and a null EMAILID gives "".
     */
    public String getPOOwnerMailID(String poId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        String[] column11 = {"OWNERID"};
        String[] column21 = {"USER_ID"};
        Join join11 = new Join("PurchaseOrder", "AaaUser", column11, column21, 1);
        sq.addJoin(join11);

        String[] column1 = {"USER_ID"};
        String[] column2 = {"USER_ID"};
        Join join1 = new Join("AaaUser", "AaaUserContactInfo", column1, column2, 1);
        sq.addJoin(join1);

        String[] column3 = {"CONTACTINFO_ID"};
        Join join21 = new Join("AaaUserContactInfo", "AaaContactInfo", column3, column3, 1);
        sq.addJoin(join21);

        Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0);
        sq.setCriteria(cri);
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));

        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        Row row = null;
        Iterator rows;
        if (dObj.containsTable("AaaContactInfo")) {
            rows = dObj.getRows("AaaContactInfo");
            if (rows.hasNext()) {
                row = (Row) rows.next();
                String mailId = (String) row.get("EMAILID");
                if (mailId != null) {
                    return (String) row.get("EMAILID");
                }                
            }
        }
        return "";
    }

    /**
     * Same AaaUser to AaaContactInfo chain, filtered on user_id, but stricter than the two lookups
     * above.
     */
    public String getUserMailID(String user_id) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        String[] column1 = {"USER_ID"};
        Join join1 = new Join("AaaUser", "AaaUserContactInfo", column1, column1, 1);
        sq.addJoin(join1);

        String[] column3 = {"CONTACTINFO_ID"};
        Join join21 = new Join("AaaUserContactInfo", "AaaContactInfo", column3, column3, 1);
        sq.addJoin(join21);

        Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), user_id, 0);
        sq.setCriteria(cri);
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));

        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        Row row = null;
        Iterator rows;
        if (dObj.containsTable("AaaContactInfo")) {
            rows = dObj.getRows("AaaContactInfo");
            if (rows.hasNext()) {
                row = (Row) rows.next();
                String mailId = (String) row.get("EMAILID");
                // Blank values and "-" are also treated as no address after trimming, e.g. " - "
                // gives "" while "a@x" is returned as stored.
                if ((mailId != null) && (!mailId.trim().equals("")) && (!mailId.trim().equals("-"))) {
                    return (String) row.get("EMAILID");
                }                
            }
        }
        return "";
    }
    /**
     * Replaces the approver and on-behalf-of approver on one approval entry. isPO chooses
     * Purchase_ApprovalLevel or PR_ApprovalLevel; the two branches are otherwise identical. The
     * match needs the entity id, the level number and both old approver ids to be equal.
     */
    public void updateApprovalWithBackupApprover(Long oldApproverId, Long oldOBOApproverId, Long approverId, Long oboApproverId, Long entityId, Long approvalLevel, boolean isPO) throws Exception {

        if(isPO)
            {
                SelectQuery slqId = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
                String []levelInfoId = {"LevelID"};
                String []levelId = {"id"};
                String []level = {"approval_level_id"};
                // LevelID joins both to ApprovalLevel.id, to filter by level number, and to
                // ApprovalDetails.approval_level_id, to reach the rows being changed.
                Join levelInfo= new Join("Purchase_ApprovalLevel","ApprovalLevel",levelInfoId,levelId, 2);
                slqId.addJoin(levelInfo);
                Join join1= new Join("Purchase_ApprovalLevel","ApprovalDetails",levelInfoId,level, 2);
                slqId.addJoin(join1);
                slqId.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
                Criteria cri = new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"),entityId,0);
                cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel", "level"),approvalLevel,0));
                cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"),oldApproverId,0));
                cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"),oldOBOApproverId,0));
                slqId.setCriteria(cri);

                DataObject apprDO = DataAccessUtil.getInstance().get(slqId);

                // With no match, nothing is written. With several matches, only the first row is
                // changed.
                if(apprDO.containsTable("ApprovalDetails")){
                Row row = apprDO.getFirstRow("ApprovalDetails");
                row.set("APPROVERID", approverId);
                row.set("OBO_APPROVERID", oboApproverId);
                // updateRow marks the change in the DataObject; the update call then writes it to
                // the database.
                apprDO.updateRow(row);
                DataAccessUtil.getInstance().update(apprDO);
                }
            }
        else{
                // Purchase-request counterpart of the branch above, keyed on
                // PR_ApprovalLevel.EntityID.
                SelectQuery slqId = new SelectQueryImpl(Table.getTable("PR_ApprovalLevel"));
                String []levelInfoId = {"LevelID"};
                String []levelId = {"id"};
                String []level = {"approval_level_id"};
                Join levelInfo= new Join("PR_ApprovalLevel","ApprovalLevel",levelInfoId,levelId, 2);
                slqId.addJoin(levelInfo);
                Join join1= new Join("PR_ApprovalLevel","ApprovalDetails",levelInfoId,level, 2);
                slqId.addJoin(join1);
                slqId.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
                Criteria cri = new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"),entityId,0);
                cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel", "level"),approvalLevel,0));
                cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"),oldApproverId,0));
                cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"),oldOBOApproverId,0));
                slqId.setCriteria(cri);

                DataObject apprDO = DataAccessUtil.getInstance().get(slqId);

                // As above, no match leaves the data untouched, and only the first matching row is
                // reassigned.
                if(apprDO.containsTable("ApprovalDetails")){
                Row row = apprDO.getFirstRow("ApprovalDetails");
                row.set("APPROVERID", approverId);
                row.set("OBO_APPROVERID", oboApproverId);
                apprDO.updateRow(row);
                DataAccessUtil.getInstance().update(apprDO);
                }            
           }
  }	


	/**
	 * Gets the PO approvers with their mail ids.
	 * @param poID
	 * @param approvalLevel
	 * @return map of approver user id to mail id.
	 * @throws Exception
	 */
	public HashMap getPOApproverIDs(Long poID,Long approvalLevel) throws Exception
	{
		// Keys are USER_ID strings and values are email ids, kept in the order the
		// AaaUserContactInfo rows come back; a repeated user id overwrites its earlier value but
		// keeps its place.
		HashMap ids = new LinkedHashMap();
		DataObject dObj = getPOApproverInfo(poID,approvalLevel);
		// A null DataObject or one without contact-link rows yields an empty map, not an
		// exception.
		if(dObj != null && dObj.containsTable("AaaUserContactInfo")){
    		Iterator rows = dObj.getRows("AaaUserContactInfo");
    		while(rows.hasNext()){
				Row row = (Row)rows.next();
				Long contactId = (Long) row.get("CONTACTINFO_ID");
				// The email sits in a different table of the same DataObject, so it is found by
				// matching this link row's CONTACTINFO_ID.
				Criteria cri = new Criteria(Column.getColumn("AaaContactInfo",
    			        		"CONTACTINFO_ID"),contactId,0);
    			ids.put(row.get("USER_ID").toString(),dObj.getRow("AaaContactInfo",cri).get("EMAILID"));
			}
		}
		return ids;
	}
	
	/**
	 * Returns true if the login user is permitted to cancel the PO
	 * @param req
	 * @param poId
	 * @return true if the PO can be cancelled
	 */
	public boolean canCancelPO(HttpServletRequest req, Long poId)
	{
		// Any exception is printed and whatever value canCancel holds at that moment is returned.
		Boolean canCancel = false;
		try
		{
			SDAuthorizationUtil sdAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
			canCancel = sdAuthUtil.isUserPermitted(req, "CancelPurchaseOrder");
			Boolean canView = sdAuthUtil.isUserPermitted(req, "ViewPurchaseOrder");
			Boolean canModify = sdAuthUtil.isUserPermitted(req, "ModifyPurchaseOrder");
			Long poOwnerId = getPOOwnerId(poId);
			Long loggedUserId = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
			// Two routes give true: the cancel and view permissions together, or owning the PO
			// with the modify permission. For example, the owner with modify but no cancel
			// permission gets true.
			if((canCancel && canView) || (poOwnerId.equals(loggedUserId) && canModify) )
			{
				canCancel = true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return canCancel;
	}
	
	
	/**
	 * Gets the list of PO approvers mail ids.
	 * @param poID
	 * @return PO approver mail id list.
	 * @throws Exception
	 */
	public ArrayList getPOApproverMailIDs(Long poID, Long approvalLevel) throws Exception
	{
		ArrayList mailIds = new ArrayList();
		DataObject dObj = getPOApproverInfo(poID,approvalLevel);
		// Reads the contact table directly, so a user who has no contact info contributes nothing.
		if(dObj != null && dObj.containsTable("AaaContactInfo")){
			Iterator rows = dObj.getRows("AaaContactInfo");
			while(rows.hasNext()){
				Row row = (Row)rows.next();
				String mailId=(String) row.get("EMAILID");
				// Blank values, a lone "-" and duplicates are skipped, and the trim is used only
				// for the check, so the stored value keeps its spaces. For example, "a@x", " ",
				// "-", "a@x" give a list holding only "a@x".
				if (mailId != null && !mailId.trim().equals("") && !mailId.trim().equals("-") && !mailIds.contains(row.get("EMAILID").toString())){
					mailIds.add(row.get("EMAILID").toString());
				}
			}
		}
		return mailIds;
	}
	
	private HashMap getPOApproversMap(Long poID,Long approvalLevel) throws Exception{
		HashMap userIds = new HashMap();
		DataObject dObj = getPOApproverInfo(poID,approvalLevel);
		if(dObj != null && dObj.containsTable("ApprovalDetails")){
			Iterator rows = dObj.getRows("ApprovalDetails");
			while(rows.hasNext()){
				Row row = (Row)rows.next();
				
				Long approverId = (Long)row.get("APPROVERID");
				Long oboApprover=(Long) row.get("OBO_APPROVERID");
				
				// approving on behalf of someone maps the acting approver to the original one
				if(oboApprover==null ){
					// A later row for the same approver overwrites this entry, so the last row
					// read wins.
					userIds.put(approverId, null);					
				}else{
					userIds.put(oboApprover, approverId);
				}
			}
		}
		return userIds;
	}
	
	private DataObject getPOApproverInfo(Long poID,Long approvalLevel) throws Exception{
		// Passing false means approval details of every status are returned.
		return getPOApproverInfo(poID, approvalLevel, false);
	}
	
	/**
	 * With approvalLevel null the query covers every level of the PO and does not filter on
	 * is_deleted; approvalStatus true keeps only details that are still pending.
	 */
	private DataObject getPOApproverInfo(Long poID,Long approvalLevel,Boolean approvalStatus) throws Exception
	{
	    DataObject dObj = null;
	    try{
	    // Join path: Purchase_ApprovalLevel to ApprovalLevel on LevelID = id, then to
	    // ApprovalDetails, POApproverDetails, AaaUser, AaaUserContactInfo and AaaContactInfo, so
	    // each detail row leads to the approver's email.
	    SelectQuery slqId = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
		String[] levelInfoId = {"LevelID"};
		String[] levelID = {"id"};
		Join levelInfo = new Join("Purchase_ApprovalLevel","ApprovalLevel",levelInfoId,levelID,1);
		slqId.addJoin(levelInfo);
		Criteria cri = new Criteria(Column.getColumn("Purchase_ApprovalLevel","EntityID"),poID,0);
		
		if (approvalLevel != null)
		{
			cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel","level"), approvalLevel, 0));
			cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), false, 0));
		}
		// only approvals that are neither approved nor denied yet
		if(approvalStatus){
			// ApprovalDetails can be named in the criteria before its join is added, because
			// nothing runs until the get call.
			cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails","STATUSID"),MultiLevelApprovalUtil.approved,1));
			cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails","STATUSID"),MultiLevelApprovalUtil.denied,1));
		}
		slqId.setCriteria(cri);
		  
		String[] column1 = {"approval_level_id"};		
		Join join1 = new Join("Purchase_ApprovalLevel","ApprovalDetails",levelInfoId,column1,1);
		slqId.addJoin(join1);
		
		String[] column2 = {"APPROVERID"};
		String[] column5 = {"APPROVER"};
		String[] column3 = {"USER_ID"};
		Join join2 = new Join("ApprovalDetails","POApproverDetails",column2,column5,1);
		slqId.addJoin(join2);
		Join join5 = new Join("POApproverDetails","AaaUser",column5,column3,1);
		slqId.addJoin(join5);
		Join join3 = new Join("AaaUser","AaaUserContactInfo",column3,column3,1);
		slqId.addJoin(join3);
		
		String[] column4 = {"CONTACTINFO_ID"};
		Join join4 = new Join("AaaUserContactInfo","AaaContactInfo",column4,column4,1);
		slqId.addJoin(join4);

		// POApproverDetails is joined but not selected, so callers can read only these six tables
		// from the result.
		slqId.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel","*"));
		slqId.addSelectColumn(Column.getColumn("ApprovalLevel","*"));
		slqId.addSelectColumn(Column.getColumn("ApprovalDetails","*"));
		slqId.addSelectColumn(Column.getColumn("AaaUserContactInfo","*"));
		slqId.addSelectColumn(Column.getColumn("AaaContactInfo","*"));
		slqId.addSelectColumn(Column.getColumn("AaaUser","*"));
		dObj = (DataObject)DataAccessUtil.getInstance().get(slqId);
		return dObj;
	    }catch(Exception e){
	    	 e.printStackTrace();
		    // The failure is printed and rethrown, so callers see it rather than getting null.
		    throw e;
	    }
	}
	
    /**
     * Returns a map from approver user id string to POApprover with name, mail id and cost limit.
     * Any exception is printed and the map built so far is returned, which may be empty or partly
     * filled.
     */
    public LinkedHashMap getPOApproverDetails(Long approverId) throws Exception
    {
		LinkedHashMap data = new LinkedHashMap();
        try
        {
			 SelectQuery sq = null;
			 sq = new SelectQueryImpl(Table.getTable("POApproverDetails"));
			 String[] col1 = {"APPROVER"};
			 String[] col2 = {"USER_ID"};
			 Join j1 = new Join("POApproverDetails", "AaaUser", col1, col2, 1);
			 sq.addJoin(j1);
			 String[] col3 = {"USER_ID"};
			 String[] col4 = {"USERID"};
			 Join j2 = new Join("AaaUser", "UserDepartment", col3, col4, 1);
			 sq.addJoin(j2);
			 
			 String[] col5={"DEPTID"};
			 String[] col6={"DEPTID"};
			 Join j3= new Join("UserDepartment","DepartmentDefinition", col5, col6,1);
			 sq.addJoin(j3);
			 
			 String [] column1 = {"USER_ID"};
			 String [] column2 = {"USER_ID"};
			 Join join1 = new Join("AaaUser","AaaUserContactInfo",column1,column2,1);
			 sq.addJoin(join1);
			 
			 String [] column3 = {"CONTACTINFO_ID"};
			 String [] column4 = {"CONTACTINFO_ID"};
			 Join join2 = new Join("AaaUserContactInfo","AaaContactInfo",column3,column4,1);
			 sq.addJoin(join2);
	
			 column1 = new String[]{"USER_ID"};
			 column2 = new String[]{"USER_ID"};
			 join1 = new Join("AaaUser","AaaLogin",column1,column2,1);
			 sq.addJoin(join1);
	
			 column3 = new String[]{"LOGIN_ID"};
			 column4 = new String[]{"LOGIN_ID"};
			 join2 = new Join("AaaLogin","AaaAccount",column3,column4,1);
			 sq.addJoin(join2);
	
			 String[] column5 = new String[]{"ACCOUNT_ID"};
			 String[] column6 = new String[]{"ACCOUNT_ID"};
			 Join join3 = new Join("AaaAccount","SDAuthorizedRole",column5,column6,1);
			 sq.addJoin(join3);
	
		 	// Join SDUser on AaaUser.USER_ID = SDUser.USERID
		 	column1 = new String[]{"USER_ID"};
		 	column2 = new String[]{"USERID"};
		 	join1 = new Join("AaaUser","SDUser",column1,column2,1);
			sq.addJoin(join1);
	
			// only active users
			Criteria c = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0);
			Criteria c1 = null;
			// criteria to check only Approvers
			c = c.and(Column.getColumn("POApproverDetails", "APPROVERSTATUS"), true, 0);
			// Besides active status and approver status, the user must pass the MDHSettings
			// criteria for AaaUser.
			c = c.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));
			// A given approverId narrows the result to that one approver and skips the MSP account
			// scoping below.
			if (approverId != null)
			{
				c1 = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), approverId, 0); 
			}
			else
			{
				// For MSP, limit to technicians of the workflow account or requesters of the workflow/MSP account
				if(ServiceDeskUtil.isMSPLicense())
				{
					Long wfAccountId = MSPFactory.getAccountUtil().getThreadLocalAccount();
					// A zero account id counts as unset, so the account is taken from the siteId
					// parameter of the request held in MSPThreadLocal; with no siteId it stays
					// zero.
					if(new Long(0).equals(wfAccountId))
					{
						HttpServletRequest mspReq = (HttpServletRequest)MSPThreadLocal.get().get("15");
						String siteId = mspReq.getParameter("siteId");
						wfAccountId = siteId == null ? new Long(0) : MSPFactory.getAccountUtil().getAccountForSite(Long.parseLong(siteId));
					}
					Long mspAccountId = MSPFactory.getAccountUtil().getMSPOrganization();
					// Account scoping applies only when a non-zero account was found and it
					// differs from the MSP organization; otherwise no account filter is added.
					if(!new Long(0).equals(wfAccountId) && !wfAccountId.equals(mspAccountId)) {
						Long[] accounts = new Long[]{wfAccountId,mspAccountId};
						sq.addJoin(new Join("SDUser", "UserSiteMapping", new String[]{"USERID"}, new String[]{"USERID"}, 1));
						sq.addJoin(new Join("UserSiteMapping", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 1));
						Criteria isTechInWFAccount = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), wfAccountId, 0);
						String depToSite = "DepartmentDefinition"; // No I18N
						String reqTab = "ACCOUNTSITEMAPPING_REQ"; // No I18N
						// AccountSiteMapping is joined a second time under the
						// ACCOUNTSITEMAPPING_REQ alias, through the department's site, so a
						// requester's account is checked apart from the technician's own site
						// mapping.
						sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, depToSite, reqTab, 2));
						sq.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, 1));
						sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, 1));
						// A user with no PortalTechnicians row has a null ID here, which this
						// criteria treats as a requester.
						Criteria isRequester = new Criteria(Column.getColumn("PortalTechnicians", "ID"),null, 0);
						Criteria isRequesterInAccounts = new Criteria(Column.getColumn(reqTab, "ACCOUNTID"), accounts, 8);
						// For example, with a workflow account of 5 and an MSP account of 1, the
						// result keeps technicians mapped to account 5 and requesters whose
						// department site belongs to account 5 or 1.
						c1 = isTechInWFAccount.or(isRequester.and(isRequesterInAccounts));
					}
				}
			}
			if (c1 != null)
			{
				c = c.and(c1);
			}
			sq.setCriteria(c);			
			
			sq.addSelectColumn(Column.getColumn("SDUser","*"));
			sq.addSelectColumn(Column.getColumn("AaaUser","*"));
			sq.addSelectColumn(Column.getColumn("AaaUserContactInfo","*"));
			sq.addSelectColumn(Column.getColumn("AaaContactInfo","*"));
			// Sorting by first name sets the AaaUser row order and so the order of the returned
			// LinkedHashMap.
			sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
			sq.addSelectColumn(Column.getColumn("POApproverDetails","*"));
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
								
			// The AaaUser pass must run first, because the contact and limit passes look up
			// entries it created by user id and set fields on them.
			if(dObj.containsTable("AaaUser")){
				Iterator rows = dObj.getRows("AaaUser");
				while(rows.hasNext())
				{
					Row row = (Row)rows.next();
					POApprover pApp = new POApprover();
					pApp.name =  (String)row.get("FIRST_NAME");
					pApp.id =  row.get("USER_ID").toString();
					data.put(pApp.id, pApp);
				}
			}
			if(dObj.containsTable("AaaUserContactInfo")){
				Iterator rows = dObj.getRows("AaaUserContactInfo");
				while(rows.hasNext()){
					Row row = (Row)rows.next();
					Long contactId=(Long) row.get("CONTACTINFO_ID");
					Criteria cri = new Criteria(Column.getColumn("AaaContactInfo",
			        		"CONTACTINFO_ID"),contactId,0);
					String userID = row.get("USER_ID").toString();
					POApprover pApp = (POApprover)data.get(userID);
					String mail = (String)dObj.getRow("AaaContactInfo",cri).get("EMAILID");
					// Fills in the mail id on the object created in the name pass; putting it back
					// leaves the key's position unchanged.
					pApp.mailId = mail;
					data.put(userID, pApp);
				}
			}
			if(dObj.containsTable("POApproverDetails")){
				Iterator rows = dObj.getRows("POApproverDetails");
				while(rows.hasNext()){
					Row row = (Row)rows.next();
					POApprover pApp = (POApprover)data.get(row.get("APPROVER").toString());
					Double costLimit = (Double)row.get("CEILINGLIMIT");
					// The ceiling limit is stored as the Double's text, so 5000 becomes "5000.0".
					pApp.costLimit = costLimit.toString();
					data.put(row.get("APPROVER").toString(), pApp);
				}
			}
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        
        return data;
    }
    
    public void deleteInvoice(String invDetID) throws Exception
	{
	    // A null or empty id throws; a non-numeric id fails in Long.valueOf with
	    // NumberFormatException.
	    if((invDetID != null) && (!invDetID.equals("")))
	    {
	        Criteria criteria = new Criteria(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID"), Long.valueOf(invDetID), 0);
	        ResourcesUtil.getInstance().delete(criteria);
	    }
	    else
	    {
	        throw new Exception("Invoice Not exists");
	    }
	}
		
	public void deletePayment(String paymentDetID) throws Exception
	{
	    // Same checks as deleteInvoice, applied to the payment detail id.
	    if((paymentDetID != null) && (!paymentDetID.equals("")))
	    {
	        Criteria criteria = new Criteria(Column.getColumn("PaymentDetails", "PAYMENTDETAILSID"), Long.valueOf(paymentDetID), 0);
	        ResourcesUtil.getInstance().delete(criteria);
	    }
	    else
	    {
	        throw new Exception("Payment Not exists");
	    }
	}
        
    /**
     * Each PO's approval levels, notifications and system log entry are handled inside the loop.
     * The PO rows themselves are removed in one delete at the end, after the work-order history
     * event.
     */
    public void deletePurchaseOrder(String[] po_id) throws Exception
    {
    	if(po_id == null)
			throw new Exception("No PurchaseOrder selected to delete!!!");
  
		Criteria criteria=null;
		Criteria approval_cri=null;
		Long[] poIds = new Long[po_id.length];
    	for(int i = 0; i < po_id.length; i++) 
    	{
    			JSONArray approvallevels=getApprovalLevels(Long.valueOf(po_id[i]));
    			Long[] level_Ids=new Long[approvallevels.length()];
    			for(int j = 0; j < approvallevels.length(); j++) {
            			level_Ids[j]=approvallevels.optJSONObject(j).optLong("id");
            			// Rebuilt on each pass of the inner loop; after the last pass it holds all
            			// of this PO's level ids.
            			approval_cri=new Criteria(Column.getColumn("ApprovalLevel","id"), level_Ids, 8);
             		}
				Criteria c = new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"), Long.valueOf(po_id[i]), 0);
				if(criteria != null){
					// The per-PO criteria are chained with OR, so ids "3" and "7" give
					// PURCHASEORDERID 3 or PURCHASEORDERID 7.
					criteria = criteria.or(c);
				}else{
					criteria = c;
				}
				poIds[i]=Long.valueOf(po_id[i]);
				if(level_Ids.length > 0) ResourcesUtil.getInstance().delete(approval_cri);
				String purchaseOrderName = null;
				String purchaseOrderCustomId = null;
				// The PO row is read before the final delete so the log message can carry its name
				// and custom id; if the row is missing, both print as null.
				DataObject poDetail = getInstance().getPODataObject(Long.valueOf(po_id[i]));
				Row poRowDetail = poDetail.getRow("PurchaseOrder");
				if(poRowDetail!=null)
				{
					purchaseOrderName = (String)poRowDetail.get("PONAME");
					purchaseOrderCustomId = (String)poRowDetail.get("POCUSTOMID");
				}
				PurchaseOrderAPIUtil.getInstance().deletePurchaseOrderNotification(poIds[i]);
				String logMessage = "Purchase Order " + purchaseOrderName + " with PO# " + purchaseOrderCustomId + " is deleted ";
				ServiceDeskUtil.getInstance().populateSystemLog("Purchase", "Purchase Order", logMessage, null, 2, 3);
    	}
    	if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
    		// The history event receives every id at once and runs before the purchase orders are
    		// deleted.
    		WOToPOCommonUtil.getInstance().addPODeleteEventToWOHistory(poIds);
    	}
		ResourcesUtil.getInstance().delete(criteria); 
    }
    
    /**
     * Returns every ComponentDefinition column for rows that match both the name and the type id
     * exactly.
     */
    public DataObject getVendorProductDetails(String componentName, Long componenTypeId) throws Exception{
    	SelectQueryImpl sql = new SelectQueryImpl( new Table( "ComponentDefinition" ) );
        sql.addSelectColumn( new Column( "ComponentDefinition", "*" ) );

        Criteria criteria = new Criteria( Column.getColumn( "ComponentDefinition", "COMPONENTNAME" ), componentName, 0 );
        criteria = criteria.and( new Criteria( Column.getColumn( "ComponentDefinition", "COMPONENTTYPEID" ), componenTypeId, 0 ) );
        sql.setCriteria( criteria );
        return DataAccessUtil.getInstance().get( sql );
    }

	/**
	 * Returns a message key: "sdp.api.errormessage.invalid.inputdata" for bad numbers,
	 * "duplicate_product" or "duplicate_association" for duplicate-key failures, a raw exception
	 * message for other failures, or "SuccessfullyAssociated". Numbers that don't parse, such as a
	 * price of "abc", throw NumberFormatException to the caller.
	 */
	public String addNewProduct(String componentName, String description, String manufacturer, String componentType, String wsType, String partNo, String isSoftwareSelected, Long[] softwareList, String price, Long vendorID, String taxRate) 
			throws Exception
	{
		// The empty check runs before any parse, so an empty price is rejected. A negative price
		// such as "-5" is rejected by the next check.
		if("".equals(price))
		{
			return "sdp.api.errormessage.invalid.inputdata";
		}
		else
		{
			if(price != null && Double.parseDouble(price) < 0)
			{
				return "sdp.api.errormessage.invalid.inputdata";
			}
		}
		// A null or empty tax rate is allowed; only a negative one such as "-1" is rejected.
		if(taxRate != null && !taxRate.equals("") && Double.parseDouble(taxRate) < 0)
		{
			return "sdp.api.errormessage.invalid.inputdata";
		}

		// componentType must parse as a Long. If a matching ComponentDefinition row is returned,
		// it is reused and nothing new is inserted.
		DataObject productDO = getVendorProductDetails(componentName, new Long(componentType));
		Long componentId = null;
		String addedComponentName = null;
		String message = null;
		DataObject addProdDO = null;
		if(!productDO.containsTable("ComponentDefinition"))
		{
			DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
			Row componentRow = new Row("ComponentDefinition");
			componentRow.set("COMPONENTNAME", componentName);
			componentRow.set("MANUFACTURERNAME", manufacturer);
			componentRow.set("COMPONENTTYPEID",new Long(componentType) );
			componentRow.set("PARTNO", partNo);
			componentRow.set("COMMENTS", description);

			// In IT helpdesk mode, workstation and server types get a ComponentDefinitionComputer
			// link. The link uses the chosen wsType group, or the Desktop group when wsType is
			// null or "-1".
			if(MDHSettings.getInstance().isITHelpdesk()) {
				String wsComponentId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation")).toString();
				String serverComponentId = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server")).toString();
				if ( componentType != null && (componentType.equals(wsComponentId)|| componentType.equals(serverComponentId)) ) {
					if ( wsType != null && !wsType.equals("-1") ) {
						Row componentDefComputerRow = new Row("ComponentDefinitionComputer");
						// The link rows take COMPONENTID from the unsaved component row, so they
						// are added to the same DataObject and inserted with it.
						componentDefComputerRow.set("COMPONENTID", componentRow.get("COMPONENTID"));
						componentDefComputerRow.set("COMPUTERGROUPID", Long.valueOf(wsType));
						dObject.addRow(componentDefComputerRow);
					}
					else
					{
						Row componentDefComputerRow = new Row("ComponentDefinitionComputer");
						componentDefComputerRow.set("COMPONENTID", componentRow.get("COMPONENTID"));
						componentDefComputerRow.set("COMPUTERGROUPID", ComputerGroupAssigner.getIdBasedOnComputerGroup("Desktop"));
						dObject.addRow(componentDefComputerRow);
					}
				}
			}

			dObject.addRow(componentRow);
			// Only softwareList[0] is linked, so the array must be non-empty when
			// isSoftwareSelected is "true".
			if(isSoftwareSelected!=null && isSoftwareSelected.equals("true") ){
				Row componentSoftwareRow = new Row("ComponentDefinitionSoftware");
				componentSoftwareRow.set("COMPONENTID", componentRow.get("COMPONENTID"));
				componentSoftwareRow.set("SOFTWAREID", softwareList[0]);
				dObject.addRow(componentSoftwareRow);
			}
			try {
				// The finally block calls ServiceDeskUtil.rollback on every exit, including after
				// a successful commit.
				ResourcesUtil.getInstance().getUserTransaction().begin();
				addProdDO = ResourcesUtil.getInstance().add(dObject);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			}catch(DataAccessException ex){
				ex.printStackTrace();
				// A duplicate-key error becomes "duplicate_product". Any other data error returns
				// the exception message, which may be null.
				if("ER_DUP_ENTRY".equals(ex.getErrorString())){
					message = "duplicate_product";
					return message;
				}
				message=ex.getMessage();
				return message;
			}catch (Exception e) {
				e.printStackTrace();
				message = e.getMessage();
				return message;
			}finally {
				ServiceDeskUtil.rollback("Rolling back transaction while creating new item from a PurchaseOrder.");
			}
			// If the added result has no ComponentDefinition table, componentId stays null and the
			// vendor step below is skipped.
			if(addProdDO.containsTable("ComponentDefinition"))
			{
				Row row=dObject.getFirstRow("ComponentDefinition");
				componentId=(Long)row.get("COMPONENTID");
				addedComponentName=(String)row.get("COMPONENTNAME");
			}
			// The audit entry for the new product has an empty diff list and uses the component
			// name as its current value.
			HashMap<String, Object> paramMap = new HashMap<>();
			ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
			paramMap.put("entityId", componentId);
			paramMap.put("module", "product");
			paramMap.put("operation", "add");
			paramMap.put("currentValue", addedComponentName);
			AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
		}
		else
		{
			Row row=productDO.getFirstRow("ComponentDefinition");
			componentId=(Long)row.get("COMPONENTID");
			addedComponentName=(String)row.get("COMPONENTNAME");
		}
		// The vendor link is made only when both ids are known. Without a vendor the method still
		// returns "SuccessfullyAssociated", even for a product that was only created.
		if((vendorID != null) && (componentId != null)) {
			DataObject compVendorDO = ResourcesUtil.getInstance().constructDataObject();
			Row compVendorRow = new Row("ComponentVendor");
			compVendorRow.set("COMPONENTID", componentId);
			compVendorRow.set("VENDORID", vendorID);
			if(price != null && !price.equals("")){
				// Price and tax are each stored only when non-empty, after
				// ServiceDeskUtil.getDouble2Dec.
				compVendorRow.set("COMPONENTPRICE", ServiceDeskUtil.getDouble2Dec(new Double(price)));
			}
			if(taxRate != null && !taxRate.equals("")){
				compVendorRow.set("TAXRATE", ServiceDeskUtil.getDouble2Dec(new Double(taxRate)));
			}
			compVendorDO.addRow(compVendorRow);

			try {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ResourcesUtil.getInstance().add(compVendorDO);
				ResourcesUtil.getInstance().getUserTransaction().commit();
				HashMap<String, Object> paramMap = new HashMap<>();
				ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
				// The audit id is read from compVendorDO after the add, so it reflects the
				// COMPONENTVENDORID held in that row.
				paramMap.put("entityId", compVendorDO.getRow("ComponentVendor").getLong("COMPONENTVENDORID"));
				paramMap.put("module", "product_vendor_association");
				paramMap.put("operation", "add");
				// Builds a current value such as "Vendor : V1 - Product : Mouse".
				paramMap.put("currentValue", "Vendor : " + new PurchaseRepository().getVendorName(vendorID)+" - Product : "+addedComponentName);
				AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
			}
			catch (DataAccessException ex) {
				ex.printStackTrace();
				if("ER_DUP_ENTRY".equals(ex.getErrorString())){
					// A duplicate-key error here means the product and vendor pair already exists.
					message = "duplicate_association";
					return message;
				}
				message=ex.getMessage();
				return message;
			}
			catch (Exception e) {
				e.printStackTrace();
				message = e.getMessage();
				return message;
			}
			finally {
				ServiceDeskUtil.rollback("Rolling back transaction while creating new item from a PurchaseOrder.");
			}
			return "SuccessfullyAssociated";
		}
		return "SuccessfullyAssociated";
	}

	public Long getPOStatusId(String statusName) throws Exception{
		PurchaseRepository poRepo = new PurchaseRepository();
		return poRepo.getStatusID(statusName);
	}
	
	public String getStatusName(Long statusId) throws Exception{
		PurchaseRepository poRepo = new PurchaseRepository();
		return poRepo.getPOStatusName(statusId);
	}

	/**
	 * Returns false only when the order exists, the caller owns it, and canOwnerApprove() is
	 * false. An unknown poID returns true.
	 */
	public Boolean canApprovePO(String poID, Long user_id) throws Exception{
		DataObject dObject = DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0));
		if(dObject.containsTable("PurchaseOrder"))
		{
			long poOwnerId = (Long)dObject.getFirstRow("PurchaseOrder").get("OWNERID");

			// user_id is unboxed for a numeric compare with the owner id, so a null user_id throws
			// NullPointerException.
			if(user_id == poOwnerId)
			{
				if(!canOwnerApprove())
				{
					logger.log(Level.INFO,">>>> User Id and PO Owner are same, BUT CANOWNERAPPROVESTATUS is SET to FALSE   >>>>>>>  ");
					return false;
				}
				else
				{
					return true;
				}
			}
			else
			{
				return true;
			}
		}
		return true;
	}

	/**
	 * Returns true when the order's STATUSID equals the "Approved" status id. Any exception is
	 * printed and gives false.
	 */
	public boolean isAlreadyApproved(Long poId){
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
			sq.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
			Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0);
			cri = cri.and(Column.getColumn("PurchaseOrder", "STATUSID"), (new PurchaseRepository()).getStatusID("Approved"), 0);
			sq.setCriteria(cri);
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if(!dObj.containsTable("PurchaseOrder"))
			{
				return false;
			}
			else
			{
				Iterator rows = dObj.getRows("PurchaseOrder");
				if(!rows.hasNext()){
					return false;
				}
				return true;
			}
		}catch(Exception e) {e.printStackTrace();}
		return false;
	}

	/**
	 * Joins each history entry to its diff rows, keeping entries for this order whose changed
	 * column is STATUSID, plus a condition on NOTIFICATIONID against null. Any exception is
	 * printed and gives false.
	 */
	public boolean isAlreadySubmitForApproval(Long poId){
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("POHistory"));
			String[] column1 = {"HISTORYID"};
			Join join1 = new Join("POHistory","POHistoryDiff", column1, column1, 2);
			sq.addJoin(join1);
			sq.addSelectColumn(Column.getColumn("POHistory", "*"));
			sq.addSelectColumn(Column.getColumn("POHistoryDiff", "*"));
			Criteria cri = new Criteria(Column.getColumn("POHistory", "PURCHASEORDERID"), poId, 0);
			cri = cri.and(Column.getColumn("POHistory", "NOTIFICATIONID"), null, 1);
			cri = cri.and(Column.getColumn("POHistoryDiff", "COLUMNNAME"), "STATUSID", 0);
			sq.setCriteria(cri);
			// The sort puts the newest history first before the first POHistoryDiff row is read.
			sq.addSortColumn(new SortColumn(Column.getColumn("POHistory", "OPERATIONTIME"),false));
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if(!dObj.containsTable("POHistoryDiff"))
			{
				return false;
			}
			else
			{
				Row poRow = dObj.getFirstRow("POHistoryDiff");
				String status_id = (String)poRow.get("CURRENT_VALUE");
				// CURRENT_VALUE holds the status name, as the history writers store it.
				if((poRow != null) && (status_id != null) && (status_id.equals("Pending Approval")))
				{
					return true;
				}
			}
		}catch(Exception e) {e.printStackTrace();}
		return false;
	}

	/**
	 * Returns whatever DataObject the lookup gives for that PURCHASEORDERID, without checking
	 * whether it is empty.
	 */
	public DataObject getPODataObject(Long poID) throws Exception {
		return DataAccessUtil.getInstance().get("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0));
	}
	/**
	 * Forwards to the six-argument overload with null as the last argument.
	 */
	public JDynamiTe getPrintPreviewHTML(DataObject poDO, Long poId, String htmlTmplPath, HashMap customparam, HttpServletRequest request) 
			throws Exception {

		return getPrintPreviewHTML(poDO,poId,htmlTmplPath,customparam,request,null);
	}

/**
 * Stateless helper: every call builds its own template object, and the extra POUtil instances made
 * inside are used only to reach its helper methods.
 */

	/**
	 * Builds the printable HTML page for a purchase order and fills in the localized labels.
	 */
	public JDynamiTe getPrintPreviewHTML(DataObject poDO, Long poId, String htmlTmplPath, HashMap customparam, HttpServletRequest request, Long approvalLevel) throws Exception {

		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		new POUtil();
		Long accountId = ServiceDeskUtil.getInstance().getUserId();
		// The vendor-currency rows are always loaded by poId, even when the caller passes poDO;
		// all money values except the subtotal come from them.
		DataObject poVendorCurrencyDO = this.getPOVendorCurrencyDetails(poId);

		// A caller-supplied poDO is used as given; only a null one is reloaded from poId.
		if (poDO == null) {
			poDO = this.getPODataObject(poId);
		}

		JDynamiTe dynamiTe = new JDynamiTe();
		// The template path must be set before any variable or dynamic element is filled.
		dynamiTe.setInput(htmlTmplPath);
		Row poVendorCurrencyRow = poVendorCurrencyDO.getFirstRow("POVendorCurrency");
		Row poRow = null;
		boolean showApprovedTag = false;
		boolean isNotifyVendor = false;
                // A notifyTo value of exactly "Vendor" marks a vendor mail, which never shows the
                // approved/rejected section.
                if(request != null && request.getParameter("notifyTo") != null && "Vendor".equals(request.getParameter("notifyTo"))) {
                    isNotifyVendor = true;
                }

		// Without a PurchaseOrder table the whole order section is skipped, and only extra fields,
		// organization details and labels get filled.
		if (poDO.containsTable("PurchaseOrder")) {
			poRow = poDO.getFirstRow("PurchaseOrder");

			dynamiTe.setVariable("PURCHASEORDERID", poRow.get("PURCHASEORDERID").toString());
			dynamiTe.setVariable("POCUSTOMID", XSSEncoder.getInstance().encodeHTML((String) poRow.get("POCUSTOMID")));

			String postatus = new POUtil().getStatusName((Long) poRow.get("STATUSID"));
			dynamiTe.setVariable("PO_STATUS", postatus);

			// Only final or receiving statuses get the approval tag. For example "Rejected" hides
			// the approved-by label and keeps rejected-by, "Approved" does the reverse, and "Open"
			// sets neither, so the whole approved-by block is hidden further down.
			if (!isNotifyVendor && ("Approved".equals(postatus) || "Rejected".equals(postatus) || "Partially Received".equals(postatus) || "Items Received".equals(postatus))) {
				showApprovedTag = true;
				if ("Rejected".equals(postatus)) {
					customparam.put("HIDE_APPROVED_BY_LABEL_START", "<!--");
					customparam.put("HIDE_APPROVED_BY_LABEL_END", "-->");
				} else {
					customparam.put("HIDE_REJECTED_BY_LABEL_START", "<!--");
					customparam.put("HIDE_REJECTED_BY_LABEL_END", "-->");
				}
			}

			Date dt = new Date(((Long) poRow.get("DATEORDERED")).longValue());
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String costcenter = "-";
			// The cost-center lookup returns a map keyed by the same id string; an unknown id
			// yields null, which is printed as "-".
			if (poRow.get("COSTCENTER") != null) {
				String ccode = poRow.get("COSTCENTER").toString();
				costcenter = (String) this.getCostCenter(ccode).get(ccode);
			}

			String glcode = "-";
			// An unknown GL code also yields null, but it is printed as an empty string rather
			// than "-".
			if (poRow.get("GLCODE") != null) {
				String glc = poRow.get("GLCODE").toString();
				glcode = (String) this.getGLCode(glc).get(glc);
			}

			dynamiTe.setVariable("REQUESTER_NAME", IAMEncoder.encodeHTML(this.getRequesterName((Long) poRow.get("REQUESTERID"))));
			this.getUserMailID(poRow.get("REQUESTERID").toString());
                        // The recipient list starts with the owner's mail and then adds the
                        // approvers' mails for this approval level, comma-joined. Owner "a@x" with
                        // approvers "b@x","c@x" gives "a@x,b@x,c@x"; a blank owner mail gives just
                        // "b@x,c@x".
                        String ownerMailId = null;
                        Object owner = poRow.get("OWNERID");
                        if(owner!=null){
                            ownerMailId = this.getUserMailID(owner.toString());
                        }
			ArrayList mailIds =this.getPOApproverMailIDs(poId, approvalLevel);
			if (mailIds.size() > 0) {
				String notifyto = null;
				int size = mailIds.size();
				for (int i = 0; i < size; i++) {
					if (notifyto == null) {
						notifyto = mailIds.get(i).toString();
					} else {
						notifyto = notifyto + "," + mailIds.get(i).toString();
					}
				}

				if (notifyto != null) {
					if(ownerMailId != null && !ownerMailId.trim().equals("")){
						ownerMailId = ownerMailId + "," + notifyto;
					} else {
						ownerMailId = notifyto;
					}
				}
			}
			if(ownerMailId != null ){
				dynamiTe.setVariable("PO_OWNER_MAILIDS", XSSEncoder.getInstance().encodeHTML(ownerMailId));
			}
			if(owner != null){
				dynamiTe.setVariable("CREATEDBY", IAMEncoder.encodeHTML(this.getRequesterName ((Long) owner))) ;
			}
			dynamiTe.setVariable("COST_CENTER", (costcenter==null)? "-":XSSEncoder.getInstance().encodeHTML(costcenter));
			dynamiTe.setVariable("GLCODE", (glcode==null)? "":XSSEncoder.getInstance().encodeHTML(glcode));
			dynamiTe.setVariable("POREQUESTID", "-");

			// Vendor fields and line items are filled only when the order has a vendor.
			Long vendorId =(Long) poRow.get("VENDORID");
                        if( vendorId != null){
				Hashtable vendor = sdUtil.getOrganizationDetails(vendorId);
				dynamiTe.setVariable("VENDOR_NAME", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(vendor.get("NAME"))));
				dynamiTe.setVariable("VENDOR_FAX", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(vendor.get("FAX"))));
				// The address is joined with "\n" and encoded first, then each newline becomes
				// "<br>", so the inserted tags are not escaped.
				dynamiTe.setVariable("VENDOR_ADDRESS", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(this.getOrgAddress(vendor, "\n"))).replaceAll("\n", "<br>"));
				dynamiTe.setVariable("VENDOR_PHONE", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(vendor.get("LANDLINE"))));
				dynamiTe.setVariable("VENDOR_CONCAT", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(vendor.get("CONTACT_PERSON"))));
				dynamiTe.setVariable("VENDOR_EMAILID", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(vendor.get("EMAILID"))));
				// The product step fills the line items and also sets the RECEIVEDITEM and
				// TMPSUBTOTAL variables that the next steps read.
				this.setPOSelectedProductInfo(poId, dynamiTe, vendorId.toString());
			}

            // "HIDE" hides the quantity-received markers; any other value hides the column variant
            // instead.
            if(dynamiTe.getVariable("RECEIVEDITEM").equals("HIDE")) {
                dynamiTe.setVariable("HIDE_QUANTITYRECEIVED_START","<!--");
				dynamiTe.setVariable("HIDE_QUANTITYRECEIVED_END","-->");
            }else {
				dynamiTe.setVariable("HIDE_QUANTITYRECEIVEDCOL_START","<!--");
				dynamiTe.setVariable("HIDE_QUANTITYRECEIVEDCOL_END","-->");
			}

			// Net total is the parsed subtotal minus the discount, where a null discount counts as
			// 0. For example 250.00 − 20.00 gives 230.00, formatted with the same (2,2) arguments
			// as every money value here.
			double netTotal =Double.parseDouble( dynamiTe.getVariable("TMPSUBTOTAL") );
			double discount = Double.parseDouble( (poVendorCurrencyRow.get("DISCOUNT") == null) ? "0" :poVendorCurrencyRow.get("DISCOUNT").toString());
			dynamiTe.setVariable("NETTOTAL", new POUtil().format(new Double(netTotal-discount),2,2));

			dynamiTe.setVariable("REMARKS", (poRow.get("REMARKS") == null) ? "" : XSSEncoder.getInstance().encodeHTML(poRow.get("REMARKS").toString()).replaceAll("\n", "<br>"));
			dynamiTe.setVariable("TERMS", (poRow.get("TERMS") == null) ? "" : XSSEncoder.getInstance().encodeHTML(poRow.get("TERMS").toString()).replaceAll("\n", "<br>"));
			dynamiTe.setVariable("PONAME", (poRow.get("PONAME") == null) ? "" : XSSEncoder.getInstance().encodeHTML(poRow.get("PONAME").toString()));
			dynamiTe.setVariable("DISCOUNT", new POUtil().format(new Double(discount),2,2));
			// Each null price column is read as "0" before it is parsed and formatted.
			dynamiTe.setVariable("SHIPPINGPRICE", new POUtil().format(new Double( (poVendorCurrencyRow.get("SHIPPINGPRICE") == null) ? "0" :poVendorCurrencyRow.get("SHIPPINGPRICE").toString()),2,2));
			dynamiTe.setVariable("SALESTAX", new POUtil().format(new Double( (poVendorCurrencyRow.get("SALESTAX") == null) ? "0" :poVendorCurrencyRow.get("SALESTAX").toString()),2,2));
			dynamiTe.setVariable("ADDITIONALTAX", new POUtil().format(new Double( (poVendorCurrencyRow.get("ADDITIONALTAX") == null) ? "0" :poVendorCurrencyRow.get("ADDITIONALTAX").toString()),2,2));
			dynamiTe.setVariable("PRICEADJUST", new POUtil().format(new Double( (poVendorCurrencyRow.get("PRICEADJUST") == null) ? "0" :poVendorCurrencyRow.get("PRICEADJUST").toString()),2,2));
			dynamiTe.setVariable("TOTALPRICE", new POUtil().format(new Double( (poVendorCurrencyRow.get("TOTALPRICE") == null) ? "0" :poVendorCurrencyRow.get("TOTALPRICE").toString()),2,2));

			dynamiTe.setVariable("BILLTO", (poRow.get("BILLTO") == null) ? "-" : XSSEncoder.getInstance().encodeHTML(poRow.get("BILLTO").toString()).replaceAll("\n", "<br>"));
			dynamiTe.setVariable("SHIPTO", (poRow.get("SHIPTO") == null) ? "-" : XSSEncoder.getInstance().encodeHTML(poRow.get("SHIPTO").toString()).replaceAll("\n", "<br>"));

			// Each date variable is set only when its column has a value, and it is rendered for
			// accountId with "N/A" as the fallback text.
			Object reqDate = poRow.get("DATEREQUIRED");
			if (reqDate != null) {
				dynamiTe.setVariable("REQUIREDBY", ServiceDeskUtil.getDateAsString(accountId, (Long)reqDate, "N/A"));
			}

			Object createdDate = poRow.get("DATEORDERED");
			if (createdDate != null) {
				dynamiTe.setVariable("CREATED_DATE", ServiceDeskUtil.getDateAsString(accountId, (Long)createdDate, "N/A"));
			}

			String signAuth = "";
			// A non-empty authority name appears on its own line in parentheses, for example
			// "<br>(Name)"; otherwise the variable is an empty string.
			if ((poRow.get("SIGNAUTHORITY") != null) && !(poRow.get("SIGNAUTHORITY").equals(""))) {
				signAuth = signAuth + "<br>(";
				signAuth = signAuth + XSSEncoder.getInstance().encodeHTML(poRow.get("SIGNAUTHORITY").toString());
				signAuth = signAuth + ")";
			}
			dynamiTe.setVariable("SIGNAUTHORITY", signAuth);

			// DATEORDERED must be non-null, since it is unboxed directly here and above without a
			// guard.
			dt = new Date(((Long) poRow.get("DATEORDERED")).longValue());
			sd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			dynamiTe.setVariable("DATEORDERED", ServiceDeskUtil.getDateAsString(accountId, (Long) poRow.get("DATEORDERED"), "N/A"));

			// Without approval details the comments block is hidden. Otherwise, for any status
			// except Rejected, Pending Approval or Open, the approver names (the keys of details)
			// are comma-joined into PO_APPROVED_BY, in the Hashtable's enumeration order.
			Hashtable details = this.getPOApprovalDetails(poId);

			if (details == null || details.isEmpty()) {
				customparam.put("HIDE_APPROVE_COMMENTS_START", "<!--");
				customparam.put("HIDE_APPROVE_COMMENTS_END", "-->");
			}else if (! ("Rejected".equals(postatus) || "Pending Approval".equals(postatus) || "Open".equals(postatus))) {
					Enumeration e = details.keys();
					String approverName = null;
					while (e.hasMoreElements()) {

						if (approverName == null) {
							approverName = (String) e.nextElement();
						} else {
							approverName = approverName + ", " + (String) e.nextElement();
						}
					}
					customparam.put("PO_APPROVED_BY", IAMEncoder.encodeHTML(approverName));
			}
				// A print_preview module or any notifyTo parameter removes the hide markers again,
				// so approval comments always show in those views.
				if ((request != null) && (((request.getParameter("module") != null) && request.getParameter("module").toString().equals("print_preview")) || (request.getParameter("notifyTo") != null))) {
					customparam.remove("HIDE_APPROVE_COMMENTS_START");
					customparam.remove("HIDE_APPROVE_COMMENTS_END");
				}
		}

		if (customparam != null) {
			// The whole approved-by block is hidden unless this is a vendor mail or the status set
			// the approval tag.
			if (!isNotifyVendor && !showApprovedTag) {
				customparam.put("HIDE_APPROVED_BY_START", "<!--");
				customparam.put("HIDE_APPROVED_BY_END", "-->");
			}
			// Every customparam entry becomes a template variable of the same name; values are
			// cast to String, so a value of another type throws ClassCastException.
			Iterator it = customparam.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next().toString();
				dynamiTe.setVariable(key, (String) customparam.get(key));
			}
		}

		// 2 = like: additional cost fields
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), "UDF_COST*", 2);
		// Each additional cost sets LABEL and COST and then adds one more instance of the
		// ADD_COST_DETAILS block.
		HashMap addCosts = this.getAdditionalCost(new Long(poId.longValue()), cri);

		if (addCosts.size() > 0) {
			Iterator it = addCosts.keySet().iterator();
			while (it.hasNext()) {
				Object costField = it.next();
				dynamiTe.setVariable("LABEL", XSSEncoder.getInstance().encodeHTML(costField.toString()));
				dynamiTe.setVariable("COST", new POUtil().format(new Double(addCosts.get(costField).toString()),2,2));
				dynamiTe.parseDynElem("ADD_COST_DETAILS");
			}
		}

		// 3 = not like: all other additional fields
		cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), "UDF_COST*", 3);
		HashMap otherAdd = this.getAdditionalFields(new Long(poId.longValue()), cri, accountId);


		if (otherAdd.size() > 0) {
			// The other fields are split by position into two passes over the same unchanged key
			// set: odd positions go to the ODD block and even positions to the EVEN block. For
			// keys A, B, C, EVEN gets A and C and ODD gets B.
			int i = 0;
			Iterator it = otherAdd.keySet().iterator();
			while (it.hasNext()) {
				Object costField = it.next();
				if (i % 2 != 0) {
					dynamiTe.setVariable("ADD_LABEL_O", XSSEncoder.getInstance().encodeHTML(costField.toString()));
					dynamiTe.setVariable("ADD_VALUE_O", (otherAdd.get(costField) == null) ? "" :  XSSEncoder.getInstance().encodeHTML(otherAdd.get(costField).toString()));
					dynamiTe.parseDynElem("ADDITIONAL_DETAILS_ODD");
				}
				i++;
			}

			i = 0;
			Iterator it1 = otherAdd.keySet().iterator();
			while (it1.hasNext()) {
				Object costField = it1.next();
				if (i % 2 == 0) {
					dynamiTe.setVariable("ADD_LABEL_E", XSSEncoder.getInstance().encodeHTML(costField.toString()));
					dynamiTe.setVariable("ADD_VALUE_E", (otherAdd.get(costField) == null) ? "" :  XSSEncoder.getInstance().encodeHTML(otherAdd.get(costField).toString()));
					dynamiTe.parseDynElem("ADDITIONAL_DETAILS_EVEN");
				}
				i++;
			}
		}

		// Organization details come from the available organization, not from the purchase order.
		Long orgID = sdUtil.getAvailableOrganization();
		Hashtable org = sdUtil.getOrganizationDetails(orgID);
		dynamiTe.setVariable("ORG_NAME", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(org.get("NAME"))));
		dynamiTe.setVariable("ORG_ADDRESS", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(this.getOrgAddress(org, "\n"))).replaceAll("\n", "<br>"));
		dynamiTe.setVariable("LOCATION", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(org.get("CITY"))));

		//Logo for Organization
		if (this.hasCustomLogo()) {
			dynamiTe.setVariable("HIDE_SPACE_TD_START", "<!--");
			dynamiTe.setVariable("HIDE_SPACE_TD_END", "-->");
		} else {
			dynamiTe.setVariable("HIDE_COMPANYLOGO_START", "<!--");
			dynamiTe.setVariable("HIDE_COMPANYLOGO_END", "-->");
		}


		// A blank landline, fax or email hides its row, while the value variables below are still
		// set through checkEmptyValue.
		if ((org.get("LANDLINE") == null) || (org.get("LANDLINE").toString().equals(""))) {
			dynamiTe.setVariable("HIDE_LANDLINE_START", "<!--");
			dynamiTe.setVariable("HIDE_LANDLINE_END", "-->");
		}

		if ((org.get("FAX") == null) || (org.get("FAX").toString().equals(""))) {
			dynamiTe.setVariable("HIDE_FAX_START", "<!--");
			dynamiTe.setVariable("HIDE_FAX_END", "-->");
		}

		if ((org.get("EMAILID") == null) || (org.get("EMAILID").toString().equals(""))) {
			dynamiTe.setVariable("HIDE_EMAIL_START", "<!--");
			dynamiTe.setVariable("HIDE_EMAIL_END", "-->");
		}

		dynamiTe.setVariable("LANDLINE", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(org.get("LANDLINE"))));
		dynamiTe.setVariable("FAX", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(org.get("FAX"))));
		dynamiTe.setVariable("EMAILID", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(org.get("EMAILID"))));
		dynamiTe.setVariable("WEB_URL", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(org.get("WEB_URL"))));

		// Labels use the logged-in user's locale when a request exists; otherwise they use the
		// order owner's locale.
		Long userID =null;
		if(request!=null)
		{
			userID=ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		}
		else
		{
			userID = (Long) poRow.get("OWNERID");

		}
		// Labels must be set before parse, because parse renders the variables as they stand at
		// that moment.
		i18n(dynamiTe,userID,request);

		// Parsing renders the main template with all variables and the dynamic-element instances
		// added above; the returned object holds that result.
		dynamiTe.parse();
		return dynamiTe;
	}

	/**
	 * Picks a resource bundle by request locale, or by the given user's locale when there is no
	 * request, and sets each listed key as a template variable whose value is the localized text.
	 * The template's placeholders are therefore the bundle keys themselves.
	 */
	public void i18n(JDynamiTe dynamiTe,Long userID,HttpServletRequest req) throws Exception {
		ResourceBundle bnd = null;
		if(req == null) {
			bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userID));
		} else {
			bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(req));
		}

		// Repeated keys, such as sdp.common.desc and the fax label, only set the same variable
		// again with the same text.
		String[] keys = {"sdp.purchase.printpreview.approvallink.msg",
									"sdp.common.by",
									"sdp.common.comments",
									"sdp.common.on",
									"sdp.common.desc",
									"sdp.purchase.nonlogin.approval.comentsmsg",
									"sdp.common.mail.to",
									"sdp.common.desc",
									"sdp.approve.action",
									"sdp.approve.reject",
									"sdp.header.newpo",
									"sdp.purchase.printview.orderno",
									"sdp.purchase.listViewI.poName",
									"sdp.reportcols.mod4.ordereddate",
									"sdp.purchase.addNew.Pview.receivedBy",
									"sdp.purchase.addNew.general.vendorDetail",
									"sdp.purchase.addNew.Pview.contact",
									"sdp.purchase.addNew.Pview.ph",
									"sdp.purchase.addNew.Pview.fax",
									"sdp.purchase.addNew.Pview.VDetails",
									"sdp.purchase.addNew.Pview.shipAdd",
									"sdp.purchase.addNew.Pview.billAdd",
									"sdp.purchase.view.items.serialno",
									"sdp.purchase.addNew.item.itemName",
									"sdp.purchase.newpo.addproduct.partno",
									"sdp.purchase.addNew.popUpProduct.price",
									"sdp.purchase.addNew.itemLI.quantity",
									"sdp.purchase.partial.ordered",
									"sdp.purchase.partial.received",
									"sdp.purchase.addNew.itemLI.extended",
									"sdp.purchase.addNew.item.subTotal",
									"sdp.purchase.newpo.discounttext",
									"sdp.purchase.newpo.nettotaltext",
									"sdp.purchase.addNew.item.shipping",
									"sdp.purchase.addNew.item.salesTax",
									"sdp.purchase.newpo.additionaqltax",
									"sdp.purchase.addNew.item.adjPrice",
									"sdp.purchase.newpo.netpototaltext",
									"sdp.purchase.newpo.generalinfo",
									"sdp.purchase.addNew.Pview.CDate",
									"sdp.purchase.addNew.Pview.owner",
									"sdp.purchase.newpo.requestedby",
									"sdp.admin.addnew.costcenterlabel",
									"sdp.admin.addnew.glcodelabel",
									"sdp.purchase.addNew.Pview.remark",
									"sdp.purchase.addNew.Pview.terms",
									"sdp.common.attachments",
									"sdp.purchase.newpo.pogeneratedplace",
									"sdp.purchase.newpo.ordereddate",
									"sdp.purchase.addNew.Pview.signAuth",
									"sdp.reportcols.mod4.postatus",
									"sdp.purchase.printpreview.rejectedby",
									"sdp.purchase.addNew.item.taxRate",
									"sdp.purchase.approver.approvelimit.err.message",
									"sdp.purchase.printpreview.approvedby",
									"sdp.admin.requesterDef.phone",
									"sdp.purchase.addNew.Pview.fax",
									"sdp.admin.vendor.listview.email",
									"sdp.admin.vendor.listview.website",
									"sdp.common.close",
									"sdp.common.email"};
		// ResourceBundle.getString throws MissingResourceException for a key absent from the
		// bundle, which aborts the whole page build.
		for(int i = 0; i< keys.length; i++) {
			dynamiTe.setVariable(keys[i], bnd.getString(keys[i]));
		}
	}

	/**
	 * Runs two queries. The first reads the ColumnAliases rows and keeps only those whose
	 * CONFIG_JSON OPERATION is ADD or SUBSTRACT, prefixing the alias with "+ " or "- ". The second
	 * selects those columns from POVendorCurrency for poId. The result maps each prefixed alias to
	 * the raw value in the first row, in alias order. It is empty when no alias qualifies or no
	 * row matches.
	 */
	public HashMap getAdditionalCost(Long poId, Criteria addCriteria) throws Exception
	{
		HashMap addCosts = new LinkedHashMap();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases","*"));
		// addCriteria, when given, is ANDed onto this TABLENAME filter, so it can only narrow the
		// alias set.
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"PurchaseOrder_Fields",0);
		if( addCriteria != null  )
		{
			cri = cri.and(addCriteria);
		}
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if( dObj.containsTable("ColumnAliases") )
		{
			HashMap addColumns = new LinkedHashMap();
			Iterator rows = dObj.getRows("ColumnAliases");
			while(rows.hasNext())
			{
				Row row = (Row) rows.next();
				String alias = row.get("ALIASNAME").toString();
				String config_json=(String)row.get("CONFIG_JSON");
				JSONObject config=new JSONObject(config_json);
				// org.json's get throws JSONException when OPERATION is absent, so one such alias
				// row aborts the whole call.
				String field_type=config.get("OPERATION").toString();// No I18n
				if(!field_type.equals("ADD") && !field_type.equals("SUBSTRACT"))// No I18n
				{
					continue;
				}
				if(field_type.equals("ADD"))// No I18n
				{
					alias="+ " + alias; // No I18n
				}
				if(field_type.equals("SUBSTRACT"))// No I18n
				{
					alias="- " + alias; // No I18n
				}
				// Keyed by COLUMNNAME, so a repeated column name replaces the alias text but keeps
				// its first position in the LinkedHashMap.
				addColumns.put(row.get("COLUMNNAME"),alias); // No I18n
			}
			// Skips the second query when no ADD/SUBSTRACT column exists, so it never selects only
			// the id column.
			if( addColumns.size() > 0 )
			{
				sql = new SelectQueryImpl(Table.getTable("POVendorCurrency"));  // No I18n
				sql.addSelectColumn(Column.getColumn("POVendorCurrency","PURCHASEORDERID")); // No I18n
				Iterator it = addColumns.keySet().iterator();
				while(it.hasNext())
				{
					sql.addSelectColumn(Column.getColumn("POVendorCurrency",it.next().toString())); // No I18n
				}
				cri = new Criteria(Column.getColumn("POVendorCurrency","PURCHASEORDERID"),poId,0); // No I18n
				sql.setCriteria(cri);
				dObj = DataAccessUtil.getInstance().get(sql);
				if(dObj.containsTable("POVendorCurrency"))  // No I18n
				{
					rows = dObj.getRows("POVendorCurrency");
					// Only the first matching row is read; any further rows for the same purchase
					// order are ignored.
					if(rows.hasNext())
					{
						Row row = (Row) rows.next();
						Iterator it1 = addColumns.keySet().iterator();
						while(it1.hasNext())
						{
							Object udfcost = it1.next();
							addCosts.put(addColumns.get(udfcost),row.get(udfcost.toString()));
						}
					}
				}
			}
		}
		return addCosts;
	}
	
	/**
	 * Same alias lookup as getAdditionalCost, but with no OPERATION filter, and the values come
	 * from PurchaseOrder_Fields. Columns whose names contain UDF_DATE are stored as
	 * account-formatted date strings; every other value is stored raw. The alias text is
	 * unprefixed.
	 */
	public HashMap getAdditionalFields(Long poId, Criteria addCriteria,Long accountId) throws Exception
	{
		HashMap additionalFields = new LinkedHashMap();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));  // No I18N
		sql.addSelectColumn(Column.getColumn("ColumnAliases","*")); // No I18N
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),"PurchaseOrder_Fields",0);
		if( addCriteria != null  )
		{
			cri = cri.and(addCriteria);
		}
		sql.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if( dObj.containsTable("ColumnAliases") ) // No I18N
		{
			HashMap addColumns = new LinkedHashMap();
			Iterator rows = dObj.getRows("ColumnAliases");  // No I18N
			while(rows.hasNext())
			{
				Row row = (Row) rows.next();
				String alias = row.get("ALIASNAME").toString();
				String field_type = row.get("FIELD_TYPE").toString();
				addColumns.put(row.get("COLUMNNAME"),alias); // No I18N
			}
			if( addColumns.size() > 0 )
			{
				sql = new SelectQueryImpl(Table.getTable("PurchaseOrder_Fields"));// No I18N
				sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields","PURCHASEORDERID"));// No I18N
				Iterator it = addColumns.keySet().iterator();
				while(it.hasNext())
				{
					sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields",it.next().toString())); // No I18N
				}
				cri = new Criteria(Column.getColumn("PurchaseOrder_Fields","PURCHASEORDERID"),poId,0);// No I18N
				sql.setCriteria(cri);
				dObj = DataAccessUtil.getInstance().get(sql);
				if(dObj.containsTable("PurchaseOrder_Fields")) // No I18N
				{
					rows = dObj.getRows("PurchaseOrder_Fields");// No I18N
					if(rows.hasNext())
					{
						Row row = (Row) rows.next();
						Iterator it1 = addColumns.keySet().iterator();
						while(it1.hasNext())
						{	
							Object udfFields = it1.next();
							// Date columns are recognised by name only; the column must hold a
							// Long, or the cast below fails.
							if(udfFields.toString().indexOf("UDF_DATE")>=0)
							{
								// "N/A" is the text getDateAsString is given as the default for
								// the date.
								additionalFields.put(addColumns.get(udfFields),ServiceDeskUtil.getDateAsString(accountId, (Long)row.get(udfFields.toString()),"N/A"));							
							}
							else
							{
								additionalFields.put(addColumns.get(udfFields),row.get(udfFields.toString()));
							}
						}
					}
				}
			}
		}
		return additionalFields;
	}
	
	/**
	 * A null value becomes 0. Locale.US fixes '.' as the decimal point, and the grouping commas
	 * are then stripped so the text can go back through Double.parseDouble. Example:
	 * format(1234.5, 2, 2) gives "1,234.50", then "1234.50".
	 */
	public String format(Double d, int maxf, int minf){
		if( d == null )
		{
			d = new Double(0);
		}
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(maxf);
		nf.setMinimumFractionDigits(minf);
		return nf.format(d).replaceAll(",","");
	}
	
	/**
	 * A null or whitespace-only value becomes "-". Any other value is returned as the same object,
	 * untrimmed.
	 */
	public Object checkEmptyValue(Object data)
	{	
		if( data == null || data.toString().trim().equals("") )
		{
			data = "-";
		}
		return data;
	}
	
	/**
	 * Joins DOOR_NO, STREET, LANDMARK, CITY and STATE with sep, and joins POSTALCODE with " - ",
	 * skipping null or empty entries. Values must be Strings, or the casts fail. Example with sep
	 * ", ": DOOR_NO "12", CITY "Pune", POSTALCODE "411001" gives "12, Pune - 411001".
	 */
	public String getOrgAddress(Hashtable hash, String sep)
	{
		String address = "";
		Object temp = hash.get("DOOR_NO");
		if( temp != null && !((String)temp).equals("")  )
		{
			address = (String)temp;
		}
		
		temp = hash.get("STREET");
		if( temp != null && !((String)temp).equals("") )
		{
			// The test trims, but the emptiness check above does not, so a whitespace-only earlier
			// part is replaced by this one rather than joined to it.
			if( address.trim().equals("") )
			{
				address = (String)temp;
			}
			else
			{
				address = address + sep + (String)temp;
			}
		}
		
		temp = hash.get("LANDMARK");
		if( temp != null && !((String)temp).equals("") )
		{
			if( address.trim().equals("") )
			{
				address = (String)temp;
			}
			else
			{
				address = address + sep + (String)temp;
			}
		}

		temp = hash.get("CITY");
		if( temp != null && !((String)temp).equals("") )
		{
			if( address.trim().equals("") )
			{
				address = (String)temp;
			}
			else
			{
				address = address + sep + (String)temp;
			}
		}

		temp = hash.get("POSTALCODE");
		if( temp != null && !((String)temp).equals("") )
		{
			if( address.trim().equals("") )
			{
				address = (String)temp;
			}
			else
			{
				address = address + " - " + (String)temp;
			}
		}

		temp = hash.get("STATE");
		if( temp != null && !((String)temp).equals("") )
		{
			if( address.trim().equals("") )
			{
				address = temp + sep;
			}
			else
			{
				address = address + sep + temp;
			}
		}
		
		temp = hash.get("COUNTRY");
		if( temp != null && !((String)temp).equals("") )
		{
			address = address + sep + (String)temp;
		}
		
		// An address with every part empty is shown as "-".
		if( address.trim().equals("") )
		{
			address = "-";
		}
		return address;		
	}

	/**
	 * Loads the items of poId in ascending SERIALNO order, with join type 1 to PurchaseLot and
	 * PurchaseCategory; the code treats lot and category rows as optional. The work then depends
	 * on the runtime type of response: a request gets attributes, a JDynamiTe gets template
	 * variables. Any other type, or a PO with no items, gets nothing.
	 */
	public void setPOSelectedProductInfo(Long poId,Object response, String vendorId) throws Exception
	{		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
		Criteria c = new Criteria(Column.getColumn("PurchaseOrderItem","PURCHASEORDERID"),poId,0);
		sql.setCriteria(c);
		String column11[] = {"PURCHASEORDERITEMID"};
		Join join1 = new Join("PurchaseOrderItem", "PurchaseLot", column11, column11, 1);
		sql.addJoin(join1);
		
		String column12[] = {"CATEGORYID"};
		Join join2 = new Join("PurchaseOrderItem", "PurchaseCategory", column12, column12, 1);
		sql.addJoin(join2);		
		
		sql.addSelectColumn(Column.getColumn("PurchaseOrderItem","*"));
		sql.addSelectColumn(Column.getColumn("PurchaseLot","*"));
		sql.addSelectColumn(Column.getColumn("PurchaseCategory","*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("PurchaseOrderItem", "SERIALNO"),true));
		DataObject poitemDO = DataAccessUtil.getInstance().get(sql);
		// Becomes "true" once any item has a PurchaseLot row, meaning some quantity has already
		// been received.
		String isAlreadyPartial = "false";
		if( poitemDO.containsTable("PurchaseOrderItem") )
		{
			Iterator rows = poitemDO.getRows("PurchaseOrderItem");
			String tmp_ids = null;
			
			if( response instanceof HttpServletRequest )
			{
				HttpServletRequest req = (HttpServletRequest)response;
				// Keyed by ITEMNAME, so an item sharing a name with an earlier one replaces that
				// entry. Its amount is still added to subTotal.
				HashMap selected_product = new LinkedHashMap();
				double subTotal=0;
				while(rows.hasNext())
				{
					Row row = (Row)rows.next();
					ItemList list = new ItemList();
					list.ID = row.get("ITEMNAME").toString();
					list.serviceinfoid = row.get("SERVICEINFOID") != null ? row.get("SERVICEINFOID").toString() : "";
					list.componentid = row.get("COMPONENTID") != null ? row.get("COMPONENTID").toString() : "";
					list.componenttype = row.get("COMPONENTTYPEID") != null ? AssetUtil.getInstance().getComponentTypeByName((Long)row.get("COMPONENTTYPEID")) : "";
					list.componenttypeid = row.get("COMPONENTTYPEID") != null ? row.get("COMPONENTTYPEID").toString() : "";
					// Each description line is HTML-encoded and lines are joined with <br>; a null
					// description shows "-".
					list.description = row.get("DESCRIPTION")!=null?encodeLines(row.get("DESCRIPTION").toString()):"-";
					list.partno = row.get("PARTNO")!=null?row.get("PARTNO").toString():"-";
					// PRICE and TAXRATE become strings with exactly two decimals and no commas
					// (null becomes "0.00"), so they can be parsed again for the subtotal.
					list.PRICE=new POUtil().format((Double)row.get("PRICE"),2,2).toString();
					list.taxrate=new POUtil().format((Double)row.get("TAXRATE"),2,2).toString();
					// A zero quantity is shown as an empty string rather than "0.0".
					list.QUANTITYORDERED=((Double)row.get("QUANTITYORDERED")).doubleValue()!=0?row.get("QUANTITYORDERED").toString():""; // No I18N
					// Category and lot are looked up in the DataObject already fetched, not by new
					// queries.
					Row purCategory = poitemDO.getRow("PurchaseCategory",new Criteria(Column.getColumn("PurchaseCategory","CATEGORYID"),row.get("CATEGORYID"),0)); // No I18N
					if(purCategory != null )
					{
						list.category = purCategory.get("CATEGORYNAME").toString(); // No I18N
					}
					Row purLot = poitemDO.getRow("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"),row.get("PURCHASEORDERITEMID"),0));
					if( purLot != null )
					{
						list.quantityreceived = purLot.get("QUANTITYRECEIVED").toString(); // No I18N
						isAlreadyPartial = "true"; // No I18N
					}
					else
					{
						list.quantityreceived = "0"; // No I18N
					}
					selected_product.put(list.ID,list);
					
					/*Calculating Sub Total*/	
					Double quantityForCalculation = (Double) row.get("QUANTITYORDERED");
					// For the subtotal, a zero quantity counts as 1. Example: quantity 0, PRICE
					// "10.00", tax "5.00" gives 10 + 0.5 = 10.5.
					if(quantityForCalculation == 0) {
						quantityForCalculation = 1.0;
					}
					// Uses the price rounded to two decimals above, not the stored double.
					double itemTotal = quantityForCalculation * Double.valueOf(list.PRICE);
					subTotal += itemTotal+( (itemTotal * Double.parseDouble(list.taxrate))/100);
					
				}
				req.setAttribute("isAlreadyPartial",isAlreadyPartial); // No I18N
				req.setAttribute("subTotal",new Double(subTotal)); // No I18N
				req.setAttribute("selected_vendorItems",selected_product); // No I18N
			}
			else if( response instanceof JDynamiTe )
			{
				JDynamiTe dynamiTe =(JDynamiTe)response;
				int i=1;
				double subTotal=0;
				double productPrice=0;
				double productRate=0;
				double itemTotal=0;
				Double productOrdered = 0d;
				// Starts as HIDE and turns to VIEW once any item has a lot. It is never reset, so
				// it stays VIEW for the rest of the loop.
				dynamiTe.setVariable("RECEIVEDITEM","HIDE");
				Boolean itemReceived=false;
				// True if the query returned any lot row at all for this purchase order.
				if(poitemDO.containsTable("PurchaseLot"))  // No I18N
				{
					itemReceived=true;
				}								
				while(rows.hasNext())
				{
					Double productReceived = 0d;
					Row row = (Row)rows.next();
					Row purLot = poitemDO.getRow("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"),row.get("PURCHASEORDERITEMID"),0)); // No I18N
					dynamiTe.setVariable("INDEX",new Integer(i++).toString());					
					dynamiTe.setVariable("NAME",XSSEncoder.getInstance().encodeHTML((String) row.get("ITEMNAME")));
					dynamiTe.setVariable("DESCRIPTION",row.get("DESCRIPTION")!=null?XSSEncoder.getInstance().encodeHTML(row.get("DESCRIPTION").toString()):"_" );
					dynamiTe.setVariable("PARTNO",XSSEncoder.getInstance().encodeHTML((String) row.get("PARTNO")));
					productPrice=Double.parseDouble(row.get("PRICE").toString());
					productOrdered=Double.parseDouble(row.get("QUANTITYORDERED").toString());
					// Unlike the request branch, a zero quantity here gives an item total of 0.
					// Example: quantity 3, price 10, tax 5 gives 30, and the line total 31.5 is
					// shown as "31.50".
					itemTotal=productOrdered*productPrice;
					dynamiTe.setVariable("PRICE",new POUtil().format(new Double(productPrice),2,2));
					// The regex removes the fraction only when it is all zeros: "3.00" becomes
					// "3", while "2.50" stays "2.50".
					dynamiTe.setVariable("QUANTITYORDERED",String.valueOf(format(productOrdered,2,2)).replaceAll("\\.0*$", "")); // No I18N
					if( purLot != null )
					{
						productReceived = purLot.getDouble("QUANTITYRECEIVED");
						dynamiTe.setVariable("RECEIVEDITEM","VIEW");
					}
					if(!itemReceived)
					{
						// With no lots anywhere, the received-quantity cell is wrapped in HTML
						// comment markers so the template hides it.
						dynamiTe.setVariable("HIDE_QUANTITYRECEIVEDVALUE_START","<!--");
						dynamiTe.setVariable("HIDE_QUANTITYRECEIVEDVALUE_END","-->");
					}			
					dynamiTe.setVariable("QUANTITYRECEIVED",String.valueOf(format(productReceived,2,2)).replaceAll("\\.0*$", "")); // No I18N
					productRate=Double.parseDouble(row.get("TAXRATE").toString());
					dynamiTe.setVariable("TOTALPRODUCTPRICE",new POUtil().format(new Double(itemTotal+( (itemTotal*productRate)/100)),2,2));
					dynamiTe.setVariable("TAXRATE",new POUtil().format(new Double(productRate),2,2));
					// Appends one PRODUCT_DETAILS block filled with the variables as they are now,
					// so every per-item variable must be set before this call.
					dynamiTe.parseDynElem("PRODUCT_DETAILS");
					subTotal+=itemTotal+( (itemTotal*productRate)/100);
				}
				// TMPSUBTOTAL is the raw, unrounded double text; SUBTOTAL is the two-decimal
				// display form.
				dynamiTe.setVariable("TMPSUBTOTAL",Double.toString(subTotal));
				dynamiTe.setVariable("SUBTOTAL",new POUtil().format(new Double(subTotal),2,2));				
			}
		}
	}

	private String encodeLines(String text) throws Exception
	{
		// The limit -1 keeps trailing empty lines. Example: "a\n\nb\n" gives ["a", "", "b", ""],
		// which becomes "a<br><br>b<br>".
		String[] lines = text.split("\n", -1);
		StringBuilder sb = new StringBuilder();
		for( int i = 0; i < lines.length; i++ )
		{
			if( i > 0 )
			{
				// The <br> tags go between lines and are not encoded; only the line text passes
				// through encodeHTML.
				sb.append("<br>");
			}
			if( lines[i].length() > 0 )
			{
				sb.append(XSSEncoder.getInstance().encodeHTML(lines[i]));
			}
		}
		return sb.toString();
	}

/**
 * Instances hold no state of their own in the shown code; the method below only shares the
 * class-wide logger.
 */
	
	/**
	 * Returns the order's DataObject: on add, the one returned by the persistence add; on update,
	 * the loaded object after its changes are written. po_id is parsed only on paths other than
	 * add. Validation failures throw an Exception whose message is a localized bundle string, so
	 * callers can show it directly.
	 */
	public DataObject updatePurchaseOrder(String module, HttpServletRequest req, String po_id, Long loggedUser, PurchaseOrderForm f) throws Exception {
		// Any module other than add is refused when the purchase request linked to the order was
		// canceled. This check runs before anything is loaded or written, and its message is
		// resolved for the logged-in user rather than from the request.
		if(!"add_new_po".equals(module) && (new PurchaseRepository().isAssociatedPRCanceled(Long.valueOf(po_id)))){
			throw new Exception(new SDResourceBundle(loggedUser).getString("sdp.purchase.request.pr.canceled.warn"));
		}
		// Bundle resolved from the request; every later validation message comes from it.
		SDResourceBundle bnd = new SDResourceBundle(req);
		// Factory bound to the PurchaseOrder entity; its addToHistoryIfApplicable calls take a
		// column, a new value, an old value and an operation code ("U", "D" or "C") and collect
		// entries in history_objs for the approval step.
		PurchaseFactory purchaseFactory = new PurchaseFactory("PurchaseOrder");
		String excRate = req.getParameter("exchangeRate");
		if(excRate != null && !"".equals(excRate.trim()) && Double.parseDouble(excRate) < 0)
	  {
	    throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
	  }
		// Every money field entered in vendor currency is divided by this rate before it is
		// stored: shipping 50 at rate 2.0 is stored as 25.0. A missing or non-numeric parameter
		// fails here, before any row is touched.
		double exchangeRate = Double.parseDouble(req.getParameter("exchangeRate"));
		// isItemsDetailsUpdated tells the approval step that items changed.
		// isApprovalDetailsUpdated is that step's answer and gates the pending-approval mail.
		// updateProductdetails turns false when the order is built from purchase requests, so the
		// vendor and cost center are then not taken from the form.
		boolean isItemsDetailsUpdated = false, isApprovalDetailsUpdated = false, updateProductdetails = true;
		DataObject poDO = null;
		// Stays null on add; only the update path collects header and item history entries.
		Vector history_objs = null;
		Row poRow = null;
		DataObject poVendorCurrencyDO = null;
		Row poVendorCurrencyRow = null;
		try{
			ServiceDeskUtil sdu = ServiceDeskUtil.getInstance();
			// A new order starts as an empty DataObject plus a fresh header row that is added to
			// it further down.
			if("add_new_po".equals(module)){
				poDO = ResourcesUtil.getInstance().constructDataObject();
				poRow = new Row("PurchaseOrder");
			}else{
			  // On update the vendor-currency row is loaded first, because its SHIPPINGPRICE,
			  // PRICEADJUST, TOTALPRICE and EXCHANGERATE values are the "previous" values the
			  // form's vendor-currency amounts are compared with.
			  poVendorCurrencyDO = getPOVendorCurrencyDetails(Long.valueOf(po_id));
			  poVendorCurrencyRow = poVendorCurrencyDO.getFirstRow("POVendorCurrency");
				poDO =  getPurchaseOrderDO(new String[]{po_id});
				poRow = poDO.getFirstRow("PurchaseOrder");
				history_objs = new Vector();
				// History calls pass the form value first and the stored value second, with
				// operation "U".
				purchaseFactory.addToHistoryIfApplicable(history_objs,null,null, "PONAME", f.getPurchaseOrderName(),poRow.get("PONAME"),"U");
				// When the stored value is null and the form value is empty, "-" is passed as both
				// new and old value, so the two sides match instead of showing null against an
				// empty string.
				if(poRow.get("TERMS") ==  null && "".equals(f.getTerms()))purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"TERMS","-","-","U");
				else purchaseFactory.addToHistoryIfApplicable(history_objs,null,null, "TERMS", f.getTerms(),poRow.get("TERMS"),"U");
				if(poRow.get("REMARKS") ==  null && "".equals(f.getRemarks()))purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"REMARKS","-","-","U");
				else purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"REMARKS",f.getRemarks(),poRow.get("REMARKS"),"U");
				if(poRow.get("SIGNAUTHORITY") ==  null && "".equals(f.getSigningAuthority())) purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"SIGNAUTHORITY", "-","-","U");
				else purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"SIGNAUTHORITY", f.getSigningAuthority(),poRow.get("SIGNAUTHORITY"),"U");
				purchaseFactory.addToHistoryIfApplicable(history_objs,null,null, "REQUESTERID", f.getReqID(),poRow.get("REQUESTERID"),"U");
				// "-1" means no GL code was chosen. Ids are turned into names so history shows
				// names. Clearing a stored code is logged as "U" with a null new value.
				if(f.getGlcode()!=null && !f.getGlcode().trim().equals("-1")){
					String GLName = null;
					if(poRow.get("GLCODE")!= null){
						GLName = getGLCodeName((Long)poRow.get("GLCODE"));
					}
					purchaseFactory.addToHistoryIfApplicable(history_objs,null,null, "GLCODE", getGLCodeName(Long.valueOf(f.getGlcode())),GLName,"U");
				}
				else if((f.getGlcode()==null || f.getGlcode().trim().equals("-1")) && poRow.get("GLCODE") != null) purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"GLCODE",null,getGLCodeName((Long)poRow.get("GLCODE")),"U");							
				
				// Same scheme as the GL code, except that clearing a stored cost center is logged
				// with operation "D".
				if(f.getCostcenter()!=null && !f.getCostcenter().trim().equals("-1")){
					String CostCenterName = null;
					if(poRow.get("COSTCENTER")!= null){
						CostCenterName = getCostCenterName((Long)poRow.get("COSTCENTER"));
					}	
					purchaseFactory.addToHistoryIfApplicable(history_objs,null,null, "COSTCENTER", getCostCenterName(Long.valueOf(f.getCostcenter())),CostCenterName,"U");
				}
				else if((f.getCostcenter()==null || f.getCostcenter().trim().equals("-1")) && poRow.get("COSTCENTER") != null) purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"COSTCENTER",null,getCostCenterName((Long)poRow.get("COSTCENTER")),"D");							

				// Vendor history keeps raw ids. Clearing a stored vendor is logged as "D".
				if(f.getVendor()!=null && !f.getVendor().trim().equals("-1")) purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"VENDORID",f.getVendor(),poRow.get("VENDORID"),"U");
				else if((f.getVendor()==null || f.getVendor().trim().equals("-1")) && poRow.get("VENDORID") != null)purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"VENDORID",null,poRow.get("VENDORID"),"D");
				// The stored millis are turned into a date string and compared with the form's
				// yyyy-MM-dd text. Only a difference is logged, and the new value is the same
				// end-of-day millis that is written below. If the conversion returns null, nothing
				// is logged.
				if(f.getRequiredBy()!=null && !f.getRequiredBy().equals("")){
					String requiredDate = ServiceDeskUtil.getInstance().convertLongToDate((Long)poRow.get("DATEREQUIRED"));
					if(requiredDate != null && !requiredDate.equals(f.getRequiredBy()))purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"DATEREQUIRED",getDayEndTime(DateTime.dateInLong(f.getRequiredBy(),"yyyy-MM-dd")),poRow.get("DATEREQUIRED"),"U");
				}else if(f.getRequiredBy() == null || f.getRequiredBy().trim().equals("")){
						purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"DATEREQUIRED",null,poRow.get("DATEREQUIRED"),"U");
				}
				if(f.getCreatedDate()!=null && !f.getCreatedDate().equals("")){
					String createdDate = ServiceDeskUtil.getInstance().convertLongToDate((Long)poRow.get("DATEORDERED"));
					if(createdDate != null && !createdDate.equals(f.getCreatedDate()))purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"DATEORDERED",getDayEndTime(DateTime.dateInLong(f.getCreatedDate(),"yyyy-MM-dd")),poRow.get("DATEORDERED"),"U");										
				}else if(f.getCreatedDate() == null || f.getCreatedDate().trim().equals("")){
					purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"DATEORDERED",null,poRow.get("DATEORDERED"),"U");
				}
			}
			// With purchase request ids on add or update, the form's vendor and cost center are
			// not written to the header here. For a new order the vendor comes from the request,
			// and the cost center is resolved after the item loop.
			if(f.getRequestIds()!=null && ("update_po".equals(module) || "add_new_po".equals(module)))  updateProductdetails = false;
			String costcenter = f.getCostcenter();
			poRow.set("REQUESTERID", new Long(f.getReqID()));
			/**To set the value for isApprovalEnabled field in PurchaseOrder Entity*/
			if(req.getParameter("approveCondition_1")!=null){
				poRow.set("ISAPPROVALENABLED", f.isPoApprovalEnabled());
			}else{
				poRow.set("ISAPPROVALENABLED", false);
			}
			if(f.getVendor()!=null && !f.getVendor().trim().equals("-1") && updateProductdetails)poRow.set("VENDORID",new Long(f.getVendor()));
			if(f.getRequiredBy()!=null && !f.getRequiredBy().equals("")){
				// Dates are stored as the getDayEndTime value of the parsed day, the same value
				// the history entries above used.
				Long reqTime = getDayEndTime(DateTime.dateInLong(f.getRequiredBy(),"yyyy-MM-dd"));
				poRow.set("DATEREQUIRED", new Long(reqTime.longValue()));
			}
			if(f.getCreatedDate()!=null && !f.getCreatedDate().equals("")){
				Long crTime = getDayEndTime(DateTime.dateInLong(f.getCreatedDate(),"yyyy-MM-dd"));
				poRow.set("DATEORDERED", new Long(crTime.longValue()));
			}
			// Only the update path can set these. A changed rate triggers the recomputation of
			// resource costs once the order is written.
			boolean isPOExchangeRateChanged = false;
      Double new_poExchangeRate = 0.0;
      Double old_poExchangeRate = 0.0;
			// Update-only history for the money header fields. Shipping, adjustment and total are
			// compared as text against the vendor-currency row, formatted to two decimals. The two
			// tax percentages are compared against the header row and written right away, rounded
			// to two decimals.
			if("update_po".equals(module)){
			  String shipCost = f.getShippingcost();
        if(shipCost != null){
          Double prevValueDbl = (Double)poVendorCurrencyRow.get("SHIPPINGPRICE");
          String preValStr = sdu.getDouble2DecStr(prevValueDbl);
          purchaseFactory.addToHistoryIfApplicable(history_objs,null,null, "SHIPPINGPRICE", shipCost,preValStr,"U");
        }
  
        String priceAdjust = f.getPriceadjustment();
        if(priceAdjust != null){
          Double prevValueDbl = (Double)poVendorCurrencyRow.get("PRICEADJUST");
          String preValStr = sdu.getDouble2DecStr(prevValueDbl);
          purchaseFactory.addToHistoryIfApplicable(history_objs,null,null, "PRICEADJUST", priceAdjust,preValStr,"U");
        }
        
        String totalVal = f.getTotalvalue();
        if(totalVal != null){
          Double prevValueDbl = (Double)poVendorCurrencyRow.get("TOTALPRICE");
          String preValStr = sdu.getDouble2DecStr(prevValueDbl);
          purchaseFactory.addToHistoryIfApplicable(history_objs,null,null, "TOTALPRICE", totalVal,preValStr,"U");
        }
        
        String addTaxRate = f.getAddtaxrate();
        if(addTaxRate != null){
          Double prevValueDbl = (Double)poRow.get("ADDITIONALTAXPERCENT");
          String preValStr = sdu.getDouble2DecStr(prevValueDbl);
          purchaseFactory.addToHistoryIfApplicable(history_objs,null,null, "ADDITIONALTAXPERCENT", addTaxRate,preValStr,"U");
          poRow.set("ADDITIONALTAXPERCENT", ServiceDeskUtil.getDouble2Dec((new Double(addTaxRate))));
        }
        
        String salesTaxRate = f.getTaxrate();
        if(salesTaxRate != null){
          Double prevValueDbl = (Double)poRow.get("SALESTAXPERCENT");
          String preValStr = sdu.getDouble2DecStr(prevValueDbl);
          purchaseFactory.addToHistoryIfApplicable(history_objs,null,null, "SALESTAXPERCENT", salesTaxRate,preValStr,"U");
          poRow.set("SALESTAXPERCENT", ServiceDeskUtil.getDouble2Dec((new Double(salesTaxRate))));
        }
			  
				// Double.equals compares exact values, so "1.5" and "1.50" count as the same rate,
				// while 1.5 against 1.4999 is a change that is logged and flagged.
				old_poExchangeRate = (Double) poVendorCurrencyRow.get("EXCHANGERATE");
        new_poExchangeRate = new Double(req.getParameter("exchangeRate"));
        logger.log(Level.INFO,":: old_poExchangeRate ::> "+old_poExchangeRate);
        logger.log(Level.INFO,":: new_poExchangeRate ::> "+new_poExchangeRate);
        if(!old_poExchangeRate.equals(new_poExchangeRate)){
          isPOExchangeRateChanged = true;
          purchaseFactory.addToHistoryIfApplicable(history_objs, null, null, "EXCHANGERATE", new_poExchangeRate, old_poExchangeRate, "U");
        }
			}
      // Blank amount fields skip these checks. Negative shipping, sales tax or total is rejected
      // before any of them is written.
      if(f.getShippingcost()!=null && !"".equals(f.getShippingcost()) && Double.parseDouble(f.getShippingcost())<0)
      {
        throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
      }
      if(f.getSalestax()!=null && !"".equals(f.getSalestax()) && Double.parseDouble(f.getSalestax())<0)
      {
        throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
      }
      // A price adjustment may be negative but may not exceed the item subtotal. With a subtotal
      // of 100, -100 passes and -100.01 is rejected. Without a subtotal the limit is 0, so any
      // negative adjustment fails.
      Double netTotal = f.getTotalitemvalue()!=null ? Double.parseDouble(f.getTotalitemvalue()): 0;
      if(f.getPriceadjustment()!=null && !"".equals(f.getPriceadjustment()))
      {
        Double priceAdjust=Double.parseDouble(f.getPriceadjustment());
        if(priceAdjust < 0 && -priceAdjust > netTotal)
        {
          throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
        }
      }
      if(f.getTotalvalue()!=null && !"".equals(f.getTotalvalue()) && Double.parseDouble(f.getTotalvalue())<0)
      {
        throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
      }
      
			// Amounts are converted into stored values by dividing by the exchange rate and are
			// not rounded: a total of 300 at rate 1.5 is stored as 200.0.
			if(f.getShippingcost()!=null && !"".equals(f.getShippingcost()))poRow.set("SHIPPINGPRICE",new Double(Double.parseDouble(f.getShippingcost())/exchangeRate));
			if(f.getSalestax()!=null && !"".equals(f.getSalestax()))poRow.set("ADDITIONALTAX",new Double(Double.parseDouble(f.getSalestax())/exchangeRate));
      if(f.getPriceadjustment()!=null && !"".equals(f.getPriceadjustment()))poRow.set("PRICEADJUST",new Double(Double.parseDouble(f.getPriceadjustment())/exchangeRate));
      if(f.getTotalvalue()!=null && !"".equals(f.getTotalvalue()))poRow.set("TOTALPRICE",new Double(Double.parseDouble(f.getTotalvalue())/exchangeRate));
			
			poRow.set("SIGNAUTHORITY", f.getSigningAuthority());
      // Discount value, tax value, tax rate and additional tax rate must not be negative. The
      // discount percent is accepted down to -1 inclusive, so -1 passes and -1.5 fails.
      if(f.getDiscountvalue()!=null && !"".equals(f.getDiscountvalue()) && Double.parseDouble(f.getDiscountvalue())<0)
      {
        throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
      }
      if(f.getDiscount()!=null && !"".equals(f.getDiscount()) && Double.parseDouble(f.getDiscount())<(-1))
      {
        throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
      }
      if(f.getTaxratevalue()!=null && !"".equals(f.getTaxratevalue()) && Double.parseDouble(f.getTaxratevalue())<0)
      {
        throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
      }
      if(f.getTaxrate()!=null && !"".equals(f.getTaxrate()) && Double.parseDouble(f.getTaxrate())<0)
      {
        throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
      }
      if(f.getAddtaxrate()!=null && !"".equals(f.getAddtaxrate()) && Double.parseDouble(f.getAddtaxrate())<0)
      {
        throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
      }
			// A blank discount value or percent resets the stored column to 0.0, so clearing the
			// field on update removes an existing discount.
			if(f.getDiscountvalue()!=null && !"".equals(f.getDiscountvalue()))
					{
						poRow.set("DISCOUNT",new Double(Double.parseDouble(f.getDiscountvalue())/exchangeRate));
					}
				else  poRow.set("DISCOUNT",sdu.getDouble2Dec(new Double("0.0")));	
			if(f.getDiscount()!=null && !"".equals(f.getDiscount()))
				{
						poRow.set("DISCOUNTPERCENT",sdu.getDouble2Dec(new Double(f.getDiscount())));
				}
				else  poRow.set("DISCOUNTPERCENT",sdu.getDouble2Dec(new Double("0.0")));							
			if(f.getTaxratevalue()!=null && !"".equals(f.getTaxratevalue())) poRow.set("SALESTAX",new Double(Double.parseDouble(f.getTaxratevalue())/exchangeRate));
			// Both tax percentages are written on every path, rounded to two decimals, whether or
			// not the update branch above already set them.
			poRow.set("SALESTAXPERCENT",sdu.getDouble2Dec(new Double(f.getTaxrate())));
			poRow.set("ADDITIONALTAXPERCENT",sdu.getDouble2Dec(new Double(f.getAddtaxrate())));
			
			// A new order belongs to the logged-in user. COMMENTS holds "<userId>:::<resource
			// key>" for the open-state tooltip and is set again when the status is assigned.
			if("add_new_po".equals(module)){
				poRow.set("OWNERID", loggedUser);
				poRow.set("COMMENTS", loggedUser + ":::ae.purchase.order.listview.tooltip.open.state");
			}
			
			// A missing or "-1" GL code clears the column. The cost center follows the same rule,
			// but only when the form's product details are used.
			if(f.getGlcode()!=null && !f.getGlcode().trim().equals("-1")) poRow.set("GLCODE", new Long(f.getGlcode()));
			else poRow.set("GLCODE",null);
			if(updateProductdetails){
				if(costcenter!=null && !costcenter.trim().equals("-1")) poRow.set("COSTCENTER", new Long(costcenter));
				else poRow.set("COSTCENTER",null);
			}
			poRow.set("REMARKS", f.getRemarks());
			String shipto = f.getShippingAddress();
			// Ship-to and bill-to are mandatory, and whitespace-only text is rejected. On update
			// the history entry is queued before the overwrite, so the row still gives the stored
			// value.
			if(shipto == null || "".equals(shipto.trim())) throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
			if(shipto != null){
				if("update_po".equals(module)) purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"SHIPTO",shipto,poRow.get("SHIPTO"),"U");
				poRow.set("SHIPTO",shipto);
			}
			String billTo = f.getBillingAddress();
			if(billTo == null || "".equals(billTo.trim())) throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
			if(billTo != null) {
				if("update_po".equals(module)) purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"BILLTO",billTo,poRow.get("BILLTO"),"U");
				poRow.set("BILLTO", billTo);
			}
			
			// The custom ID is logged before the overwrite, like the addresses. The PO name is
			// mandatory.
			String poCustomID = f.getPurchaseOrderID();
			if("update_po".equals(module)) purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"POCUSTOMID",poCustomID,poRow.get("POCUSTOMID"),"U");
			String poName = f.getPurchaseOrderName();
			if(poName == null || "".equals(poName.trim())) throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
			poRow.set("POCUSTOMID", poCustomID);
			poRow.set("PONAME", poName);
			// INCLUDESHIPPING is always taken from the configured default, never from the form.
			poRow.set("INCLUDESHIPPING", new Boolean(getDefaultTaxShipping()));
			poRow.set("TERMS",f.getTerms());
			// The header is only staged in poDO here; nothing reaches the database until the
			// update or add near the end.
			if("update_po".equals(module)) poDO.updateRow(poRow); else poDO.addRow(poRow);
			// From here on, item deletes, counter updates, field and currency rewrites, the order
			// write and the approval step commit together, or are all rolled back in the catch
			// below.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			/* add PO product items in PurchaseOrderItem table */
			String[] poItems = req.getParameterValues("poItems");
			int itemRowCount = poItems.length;
			
			HashMap old_item_details = null, old_price_details = null, old_taxrate_details = null, old_partno_details = null, old_description_details = null, old_itemcategory_details = null, old_itemSerialNum_details = null, old_itemReceivedQuantity_details = null;
			DataObject product_dobj = null;
			// Snapshot of the stored items keyed by item name, in load order. Two stored items
			// with the same name collapse to one entry. Received quantity is kept only for items
			// that have a PurchaseLot row.
			if("update_po".equals(module)){
				old_item_details = new LinkedHashMap();
				old_price_details = new LinkedHashMap();
				old_taxrate_details = new LinkedHashMap();
				old_partno_details = new LinkedHashMap();
				old_description_details = new LinkedHashMap();
				old_itemcategory_details = new LinkedHashMap();
				old_itemSerialNum_details = new LinkedHashMap();
				old_itemReceivedQuantity_details = new LinkedHashMap();
				product_dobj = getPurchaseOrderItemDetails(Long.valueOf(po_id));
				Iterator rows = product_dobj.getRows("PurchaseOrderItem");   
				while(rows.hasNext()){
					Row row = (Row) rows.next();
					old_item_details.put((String)row.get("ITEMNAME"), (row.get("QUANTITYORDERED")).toString());
					old_price_details.put((String)row.get("ITEMNAME"), (row.get("PRICE")).toString());
					old_taxrate_details.put((String)row.get("ITEMNAME"), (row.get("TAXRATE")).toString());
					old_partno_details.put((String)row.get("ITEMNAME"), (String)(row.get("PARTNO")));
					old_description_details.put((String)row.get("ITEMNAME"), (String)(row.get("DESCRIPTION")));
					old_itemcategory_details.put((String)row.get("ITEMNAME"), (row.get("CATEGORYID")).toString());
					old_itemSerialNum_details.put((String)row.get("ITEMNAME"), (row.get("SERIALNO")).toString());
					if(product_dobj.containsTable("PurchaseLot")){
					  Row plRow = product_dobj.getRow("PurchaseLot",new Criteria(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"),row.get("PURCHASEORDERITEMID"),0));
					  if(plRow!=null){
					    old_itemReceivedQuantity_details.put((String)row.get("ITEMNAME"), (plRow.get("QUANTITYRECEIVED")).toString());
	         }
					}
				}
				// A changed item count alone marks the items as updated, for example when one line
				// was removed and the rest are unchanged.
				int oldItemsDetailsLength = old_item_details.size();
				if(itemRowCount != oldItemsDetailsLength){
					isItemsDetailsUpdated  = true;
				}
			}
			
			// Built only for purchase-request orders. They keep the form's price, tax,
			// description, part number and serial per item name, which are copied onto the
			// request's items further down.
			Map<String,Double> priceDetails = null;
			Map<String, Double> taxDetails = null;
			Map<String,String> itemDesc = null;
			Map<String,String> itemPartNum = null;
			Map<String,Long> itemSerialNum = null;
			
			if(f.getRequestIds()!=null){
				priceDetails = new LinkedHashMap<String, Double>(); 
				taxDetails = new LinkedHashMap<String, Double>(); 
				itemDesc = new LinkedHashMap<String,String>();
				itemPartNum = new LinkedHashMap<String,String>();
				itemSerialNum = new LinkedHashMap<String,Long>();
			}
			// Each posted line is validated and then matched, updated or added.
			if("add_new_po".equals(module) || "update_po".equals(module))
			{
				for(int i=0;i<itemRowCount;i++){
					/*
					 * Row format:
					 * category + "_," + componentType + "_," + 
					 * componentName + "_," + assetDescription + "_," + serviceName + "_," + serviceDescription + "_," + 
					 * otherItem + "_," + otherDescription + "_," + itemPartNo + "_," + itemPrice + "_," + itemTaxRate + "_," + 
					 * itemQuantity + "_," + itemAmount + "_," + itemSerialNo;
					 */
					String[] tmp = (poItems[i]).split("_,", -1);
					String itemCategory = tmp[0];
					String componentType = tmp[1];
					String componentName = tmp[2];
					String assetDescription = tmp[3];
					String serviceName = tmp[4];
					String serviceDescription = tmp[5];
					String otherItem = tmp[6];
					String otherDescription = tmp[7];
					String itemPartNo = tmp[8];
					String itemPrice = tmp[9];
					String itemTaxRate = tmp[10];
					String itemQuantity = tmp[11];
					String itemAmount = tmp[12];
					String itemSerialNo = tmp[13];
					
					String itemName = null;
					// The item name comes from the field that matches the category. An unknown
					// category leaves itemName null.
					if("Assets".equals(itemCategory)){
						itemName = componentName;
						if(f.getRequestIds()!=null) itemDesc.put(itemName, assetDescription);
            // An asset that exists but is not linked to the selected vendor is refused. An unknown
            // component skips this check and is rejected later when its row is built.
            Long componentId = CommonAssetUtil.getInstance().getComponentID(componentName);
            Long vendorId = new Long(f.getVendor());
            if((componentId !=null && vendorId!=null) && getComponentVendor(vendorId, componentId)==null){
              throw new Exception(bnd.getString("sdp.purchase.association.error"));
            }
						// Asset quantities must be positive whole numbers: 2 passes, while 0 and
						// 1.5 are rejected.
						if(itemQuantity != null && !"".equals(itemQuantity.trim()) && (Double.parseDouble(itemQuantity)<=0 || (Double.parseDouble(itemQuantity))%1!=0)){
			        throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
			      }
					}
					else if("Services".equals(itemCategory)){
						itemName = serviceName;
						if(f.getRequestIds()!=null) itemDesc.put(itemName, serviceDescription);
						Long serviceInfoId = VendorServicesUtil.getInstance().getServiceInfoId(serviceName);
            Long vendorId = new Long(f.getVendor());
            if((serviceInfoId != null && vendorId!=null) && getServiceVendor(vendorId, serviceInfoId)==null){
              throw new Exception(bnd.getString("sdp.purchase.association.error"));
            }
					}
					else if("Others".equals(itemCategory)){
						itemName = otherItem;
						if(f.getRequestIds()!=null) itemDesc.put(itemName, otherDescription);
					}
					// Form values are remembered per item name, so a later line with the same name
					// replaces an earlier one.
					if(f.getRequestIds()!=null){
						priceDetails.put(itemName, ServiceDeskUtil.getDouble2Dec(new Double(itemPrice)));
						taxDetails.put(itemName, ServiceDeskUtil.getDouble2Dec(new Double(itemTaxRate)));
						itemPartNum.put(itemName, itemPartNo);
						itemSerialNum.put(itemName, Long.valueOf(itemSerialNo));
					}
							
					// The snapshot exists only on update, so on add every line goes to the insert
					// branch at the end.
					if(old_item_details != null){
						if(old_item_details.containsKey(itemName)){
							String quantity_ordered = (String) old_item_details.get(itemName);
							String old_price = (String) old_price_details.get(itemName);
							String old_taxrate = (String) old_taxrate_details.get(itemName);
							if(itemPrice != null && !"".equals(itemPrice.trim()) && Double.parseDouble(itemPrice) < 0){
					      throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
						  }
							// Quantities of non-asset items must be above zero but may be
							// fractional.
							if(!"Assets".equals(itemCategory) && (itemQuantity != null && !"".equals(itemQuantity.trim()) && Double.parseDouble(itemQuantity)<=0)){
				        throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
				      }
							if(itemTaxRate != null && !"".equals(itemTaxRate.trim()) && Double.parseDouble(itemTaxRate) < 0){
                throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
              }
							
							logger.log(Level.INFO,"newItemQuan :--> "+itemQuantity+"  quantity_ordered :--> "+quantity_ordered+"  newItemPrice :--> "+itemPrice+"  old_price :--> "+old_price+"  newItemTaxRate :--> "+itemTaxRate+"  old_taxrate :--> "+old_taxrate);
							// Values are compared as numbers, so "10" and "10.0" are equal and
							// cause no update or history entry.
							if((Double.parseDouble(itemQuantity) != Double.parseDouble(quantity_ordered)) || (Double.parseDouble(itemPrice) != Double.parseDouble(old_price)) || (Double.parseDouble(itemTaxRate) != Double.parseDouble(old_taxrate))){
					      if(old_itemReceivedQuantity_details!=null && old_itemReceivedQuantity_details.containsKey(itemName)){
					        logger.log(Level.INFO,"receivedQuantity :--> "+old_itemReceivedQuantity_details.get(itemName));
		              // The ordered quantity cannot fall below what was already received: with 4
		              // received, 4 is accepted and 3 is refused.
		              if(Double.parseDouble((String)old_itemReceivedQuantity_details.get(itemName))>Double.parseDouble(itemQuantity)){
		                throw new Exception(bnd.getString("sdp.purchase.partialpo.orderedquan.errmsg"));
		              }
					      }
								logger.log(Level.INFO,"######:: Item Details Updated Need to go for Reapproval ::######");
								// The stored row is changed inside the loaded item object, which
								// is merged into poDO so the single order update writes it.
								Criteria c = new Criteria(Column.getColumn("PurchaseOrderItem", "ITEMNAME"),itemName,0);
								Row row = product_dobj.getRow("PurchaseOrderItem",c);
								row.set("PRICE", ServiceDeskUtil.getDouble2Dec(new Double(itemPrice)));
								row.set("QUANTITYORDERED", Double.valueOf(itemQuantity));
								row.set("TAXRATE", ServiceDeskUtil.getDouble2Dec(new Double(itemTaxRate)));
								product_dobj.updateRow(row);
								poDO.merge(product_dobj);
								// Item history uses the item name as the key and logs each changed
								// column with two-decimal text.
								if(Double.parseDouble(itemQuantity) != Double.parseDouble(quantity_ordered)) purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"QUANTITYORDERED",ServiceDeskUtil.getDouble2DecStr(Double.parseDouble(itemQuantity)),ServiceDeskUtil.getDouble2DecStr(Double.parseDouble(quantity_ordered)),"U");
								if(Double.parseDouble(itemPrice) != Double.parseDouble(old_price)){
								  String preValStr = sdu.getDouble2DecStr(new Double(old_price));
								  purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"PRICE",sdu.getDouble2DecStr(new Double(itemPrice)),preValStr,"U");
								}
								if(Double.parseDouble(itemTaxRate) != Double.parseDouble(old_taxrate)){
								  String preValStr = sdu.getDouble2DecStr(new Double(old_taxrate));
								  purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"TAXRATE",sdu.getDouble2DecStr(new Double(itemTaxRate)),preValStr,"U");
								}							
								// Only quantity, price or tax changes flag the items for
								// re-approval.
								isItemsDetailsUpdated = true;
							}
							String old_partno = (String) old_partno_details.get(itemName);
							String old_description = (String) old_description_details.get(itemName);
							String old_itemCategory = (String) old_itemcategory_details.get(itemName);
							String old_itemSerialNo = (String) old_itemSerialNum_details.get(itemName);
							logger.log(Level.INFO,"old_partno :--> "+old_partno+"  old_description :--> "+old_description+"  old_itemCategory :--> "+old_itemCategory+" old_itemSerialNo :-->"+old_itemSerialNo+"  new_assetDescription :--> "+assetDescription+"  new_serviceDescription :--> "+serviceDescription+"  new_otherDescription :--> "+otherDescription+"  new_itemPartNo :--> "+itemPartNo+" new_serialNo :--> "+itemSerialNo);
							// Descriptions are compared against the field of the stored category,
							// found from the stored CATEGORYID rather than the form's category.
							// Serial, part number and description changes are written and logged
							// but do not flag re-approval.
							if((!old_itemSerialNo.equals(itemSerialNo))||(old_partno != null && !old_partno.equals(itemPartNo)) || (old_description != null && "Assets".equals(getPurchaseCategory(Long.parseLong(old_itemCategory))) && !old_description.equals(assetDescription)) || (old_description != null && "Services".equals(getPurchaseCategory(Long.parseLong(old_itemCategory))) && !old_description.equals(serviceDescription)) || (old_description != null && "Others".equals(getPurchaseCategory(Long.parseLong(old_itemCategory))) && !old_description.equals(otherDescription))){
								Criteria c = new Criteria(Column.getColumn("PurchaseOrderItem", "ITEMNAME"),itemName,0);
                Row row = product_dobj.getRow("PurchaseOrderItem",c);
                if("Assets".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))) row.set("DESCRIPTION", assetDescription);
                else if("Services".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))) row.set("DESCRIPTION", serviceDescription);
                else if("Others".equals(getPurchaseCategory(Long.parseLong(old_itemCategory)))) row.set("DESCRIPTION", otherDescription);
                if(!old_partno.equals(itemPartNo)) row.set("PARTNO", itemPartNo);
                if(!old_itemSerialNo.equals(itemSerialNo))row.set("SERIALNO", Long.valueOf(itemSerialNo));
                product_dobj.updateRow(row);
                poDO.merge(product_dobj);
							  if("Assets".equals(getPurchaseCategory(Long.parseLong(old_itemCategory))) && !old_description.equals(assetDescription)) purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"DESCRIPTION",assetDescription,old_description,"U");
							  else if("Services".equals(getPurchaseCategory(Long.parseLong(old_itemCategory))) && !old_description.equals(serviceDescription))purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"DESCRIPTION",serviceDescription,old_description,"U");
							  else if("Others".equals(getPurchaseCategory(Long.parseLong(old_itemCategory))) && !old_description.equals(otherDescription))purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"DESCRIPTION",otherDescription,old_description,"U");
								if(!old_partno.equals(itemPartNo)) purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"PARTNO",itemPartNo,old_partno,"U");
								if(!old_itemSerialNo.equals(itemSerialNo))purchaseFactory.addToHistoryIfApplicable(history_objs,"PURCHASEORDERITEMID",itemName,"SERIALNO",itemSerialNo,old_itemSerialNo,"U");
							}
							// A matched name leaves the snapshot, so only items absent from the
							// submission remain for deletion after the loop.
							old_item_details.remove(itemName);
						}
						else{
						  // With no name match, a stored item with the same serial number counts
						  // as the same line renamed. Its row is rewritten in place, and the ids
						  // of the other categories are cleared.
						  Criteria c = new Criteria(Column.getColumn("PurchaseOrderItem", "SERIALNO"),Long.valueOf(itemSerialNo),0);
			        Row row = product_dobj.getRow("PurchaseOrderItem",c);
			        String oldItemName = null;
			        if(row!=null){
			          oldItemName = (String)row.get("ITEMNAME");
			        }
			        if(oldItemName!=null && !itemName.equals(oldItemName)){
								row.set("CATEGORYID", getPurchaseCategoryId(itemCategory));
								if("Assets".equals(itemCategory)){
									row.set("ITEMNAME", componentName);
									Long componentId = CommonAssetUtil.getInstance().getComponentID(componentName);
		              // An unknown component name is refused, with the name HTML-encoded in the
		              // message.
		              if(componentId == null) throw new Exception(bnd.getString("sdp.purchase.product.notavailable.message", new String[] {XSSEncoder.getInstance().encodeHTML(componentName)}));
		              row.set("COMPONENTID", componentId);
		              row.set("COMPONENTTYPEID", Long.valueOf(componentType));
									row.set("DESCRIPTION", assetDescription);
									row.set("SERVICEINFOID", null);
								}
								else if("Services".equals(itemCategory)){
									row.set("ITEMNAME", serviceName);
									Long serviceInfoId = VendorServicesUtil.getInstance().getServiceInfoId(serviceName);
                  if(serviceInfoId == null) throw new Exception(bnd.getString("sdp.purchase.service.notavailable.message", new String [] {XSSEncoder.getInstance().encodeHTML(serviceName)}));
                  row.set("SERVICEINFOID", serviceInfoId);
									row.set("DESCRIPTION", serviceDescription);
									row.set("COMPONENTID", null);
									row.set("COMPONENTTYPEID", null);
								}
								else if("Others".equals(itemCategory)){
									row.set("ITEMNAME", otherItem);
									row.set("DESCRIPTION", otherDescription);
									row.set("COMPONENTID", null);
									row.set("COMPONENTTYPEID", null);
									row.set("SERVICEINFOID", null);
								}
								row.set("PARTNO", itemPartNo);
								row.set("PRICE", ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemPrice)));
								row.set("TAXRATE", ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemTaxRate)));
								row.set("QUANTITYORDERED", Double.valueOf(itemQuantity));
								product_dobj.updateRow(row);
								poDO.merge(product_dobj);
								// A rename is logged as a removal of the old name plus a creation
								// of the new one.
								purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PURCHASEORDERITEMID",null,oldItemName,"D");
								purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PURCHASEORDERITEMID",itemName,null,"C");
								isItemsDetailsUpdated = true;
								// Removing the old name keeps the renamed row from being deleted
								// after the loop.
								old_item_details.remove(oldItemName);
							}
							else{
								// A line that matches neither by name nor by serial becomes a new
								// item row of this order.
								Row newRow = new Row("PurchaseOrderItem");
								newRow.set("SERIALNO", Long.valueOf(itemSerialNo));
								newRow.set("PURCHASEORDERID", poRow.get("PURCHASEORDERID"));
								newRow.set("CATEGORYID", getPurchaseCategoryId(itemCategory));
								if("Assets".equals(itemCategory)){
									newRow.set("ITEMNAME", componentName);
									Long componentId = CommonAssetUtil.getInstance().getComponentID(componentName);
                  if(componentId == null) throw new Exception(bnd.getString("sdp.purchase.product.notavailable.message", new String[] {XSSEncoder.getInstance().encodeHTML(componentName)}));
                  newRow.set("COMPONENTID", componentId);
                  newRow.set("COMPONENTTYPEID", Long.valueOf(componentType));
									newRow.set("DESCRIPTION", assetDescription);
								}
								else if("Services".equals(itemCategory)){
									newRow.set("ITEMNAME", serviceName);
									Long serviceInfoId = VendorServicesUtil.getInstance().getServiceInfoId(serviceName);
                  if(serviceInfoId == null) throw new Exception(bnd.getString("sdp.purchase.service.notavailable.message", new String [] {XSSEncoder.getInstance().encodeHTML(serviceName)}));
									newRow.set("SERVICEINFOID", serviceInfoId);
									newRow.set("DESCRIPTION", serviceDescription);
								}
								else if("Others".equals(itemCategory)){
									newRow.set("ITEMNAME", otherItem);
									newRow.set("DESCRIPTION", otherDescription);
								}
								newRow.set("PARTNO", itemPartNo);
								newRow.set("PRICE", ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemPrice)));
								newRow.set("TAXRATE", ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemTaxRate)));
								newRow.set("QUANTITYORDERED", Double.valueOf(itemQuantity));
								poDO.addRow(newRow);
								purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PURCHASEORDERITEMID",itemName,null,"C");
								isItemsDetailsUpdated = true;
							}
				        }
						
					}
					else{
					  // On add, lines become items only for orders not built from purchase
					  // requests; request-based items are copied from the requests below.
					  if(f.getRequestIds() == null){
	            Row newRow = new Row("PurchaseOrderItem");
	            newRow.set("SERIALNO", Long.valueOf(itemSerialNo));
	            newRow.set("PURCHASEORDERID", poRow.get("PURCHASEORDERID"));
	            newRow.set("CATEGORYID", getPurchaseCategoryId(itemCategory));
	            if("Assets".equals(itemCategory)){
	              newRow.set("ITEMNAME", componentName);
	              Long componentId = CommonAssetUtil.getInstance().getComponentID(componentName);
	              if(componentId == null) throw new Exception(bnd.getString("sdp.purchase.product.notavailable.message", new String[] {XSSEncoder.getInstance().encodeHTML(componentName)}));
	              newRow.set("COMPONENTID", componentId);
	              newRow.set("COMPONENTTYPEID", Long.valueOf(componentType));
	              newRow.set("DESCRIPTION", assetDescription);
	            }
	            else if("Services".equals(itemCategory)){
	              newRow.set("ITEMNAME", serviceName);
	              Long serviceInfoId = VendorServicesUtil.getInstance().getServiceInfoId(serviceName);
	              if(serviceInfoId == null) throw new Exception(bnd.getString("sdp.purchase.service.notavailable.message", new String [] {XSSEncoder.getInstance().encodeHTML(serviceName)}));
	              newRow.set("SERVICEINFOID", serviceInfoId);
	              newRow.set("DESCRIPTION", serviceDescription);
	            }
	            else if("Others".equals(itemCategory)){
	              newRow.set("ITEMNAME", otherItem);
	              newRow.set("DESCRIPTION", otherDescription);
	            }
	            newRow.set("PARTNO", itemPartNo);
	            newRow.set("PRICE", ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemPrice)));
	            newRow.set("TAXRATE", ServiceDeskUtil.getDouble2Dec(Double.valueOf(itemTaxRate)));
	            newRow.set("QUANTITYORDERED", Double.valueOf(itemQuantity));
	            poDO.addRow(newRow);
					  }
					  
					}
					
				}
			}	

			// For request-based orders the cost center is chosen in this order: the request's own,
			// then the form's, else none.
			DataObject prDO = null;
			if(("update_po".equals(module) || "add_new_po".equals(module)) && f.getRequestIds()!=null){
				prDO = (new PurchaseRepository()).getProducts(f.getRequestIds());
				if(prDO.containsTable("PurchaseRequest")){
					Long costCenterId = (Long)prDO.getFirstRow("PurchaseRequest").get("COSTCENTERID");
					if(costCenterId != null ){
						poRow.set("COSTCENTER", costCenterId);
					}else if(f.getCostcenter()!=null && !f.getCostcenter().trim().equals("-1")){
						poRow.set("COSTCENTER", new Long(f.getCostcenter()));
					}else{
						poRow.set("COSTCENTER",null);
					}
				}
			}
			
			// A new order from purchase requests takes its vendor from the first request, and
			// fails when there is no vendor or no requested items. Quantity, name and category
			// come from the request; description, part number, price and serial come from the form
			// values kept for that item name.
			if("add_new_po".equals(module) && f.getRequestIds()!=null){
				Long vendorId = null;
				
				if(prDO.containsTable("PurchaseRequest")){
					vendorId = (Long)prDO.getFirstRow("PurchaseRequest").get("VENDORID");
					poRow.set("VENDORID", vendorId);
				}
				if(vendorId==null || !prDO.containsTable("requested_items")){
					throw new Exception("No items available for the PR #"+f.getRequestIds()[0]);
				}
				Row prRow = null;
				Iterator it = prDO.getRows("requested_items");
				while(it.hasNext()){
					prRow = (Row)it.next();
					Row newRow = new Row("PurchaseOrderItem");
					
					Long prItemCategoryId = (Long)prRow.get("CATEGORYID");
					String prItemCategory = getPurchaseCategory(prItemCategoryId);
					newRow.set("SERIALNO", itemSerialNum.get((String)prRow.get("ITEMNAME")));
					newRow.set("PURCHASEORDERID", poRow.get("PURCHASEORDERID"));
					newRow.set("CATEGORYID", prItemCategoryId);
					newRow.set("ITEMNAME", prRow.get("ITEMNAME"));
					newRow.set("DESCRIPTION", itemDesc.get((String)prRow.get("ITEMNAME")));
					newRow.set("PARTNO", itemPartNum.get((String)prRow.get("ITEMNAME")));
					newRow.set("PRICE", priceDetails.get((String)prRow.get("ITEMNAME")));
					Double getTaxRate = taxDetails.get((String)prRow.get("ITEMNAME"));
					// A missing tax rate is stored as 0.00.
					newRow.set("TAXRATE", (getTaxRate == null ? 0.00 : getTaxRate.doubleValue()));
					newRow.set("QUANTITYORDERED", prRow.get("QUANTITY"));
					if("Assets".equals(prItemCategory)){
						newRow.set("COMPONENTID", prRow.get("COMPONENTID"));
						newRow.set("COMPONENTTYPEID", prRow.get("COMPONENTTYPEID"));
					}
					else if("Services".equals(prItemCategory)){
						newRow.set("SERVICEINFOID", prRow.get("SERVICEINFOID"));
					}
					poDO.addRow(newRow);
					
				}
				
			}
			
			// Names still in the snapshot were not submitted, so their items are deleted straight
			// away by order id and name within the open transaction, and each deletion is logged
			// as "D".
			if(old_item_details != null && old_item_details.size() > 0){
				Iterator it = old_item_details.keySet().iterator();
				while(it.hasNext()){
					String oldItemName = (String) it.next();
					Criteria c = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"),poRow.get("PURCHASEORDERID"),0);
			        c = c.and(new Criteria(Column.getColumn("PurchaseOrderItem", "ITEMNAME"),oldItemName,0));
			        ResourcesUtil.getInstance().delete(c);
					purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"PURCHASEORDERITEMID",null,oldItemName,"D");
				}
				
			}
			// Only a new order gets the Open status; an update keeps its current status.
			Long openStatusId=(new PurchaseRepository()).getStatusID("Open");
			if("add_new_po".equals(module)) {
				poRow.set("STATUSID",openStatusId);
				poRow.set("COMMENTS", loggedUser + ":::ae.purchase.order.listview.tooltip.open.state");
			}
			
			// CUSTOMPOID holds the next custom number. A custom ID of "-" leaves it untouched. On
			// add, with the counter at 105, ID 110 sets it to 111. ID 100 is below the counter, so
			// the order takes 105 and the counter becomes 106. A non-numeric ID just raises the
			// counter by one.
			DataObject pcvDO = DBUtilities.getInstance().getRows("PurchaseConfigValue",null);
			if(pcvDO.containsTable("PurchaseConfigValue") && !"-".equals(f.getPurchaseOrderID())){
			  Row pcvRow = pcvDO.getFirstRow("PurchaseConfigValue");
			  long custId = -1;
			  if("add_new_po".equals(module)){
			    logger.log(Level.INFO,"Operation = add_new_po");
			    try{
			      custId = Long.parseLong(poCustomID)+1;
			      if(Long.parseLong(poCustomID) < (Long)pcvRow.get("CUSTOMPOID")){
			        logger.log(Level.INFO,"POCustomId value is less than in PURCHASECONFIGVALUE.CUSTOMPOID, So setting the POCustomId value from PURCHASECONFIGVALUE.CUSTOMPOID");
			        poRow.set("POCUSTOMID", pcvRow.get("CUSTOMPOID"));
			        poDO.updateRow(poRow);
			        custId = (Long)pcvRow.get("CUSTOMPOID")+1;
			      }
			    }catch(Exception e){
			      logger.log(Level.INFO,"POCustomId contains alpha numeric value, So need to increase the value by one in PURCHASECONFIGVALUE.CUSTOMPOID");
			      custId = (Long)pcvRow.get("CUSTOMPOID")+1;
			      e.printStackTrace();
			    }
			    pcvRow.set("CUSTOMPOID", custId);
			    pcvDO.updateRow(pcvRow);
			    ResourcesUtil.getInstance().update(pcvDO);
			  }else{
			    logger.log(Level.INFO,"Operation = update_po");
			    // On update the counter only moves up: with the counter at 105, ID 107 sets it to
			    // 108, while ID 90 or a non-numeric ID leaves it unchanged.
			    try{
			      if(Long.parseLong(poCustomID) >= (Long)pcvRow.get("CUSTOMPOID")){
			        logger.log(Level.INFO,"User set POCustomId value higher than in PURCHASECONFIGVALUE.CUSTOMPOID, So going to increase the value in PURCHASECONFIGVALUE.CUSTOMPOID");
			        custId = Long.parseLong(poCustomID)+1;
			        pcvRow.set("CUSTOMPOID", custId);
			        pcvDO.updateRow(pcvRow);
			        ResourcesUtil.getInstance().update(pcvDO);
			      }
			    }catch(Exception e){
			      logger.log(Level.INFO,"POCustomId contains alpha numeric value, So no need to do any operation in PURCHASECONFIGVALUE table.");
			    } 
			  }
			}
			// The extra-field and vendor-currency rows are deleted and then rebuilt from the form
			// by the next two calls, so they always mirror the latest submission.
			if("update_po".equals(module)) {
       ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PurchaseOrder_Fields","PURCHASEORDERID"), po_id, 0));
       ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("POVendorCurrency","PURCHASEORDERID"), po_id, 0));
		  }
			addAdditionalFields(f, poRow, poDO, exchangeRate);
			addPOVendorCurrencyDetails(poDO, poRow, req, f);
			if("update_po".equals(module)){
				// The order is written first; resource costs are then recomputed only when the
				// exchange rate changed.
				ResourcesUtil.getInstance().update(poDO);
				logger.log(Level.INFO,":: isPOExchangeRateChanged ::> "+isPOExchangeRateChanged);
				if(isPOExchangeRateChanged){
				  updateResourceCostWithCurrentExchangeRate(Long.valueOf(po_id), new_poExchangeRate, isPOExchangeRateChanged);
				}
			}else{
			  // The DataObject returned by the add replaces poDO and is what the approval step and
			  // the caller receive.
			  poDO = ResourcesUtil.getInstance().add(poDO);
			}
			
			// The approval step gets the items-changed flag and the collected history. Its result
			// decides whether an update sends pending-approval mail.
			isApprovalDetailsUpdated = addApprovalLevel(module, req, loggedUser, f, poDO, isItemsDetailsUpdated, history_objs);
			
			ResourcesUtil.getInstance().getUserTransaction().commit();
		}
		catch(Exception ex){
			// Any failure rolls the transaction back and rethrows the original exception, so the
			// localized message reaches the caller.
			ServiceDeskUtil.rollback("Exception while rolling back transaction, add new PurchaseOrder.");
			throw ex;
		}
		// Runs after the commit; failures here are only logged, and the saved order stays.
		try{
		  Row potRow = null;
			String message = null;
			String notify = null;
			potRow = poDO.getFirstRow("PurchaseOrder");
			Long poID = (Long)poRow.get("PURCHASEORDERID");
			ServiceDeskUtil.getInstance().updateRecentItemsList(poID,"PurchaseOrder",loggedUser);
			// A new order gets one creation history entry holding its id and the current time.
			if("add_new_po".equals(module)){		
				Vector pohobjs = new Vector(1);
				POHistory poh = new POHistory();
				poh.columnName = "PURCHASEORDERID";
				poh.current_value = poID.toString();
				poh.operation = "C";
				pohobjs.add(poh);
				purchaseFactory.updateHistoryInformation(poID,loggedUser,(Long)null,pohobjs,new Long(System.currentTimeMillis()),"");
			}
			
				// Mail goes only when notifyToApprover was posted, to the first approval level.
				// Addresses are joined with commas: m1 and m2 become "m1,m2".
				if((req.getParameter("notifyToApprover")!=null))
				{
					Long approvalLevel = 1L;
					ArrayList mailIds = getPOApproverMailIDs(poID, approvalLevel);
					getPOApproverInfo(poID, approvalLevel);
					if(mailIds.size()>0){
						String notifyto = null;
						int size = mailIds.size(); 
						for( int i=0; i<size; i++){
							if(notifyto==null){
								notifyto=( (mailIds.get(i)).toString() );
							}
							else
							{
								notifyto=notifyto+","+( (mailIds.get(i)).toString() );
							}
						}	

						// The update text is the default; a new order uses the added text. Both
						// insert the custom ID and the acting user's name.
						String poDesc = bnd.getString("sdp.purchase.update.desc", new Object[]{(poRow.get("POCUSTOMID")), getRequesterName(loggedUser)}); 
						if("add_new_po".equals(module))
						{
							poDesc = bnd.getString("sdp.purchase.added.desc", new Object[]{(poRow.get("POCUSTOMID")), getRequesterName(loggedUser)});
						}
						POUtil putil = new POUtil();

						String protocol = req.getScheme();
				   		String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
				   		// An update mails "Pending Approval" only when the approval details
				   		// changed; a new order always mails with its current status name. $Link in
				   		// the template becomes the order's view URL, built from the request scheme
				   		// and the configured web URL.
				   		if(("update_po".equals(module)) && (isApprovalDetailsUpdated==true)){  		
				   			sendTOApprove(poID, "Pending Approval", req, loggedUser, poDesc, notifyto, NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification",putil.getPurchaseOrderDetails(new Long(poID.longValue()) ))[0].replaceAll("\\$Link",protocol+"://"+webUrl+"/PurchaseOrder.do?module=view&poID="+poID) ,req.getScheme(),true,approvalLevel,null);
				   		}
				   			if("add_new_po".equals(module)){
				   			sendTOApprove(poID, getStatusName((Long) poRow.get("STATUSID")) , req, loggedUser, poDesc, notifyto, NotificationFactory.getInstance().getNotificationContent("POPendingApprovalNotification",putil.getPurchaseOrderDetails(new Long(poID.longValue()) ))[0].replaceAll("\\$Link",protocol+"://"+webUrl+"/PurchaseOrder.do?module=view&poID="+poID) ,req.getScheme(),true,approvalLevel,null);
							}
					}

				}
			
		}catch(Exception srilExp){
			// Logged at SEVERE and swallowed, so the caller still gets the saved order.
			logger.log(Level.SEVERE, "Exception while setting recent item list", srilExp);
		}
		return poDO;		
	}



    /**
     * Get all purchase orders linked to the given work orders, add wo history in po history
     * @param woIds
     * @param operation
     */
    public void addWOEventToPOHistory(Long[] woIds, String operation) {
	// One query fetches the links for all given work orders at once. The loop below then splits
	// the rows per work order from the returned data object without going back to the database.
	SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder")); 
	query.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"));
	query.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"));
	
	// 8: IN comparator
	query.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), woIds, 8));
        
	try {
	    DataObject dataObj = DataAccessUtil.getInstance().get(query);
	    // If no work order has a linked purchase order, the table is absent and nothing is
	    // written.
	    if (dataObj.containsTable("WorkOrderToPurchaseOrder")) {
		for (int i = 0; i < woIds.length; i++) {
		    Iterator itr = dataObj.getRows("WorkOrderToPurchaseOrder", new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"), woIds[i], 0));
		    while (itr.hasNext()) {
			Row tempRow = (Row)itr.next();
			Long poId = (Long)tempRow.get("PURCHASEORDERID");
			// Each linked purchase order gets one history event whose field is WOID and whose
			// value is the work order id as text, tagged with the given operation. A work order
			// linked to three orders therefore adds three events.
			new PurchaseFactory("PurchaseOrder").addEventToPOHistory(poId, null, null, null, null, "WOID", Long.toString(woIds[i]), null, operation);
		    }
		}
	    }
	} catch (DataAccessException e) {
	    // Failures are only printed and are not thrown to the caller, so some orders may already
	    // have their event when a later one fails.
	    e.printStackTrace();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Add the additional (user-defined) fields row of the purchase order to the data object.
     * @param crf
     * @param porow
     * @param dObj
     * @param exchangeRate
     * @throws Exception
     */
    private void addAdditionalFields(PurchaseOrderForm crf, Row porow, DataObject dObj,double exchangeRate) throws Exception {
	// The new row shares the purchase order's id. It is only added to dObj, so the caller decides
	// when it is saved.
	Row add_fields = new Row("PurchaseOrder_Fields");
	add_fields.set("PURCHASEORDERID", porow.get("PURCHASEORDERID"));
	Class c = crf.getClass();
	Class param_types[] = null;
	Object param_values[] = null;
	String text = null;
	SDResourceBundle bnd = new SDResourceBundle((ServiceDeskUtil.getInstance()).getUserId());
	for (int i = 1; i <= 12; i++) {
	    // The form's getText1 to getText12 are found by reflection and called with no arguments.
	    // Blank values and the value -1 are skipped, which leaves those columns unset.
	    text = (String) c.getDeclaredMethod("getText"+i,param_types).invoke(crf, param_values);
	    if(text != null && !text.trim().equals("") && !(text.trim()).equals("-1")) {
		add_fields.set("UDF_CHAR"+i, text);
	    }
	}
	for (int i = 1; i <= 4; i++) {
	    text = (String) c.getDeclaredMethod("getLong"+i,param_types).invoke(crf, param_values);
	    if(text != null && !text.trim().equals("")) {
		add_fields.set("UDF_LONG"+i, text);
	    }
	}
	for (int i = 1; i <= 4; i++) {
	    text = (String) c.getDeclaredMethod("getDate"+i,param_types).invoke(crf, param_values);
	    if(text != null && !text.trim().equals("")) {
		// Dates must be in yyyy-MM-dd form and are stored as the long value that
		// DateTime.dateInLong returns.
		add_fields.set("UDF_DATE"+i, new Long(DateTime.dateInLong(text,"yyyy-MM-dd")));
	    }
	}
	for (int i = 1; i <= 4; i++) {
	    text = (String) c.getDeclaredMethod("getCost"+i,param_types).invoke(crf, param_values);
	    if(text != null && !text.trim().equals("")) {
                // A negative cost stops the whole method with a localized error, so no fields row
                // is added for the order.
                if(Double.parseDouble(text) < 0) {
                    throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
                }
	    }
	    if(text != null && !text.trim().equals("")) {
		// Costs are divided by exchangeRate before they are stored, e.g. a form value of 100 with
		// a rate of 2 stores 50.0.
		add_fields.set ("UDF_COST" + i, new Double(Double.parseDouble(text)/exchangeRate));
	    }
	}

	dObj.addRow(add_fields);
    }

    public Long getComponentVendor(Long vendorID,Long item) throws Exception {
	// Both vendor and item must match. The link id is read from the single COMPONENTVENDORID
	// column.
	Criteria c1 = new Criteria(Column.getColumn("ComponentVendor","VENDORID"),vendorID,0);
	Criteria c2 = new Criteria(Column.getColumn("ComponentVendor","COMPONENTID"),item,0);
	c1 = c1.and(c2);
	return (Long)DBUtilities.getInstance().getResultObject("ComponentVendor",c1,"COMPONENTVENDORID");
    }

    public Long getServiceVendor(Long vendorID,Long item) throws Exception {
	// Works like getComponentVendor, but uses the ServiceVendor table keyed by SERVICEINFOID.
	Criteria c1 = new Criteria(Column.getColumn("ServiceVendor","VENDORID"),vendorID,0);
	Criteria c2 = new Criteria(Column.getColumn("ServiceVendor","SERVICEINFOID"),item,0);
	c1 = c1.and(c2);
	return (Long)DBUtilities.getInstance().getResultObject("ServiceVendor",c1,"SERVICEVENDORID");
    }

    private boolean getDefaultTaxShipping() throws Exception {
	// Reads TAXSHIPPING from PurchaseConfigValue with no criteria.
	return ((Boolean)DBUtilities.getInstance().getResultObject("PurchaseConfigValue",null,"TAXSHIPPING")).booleanValue();
    }

    public DataObject getPurchaseOrderDO(String[] po_id) throws Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		
        Criteria criteria = null;
		// Several ids use the IN comparator and a single id matches that value alone. A null or
		// empty array sets no criteria, so every purchase order is returned.
		if(po_id!=null && po_id.length > 1){
			criteria = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"),po_id,8);
		} else if(po_id!=null && po_id.length == 1){
			criteria = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"),po_id[0],0);

		}
		if(criteria != null){
			sql.setCriteria(criteria);
		}
		
		sql.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
	
				
		return DataAccessUtil.getInstance().get(sql);
	}
        
    public HashMap<String, String> getPODetails(Long poId)
    {
        // The three values start as empty strings, so the returned map always has all three keys,
        // even when no cancel or reject entry exists.
        String doneBy = "";
        String reason = "";
        String operationalTime = "";
        HashMap<String, String> toReturn = new HashMap<>();
        try {
            getPOStatusId("Canceled").toString();
            getPOStatusId("Rejected").toString();
            DataObject dObj = getPOHistory(poId);

                // All four tables must be present. A missing join result, such as an order with no
                // history, leaves the defaults.
                if (dObj.containsTable("POHistoryDiff") && dObj.containsTable("AaaUser") && dObj.containsTable("POHistory") && dObj.containsTable("PurchaseOrder")) {
                    Iterator poRow = dObj.getRows("POHistory", new Criteria(Column.getColumn("POHistory", "PURCHASEORDERID"), poId, 0));
                    while(poRow.hasNext())
                    {
                        Row temp = (Row) poRow.next();
                        Long historyId = (Long) temp.get("HISTORYID");
                        Iterator itr = dObj.getRows("POHistoryDiff",new Criteria(Column.getColumn("POHistoryDiff", "HISTORYID"), historyId, 0));
                        while (itr.hasNext()) {
                            Row hisInfo = (Row) itr.next();
                            String currentVal = (String) hisInfo.get("CURRENT_VALUE");
                            // Only a diff whose new value is Canceled or Rejected counts. When
                            // there are several, the last one visited overwrites the earlier
                            // values.
                            if((currentVal != null)&&(currentVal.equals("Canceled")||currentVal.equals("Rejected"))){
                                    reason = (String) temp.get("COMMENTS");
                                    // The time is formatted for the current user, with N/A as the
                                    // fallback text.
                                    operationalTime = ServiceDeskUtil.getInstance().getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),(Long) temp.get("OPERATIONTIME"),"N/A");
                                    // doneBy holds the owner id until a matching AaaUser row
                                    // replaces it with FIRST_NAME. If no user row is found, the id
                                    // text is returned.
                                    doneBy = temp.get("OPERATIONOWNERID").toString();
                                    Iterator nameItr = dObj.getRows("AaaUser",new Criteria(Column.getColumn("AaaUser", "USER_ID"), doneBy, 0));
                                    while(nameItr.hasNext())
                                    {
                                        Row userRow = (Row) nameItr.next();
                                        doneBy = (String) userRow.get("FIRST_NAME");
                                    }

                            }
                        }
                    }
                }
            } catch (Exception e) {
        e.printStackTrace();
        // finally runs before this return, so the map still gets whatever values were found before
        // the failure.
        return toReturn;
        }finally{
            toReturn.put("doneBy",doneBy);
            toReturn.put("operationalTime",operationalTime);
            toReturn.put("reason",reason);
        }
        return toReturn;
    }

    public DataObject getPOHistory(Long poID) throws Exception{


        SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        String[] column4 = {"PURCHASEORDERID"};
        // The purchase order is joined to its history, its items, each history entry's diffs, and
        // the user who did each operation. getPODetails reads these tables back by name.
        Join join3 = new Join("PurchaseOrder", "POHistory", column4, column4, 1);
        sq.addJoin(join3);
        

        String[] poitemColumn = {"PURCHASEORDERID"};
        Join poItemJoin = new Join("PurchaseOrder", "PurchaseOrderItem", poitemColumn, poitemColumn, 1);
        sq.addJoin(poItemJoin);

        String[] column1 = {"HISTORYID"};
        Join join1 = new Join("POHistory", "POHistoryDiff", column1, column1, 2);
        sq.addJoin(join1);

        String[] column2 = {"OPERATIONOWNERID"};
        String[] column3 = {"USER_ID"};
        Join join2 = new Join("POHistory", "AaaUser",column2, column3, 1);
        sq.addJoin(join2);

        Criteria c = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0);
        sq.setCriteria(c);

        sq.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
        sq.addSelectColumn(Column.getColumn("POHistory", "*"));
        sq.addSelectColumn(Column.getColumn("POHistoryDiff","*"));
        sq.addSelectColumn(Column.getColumn("AaaUser", "*"));
        sq.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));

        Column operationtime = new Column("POHistory", "OPERATIONTIME");
        // The rows are sorted by POHistory.OPERATIONTIME.
        sq.addSortColumn(new SortColumn(operationtime,true));

        return DataAccessUtil.getInstance().get(sq);

    }

/**
 * Has no fields, so one instance can serve any number of calls; all state lives in the locals of
 * getHistoryInfo.
 */
/**
 * The id selects the diff rows, and user, time and comments are the entry's author, timestamp and
 * approval comments, which are spliced into the sentences. Any exception, including a number parse
 * failure on an id or date value, propagates to the caller.
 */
public String getHistoryInfo(DataObject dObj, Long id, String user, String time, String comments,HttpServletRequest request) throws Exception{
    // Every label below is looked up through this bundle, which is built from the request, so no
    // display text is hard-coded apart from a few literal words.
    SDResourceBundle sdpRb = new SDResourceBundle(request);
    String s = "";
    // Builds a criterion on the HISTORYID column against the given id, so only the diff rows of
    // this one history entry are read.
    Criteria historyRowCri=new Criteria(Column.getColumn("POHistoryDiff", "HISTORYID"),id,0);
    Iterator rowIterator = dObj.getRows("POHistoryDiff",historyRowCri);
   
    // The timestamp heading is written only when the DataObject holds a POHistoryDiff table at
    // all. Otherwise the result stays empty unless rows are found.
    if(dObj.containsTable("POHistoryDiff")) 
    {
        s=s+"<strong> "+time+" : </strong><BR>";
    }
    // These recurring phrases are looked up once here instead of once per row.
    String changed_from =sdpRb.getString("sdp.purchase.history.changedfrom");
    String unassigned=sdpRb.getString("sdp.inventory.assetListViewAction.unAssignedFilter");
    String to=sdpRb.getString("sdp.purchase.history.to");
    String by=sdpRb.getString("sdp.purchase.history.by");
    // Encoded a single time here because the same value ends almost every sentence below.
    user = XSSEncoder.getInstance().encodeHTML(user);
    // Field labels are wrapped in this green font pair, so each sentence starts with a highlighted
    // name followed by plain text.
    String styleStart = "<font color='#00AA00'>";
    String styleEnd = "</font>";
    
    // The accumulator s carries over between rows. The APPROVAL_VERIFIED branch relies on this to
    // avoid repeating its heading.
    while(rowIterator.hasNext()) {
        Row row = (Row) rowIterator.next();
        String colName = (String) row.get("COLUMNNAME");
        // Null stays null rather than becoming encoded text, because many branches below test for
        // null to tell an add from a removal or to pick a default.
        String previousVal = (String) (row.get("PREV_VALUE")==null ? null : XSSEncoder.getInstance().encodeHTML((String) row.get("PREV_VALUE")));
        String currentVal = (String) (row.get("CURRENT_VALUE")==null ? null : XSSEncoder.getInstance().encodeHTML((String) row.get("CURRENT_VALUE")));
        String operation = (String) row.get("OPERATION");
        // A diff on the order id itself marks the creation of the order, so only a created-by
        // sentence is written and the values are ignored.
        if ("PURCHASEORDERID".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.purchase.newpo.newpostatusmsg")+styleEnd+" "+sdpRb.getString("sdp.purchase.history.createdby")+" "+user;
        } else if ("APPROVALREMINDER".equals(colName)) {
            // The closing font tag is passed as a template argument so the bundle text decides
            // where the highlight ends. The current value fills the second slot.
            s=s+styleStart+sdpRb.getString("sdp.po.approval.reminder.history", new Object[]{styleEnd, currentVal});
        } else if ("GLCODE".equals(colName)) {
            // A null side is shown as the unassigned label, so a code that was cleared or newly
            // set still reads as a from/to change.
            s=s+styleStart+sdpRb.getString("sdp.admin.addnew.glcodelabel")+styleEnd+" "+changed_from+" ";
            if (previousVal == null) {
                previousVal = unassigned;
            }
            s=s+"'"+ XSSEncoder.getInstance().encodeHTML(previousVal) + "' "+to+" ";
            if (currentVal == null) {
                currentVal = unassigned;
            }
            s=s+"'"+ XSSEncoder.getInstance().encodeHTML(currentVal) + "' "+by+" "+user;
        } else if ("PRCANCELED".equals(colName)) {
            // Only a transition from null to a value is reported. Any other combination adds
            // nothing but the trailing break.
            if(previousVal == null && currentVal != null) {
             s=s+styleStart+sdpRb.getString("sdp.purchase.request.number")+styleEnd+" "+currentVal+" "+sdpRb.getString("sdp.purchase.requests.history.canceledby")+" "+user ;
            }
        } else if ("REQUESTID".equals(colName)){
            // A null-to-value pair means a request was associated, and a value-to-null pair means
            // it was detached. Two non-null values produce no sentence.
            if(previousVal == null && currentVal != null) {
             s=s+styleStart+sdpRb.getString("sdp.purchase.request.number")+styleEnd+" "+currentVal+" "+sdpRb.getString("sdp.purchase.requests.history.associatedby")+" "+user ;
            }
            else if(previousVal != null && currentVal == null) {
             s=s+styleStart+sdpRb.getString("sdp.purchase.request.number")+styleEnd+" "+previousVal+" "+sdpRb.getString("sdp.purchase.requests.history.detachedby")+" "+user ;
            }
        } 
        else if ("COSTCENTER".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.admin.addnew.costcenterlabel")+styleEnd+" "+changed_from+" ";
            if (previousVal == null) {
                previousVal = unassigned;
            }
            s=s+"'"+ XSSEncoder.getInstance().encodeHTML(previousVal) + "' "+to+" ";
            if (currentVal == null) {
                currentVal = unassigned;
            }
            s=s+"'"+ XSSEncoder.getInstance().encodeHTML(currentVal) + "' "+by+" "+user;
        } else if ("APPROVERID".equals(colName)) {
            // Approver values are parsed as numeric ids and resolved to a name through
            // getRequesterName, which is then encoded. Added and removed follow the same null
            // pattern as REQUESTID.
            if(previousVal == null && currentVal != null) {
                s=s+styleStart+sdpRb.getString("sdp.purchase.history.poapprover")+styleEnd+" '"+IAMEncoder.encodeHTML(getRequesterName(Long.valueOf(currentVal)))+"' "+sdpRb.getString("sdp.purchase.history.addedby")+" "+user ;
            } else if(previousVal != null && currentVal == null) {
                s=s+styleStart+sdpRb.getString("sdp.purchase.history.poapprover")+styleEnd+" '"+IAMEncoder.encodeHTML(getRequesterName(Long.valueOf(previousVal)))+"' "+sdpRb.getString("sdp.purchase.history.removedby")+" "+user ;
            }
        } else if("POCUSTOMID".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.purchase.history.custpoid")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("PONAME".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.purchase.listViewI.poName")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("DATEREQUIRED".equals(colName)) {
            String preDate = "-";
            String currDate = "-";
            if(previousVal != null) {
                // Stored dates are epoch milliseconds held as text. They are parsed with
                // Long.valueOf and formatted in the JVM's default time zone and locale, and a
                // missing side shows as a dash.
                preDate= new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(previousVal)));
            }
            if(currentVal != null) {
                 currDate= new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(currentVal)));
            }
            s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.Pview.receivedBy")+styleEnd+" "+changed_from+" '"+preDate+"' "+to+" '"+currDate+"' "+by+" "+user+" "+sdpRb.getString("sdp.purchase.history.on")+" "+time+"";
        } else if("DATEORDERED".equals(colName)) {
            String preDate = "-";
            String currDate = "-";
            if(previousVal != null) {
                preDate= new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(previousVal)));
            }
            if(currentVal != null) {
                 currDate= new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(currentVal)));
            }
            // Unlike the other branches, this sentence ends with its own break, so together with
            // the break after the chain it leaves a blank line.
            s=s+styleStart+sdpRb.getString("sdp.purchase.common.po")+" "+sdpRb.getString("sdp.purchase.addNew.Pview.CDate")+styleEnd+" "+changed_from+" '"+preDate+"' "+to+" '"+currDate+"' "+by+" "+user+" "+sdpRb.getString("sdp.purchase.history.on")+" "+time+"<br>";
        } else if("SHIPTO".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.admin.purchasedefault.shippingaddress")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("BILLTO".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.admin.purchasedefault.billingaddress")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("REMARKS".equals(colName)) {
            if(previousVal == null) {
                previousVal = "-";
            }
            // Only the previous value gets the dash default here. The current value is
            // concatenated as it stands.
            s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.Pview.remark")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("TERMS".equals(colName)) {
            if(previousVal == null) {
                previousVal = "-";
            }
            s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.Pview.terms")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        }  else if("STATUSID".equals(colName)) {
        	// Approved and Rejected get a short "PO <status> by user" form. Every other status is
        	// written as a from/to change.
        	if(!currentVal.equals("Approved")&&!currentVal.equals("Rejected")){
        		s=s+styleStart+sdpRb.getString("sdp.reportcols.mod4.postatus")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        	}else{
        		s=s+styleStart+sdpRb.getString("sdp.purchase.common.po")+styleEnd+" "+currentVal+" "+by+" "+user ;
        	}
            // The literal text "NULL" is treated like an absent comment. After encoding, the
            // encoded form of the br tag is turned back into a real br tag so stored line breaks
            // still render.
            if(comments != null && comments.trim().length() > 0 && !comments.equals("NULL")) {
                comments=XSSEncoder.getInstance().encodeHTML(comments).replaceAll("&lt;br&gt;", "<br>");
                s=s+" "+sdpRb.getString("sdp.common.comments")+" :[ "+comments+" ]";
            }
            // The note that the action arrived by email is only written outside asset builds and
            // only when the row's operation is "zia".
            if(!ServiceDeskUtil.getInstance().isAssetBuild() && "zia".equals(operation)) {
                s += " <br>" + sdpRb.getString("approvalemail.action.byemail") + "&nbsp;:&nbsp;" + sdpRb.getString("admin.zia");
            }
        }else if ("COMMENTS".equals(colName)) {
            // A comment diff is reported only when both values contain "pendingapproval", and it
            // is then shown as a fixed "Approved" sentence. Other comment diffs add only a break.
            if(previousVal.contains("pendingapproval") && currentVal.contains("pendingapproval")) {
                s=s+styleStart+sdpRb.getString("sdp.purchase.common.po")+styleEnd+" Approved "+by+" "+user;
                if(comments != null && comments.trim().length() > 0 && !comments.equals("NULL")) {
                    comments=XSSEncoder.getInstance().encodeHTML(comments).replaceAll("&lt;br&gt;", "<br>");
                    s=s+" "+sdpRb.getString("sdp.common.comments")+" :[ "+comments+" ]";
                }
                if(!ServiceDeskUtil.getInstance().isAssetBuild() && "zia".equals(operation)) {
                    s += " <br>" + sdpRb.getString("approvalemail.action.byemail") + "&nbsp;:&nbsp;" + sdpRb.getString("admin.zia");
                }
            }
        } else if(!ServiceDeskUtil.getInstance().isAssetBuild() && "APPROVAL_VERIFIED".equals(operation))  {
            // The verified-by heading is searched for in the text built so far, so it appears once
            // even when several verification rows follow one another.
            if (!s.contains(sdpRb.getString("zia.approval.verifiedby"))) {
                s += sdpRb.getString("zia.approval.verifiedby") + " " + sdpRb.getString("sdp.common.by") + " : <b>" + user + "</b><br>";
            }
            if ("APPROVAL_MAIL_CONTENT".equals(colName)) {
                s += sdpRb.getString("zia.approval.mailcontent") + "&nbsp;:&nbsp;<b>" + currentVal + "</b>";
            } else if ("ZIA_PREDICTED_AS".equalsIgnoreCase(colName)) {
                s += sdpRb.getString("zia.approval.predictedas") + "&nbsp;:&nbsp;<b>" + currentVal + "</b>";
            } else if ("USER_VERIFIED_AS".equalsIgnoreCase(colName)) {
                s += sdpRb.getString("zia.approval.verifiedas") + "&nbsp;:&nbsp;<b>" + currentVal + "</b>";
            }
        } else if ("REQUESTERID".equals(colName)) {
            // Requester values are ids, resolved and encoded like approvers. A null side becomes
            // the unassigned label instead of being skipped.
            s=s+styleStart+sdpRb.getString("sdp.purchase.history.porequester")+styleEnd+" "+changed_from+" ";
            if (previousVal != null) {
                previousVal = IAMEncoder.encodeHTML(getRequesterName(Long.valueOf(previousVal)));
            } else {
                previousVal = unassigned;
            }
            s=s+"'"+previousVal+"' "+to+" ";
            if (currentVal != null) {
                currentVal = IAMEncoder.encodeHTML(getRequesterName(Long.valueOf(currentVal)));
            } else {
                currentVal = unassigned;
            }
            s=s+"'"+currentVal+"' "+by+" "+user;
        }  else if("SIGNAUTHORITY".equals(colName)) {
            if(previousVal == null) {
                previousVal = "-";
            }
            s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.Pview.signAuth")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("PURCHASEORDERITEMID".equals(colName)) {
            if(previousVal == null && currentVal != null) {
             s=s+styleStart+sdpRb.getString("sdp.common.item")+" "+styleEnd+"'"+currentVal+"' "+sdpRb.getString("sdp.purchase.history.addedby")+" "+user ;
            } else if(previousVal != null && currentVal == null) {
             s=s+styleStart+sdpRb.getString("sdp.common.item")+" "+styleEnd+"'"+previousVal+"' "+sdpRb.getString("sdp.purchase.history.removedby")+" "+user ;
            }
        } else if("SERIALNO".equals(colName)) {
            String relativeCol = (String)row.get("RELATIVECOLUMN");
            String relativeColVal = (String)row.get("RELATIVECOLUMN_VALUE");
            // Item-level rows carry RELATIVECOLUMN and RELATIVECOLUMN_VALUE, which name the line
            // item. Without a relative column no sentence is written.
            if(relativeCol != null) {
                s=s+styleStart+sdpRb.getString("ae.cmdb.source.serialNo")+" "+sdpRb.getString("sdp.common.for")+" "+styleEnd+"'"+(relativeColVal == null ? null : XSSEncoder.getInstance().encodeHTML(relativeColVal))+"' "+sdpRb.getString("sdp.purchase.history.changedfrom")+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
            }
        } else if("DESCRIPTION".equals(colName)) {
            String relativeCol = (String)row.get("RELATIVECOLUMN");
            String relativeColVal = (String)row.get("RELATIVECOLUMN_VALUE");
            // Both sides default to a dash before the relative column check. The encoded item name
            // then labels the change.
            if(previousVal == null) {
                previousVal = "-";
            }
            if(currentVal == null) {
                currentVal = "-";
            }
            if(relativeCol != null) {
                // The values were encoded when read, so stored br tags arrive as encoded text, and
                // these replacements restore them as real line breaks.
                s=s+styleStart+sdpRb.getString("ae.po.commom.itemdescription")+" "+sdpRb.getString("sdp.common.for")+" "+styleEnd+"'"+ XSSEncoder.getInstance().encodeHTML(relativeColVal) +"' "+sdpRb.getString("sdp.purchase.history.changedfrom")+" '"+previousVal.replaceAll("&lt;br&gt;", "<br>")+"' "+to+" '"+currentVal.replaceAll("&lt;br&gt;", "<br>")+"' "+by+" "+user ;
            }
        } else if("PARTNO".equals(colName)) {
            String relativeCol = (String)row.get("RELATIVECOLUMN");
            String relativeColVal = (String)row.get("RELATIVECOLUMN_VALUE");
            if(previousVal == null) {
                previousVal = "-";
            }
            if(currentVal == null) {
                currentVal = "-";
            }
            if(relativeCol != null) {
                s=s+styleStart+sdpRb.getString("ae.po.commom.itempartno")+" "+sdpRb.getString("sdp.common.for")+" "+styleEnd+"'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' "+sdpRb.getString("sdp.purchase.history.changedfrom")+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
            }
        } else if("QUANTITYORDERED".equals(colName)) {
            String relativeCol = (String)row.get("RELATIVECOLUMN");
            String relativeColVal = (String)row.get("RELATIVECOLUMN_VALUE");
            // The regex drops a trailing decimal point and any zeros after it. For example, "5.00"
            // becomes "5" and "10." becomes "10", while "5.50" is left unchanged. Both values must
            // be non-null here.
            currentVal = currentVal.replaceAll("\\.0*$", "");
            previousVal = previousVal.replaceAll("\\.0*$", "");  // drops a trailing decimal point followed only by zeros
            if(relativeCol != null) {
                s=s+styleStart+sdpRb.getString("sdp.common.item")+" "+styleEnd+"'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' "+sdpRb.getString("sdp.purchase.history.quanchangedfrom")+" "+previousVal+" "+to+" "+currentVal+" "+by+" "+user ;
            }
        } else if("PRICE".equals(colName)) {
            String relativeCol = (String)row.get("RELATIVECOLUMN");
            String relativeColVal = (String)row.get("RELATIVECOLUMN_VALUE");
            // Price and tax-rate changes are written without quotes around the values, unlike most
            // other from/to sentences.
            if(relativeCol != null) {
                s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.item.itemCost")+" "+sdpRb.getString("sdp.common.for")+" "+styleEnd+"'"+(relativeColVal == null ? null : XSSEncoder.getInstance().encodeHTML(relativeColVal))+"' "+sdpRb.getString("sdp.purchase.history.changedfrom")+" "+previousVal+" "+to+" "+currentVal+" "+by+" "+user ;
            }
        } else if("TAXRATE".equals(colName)) {
            String relativeCol = (String)row.get("RELATIVECOLUMN");
            String relativeColVal = (String)row.get("RELATIVECOLUMN_VALUE");
            if(relativeCol != null) {
                s=s+styleStart+sdpRb.getString("sdp.purchase.history.item.taxRate")+" "+sdpRb.getString("sdp.common.for")+" "+styleEnd+"'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' "+sdpRb.getString("sdp.purchase.history.changedfrom")+" "+previousVal+" "+to+" "+currentVal+" "+by+" "+user ;
            }
        } else if("QUANTITYRECEIVED".equals(colName)) {
            String relativeCol = (String)row.get("RELATIVECOLUMN");
            String relativeColVal = (String)row.get("RELATIVECOLUMN_VALUE");
            currentVal = currentVal.replaceAll("\\.0*$", "");
            previousVal = previousVal.replaceAll("\\.0*$", "");  // drops a trailing decimal point followed only by zeros
            // This sentence does not check RELATIVECOLUMN, and it reads as "received <current> of
            // <previous>". The current value is the received quantity and the previous value is
            // the amount it is measured against.
            s=s+styleStart+sdpRb.getString("sdp.common.item")+" "+styleEnd+"'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' "+sdpRb.getString("sdp.purchase.history.received")+" "+currentVal+" "+sdpRb.getString("sdp.purchase.history.of")+" "+previousVal+" "+by+" "+user ;
        } else if("PRICEADJUST".equals(colName)) {
        	s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.Pview.priceAdj")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("TOTALPRICE".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.common.totalcost")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("SHIPPINGPRICE".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.Pview.ship")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("SALESTAXPERCENT".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.Pview.salesTax")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("ADDITIONALTAXPERCENT".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.purchase.newpo.additionaqltax")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("EXCHANGERATE".equals(colName)) {
        	s=s+styleStart+sdpRb.getString("ae.exchangeRate")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if ("WOID".equals(colName)) {
            // For a work-order row the operation, not the values, picks the sentence. The template
            // keys take currentVal as a parameter, while the two fromreq text keys have it
            // appended after the label, and an unknown operation adds nothing.
            if ("ASSOCIATE_WO".equals(operation)) {
                s = s+sdpRb.getString("sdp.purchase.history.associated.frompo.text", new Object[]{currentVal})+" "+by+" "+user;
            } else if ("DETACH_WO".equals(operation)) {
                s = s+sdpRb.getString("sdp.purchase.history.detached.frompo.text", new Object[]{currentVal})+" "+by+" "+user;
            } else if ("ASSOCIATED_TO_WO".equals(operation)) {
                s = s+sdpRb.getString("sdp.purchase.history.associated.fromreq.text")+" "+currentVal+" "+by+" "+user;
            } else if ("DETACHED_FROM_WO".equals(operation)) {
                s = s+sdpRb.getString("sdp.purchase.history.detached.fromreq.text")+" "+currentVal+" "+by+" "+user;
            } else if ("DELETE_WO".equals(operation)) {
                s = s+sdpRb.getString("sdp.purchase.history.delete.fromreq.text", new Object[]{currentVal})+" "+by+" "+user;
            } else if ("RESTORE_WO".equals(operation)) {
                s = s+sdpRb.getString("sdp.purchase.history.restore.fromreq.text", new Object[]{currentVal})+" "+by+" "+user;
            }
        }

        // Added for every row, including rows that matched no branch or were skipped by a
        // condition, so such rows leave an empty line.
        s=s+"<br>";
    }
    // Returns the accumulated fragment. It is an empty string when the table is absent and no rows
    // match.
    return s;
}


    /**
     * Reverse of getRequesterName: the criteria matches the given text against FIRST_NAME and the
     * single USER_ID value found is cast to Long.
     */
    public Long getRequesterID(String requester) throws Exception{
        String TABLE = "AaaUser";
        String COL_NAME = "FIRST_NAME";
        Criteria criteria = new Criteria(Column.getColumn(TABLE, COL_NAME),requester,0);
        String SELECT_COL = "USER_ID";

        return  (Long)DBUtilities.getInstance().getResultObject(TABLE, criteria, SELECT_COL);
    }

    /**
     * Looks up AaaUser by USER_ID and returns that user's FIRST_NAME cast to String.
     */
    public String getRequesterName(Long requesterID) throws Exception{
        String TABLE = "AaaUser";
        String COL_NAME = "USER_ID";
        Criteria criteria = new Criteria(Column.getColumn(TABLE, COL_NAME),requesterID,0);
        String SELECT_COL = "FIRST_NAME";

        String  reqName =  (String)DBUtilities.getInstance().getResultObject(TABLE, criteria, SELECT_COL);
        return    reqName;
    }

    /**
     * Every joined table's columns are selected so that getPOItemDetails can read PurchaseLot,
     * ComponentDefinitionSoftware, SoftwareList and PRRequestedItems rows straight from the
     * returned data object without further queries.
     */
    protected SelectQuery getPOItemDetailsSelectQuery(Long poID){
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        sq.addSelectColumn(Column.getColumn("PurchaseOrder","*"));
        sq.addSelectColumn(Column.getColumn("PurchaseOrderItem","*"));
        sq.addSelectColumn(Column.getColumn("PurchaseLot","*"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinition","*"));
        sq.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware","*"));
        sq.addSelectColumn(Column.getColumn("SoftwareList","SOFTWAREID"));
        sq.addSelectColumn(Column.getColumn("SoftwareList","SWMANUFACTURERID"));
        sq.addSelectColumn(Column.getColumn("PRRequestedItems","ITEMID"));
        sq.addSelectColumn(Column.getColumn("PRRequestedItems","REQUESTID"));
        sq.addSelectColumn(Column.getColumn("PRRequestedItems","COMPONENTID"));
        sq.addSelectColumn(Column.getColumn("PRRequestedItems","ITEMNAME"));
        sq.addSelectColumn(Column.getColumn("PRRequestedItems","QUANTITY"));
        sq.addSelectColumn(Column.getColumn("PRRequestedItems","RECEIVED"));
        sq.addSelectColumn(Column.getColumn("ServiceInfo","*"));

        String[] columns = {"PURCHASEORDERID"};
        String[] columns1 = {"PURCHASEORDERITEMID"};
        String[] columns2 = {"COMPONENTID"};
        String[] columns3 = {"SOFTWAREID"};
        String[] columns4 = {"REQUESTID"};
        String[] columns5 = {"SERVICEINFOID"};
        sq.addJoin(new Join("PurchaseOrder","PurchaseOrderItem",columns,columns,1));
        sq.addJoin(new Join("PurchaseOrderItem","PurchaseLot",columns1,columns1,1));
        sq.addJoin(new Join("PurchaseOrderItem","ComponentDefinition",columns2,columns2,1));
        sq.addJoin(new Join("ComponentDefinition","ComponentDefinitionSoftware",columns2,columns2,1));
        sq.addJoin(new Join("ComponentDefinitionSoftware","SoftwareList",columns3,columns3,1));
        // Requested items hang off the order itself, through PRPOAssociation, not off each order
        // item, so they are matched to items later by name.
        sq.addJoin(new Join("PurchaseOrder","PRPOAssociation",columns,columns,1));
        sq.addJoin(new Join("PRPOAssociation","PRRequestedItems",columns4,columns4,1));
        sq.addJoin(new Join("PurchaseOrderItem","ServiceInfo",columns5,columns5,1));
        // The criteria is applied to the root PurchaseOrder table, so the result holds one order
        // and all rows joined to it.
        sq.setCriteria(new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0));
        return sq;
    }

    /**
     * Builds the map in three steps per item: classify it by category, work out the outstanding
     * quantity, then attach any matching purchase request details. Each kept item's Properties is
     * stored under its item ID as a string, for example "42", in the ITEMS table.
     */
    protected HashMap getPOItemDetails(DataObject poDO) throws Exception{
        // The linked map keeps the summary flags, ITEMS and poCustomId in insertion order; the
        // capacity of 3 is only a starting size and grows as the seven entries are added.
        HashMap item_details = new LinkedHashMap(3);
        
        Row poRow = poDO.getFirstRow("PurchaseOrder");
        String poCustomId = (String) poRow.get("POCUSTOMID");
        
        // These summary flags are set only from items that survive the fully-received check below.
        Boolean isServicePresent = false;
        Boolean isOtherPresent = false;
        Boolean isSoftwareLicensePresent = false;
        Boolean isAssetPresent = false;
        Boolean isWorkstationPresent = false;

        Hashtable items = new Hashtable();

        SoftwareUtil sutil = new SoftwareUtil();

        Iterator poIt = poDO.getRows("PurchaseOrderItem");
        while(poIt.hasNext()){
            // Properties is a Hashtable, so any null value put into it, such as a missing
            // SERVICEINFOID or ITEMNAME, raises NullPointerException and aborts the whole build.
            Properties prop = new Properties();

            Boolean isService = false;
            Boolean isOther = false;
            Boolean isSWLicense = false;
            Boolean isAsset = false;
            Boolean isWorkstation = false;

            Row poItemRow = (Row)poIt.next();
            Double quanOrdered = (Double)poItemRow.get("QUANTITYORDERED");
            double tempQuanOrdered = quanOrdered.doubleValue();
            Long poItemId    = (Long)poItemRow.get("PURCHASEORDERITEMID");
            Long compId = (Long)poItemRow.get("COMPONENTID");
            String categoryName = getPurchaseCategory((Long)poItemRow.get("CATEGORYID"));

            prop.put("purchaseorderitemid",poItemId);

            String itemName  = (String)poItemRow.get("ITEMNAME");
            prop.put("ItemName",itemName);

            // An item whose category is none of Services, Others or Assets keeps all five kind
            // flags false but is still listed.
            if(categoryName != null && "Services".equals(categoryName)){
                isService = true;
                //Services
                prop.put("serviceId",(Long)poItemRow.get("SERVICEINFOID"));
            } else if(categoryName != null && "Others".equals(categoryName)){
                //others
                isOther = true;                
            }else if(categoryName != null && "Assets".equals(categoryName)){
                //check if it is software
                Row compDefSoftRow = poDO.getRow("ComponentDefinitionSoftware", new Criteria(Column.getColumn("ComponentDefinitionSoftware", "COMPONENTID"), compId, 0));
                // An asset whose component has a ComponentDefinitionSoftware row counts as a
                // software license, even when no SoftwareList row is found for it.
                if(compDefSoftRow != null){
                    isSWLicense = true;
                    Row swRow = poDO.getRow("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), compDefSoftRow.get("SOFTWAREID"), 0));
                    prop.put("softwareId", compDefSoftRow.get("SOFTWAREID"));
                    if(swRow != null){
                        prop.put("licenseTypes", sutil.getSoftwareLicenseType((Long)swRow.get("SWMANUFACTURERID")));
                        prop.put("SWMANUFACTURERID", (Long)swRow.get("SWMANUFACTURERID"));
                    }                                        
                }else{
                    //check if it is a workstation or not
                    Criteria cri = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),compId,0);
                    // Only in the IT helpdesk setting can an asset be a workstation: it must match
                    // the component ID and have the component type of either the Workstation or
                    // the Server product type; everything else is a plain asset.
                    if(MDHSettings.getInstance().isITHelpdesk()) {
                        Criteria c = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation")), 0 );
                        c = c.or(new Criteria(Column.getColumn("ComponentDefinition","COMPONENTTYPEID"),AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Server")), 0 ) );
                        cri = cri.and( c );
                        Row compDefWSRow = poDO.getRow("ComponentDefinition", cri);
                        if(compDefWSRow != null){
                            isWorkstation = true;
                        }else{
                        isAsset = true;
                        }                    
                    }else{
                        isAsset = true;
                    }
                        
                }
            }

            prop.put("isService",isService);
            prop.put("isOther",isOther);
            prop.put("isSWLicense",isSWLicense);
            prop.put("isAsset",isAsset);
            prop.put("isWorkstation",isWorkstation);

            prop.put("quanOrdered",quanOrdered);
            // Outstanding quantity is ordered minus received; for example ordered 10.0 and
            // received 4.0 gives quantity 6.0 with tempQuanReceived 4.0.
            Row poLotRow = poDO.getRow("PurchaseLot", new Criteria( Column.getColumn("PurchaseLot","PURCHASEORDERITEMID"), poItemId, 0 ) );
            if( poLotRow != null){
                Double quanReceived   = (Double)poLotRow.get("QUANTITYRECEIVED");
                double tempQuanReceived = quanReceived.doubleValue();

                // Received equal to or above ordered, such as 10.0 of 10.0, hits continue, so the
                // item is left out of ITEMS and does not raise any presence flag.
                if(tempQuanReceived < tempQuanOrdered){
                    double diff = tempQuanOrdered - tempQuanReceived;
                    prop.put("quantity", diff);
                    prop.put("tempQuanReceived", tempQuanReceived);
                }else{
                    //fully received items are left out
                    continue;
                }
            }else{
                // With no lot row nothing has been received, so the full ordered amount is
                // outstanding.
                prop.put("quantity", tempQuanOrdered);
                prop.put("tempQuanReceived", 0.0);
            }

            // Request details are added only when the data object holds PRRequestedItems rows for
            // this order.
            if(poDO.containsTable("PRRequestedItems")){ 
                prop.put("prdetails", (Object)getPurchaseRequestDetails(poDO, itemName));
            }
            items.put(""+poItemId,prop);

            if(isAsset){
                isAssetPresent = true;
            }
            if(isSWLicense){
                isSoftwareLicensePresent = true;
            }
            if(isWorkstation){
                isWorkstationPresent = true;
            }
            if(isService){
                isServicePresent = true;
            }
            if(isOther){
                isOtherPresent = true;
            }
        }

        item_details.put("isServicePresent",isServicePresent);
        item_details.put("isOtherPresent",isOtherPresent);
        item_details.put("isAssetPresent",isAssetPresent);
        item_details.put("isWorkstationPresent",isWorkstationPresent);
        item_details.put("isSoftwareLicensePresent",isSoftwareLicensePresent);
        item_details.put("ITEMS",items);
        item_details.put("poCustomId",poCustomId);

        return item_details;
    }

    /**
     * The string ID is parsed with new Long, so a non-numeric value throws NumberFormatException,
     * which is printed and rethrown like any query failure; the empty map made first is always
     * replaced on success.
     */
    public HashMap getPOItemDetails(String poID) throws Exception{
        HashMap item_details = new LinkedHashMap(3);

        try{
            SelectQuery sq = getPOItemDetailsSelectQuery(new Long(poID));
            DataObject poDO = DataAccessUtil.getInstance().get(sq);
            item_details = getPOItemDetails(poDO);
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }

        return item_details;
    }

    /**
     * Returns one map per requested-item row whose ITEMNAME matches the given name, each with
     * REQUESTID, QUANTITY and RECEIVED. Matching is by name, so every request line with that name
     * is listed under each order item sharing it.
     */
    private List getPurchaseRequestDetails(DataObject purchaseDO, String itemName) throws Exception{
        List listObj = new ArrayList();
        try{
            Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems","ITEMNAME"), itemName,0,false);
            Row prRow = null;

            Iterator it = purchaseDO.getRows("PRRequestedItems",criteria);
            while(it.hasNext()){
                prRow = (Row)it.next();
                Map prdetails = new LinkedHashMap();
                prdetails.put("REQUESTID",(Long)prRow.get("REQUESTID"));
                prdetails.put("QUANTITY",(Double)prRow.get("QUANTITY"));
                prdetails.put("RECEIVED",(Double)prRow.get("RECEIVED"));
                listObj.add(prdetails);
            }
        }catch(Exception exp){
            exp.printStackTrace();
        }
        return listObj;
    }

/**
 * Holds the purchase-order receiving logic; every lookup it needs is made inside the method or
 * through the other utility singletons.
 */
	
/**
 * Method to receive the selected Items of a Purchase Order 
 * and move the order to the Partially Received or Items Received status.
 * @param HttpServletRequest request, ServiceDeskUtil sdUtil, Long userID.
 * @exception Exception.
 * @return the resulting status message
 */
	public String receiveItems(HttpServletRequest request, ServiceDeskUtil sdUtil, Long userID) throws Exception
	{
		// Set when at least one IT asset unit is skipped because the device licence limit is
		// reached; it changes the return value to a failure message.
		boolean isLicenseViolated = false;
		
		// Sum of requested quantities for IT-resource items. Compared with
		// totalActualReceivedQuantity at the end, it gives the number of units the licence limit
		// blocked.
		double totalReceivedQuantity = 0;
        // Counts IT asset units actually created; incremented once per unit that passes the
        // licence check.
        double totalActualReceivedQuantity = 0;
		Map map = request.getParameterMap();
		String poID = request.getParameter("poID");
		StringUtil strUtil = new StringUtil();
		// Maps a service tag that conflicts with an existing scanned workstation to that
		// workstation's id. A non-empty map makes the page open the reconcile window.
		Hashtable<String, Long> existingSerTagWS = new Hashtable<String, Long>();
		// Reassigned per item and request pass; only the first value of the barcode checkbox is
		// read, and "on" turns service tags into barcodes.
		String[] enableSerTagAsBarcode = null;
	
		// Starts as true but is overwritten from the database after the commit. An exception
		// always rethrows, so the initial value is never returned.
		boolean isPOReceived = true;
		try
		{
			// The order row is updated in place: DATERECEIVED now, and STATUSID and COMMENTS after
			// the items are processed.
			DataObject poDO = getPODataObject(Long.valueOf(poID));
			Row poRow = poDO.getFirstRow("PurchaseOrder");
			Long currentStatusId = (Long)poRow.get("STATUSID");
			Long dateReceived = new Long(System.currentTimeMillis());
			Long vendorID = (Long)poRow.get("VENDORID");
			poRow.set("DATERECEIVED", dateReceived);
			
			DataObject poVendorCurrencyDO = getPOVendorCurrencyDetails(Long.valueOf(poID));
			Row poVendorCurrencyRow = poVendorCurrencyDO.getFirstRow("POVendorCurrency");
			// Item prices are stored in the vendor's currency, and this rate converts them back
			// for the cost rows below.
			Double poExchangeRate = (Double)poVendorCurrencyRow.get("EXCHANGERATE");
			// Everything up to the commit runs in this transaction. Both catch blocks roll it
			// back, so a failure on any unit leaves no partial receipt.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			DataObject poItemDO = DataAccessUtil.getInstance().get("PurchaseOrderItem", new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), new Long(poID), 0));
			int countforLicenseCheck=0;
			// Each value is poItemId_requestId, where requestId 0 means units that are not tied to
			// a purchase request.
			String[] prodExtIDs = (String[])request.getParameterValues("productextid");
			// An empty selection fails inside the transaction, so the generic catch rolls back and
			// adds a failure message.
			if( prodExtIDs == null )
			{
			    throw new Exception("No items were selected to receive");
			}
			String prodExtStr = strUtil.makeString(prodExtIDs);
			// The joined-and-split vector lets later contains checks test a composite key such as
			// "42_0" with plain string equality.
			Vector prodExtVector = strUtil.makeVector(prodExtStr,",");
			boolean isItemsReceived = false; // Flag to tell if any items are received
			DataObject prDO = null;
			// Maps each purchase request raised for this order to a site id, which is used as the
			// location and licence site of units received for that request.
			Map<Long,Long> requestDetails = new PurchaseRepository().getRequestsRaisedForPO(Long.valueOf(poID));
			Long[] requestIds = getRequestIds(requestDetails);
			// A single 0 entry is the sentinel for "no purchase requests". Later checks test
			// requestIds[0] != 0 instead of null.
			if( requestIds == null )
			{
				requestIds = new Long[1];
				requestIds[0] = 0l;
			}
			else
			{
				// Receiving an order that is linked to purchase requests also changes those
				// requests, so the user needs the ModifyPR role as well.
				if( !ServiceDeskUtil.getInstance().isUserContainsRole("ModifyPR") )
				{
					throw new Exception(new SDResourceBundle(request).getString("ae.purchase.receive.items.for.pr.associated.nomodifyrole"));
				}
				// Holds the requested_items rows whose RECEIVED counts are raised after each item
				// is received.
				prDO = new PurchaseRepository().getProducts(requestIds, false);
			}
			// Collects every request that had a line received in this call, without duplicates, so
			// each one gets a single notification later.
			List<Long> receivedRequestIds = new ArrayList<Long>();
			Iterator it = poItemDO.getRows("PurchaseOrderItem");
			
			while(it.hasNext())
			{
				// Gathers this item's lot and asset changes. It is merged into poDO only if at
				// least one unit was received.
				DataObject plDO = ResourcesUtil.getInstance().constructDataObject();
				Row poItemRow = (Row)it.next();
				Double quantity = (Double)poItemRow.get("QUANTITYORDERED");
				Double assetPrice = (Double)poItemRow.get("PRICE");
				// Converts the unit price with the order's rate; for example, a price of 150 at
				// rate 1.5 gives 100. That value is written as purchase cost on every asset and
				// licence.
				assetPrice = assetPrice / poExchangeRate;
				
				String poItemName = (String)poItemRow.get("ITEMNAME");
				
				Long poItemId = (Long)poItemRow.get("PURCHASEORDERITEMID");
				double quanOrdered = (Double)poItemRow.get("QUANTITYORDERED");
				Long compId = null;
				Long component = null;
				String resrcType = null; 
				boolean isITResource = false;
				boolean  isWorkstation = false;
				boolean  isSWLicense = false;
				boolean  isServer = false;
				// Only the "Assets" category creates resource records. "Services" and "Others"
				// only update received quantities.
				String itemCategory = getPurchaseCategory((Long)poItemRow.get("CATEGORYID"));
				if("Assets".equals(itemCategory))
				{
					// Resolves the resource type by walking ComponentDefinition, ComponentType and
					// ResourceType. The resulting TYPE decides whether a unit is a consumable,
					// which gets no resource rows.
					compId = (Long)poItemRow.get("COMPONENTID");
					component = (Long)poItemRow.get("COMPONENTID");
					DataObject compDO = DataAccessUtil.getInstance().get("ComponentDefinition",new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),compId,0));
					Row compRow = compDO.getFirstRow("ComponentDefinition");
					Long compTypeId = (Long)compRow.get("COMPONENTTYPEID");
					DataObject comTypeDo = DataAccessUtil.getInstance().get("ComponentType",new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"),compTypeId,0));
					Row comptypeRow = comTypeDo.getFirstRow("ComponentType");
					Long resrcTypeId = (Long)comptypeRow.get("RESOURCETYPEID");
					DataObject resrcDo = DataAccessUtil.getInstance().get("ResourceType",new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"),resrcTypeId,0));
					Row resrcRow = resrcDo.getFirstRow("ResourceType");
					resrcType = (String)resrcRow.get("TYPE");
					isITResource = AssetUtil.getInstance().isITResource(component);
					String compType = getComponentType(component);
					// At most one of the workstation, server and software flags is set.
					// Workstations and servers get SystemInfo rows and service tags, and software
					// gets licence records.
					if(compType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")))
					{
						isWorkstation = true;
					}
					else if(compType.equals(AssetUtil.getInstance().getEditedProductType("Server")))
					{
						isServer = true;
					}
					else if(compType.equals(AssetUtil.getInstance().getEditedProductType("Software")))
					{
						isSWLicense = true;				
					}
				}
				// One PurchaseLot per order item carries the running QUANTITYRECEIVED. A new lot
				// row is created the first time the item is received.
				DataObject tempPlDO =  DataAccessUtil.getInstance().get("PurchaseLot", new Criteria(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"), poItemId, 0));
				Double partialReceivedQuan=0.0;
				Double receiveQuantity=0.0;
				Row plRow = null;
				if(tempPlDO.containsTable("PurchaseLot"))
				{
					plRow = tempPlDO.getFirstRow("PurchaseLot");
					partialReceivedQuan = (Double)plRow.get("QUANTITYRECEIVED");				
				}
				else
				{
					plRow = new Row("PurchaseLot");
					plRow.set("PURCHASEORDERITEMID",(Long)poItemRow.get("PURCHASEORDERITEMID"));
					partialReceivedQuan = (Double)plRow.get("QUANTITYRECEIVED");
					tempPlDO.addRow(plRow);
				}
				double actualReceivedQuantity = 0;
				double totalQuanReceived=0;
				Map<String,Double> itemsReceivedForRequests=null;
				// Only created when the order has purchase requests. Keys are requestId_itemName
				// and values are the quantity to add to that request's RECEIVED.
				if(requestIds[0] != 0)
				{
					itemsReceivedForRequests = new LinkedHashMap<String,Double>();
				}
				Long[] newRequestIds = null;
				// When the order has purchase requests and the user also selected the item's
				// non-request portion (suffix _0), a 0 entry is appended so that portion is
				// processed too.
				if(requestIds[0] != 0 && prodExtVector.contains(poItemId+"_"+0))
				{
					newRequestIds = Arrays.copyOf(requestIds, requestIds.length+1);
					newRequestIds[requestIds.length] = 0l;
				}
				else
				{	
					newRequestIds = Arrays.copyOf(requestIds, requestIds.length);
				}
				for(Long requestId : newRequestIds)
				{
					// Counts IT assets actually created for this request. It replaces the
					// request's received quantity when the licence limit skipped some units.
					double prItemActualReceiveQuantity = 0; //This is to update the requested item's received quantity
					boolean isUpdatePRItemReceiveQuantity = false;
					// Selected ids come from checkboxes, so unselected item/request pairs are
					// skipped.
					if(!prodExtVector.contains(poItemId+"_"+requestId))
					{
						logger.log(Level.INFO, "PO Ext ID not selected to receive ::: "+poItemId);
						continue;
					}
					String[] quanForItem = (String []) map.get("quantity_"+poItemId+"_"+requestId);
					if(quanForItem==null)
					{
						continue;
					}
					// Request 0 is the non-request portion and is never notified.
					if( requestId > 0 && !receivedRequestIds.contains(requestId) )
					{
						receivedRequestIds.add(requestId);
					}
					if(quanForItem != null)
					{
						// A non-numeric value makes parseDouble throw, which the generic catch
						// turns into a rollback.
						receiveQuantity = Double.parseDouble(quanForItem[0]);
						if(receiveQuantity.isNaN() || receiveQuantity < 0)
						{
							receiveQuantity = 0.0;
						}
						// Clamps to the quantity still outstanding. For example, ordered 10,
						// already received 4 and entered 8 gives 6.
						if((receiveQuantity+partialReceivedQuan)>quanOrdered)
						{
							receiveQuantity=quanOrdered-partialReceivedQuan;
						}
						// Records the clamped quantity for the request. If the licence limit skips
						// units, it is overwritten later with the count actually created.
						if(requestId != 0)
						{
							itemsReceivedForRequests.put(requestId+"_"+poItemName, receiveQuantity);
						}
					}

					String[] serviceTagArray = null;
					int serTagArrayLength = 0;
					int serTagCnt = 0;
					Vector<String> existingSerTagVector = new Vector<String>();

					// Only workstation and server units take service tags. The comma-separated
					// field is split, blank entries are dropped, and the tags are handed out one
					// per unit in order.
					if( isWorkstation || isServer )
					{
						enableSerTagAsBarcode = (String[]) map.get("enableSerTagAsBarcode_"+poItemId+"_"+requestId);
						if(map.get("servicetag_"+poItemId+"_"+requestId) != null)
						{
							String[] serviceTag = (String[])map.get("servicetag_"+poItemId+"_"+requestId); // Get all service Tags in an array
							serviceTagArray = serviceTag[0].split(",");
							ArrayList<String> list = new ArrayList<String>();
							for (String s : serviceTagArray)
							{
								if(!("".equals(s.trim())))
								list.add(s);
							}
							if(list.size() > 0)
							{
								serviceTagArray = list.toArray(new String[list.size()]);
								// Tags already known from scanned workstations. Units that receive
								// one of them are recorded in existingSerTagWS for reconciliation.
								existingSerTagVector = getAllConFlictedServiceTags(serviceTagArray);
								serTagArrayLength = serviceTagArray.length;
							}
						}
					}
					// Counts requested IT units, including units the licence check later refuses.
					if(isITResource)
					{
						totalReceivedQuantity+=receiveQuantity;
					}
					// Read again for each request pass. countforLicenseCheck carries the units
					// created earlier in this call, so the limit covers the whole receipt.
					ConcurrentHashMap licenseProps = ServiceDeskUtil.getInstance().getLicenseProperties();
					String allowedWS=(String)licenseProps.get("NoOfDevices");
					long wsCount = AssetUtil.getInstance().getWorkstationCount();		
					int quantCnt=0;
					// One pass per unit, numbered from the quantity already received. With 4
					// received and 3 to receive, i runs 4, 5 and 6, naming the units [5], [6] and
					// [7].
					for(double i = partialReceivedQuan ;i < (receiveQuantity + partialReceivedQuan) ; i++)
					{
						if("Assets".equals(itemCategory))
						{
							String[] license = {""};
							String[] upgradelicense = {""};
					
							if(isSWLicense)
							{
								String[]licenseKeys = (String[]) map.get("key_"+poItemId+"_"+requestId);
								String[] upgradelicenseKeys = (String[]) map.get("licenseKey_"+poItemId+"_"+requestId);
								// Licence keys are matched to units by position. The third unit
								// gets the third key, and an empty key is used once the list runs
								// out.
								String[] keyArray = licenseKeys[0].split(",");
								String[] upgradeKeyArray = upgradelicenseKeys[0].split(",");
																
								if( keyArray.length > quantCnt )
								{
									license[0] = keyArray[quantCnt];
								}
								else
								{
									license[0] = "";
								}
								if ( upgradeKeyArray.length > quantCnt)
								{
									upgradelicense[0] = upgradeKeyArray[quantCnt];
								}
								else
								{
									upgradelicense[0] = "";
								}
								quantCnt++;
							}
					
							// A fresh data object per unit; for software units it is replaced by
							// the one the licence code returns.
							DataObject daob = ResourcesUtil.getInstance().constructDataObject();
							// Software licences do not count against the device limit. For
							// example, with a limit of 100 and 98 existing devices, two units are
							// created and the third is skipped.
							if(isITResource && !isSWLicense)
							{
								if(!allowedWS.equalsIgnoreCase("unlimited")){
									long allowedWSCount = Long.parseLong(allowedWS);
								
									if( allowedWSCount <= wsCount+countforLicenseCheck)
									{
										isLicenseViolated=true;
										isUpdatePRItemReceiveQuantity= true;
										// Skips the rest of this unit, including the unit count,
										// so a refused unit is neither created nor counted as
										// received.
										continue;
									}else{
										countforLicenseCheck++;
									}
								}
								prItemActualReceiveQuantity++;
								totalActualReceivedQuantity++;			
							}
					
							// RESOURCEID of this row links the location, field, SystemInfo, cost
							// and history rows built below.
							Row resourceRow = AssetUtil.getInstance().getResourceRow();
							resourceRow.set("COMPONENTID",component);
							resourceRow.set("PURCHASELOTID",plRow.get("PURCHASELOTID"));
							String componentName = AssetUtil.getInstance().getComponentName(component);
							String poCustomID = (String)poRow.get("POCUSTOMID");
					
							String assetName = null;
							// Strips a trailing ".0" from the double counter, so 5.0 becomes "5".
							String nameAddition = String.valueOf(i + 1).replaceAll("\\.0*$", "");
							if(requestId == 0)
							{
								assetName = componentName+" - PO# "+poCustomID+"["+nameAddition+"]";
							}
							else
							{
								assetName = componentName +" - PO# "+poCustomID+"["+nameAddition+"] - PR# "+requestId;
							}
							resourceRow.set("RESOURCENAME",assetName);
							resourceRow.set("VENDORID",vendorID);
							resourceRow.set("ACQUISITIONDATE",dateReceived);
					//Incase the Items are got for MSP associate them to the Site 
							ServiceDeskUtil.getInstance();
							// With an MSP licence, non-consumable assets go to the site posted
							// with the form. Otherwise they go to the site of the purchase request
							// they were received for, if there is one.
							if(ServiceDeskUtil.isMSPLicense() && !resrcType.equals("Consumable") && !isSWLicense)
							{
								String siteId = request.getParameter("siteId");
								if(siteId != null && !"null".equals(siteId))
								{
									resourceRow.set("SITEID",siteId);
								}
								Row resLoc = new Row("ResourceLocation");
								resLoc.set("RESOURCEID",resourceRow.get("RESOURCEID"));
								resLoc.set("LOCATION","-");
								resLoc.set("SITEID",siteId);
								tempPlDO.addRow(resLoc);
							}
							else if(!"Consumable".equals(resrcType) && requestDetails.get(requestId) != null && !isSWLicense)
							{
								Row resLoc = new Row("ResourceLocation");
								resLoc.set("RESOURCEID",resourceRow.get("RESOURCEID"));
								resLoc.set("LOCATION","-");
								resLoc.set("SITEID",requestDetails.get(requestId));
								tempPlDO.addRow(resLoc);
							}
							Long swwarrantyExpiry = null;
							// Warranty runs from the receipt date for the period set for this
							// component and vendor. For example, 1 year and 6 months from the
							// receipt date ends 18 months later; no period leaves it empty.
							if(component != null && vendorID != null)
					    	{
								Criteria compVendorCriteria = new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"),component,0);
								compVendorCriteria.and(new Criteria(Column.getColumn("ComponentVendor", "VENDORID"),vendorID,0));
								DataObject compVendorDO = DataAccessUtil.getInstance().get("ComponentVendor",compVendorCriteria);			    			
								if(compVendorDO.containsTable("ComponentVendor"))
								{
									Row row = compVendorDO.getFirstRow("ComponentVendor");
									Long warrYears = (Long)row.get("WARRANTYPERIODYRS");
									Long warrMonths = (Long)row.get("WARRANTYPERIODMTHS");
									if(warrYears == null)
									{
										warrYears = 0l;
									}
									if(warrMonths == null)
									{
										warrMonths = 0l;
									}
									if(warrYears==0 && warrMonths==0)
									{
										resourceRow.set("WARRANTYEXPIRY",null);
									}
									else
									{
										Calendar c1 = Calendar.getInstance(Locale.US);
										c1.setTimeInMillis(dateReceived);
										c1.add(Calendar.YEAR,(int)warrYears.longValue());
										c1.add(Calendar.MONTH,(int)warrMonths.longValue());
										resourceRow.set("WARRANTYEXPIRY",c1.getTimeInMillis());
										// Kept for the software licence form, which uses the same
										// warranty end date.
										swwarrantyExpiry = new Long(c1.getTimeInMillis());
									}
						    	}
							}
							// Every received asset starts in the "In Store" state.
							Long asStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
							resourceRow.set("RESOURCESTATEID",asStateId);
							AssetUtil.getInstance();
							// Default values for the custom resource fields. RESOURCEID is set
							// only once, before the first column is copied.
							HashMap<String,String> fieldMap =AssetUtil.getDefaultValuesForAdditionalFields("Resource_Fields");
							if(!fieldMap.isEmpty()){
								Row resourceFieldRow = new Row("Resource_Fields");
								Set columns = fieldMap.keySet();
								Iterator colIterator = columns.iterator();
								int index=0;
								
								while(colIterator.hasNext()){
									if(index++==0)
										resourceFieldRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
									String columnName = (String) colIterator.next();					
									String value = fieldMap.get(columnName);
									resourceFieldRow.set(columnName,value);
								}				
								daob.addRow(resourceFieldRow);			
							}
							// Workstations and servers also get a SystemInfo row keyed by the
							// resource id and marked as manually updated.
							if(isWorkstation || isServer)
							{
								Row systemInfoRow = new Row("SystemInfo");
								systemInfoRow.set("WORKSTATIONID",resourceRow.get("RESOURCEID"));
								systemInfoRow.set("WORKSTATIONNAME",assetName);
								systemInfoRow.set("MODEL",componentName);
								if(isServer)
								{
									systemInfoRow.set("ISSERVER",true);
								}
								systemInfoRow.set("ISMANUALLYUPDATED",true);
								// Hands out tags in order while they last. Units beyond the number
								// of tags get no service tag.
								if(serTagArrayLength != 0 && serTagCnt < serTagArrayLength ){
									systemInfoRow.set("SERVICETAG",serviceTagArray[serTagCnt]);
									if(enableSerTagAsBarcode != null && "on".equals(enableSerTagAsBarcode[0]))
									{
										Row barcodeRow = new Row("Barcodes");
										barcodeRow.set("BARCODE",serviceTagArray[serTagCnt]);
										resourceRow.set("BARCODEID",barcodeRow.get("BARCODEID"));
										daob.addRow(barcodeRow);	
									}
									Long scannedWSId = getScannedWsIdForServiceTag(serviceTagArray[serTagCnt]);
									
									// Conflicting tags were collected in upper case, so the unit's
									// tag is upper-cased before the lookup.
									if(existingSerTagVector.contains(serviceTagArray[serTagCnt].toUpperCase()))
									{
										if( AssetUtil.getInstance().isValidServiceTag(serviceTagArray[serTagCnt]) && scannedWSId != null)
										{
											existingSerTagWS.put(serviceTagArray[serTagCnt],scannedWSId);
										}
									}
									serTagCnt++;
								}
								daob.addRow(systemInfoRow);	
								
								AssetUtil.getInstance();
								HashMap<String,String> wsFieldMap =AssetUtil.getDefaultValuesForAdditionalFields("Workstation_Fields");
								if(!wsFieldMap.isEmpty()){
									Row wsFieldRow = new Row("Workstation_Fields");
									Set columns = wsFieldMap.keySet();
									Iterator colIterator = columns.iterator();
									int index=0;
									while(colIterator.hasNext()){
										if(index++==0)
											wsFieldRow.set("WORKSTATIONID",resourceRow.get("RESOURCEID"));
										String columnName = (String) colIterator.next();					
										String value = wsFieldMap.get(columnName);
										wsFieldRow.set(columnName,value);
									}				
									daob.addRow(wsFieldRow);			
								}
							}
							if(isSWLicense)
							{
								// "standard" creates a new licence per unit, and "upgrade"
								// delegates to addUpgradeLicenses with this unit's positional
								// upgrade key.
								String typeOfLicense = request.getParameter("typeOfLicense_"+poItemId+"_"+requestId);
								if("standard".equals(typeOfLicense))
								{
									String[] licenseType = (String[]) map.get("licenseType_"+poItemId+"_"+requestId);
									String[] licenseOption = (String[]) map.get("licenseOption_"+poItemId+"_"+requestId);
									String[] noOfIns = (String[]) map.get("licenseCount_"+poItemId+"_"+requestId);
									// Without an installation count the unit is skipped entirely
									// and not counted as received.
									if(noOfIns[0] == null || "".equals(noOfIns[0]))
									{
										continue;
									}
									String licType = null;
									if(licenseType != null)
									{
										licType = licenseType[0];
									}
									String licOption = null;
									if(licenseOption != null)
									{
										licOption = licenseOption[0];
									}
									SoftwareUtil sutil = new SoftwareUtil();
										Long swId = sutil.getSoftwareId(compId);
									SoftwareLicenseForm f = new SoftwareLicenseForm();
									f.setComponentID(swId);
									f.setSite(requestDetails.get(requestId));
										if(licType != null)
										{
											f.setLicenseType(new Long(licType));
										}
										if(licOption != null)
										{
											f.setLicenseOption(new Long(licOption));
										}
									f.setVendorID(vendorID);
									f.setPurchaseDate(dateReceived.toString()); // POdate same as received date
									f.setWarrentyExpiryDate(swwarrantyExpiry);
									Long noOfInstallations = null;
									
									// "Unlimited" leaves the installation count null; any other
									// text must parse as a number, or the generic catch rolls back
									// the receipt.
									if("Unlimited".equals(noOfIns[0]))
									{
										f.setInstallationCount(null);
									}
									else
									{
										noOfInstallations = new Long(noOfIns[0]);
										f.setInstallationCount(noOfInstallations);
									}
									// Each received unit becomes one licence carrying one key,
									// costed at the converted unit price.
									f.setLicenseCount(new Integer(1));
									f.setPurchaseCost(ServiceDeskUtil.getDouble2Dec(assetPrice));
									f.setLicenseKey(license[0]);
									f.setNoOfUsersAllowed(noOfInstallations);
									if(noOfInstallations != null)
									{
										f.setCalLicenseCount(noOfInstallations);
									}
									new SoftwareRepository().getComponentDetails(swId);
									DataObject swLicTypeDetails = new SoftwareLicenseRepository().getSoftwareLicenseTypeDetails(f.getLicenseType());
									String swInstallationType = null;
									if(swLicTypeDetails.containsTable("SoftwareInstallationTypes"))
									{
										swInstallationType = (String)swLicTypeDetails.getFirstRow("SoftwareInstallationTypes").get("NAME");
									}
									String trackBy = null;
									if(swLicTypeDetails.containsTable("SoftwareComplianceTracking"))
									{
										trackBy = (String)swLicTypeDetails.getFirstRow("SoftwareComplianceTracking").get("TRACKBY");
									}
									f.setPurchaseLotId(plRow.get("PURCHASELOTID"));
									f.setPOCustomID(poCustomID);
									// Builds the licence rows without committing them; they are
									// merged into the lot's data object and saved with the rest of
									// the transaction.
									daob = (new  SoftwareLicenseFactory()).addSoftwareLicense(f,false);
									tempPlDO.merge(daob);
								}
								else if("upgrade".equals(typeOfLicense))
								{
									daob = addUpgradeLicenses(request,(new SoftwareUtil().getSoftwareId(compId)),requestId,poItemId,assetPrice,plRow.get("PURCHASELOTID"),poCustomID,tempPlDO,vendorID,upgradelicense[0]);
									if(daob != null)
									{
										tempPlDO.merge(daob);
									}
									else
									{
										// A null result from the upgrade path stops creating
										// further units for this request; the units already
										// created stay counted.
										break;
									}
								}	
							}
							long currentTime = System.currentTimeMillis();
							Row asStateHisRow = null;
							// State history and cost rows are built only for non-software units,
							// since licences are recorded by the licence code.
							if(!isSWLicense)	
							{
								asStateHisRow = new Row("ResourceStateHistory");
								asStateHisRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
								asStateHisRow.set("RESOURCESTATEID",asStateId);
								asStateHisRow.set("STARTTIME", new Long(currentTime));
								asStateHisRow.set("USERID",userID);
							}
							
							Row resourceCostRow = null;
							Row resourceToCostRow = null;
							if(!isSWLicense)
							{
								resourceCostRow = new Row("ResourceCost");
								resourceCostRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
								resourceCostRow.set("RESOURCECOSTFACTORID",CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"));
								resourceCostRow.set("COST",ServiceDeskUtil.getDouble2Dec(assetPrice)); 
								resourceCostRow.set("DATE",new Long(currentTime));
								resourceToCostRow = new Row("ResourceToCost");
								resourceToCostRow.set("RESOURCEID",resourceRow.get("RESOURCEID"));
								resourceToCostRow.set("PURCHASECOST",ServiceDeskUtil.getDouble2Dec(assetPrice));
								resourceToCostRow.set("CURRENTCOST",null);
								resourceToCostRow.set("OPERATIONALCOST", null);
								resourceToCostRow.set("TOTALCOST",ServiceDeskUtil.getDouble2Dec(assetPrice));
							}
							
							// Consumables are counted as received but get no resource, cost or
							// history rows.
							if(!(resrcType.equals("Consumable")) && !isSWLicense)
							{							
								daob.addRow(resourceRow);
								daob.addRow(resourceCostRow);
								daob.addRow(asStateHisRow);
								daob.addRow(resourceToCostRow);
							}
			
							// Each non-consumable asset also becomes a configuration item. The
							// query finds the CI type mapped from the component's type, at
							// hierarchy child level 1.
							if(!(resrcType.equals("Consumable")) && !isSWLicense)
							{							
								AddCIForm form = new AddCIForm();	
								Row resourceRow1 = null;
								
								if(daob.containsTable("Resources"))
								{
									resourceRow1 = daob.getFirstRow("Resources");
								}
								Long componentId = (Long)resourceRow1.get("COMPONENTID");
								SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
								String[] componentTypeId = {"COMPONENTTYPEID"};
								Join j1 = new Join("ComponentDefinition", "ComponentType",componentTypeId, componentTypeId, 1);
								sq.addJoin(j1);
								String[] mapTo = {"MAPTO"};
								Join j2 = new Join("ComponentType", "CIType",componentTypeId, mapTo, 1);
								sq.addJoin(j2);
								String[] typeId = {"TYPEID"};
								Join j3 = new Join("CIType", "CITypeHierarchy",typeId, typeId, 1);
								sq.addJoin(j3);
								Criteria wsCrit = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),componentId,0);
								wsCrit = wsCrit.and(new Criteria(Column.getColumn("CITypeHierarchy", "CHILDLEVEL"),1,0));
								sq.setCriteria(wsCrit);
								sq.addSelectColumn(new Column("CIType","*"));
								DataObject ciDO = DataAccessUtil.getInstance().get(sq);	
								String resourceName = (String)resourceRow1.get("RESOURCENAME");
								form.setCiName(resourceName);
								resourceRow1.get("RESOURCEID");
					
								// Without a mapped CI type the form carries only the name, and
								// handleAddCI receives no type id.
								if(!ciDO.isEmpty())
								{
									Row ciTypeRow = ciDO.getFirstRow("CIType"); 
									String ciTableName = (String)ciTypeRow.get("TABLENAME");
									Long ciTypeId = (Long)ciTypeRow.get("TYPEID");
									form.setCiTypeId(ciTypeId.toString());
								}
								daob =  CMDBUtil.getInstance().handleAddCI(form,daob);
								tempPlDO.merge(daob);
							}	
						}
					
						// Counts every unit that reached this point, consumables included. The
						// count accumulates across all request passes for the item.
						actualReceivedQuantity++;
					}

					// The unit loop runs whole steps, so entering 2.5 makes it run 3 times. For
					// services and other non-asset items whose count equals the ceiling, the
					// fractional quantity entered is used instead.
					if((("Services".equals(itemCategory)) || ("Others".equals(itemCategory))) && (actualReceivedQuantity ==  Math.ceil(receiveQuantity)))
					{
						actualReceivedQuantity= receiveQuantity;
					}

					// Re-read from the lot data object after licence and CI rows were merged into
					// it.
					plRow = (Row)tempPlDO.getFirstRow("PurchaseLot");
					if(partialReceivedQuan== null)
					{
						totalQuanReceived = actualReceivedQuantity;
					}
					else
					{
						totalQuanReceived = actualReceivedQuantity + partialReceivedQuan;
					}
					
					// Overwrites the request's clamped quantity with the number of IT assets
					// created, once the licence limit skipped units.
					if(requestId != 0 && isUpdatePRItemReceiveQuantity)
					{
						logger.log(Level.INFO, "prItemActualReceiveQuantity >>>> "+prItemActualReceiveQuantity);
						logger.log(Level.INFO, "itemsReceivedForRequests >>>> "+itemsReceivedForRequests);
						itemsReceivedForRequests.put(requestId+"_"+poItemName, prItemActualReceiveQuantity);
						logger.log(Level.INFO, "itemsReceivedForRequests >>>> "+itemsReceivedForRequests);
					}
					
					// Only logs; whether the order is fully received is read from the database
					// after the commit.
					if(totalQuanReceived<quanOrdered ){
						//Checking whether all the items are received
						logger.log(Level.INFO, " isPOReceived [ totalQuanReceived < quanOrdered ] ");
						logger.log(Level.INFO, " totalQuanReceived = "+totalQuanReceived);
						logger.log(Level.INFO, " quanOrdered = "+quanOrdered);
						logger.log(Level.INFO, " actualReceivedQuantity = "+actualReceivedQuantity);							
					}
					logger.log(Level.INFO, ">>>> ACTUALRECEIVEDQUANTITY ACTUALRECEIVEDQUANTITY    >>>>>>>  "+actualReceivedQuantity
														);

				}
				// Items with nothing received leave their lot, history and requests untouched.
				if(actualReceivedQuantity > 0)
				{
					logger.log(Level.INFO, ">>>> actualReceivedQuantity should be greate than 0 :::  >>>>>>>  "+totalQuanReceived
							);
					// QUANTITYRECEIVED becomes the running total, and each receipt is also kept as
					// a PurchaseLotExt row with only this receipt's quantity.
					plRow.set("DATERECEIVED",dateReceived);	
						plRow.set("QUANTITYRECEIVED",totalQuanReceived);
					tempPlDO.updateRow(plRow);
					
					Row purchaseLotExtRow = new Row("PurchaseLotExt");
					purchaseLotExtRow.set("PURCHASELOTID",plRow.get("PURCHASELOTID"));
					purchaseLotExtRow.set("PURCHASEORDERITEMID",plRow.get("PURCHASEORDERITEMID"));
					purchaseLotExtRow.set("DATERECEIVED",dateReceived);
					purchaseLotExtRow.set("QUANTITYRECEIVED",actualReceivedQuantity);
					tempPlDO.addRow(purchaseLotExtRow);
					
					plDO.merge(tempPlDO);
					
					Vector history_objs = new Vector(1);
					POHistory history = new POHistory();
					history.relativeColumn = "PURCHASEORDERITEMID";					
					history.relativeColumnValue = poItemName;
					history.columnName="QUANTITYRECEIVED";
					// History records the ordered quantity as the previous value and this
					// receipt's quantity as the current value, both formatted to two decimals.
					history.prev_value=format(quanOrdered,2,2);
					history.current_value=format(actualReceivedQuantity,2,2);
					history.operation="U"; // U - Updated
					history_objs.add(history);				
					new PurchaseFactory("PurchaseOrder").updateHistoryInformation(Long.valueOf(poID),userID,null,history_objs,dateReceived,"");
					isItemsReceived=Boolean.TRUE;
					// Adds each request's received quantity to the existing RECEIVED value of the
					// matching requested item, found by request id and item name.
					if( requestIds[0] != 0 && itemsReceivedForRequests.size() > 0 )
					{
						String[] itemRequest = null;
						String itemName = null;
						Long requestId = null;
						Double quantityReceived = 0D;
						Criteria criteria = null;
						for(Iterator prdetails = itemsReceivedForRequests.keySet().iterator();prdetails.hasNext();)
						{
							// Keys are "<requestId>_<itemName>"; the item name may itself contain '_'
							itemRequest = ((String)prdetails.next()).split("_", 2);
							requestId = Long.valueOf(itemRequest[0]);
							itemName = itemRequest[1];
							quantityReceived = itemsReceivedForRequests.get(itemRequest[0]+"_"+itemRequest[1]);
							criteria = new Criteria(Column.getColumn("requested_items", "REQUESTID"),requestId,0);
							criteria = criteria.and(Column.getColumn("requested_items", "ITEMNAME"),itemName,0);
							Row rowObj = prDO.getRow("requested_items",criteria);
							if(rowObj != null)
							{
								quantityReceived = quantityReceived+(Double)rowObj.get("RECEIVED");
								rowObj.set("RECEIVED",quantityReceived);
								prDO.updateRow(rowObj);
							}
						}
						// Request changes are merged into the order's data object so that the
						// single update below saves them.
						poDO.merge(prDO);
					}
					poDO.merge(plDO);
				}
			}
			// Runs on the merged data object, before it is written and committed.
			updatePRComments(poDO,requestIds);
			poDO = (DataObject)ResourcesUtil.getInstance().update(poDO);
			ResourcesUtil.getInstance().getUserTransaction().commit();
			// Whether every line is fully received is read back after the commit and decides both
			// the new status and which notification is sent.
			isPOReceived = getPOReceivedStatus(Long.valueOf(poID));
			
			Long statusID = null;
			// The status changes only when some item was received. Otherwise the order keeps its
			// status, and statusID stays null, which suppresses the user notifications.
			if(isItemsReceived)
			{
				if(isPOReceived)
				{
					statusID = new PurchaseRepository().getStatusID("Items Received");
				}
				else
				{
					statusID = new PurchaseRepository().getStatusID("Partially Received");
					poRow.set("ISOVERDUENOTIFIED",Boolean.FALSE);
				}
				poRow = poDO.getFirstRow("PurchaseOrder");
				poRow.set("STATUSID",statusID);
				if(isPOReceived)
				{
					// COMMENTS holds the current time and a resource key separated by ":::".
					poRow.set("COMMENTS",System.currentTimeMillis()+":::ae.purchase.order.listview.tooltip.received.state");
				}
				else
				{
					poRow.set("COMMENTS",System.currentTimeMillis()+":::ae.purchase.order.listview.tooltip.partiallyreceived.state");
				}
			
				poRow.set("RECEIVEDDATE",System.currentTimeMillis());
			}
			poDO.updateRow(poRow);
			poDO = (DataObject)ResourcesUtil.getInstance().update(poDO);
			// Technicians are notified on every call, even when nothing was received; PO and
			// request users only when the status changed.
			if(isPOReceived)
			{
				sendNotificationToAssociatedTechnicians("Items Received",Long.valueOf(poID),"");
			}
			else
			{
				sendNotificationToAssociatedTechnicians("Partially Received",Long.valueOf(poID),"");		
			}
			if(statusID != null)
			{
				sendNotificationToPOUsers(statusID,userID,Long.valueOf(poID));
				if( receivedRequestIds.size() > 0 )
				{
					for(Long requestId : receivedRequestIds)
					{
						sendNotificationToPRUsers(statusID, userID, requestId);
					}
				}
			}
			// Depreciation is recalculated from the updated order data object, which now holds the
			// new assets.
			new DepreciationUtil().depreciationCalculation(poDO);
			
			Row serviceRow = (Row)poDO.getFirstRow("PurchaseOrder");
		
			// Stores the conflicting tags against the order and sets request attributes so the
			// page opens the reconcile window with their count.
			if( (existingSerTagWS != null) && (existingSerTagWS.size() > 0) )
			{
				updatePOConflictWS( existingSerTagWS , (Long)serviceRow.get("PURCHASEORDERID") );
				request.setAttribute("openReconcileWindow","true");
				request.setAttribute("countOfConflictWS",existingSerTagWS.size());
			}
		}
		catch(DataAccessException dae)
		{					
			// Database errors are rolled back and mapped to readable messages by error code
			// through handleException, then rethrown with the original message.
			ServiceDeskUtil.rollback("Exception while rolling back transaction, receive all items from a PurchaseOrder.");
			logger.log(Level.SEVERE," Exception while trying to receive all items from a PurchaseOrder.",dae);
			Hashtable ht = new Hashtable();
		ht.put("ER_NO_REFERENCED_ROW","One of the value with which the PurchaseOrder generated depends on another Object which does not exist.  Hence cannot receive the items from this PurchaseOrder.");
		ht.put("ER_BAD_NULL_ERROR","One of the value for the receiving items from a PurchaseOrder which is mandatory is set as NULL.  Hence cannot receive the items from this PurchaseOrder.");
		ht.put("Default_Message","Database exception while trying to receive the items from this PurchaseOrder.");
		sdUtil.handleException(dae.getErrorCode(),request,ht);
		throw new Exception("Error : "+dae.getMessage());
		}	
		catch(Exception dae)
		{
			// Any other failure, including bad numbers, missing parameters or the role check, is
			// rolled back and reported with the generic update-failure message.
			ServiceDeskUtil.rollback("Exception while rolling back transaction, receive all items from a PurchaseOrder.");
			String fmessage = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.puchase.POAct.updateFail");
			logger.log(Level.SEVERE, fmessage , dae);
			ServiceDeskUtil.addFailureMessage(request,fmessage,true);
			throw new Exception("Error : "+dae.getMessage());
		}
		
		if(isLicenseViolated)
		{
			request.setAttribute("license_failed","true" );
			// Blocked units equal requested IT units minus created ones. For example, 5 requested
			// and 3 created reports 2 failed out of 5.
			double failedQuantity=totalReceivedQuantity-totalActualReceivedQuantity;
			request.setAttribute("licensefailed",String.valueOf(failedQuantity).replaceAll("\\.0*$", ""));
			request.setAttribute("totalCount",String.valueOf(totalReceivedQuantity).replaceAll("\\.0*$", ""));
			request.setAttribute("license_failed","true");
			return "Failed to receive "+String.valueOf(failedQuantity).replaceAll("\\.0*$", "")+" Item(s) as the Max Number of IT Assets exceeds the license!!!";
		}
		// With no licence failure, the status name is returned: "Items Received" only when every
		// line is fully received.
		if(!isPOReceived)
		{
			return "Partially Received";
		}	
		else
		{
			return "Items Received";
		}
	}

  /**
   * Returns the Request IDs (the keys) of the Map.
   * @param requestDetails - Map of RequestIDs and Component IDs.
   * @return - Array of Request IDs, or null if the Map is empty.
   * @throws java.lang.Exception
   */
  public Long[] getRequestIds(Map<Long,Long> requestDetails) throws Exception{
      // Stays null when the map is empty, so callers get null rather than a zero-length array and
      // must check for it.
      Long[] requestIds = null;
      if(requestDetails.size()>0){
        requestIds = new Long[requestDetails.size()];
        int index = 0;
        // Order follows the map's key iteration, e.g. a LinkedHashMap {5=9, 7=3} gives [5, 7]; the
        // mapped component ids are ignored.
        for (Iterator it=requestDetails.keySet().iterator(); it.hasNext();) {
            requestIds[index++]=(Long)it.next();
        }
      }//end of if..
      return requestIds;
  }//end of getRequestIds()..
  
  
  /**
   * To send purchase request notification to users
   * @param statusID
   * @param userID
   * @param requestId
   * @throws Exception
   */
  private void sendNotificationToPRUsers(Long statusID, Long userID,Long requestId) throws Exception{
      // The whole body is guarded, so any failure in lookup, rendering, sending or recording is
      // logged and swallowed, and the caller never sees an exception despite the throws clause.
      try {
          String notifyto = null;
          NotificationFactory notifFactory = NotificationFactory.getInstance();
          String[] notificationContent = null;
          // When there is no status configuration, or it lacks a PRStatusNotification row, nothing
          // is sent.
          DataObject notifyDetails = getPRNotificationDetails(statusID);
          // Defaults to enabled, so a content id with no NotificationContent row still goes ahead,
          // with notificationType left null.
          Boolean isNotifyEnabled = Boolean.TRUE;
          if(notifyDetails!=null && notifyDetails.containsTable("PRStatusNotification"))
          {
              Row notifyRow = notifyDetails.getFirstRow("PRStatusNotification");
              DataObject notifyDO = notifFactory.getNotificationDetails((Long)notifyRow.get("NOTIFICATIONCONTENTID"));
              String notificationType = null;
              if (notifyDO!=null && notifyDO.containsTable("NotificationContent")){
                  Row rowObj = notifyDO.getFirstRow("NotificationContent");
                  isNotifyEnabled = (Boolean)rowObj.get("ISENABLED");
                  notificationType = (String)rowObj.get("NOTIFICATIONTYPE");
              }//end of if...
              if (isNotifyEnabled){
                  // Recipients build up as one comma-separated string in this order: configured
                  // MAILIDS, then the technician, then the requester; notifyto is always null
                  // here, so the first branch is the one taken.
                  if(!(notifyRow.get("MAILIDS")==null )){
                      if(notifyto==null ){
                          notifyto=(String)notifyRow.get("MAILIDS");
                      }else{
                          notifyto=notifyto+","+(String)notifyRow.get("MAILIDS");
                      }
                  }
                  // The template type is rendered against the full request details; the result
                  // holds the subject at index 0 and the body at index 1.
                  if(!"".equals(notificationType) && notificationType!=null ){
                      notificationContent = notifFactory.getNotificationContent(notificationType, new com.calvodex.servicedesk.purchase.repository.PurchaseRepository().getPRFullDetails(requestId));
                  }//end of if to get the notification Content
                  // Each lookup creates its own PurchaseRepository; null or blank addresses are
                  // not added.
                  String technicianMailId = new com.calvodex.servicedesk.purchase.repository.PurchaseRepository().getPRTechnicianMailId(requestId);
                  if((technicianMailId !=null)&&!(technicianMailId.trim().equals("")))
                  {
                     if (notifyto==null)
                        notifyto =technicianMailId;
                     else
                        notifyto =notifyto+","+technicianMailId ;
                  }
                  String prRequesterMailId = new com.calvodex.servicedesk.purchase.repository.PurchaseRepository().getPRRequesterMailID(requestId);
                   if((prRequesterMailId !=null)&&!(prRequesterMailId.trim().equals("")))
                   {
                       if ((notifyto!=null)&&(notifyto.indexOf(prRequesterMailId)<0))
                          notifyto =notifyto+","+prRequesterMailId;
                       else if (notifyto==null)
                         notifyto =prRequesterMailId;
                   }    
                  // When no recipient was collected, nothing is sent or recorded.
                  if(notifyto!=null){
                      // Builds a link to the request's view page from the current scheme and web
                      // URL; the second separator is written as an HTML entity because the body
                      // goes out as text/html.
                      String url = SDClientUtil.getRequestScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/PurchaseRequest.do?task=viewPR&requestId="+requestId+"&amp;sectionLoad=false";
                      String messageId = null;
                      String mailSubject = notificationContent[0];
                      String mailContent = notificationContent[1];
                      HashMap inlineImages=null;
                      // The dollar sign is escaped because replaceAll takes a regex, so every
                      // literal "$Link" in the body is replaced by the link.
                      mailContent = mailContent.replaceAll("\\$Link", url);
                      // A send failure is caught on its own, so messageId stays null, recording is
                      // skipped, and the method carries on.
                      try {
                          messageId = notifFactory.sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, inlineImages);
                      }
                      catch (Exception ex) {
                        logger.log(Level.SEVERE, "Error while sending mail Notification. ");
                        ex.printStackTrace();
                      }
                      if (messageId != null) {
                          // Only a mail that was actually sent, shown by a non-null message id,
                          // gets a notification record, which is then linked to the purchase
                          // request.
                          Long  notificationId = notifFactory.populateNotificationTable(null, userID, mailSubject, mailContent, null, messageId, notifyto, null, null, null);
                          ServiceDeskUtil.getInstance().populateNotifyPR(notificationId, requestId);
                      }//end of if...
                  }//end of if...
              }//end of if...
          }//end of if to check if notification details are there..
       }
      catch (Exception ee) {
        logger.log(Level.SEVERE, "Error while sending purchase request mail Notification. ");
        ee.printStackTrace();
      }
        }


/**
 * To send Purchase Order notification to users
 * @param statusID
 * @param userID
 * @param poID
 * @throws java.lang.Exception
 */
  private void sendNotificationToPOUsers(Long statusID, Long userID,Long poID) throws Exception{
        // Follows the purchase-request flow, but recipients come only from the configured MAILIDS,
        // content is rendered from getPurchaseOrderDetails, and no link is substituted.
        String notifyto = null;
        NotificationFactory notifFactory = NotificationFactory.getInstance();
        String[] notificationContent = null;
        DataObject notifyDetails = getPONotificationDetails(statusID);
        // Defaults to enabled when no NotificationContent row exists; in that case
        // notificationType stays null.
        Boolean isNotifyEnabled = Boolean.TRUE;
        if(notifyDetails!=null && notifyDetails.containsTable("POStatusNotification"))
        {
            Row notifyRow = notifyDetails.getFirstRow("POStatusNotification");
            DataObject notifyDO = notifFactory.getNotificationDetails((Long)notifyRow.get("NOTIFICATIONCONTENTID"));
            String notificationType = null;
            if (notifyDO!=null && notifyDO.containsTable("NotificationContent")){
                Row rowObj = notifyDO.getFirstRow("NotificationContent");
                isNotifyEnabled = (Boolean)rowObj.get("ISENABLED");
                notificationType = (String)rowObj.get("NOTIFICATIONTYPE");
            }//end of if...
            if (isNotifyEnabled){
                if(!(notifyRow.get("MAILIDS")==null )){
                    if(notifyto==null ){
                        notifyto=(String)notifyRow.get("MAILIDS");
                    }else{
                        notifyto=notifyto+","+(String)notifyRow.get("MAILIDS");
                    }
                }
                if(!"".equals(notificationType) && notificationType!=null ){
                    notificationContent = notifFactory.getNotificationContent(notificationType, getPurchaseOrderDetails(poID));
                }//end of if to get the notification Content

                // Only the send call is guarded here, so exceptions from lookup, rendering or
                // recording reach the caller.
                if(notifyto!=null){
                    String messageId = null;
                    String mailSubject = notificationContent[0];
                    String mailContent = notificationContent[1];
                    HashMap inlineImages = null;
                    try {
                        messageId = notifFactory.sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, inlineImages);
                    }
                    catch (Exception ex) {
                      logger.log(Level.SEVERE, "Error while sending mail Notification. ");
                      ex.printStackTrace();
                    }
                    // Records the mail only when sending returned a message id, then links the
                    // record to the purchase order.
                    if (messageId != null) {
                        Long notificationId = notifFactory.populateNotificationTable(null, userID, mailSubject, mailContent, null, messageId, notifyto, null, null, null);
                        ServiceDeskUtil.getInstance().populateNotifyPO(notificationId, poID, false);
                    }//end of if...
                }//end of if...
            }//end of if...

        }//end of if to check if notification details are there..

    }//end of sendNotificationToPOUsers()..


    /**
     * Add Upgrade Licenses to License Table in database.
     * @param request HttpServletRequest that contains all the PO Information.
     * @param softwareId Component ID as long
     * @param rowIndex Index of the row from where to extract extra license details
     * @param poExtId poID from the external module
     * @param licenseCost cost per license
     * @param purchaselotId Purchase lot ID for this license
     * @param poCustomID PO Custom ID to which this license belongs to
     * @param poDataObject DataObject containing PO Information ..
     * @param vendorID Vendor ID of the PO.
     * @param upgradeLicenseKey License key of the new upgrade license
     * @return Data Object containing the information about the added UPGRADE Licenses
     * @throws java.lang.Exception
     */
  private DataObject addUpgradeLicenses(HttpServletRequest request,Long softwareId,Long rowIndex,Long poExtId,Double licenseCost,Object purchaselotId,String poCustomID, DataObject poDataObject, Long vendorID,String upgradeLicenseKey ) throws Exception{

    // Parameter names are a prefix plus poExtId plus "_" plus rowIndex, e.g. poExtId 12 and
    // rowIndex 3 read "licensedSoftware_12_3", "oldLicense_12_3" and "installAllowed_12_3".
    String licensedSoftware = "licensedSoftware_"+poExtId+"_";
    String oldLicense = "oldLicense_"+poExtId+"_";
    String licenseKeyParam = "licenseKey_"+poExtId+"_";
    String installAllowed = "installAllowed_"+poExtId+"_";

    // -1 marks a missing licensed-software parameter; with it, or with a blank oldLicense, the
    // method adds nothing and returns null.
    Long licensedSoftwareId = -1l;
    if(request.getParameter(licensedSoftware+rowIndex)!=null){
        licensedSoftwareId = Long.parseLong(request.getParameter(licensedSoftware+rowIndex));
    }//end of if to get licensedSoftwareId..

    if(licensedSoftwareId>=0 && request.getParameter(oldLicense+rowIndex)!=null && !"".equals(request.getParameter(oldLicense+rowIndex).trim())){
        Long installationsAllowed = null;
         // A blank count leaves installationsAllowed null, and that null is set as both the
         // installation count and the CAL count.
         if(!request.getParameter(installAllowed+rowIndex).trim().equals("")){
            installationsAllowed =  Long.parseLong(request.getParameter(installAllowed+rowIndex));
         }//end of if to handle installationsAllowed empty value..
        Long oldLicenseId = Long.parseLong(request.getParameter(oldLicense+rowIndex));
        String newLicenseKey = upgradeLicenseKey;

        SoftwareLicenseForm formObj = new SoftwareLicenseForm();
        formObj.setLicenseCategory("upgrade");
        formObj.setAlreadyPurchasedLicense(oldLicenseId);
        formObj.setLicenseKey(newLicenseKey);
        formObj.setComponentID(softwareId);
        formObj.setLicensedSoftware(licensedSoftwareId);
        // The per-license cost is passed through getDouble2Dec before being stored on the form.
        formObj.setPurchaseCost(ServiceDeskUtil.getInstance().getDouble2Dec(licenseCost));
        formObj.setPurchaseLotId(purchaselotId);
        formObj.setPOCustomID(poCustomID);
        formObj.setVendorID(vendorID);
        formObj.setInstallationCount(installationsAllowed);
        formObj.setCalLicenseCount(installationsAllowed);
        Map downgradeSoftwares = new LinkedHashMap();

        //Populating Downgrade softwares in upgraded products
        List downgradeLicenseIds=CommonAssetUtil.getInstance().getDowngradeLicenseIds(oldLicenseId);
        // The old license is appended to its own downgrade ids, so its key is fetched together
        // with theirs.
        downgradeLicenseIds.add(oldLicenseId);
        // The result maps each license key to an ArrayList of license ids, which is why the values
        // are cast to ArrayList below.
        Map downgradeLicenseKeys=new SoftwareLicenseRepository().getLicenseKeys(downgradeLicenseIds);
        String tempLicenseKey=null;
        ArrayList<Long> tempLicenseIds;
        String upgradedFromSoftware="upgradedFromSoftware_";
        String upgradedFromSoftwareLicense="upgradedFromSoftware_license";
        Iterator it=downgradeLicenseKeys.keySet().iterator();
        while(it.hasNext())
        {
                tempLicenseKey=(String)it.next();
                tempLicenseIds=(ArrayList)downgradeLicenseKeys.get(tempLicenseKey);
                // A key of "NA" is stored as an empty string.
                tempLicenseKey="NA".equals(tempLicenseKey) ? "": tempLicenseKey ;
                for(Long tempLicenseId:tempLicenseIds){
                    // The keys depend only on licensedSoftwareId, so each pass overwrites the same
                    // three entries, and the map ends up holding the key and id of the last
                    // license visited. For example, licensedSoftwareId 40 gives the keys 40,
                    // "upgradedFromSoftware_40" and "upgradedFromSoftware_license40".
                    downgradeSoftwares.put(licensedSoftwareId, tempLicenseKey);
                    downgradeSoftwares.put(upgradedFromSoftware+licensedSoftwareId,licensedSoftwareId);
                    downgradeSoftwares.put(upgradedFromSoftwareLicense+licensedSoftwareId,tempLicenseId);
                }
        }
        
        formObj.setDowngradeSoftwares(downgradeSoftwares);
        
        // Saving is handed to SoftwareLicenseFactory, and its DataObject is returned as this
        // method's result.
        return new SoftwareLicenseFactory().addUpgradeSoftwareLicense(formObj);
        
    }//end of if to check for valid licensedSoftwareId..
    
    return null;
}//end of addUpgradeLicenses()....

    /**
     * Get EMail-IDs of the associated technicians to a particular Purchase Order
     * @param poId - Purchase Order ID
     * @return - Array-List of EMail-IDs of Associated Technicians
     */
    private ArrayList<String> getAssociatedTechnicianEmailIds(Long poId){
        // Stays null if building or running the query throws, since the catch below swallows it;
        // an empty list means the query ran but found no usable address.
        ArrayList<String> toReturn = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
            String[] firstJoinColumn = new String[]{"WORKORDERID"};
            // The join chain runs from WorkOrder to its state row by WORKORDERID, then to the
            // owner via OWNERID = USER_ID, then through AaaUserContactInfo to AaaContactInfo,
            // which holds EMAILID. Every join passes the same type constant, 1.
            query.addJoin(new Join("WorkOrder","WorkOrderStates",firstJoinColumn,firstJoinColumn,1));
            
            String[] secondJoinColumn1 = new String[] {"OWNERID"};
            String[] secondJoinColumn2 = new String[]{"USER_ID"};
            query.addJoin(new Join("WorkOrderStates","AaaUser",secondJoinColumn1, secondJoinColumn2,1));
            
            String[] thirdJoinColumn = new String[] {"USER_ID"};
            query.addJoin(new Join("AaaUser","AaaUserContactInfo",thirdJoinColumn,thirdJoinColumn,1));
            
            String[] fourthJoinColumn = new String[] {"CONTACTINFO_ID"};
            query.addJoin(new Join("AaaUserContactInfo","AaaContactInfo",fourthJoinColumn,fourthJoinColumn,1));
              
            query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            query.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            query.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
               
            // sub query selecting the work orders linked to this purchase order
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
            subQuery.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder","WORKORDERID"));
            // Limits the subquery to the link rows whose PURCHASEORDERID equals poId.
            subQuery.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder","PURCHASEORDERID"),poId,0));
      
            DerivedColumn valueColumn = new DerivedColumn("WORKORDERID", subQuery);
            Criteria condition = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),Boolean.TRUE,0);
            // Main rows are kept only when ISPARENT is matched against TRUE and WORKORDERID
            // against the subquery's ids, so only parent work orders linked to this order add
            // their owners.
            condition = condition.and(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),valueColumn,8));
            query.setCriteria(condition);
            
            DataObject resDO = DataAccessUtil.getInstance().get(query);
            toReturn = new ArrayList<String>();
            if(resDO.containsTable("AaaContactInfo")){
                Iterator<Row> itr = resDO.getRows("AaaContactInfo");
                while(itr.hasNext()){
                    Row tempRow = itr.next();
                    Object obj = tempRow.get("EMAILID");
                    // Skips null values, empty strings and the literal text "null".
                    if(obj!=null && !"null".equals(obj) && !"".equals(obj)){
                        toReturn.add((String)obj);
                    }//end of if - EMAILID exists
                }//end of while - looping rows in AaaContactInfo
            }//end of if - AaaContactInfo exists in resDO
            logger.log(Level.FINE, "Associated Technicians EMail-IDs : "+toReturn);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return toReturn;
    }//end of getAssociatedTechnicianEmailIds()..
    





	/**
	 * <p> Method to send notification to the associated service technician while cancelling/Rejecting/Closing/Recieving the items in a PO.</p>
	 *  
	 * The following are the arguments that must be passed.
	 * <br>
	 * <ul> 
	 * <li> <b>poStatus</b> - Status of the purchase order; decides which notification is sent.</li>
	 * <li> <b>poID</b> - Purchase order ID.</li>
	 * <li> <b>comment</b> - Comment to be sent in notification for rejected or canceled orders.</li>
	 </ul>
	 * <p>

	 * <p><b>Return</b>
	 * <ul>
	 * <li> true if the mail has been sent and recorded, false otherwise</li>
	 * </ul>
	 */ 
 public boolean sendNotificationToAssociatedTechnicians(String poStatus,Long poID, String comment)
 	{	boolean toReturn = false;
		// Any exception in lookup, query or template filling is caught below, so callers only ever
		// see false and never an exception.
		try
		{	
			// Nothing is sent unless the build and the ServiceCatalog module checks both pass;
			// otherwise the method returns false.
			if((ServiceDeskUtil.getInstance().isServiceDeskBuild()) && (ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")))
			{
			    java.lang.String notifyto=null; 
			    // Each status string maps to one template name; any status not listed here leaves
			    // the name empty, so no mail is sent and the method returns false.
			    String notificationName =  null;
			    if("Rejected".equals(poStatus))
			    {  
			    	notificationName = "PORejectedNotificationForSRT";  
			    }
			    else if("Canceled".equals(poStatus))
			    {  
			    	notificationName = "POCanceledNotificationForSRT";  
			    }
			    else if("Items Received".equals(poStatus) )
			    {
			    	notificationName = "POReceivedNotificationForSRT";
			    }
			    else if("Partially Received".equals(poStatus) )
			    {
			    	notificationName = "POPartiallyReceivedNotificationForSRT";
			    }
			    else if("Closed".equals(poStatus) )
			    {
			    	// Closed orders use the request template, so the work-order links below come
			    	// from the request link tables instead of the order link tables.
			    	notificationName = "PRCloseNotification";
			    }
			    else 
			    {
			    	notificationName = "";
			    }
			    
			    logger.log(Level.FINE,"Notification name is "+notificationName);
			    if(!"".equals(notificationName))
			    {
					    // Element 0 of the returned array is used as the subject and element 1 as
					    // the HTML body; a null result skips sending entirely.
					    String [] notificationContent = NotificationFactory.getInstance().getNotificationContent(notificationName,getPurchaseOrderDetails(poID));
					    if(notificationContent != null)
					    {
					    	String webUrl = ServiceDeskUtil.getInstance().getScheme() +"://" +ServiceDeskUtil.getInstance().getSDWebUrl(); 
					    	// Live and archived work orders open at different pages, so each link
					    	// row chooses its base URL by the table it came from.
					    	String actWOUrl   = webUrl + "/WorkOrder.do?woMode=viewWO&woID=";
					    	String arcWOUrl   = webUrl + "/SDArchiveWorkOrder.do?woMode=viewWO&woID=";
					    	String requestIDs = "";
					    	if("PRCloseNotification".equals(notificationName))
					    	{
						    	// Live and archive link tables are both read so that work orders
						    	// already archived still appear in the list.
						    	SelectQuery qry = new SelectQueryImpl(Table.getTable("WOToPurchaseRequests"));
						    	qry.addSelectColumn(Column.getColumn("WOToPurchaseRequests", "WORKORDERID"));
						    	qry.addSelectColumn(Column.getColumn("WOToPurchaseRequests", "REQUESTID"));
						    	qry.setCriteria(new Criteria(Column.getColumn("WOToPurchaseRequests", "REQUESTID"),poID,0));
						    	
						    	SelectQuery arc_qry = new SelectQueryImpl(Table.getTable("Arc_WOToPurchaseRequests"));
						    	arc_qry.addSelectColumn(Column.getColumn("Arc_WOToPurchaseRequests", "WORKORDERID"));
						    	arc_qry.addSelectColumn(Column.getColumn("Arc_WOToPurchaseRequests", "REQUESTID"));
						    	arc_qry.setCriteria(new Criteria(Column.getColumn("Arc_WOToPurchaseRequests", "REQUESTID"),poID,0));
						    	
						    	DataObject wtpObj  = DataAccessUtil.getInstance().get(qry);
						    	if(wtpObj != null && wtpObj.containsTable("WOToPurchaseRequests"))
						    	{
						    		Iterator wtpRows = wtpObj.getRows("WOToPurchaseRequests");
						    		while(wtpRows.hasNext())
						    		{
						    			Row wtp = (Row)wtpRows.next();
						    			String woIdStr = ((Long)wtp.get("WORKORDERID")).toString();
						    			String url = actWOUrl + woIdStr;
						    			// Every link is written with a trailing ", " separator,
						    			// which is trimmed once the list is complete.
						    			requestIDs +="<a href=\""+url+"\">"+woIdStr+"</a>, ";
						    		}
						    	}
						    	
						    	DataObject awtpObj  = DataAccessUtil.getInstance().get(arc_qry);
						    	if(awtpObj != null && awtpObj.containsTable("Arc_WOToPurchaseRequests"))
						    	{
						    		Iterator awtpRows = awtpObj.getRows("Arc_WOToPurchaseRequests");
						    		while(awtpRows.hasNext())
						    		{
						    			Row awtp = (Row)awtpRows.next();
						    			String woIdStr = ((Long)awtp.get("WORKORDERID")).toString();
						    			String url = arcWOUrl + woIdStr;
						    			requestIDs +="<a href=\""+url+"\">"+woIdStr+"</a>, ";
						    		}
						    	}
					    	}
					    	else
					    	{
						    	// For every status other than Closed, work orders are found
						    	// through the order link tables, with the order ID used as the
						    	// criteria value.
						    	SelectQuery qry = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
						    	qry.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "WORKORDERID"));
						    	qry.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"));
						    	qry.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder", "PURCHASEORDERID"),poID,0));
						    	
						    	SelectQuery arc_qry = new SelectQueryImpl(Table.getTable("Arc_WorkOrderToPurchaseOrder"));
						    	arc_qry.addSelectColumn(Column.getColumn("Arc_WorkOrderToPurchaseOrder", "WORKORDERID"));
						    	arc_qry.addSelectColumn(Column.getColumn("Arc_WorkOrderToPurchaseOrder", "PURCHASEORDERID"));
						    	arc_qry.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToPurchaseOrder", "PURCHASEORDERID"),poID,0));
						    	
						    	DataObject wtpObj  = DataAccessUtil.getInstance().get(qry);
						    	if(wtpObj != null && wtpObj.containsTable("WorkOrderToPurchaseOrder"))
						    	{
						    		Iterator wtpRows = wtpObj.getRows("WorkOrderToPurchaseOrder");
						    		while(wtpRows.hasNext())
						    		{
						    			Row wtp = (Row)wtpRows.next();
						    			String woIdStr = ((Long)wtp.get("WORKORDERID")).toString();
						    			String url = actWOUrl + woIdStr;
						    			requestIDs +="<a href=\""+url+"\">"+woIdStr+"</a>, ";
						    		}
						    	}
						    	
						    	DataObject awtpObj  = DataAccessUtil.getInstance().get(arc_qry);
						    	if(awtpObj != null && awtpObj.containsTable("Arc_WorkOrderToPurchaseOrder"))
						    	{
						    		Iterator awtpRows = awtpObj.getRows("Arc_WorkOrderToPurchaseOrder");
						    		while(awtpRows.hasNext())
						    		{
						    			Row awtp = (Row)awtpRows.next();
						    			String woIdStr = ((Long)awtp.get("WORKORDERID")).toString();
						    			String url = arcWOUrl + woIdStr;
						    			requestIDs +="<a href=\""+url+"\">"+woIdStr+"</a>, ";
						    		}
						    	}
					    	}
					    	
					    	// The length check means only a non-empty list is trimmed. For
					    	// example, a single work order 7 gives "<a href=\"...7\">7</a>, ", and
					    	// dropping the last two characters leaves just the anchor.
					    	if(requestIDs.length() > 3)
					    	{
					    		requestIDs = requestIDs.substring(0,requestIDs.length()-2);
					    	}
							String mailSubject =  notificationContent[0];
							String mailContent = notificationContent[1];
							// The pattern escapes '$' so that the literal $RequestID placeholder
							// is matched rather than treated as an end-of-line anchor.
							mailContent = mailContent.replaceAll("\\$RequestID", requestIDs);
							// Only the rejected and canceled templates carry a $Comment
							// placeholder to fill.
							if("Rejected".equals(poStatus) || "Canceled".equals(poStatus))
							{
								// the comment is user text, so '$' and '\' in it are taken literally
								mailContent = mailContent.replaceAll("\\$Comment", comment != null ? Matcher.quoteReplacement(comment) : comment);
							}
						   	String poUrl = webUrl + "/PurchaseOrder.do?module=view&poID="+poID.toString()+"&amp;sectionLoad=false";
						   	// $Link is replaced in both the subject and the body with the order's
						   	// view URL.
						   	mailSubject=mailSubject.replaceAll("\\$Link", poUrl);
						    mailContent=mailContent.replaceAll("\\$Link",poUrl);
						    ArrayList <String> emailIds = this.getAssociatedTechnicianEmailIds(poID);
							Iterator <String> emailIterator = emailIds.iterator();
					    	while(emailIterator.hasNext())
					    	{
					    		String emailID = emailIterator.next();
					    		// Recipients are joined with commas and no spaces, e.g.
					    		// "first,second"; with no technicians, notifyto stays null.
					    		if(notifyto == null)
								{
									notifyto = emailID;
								}
								else
								{
									notifyto += ","+emailID;
								}			
					    	}
					    	String messageId = null;
					    	Long notificationId = 0L;
		    				try
		    				{
		    					HashMap inlineImages= null;
		    					// A failed send is logged and swallowed, which leaves messageId
		    					// null so that no notification record is written.
		    					messageId = NotificationFactory.getInstance().sendMailNotification(notifyto,mailSubject,mailContent,null,"text/html",null,null,inlineImages);
		    				}
		    				catch(Exception ex)
		    				{
		    					logger.log(Level.SEVERE,"Error while sending mail Notification. ");
		    					ex.printStackTrace();
		    				}
		    				if(messageId != null )
		    				{
		    					notificationId = NotificationFactory.getInstance().populateNotificationTable(null,ServiceDeskUtil.getInstance().getUserId(),mailSubject,mailContent,null,messageId,notifyto,null,null,null);
		    				}
		    				// Success means a record was stored: a non-zero ID is returned only
		    				// when the mail produced a message ID and the insert returned an ID.
		    				toReturn = (notificationId != 0L)?true:false;
					    }
			    }
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return toReturn;
 	}
    /**
     * Delegates to PurchaseRepository; a new repository is created on each call.
     */
    public int getPOReceivedState(Long poId) 
    {
    	return(new PurchaseRepository()).getPOReceivedState(poId);
    }

    /**
     * Maps the numeric state from getPOReceivedState to a boolean; only state 2 yields true, and
     * every other value gives false.
     */
    public boolean getPOReceivedStatus(Long poId) throws Exception 
    {
    	int receivedState = getPOReceivedState(poId);
    	return (receivedState == 2);
    }
    
    /**
     * Joins ComponentType to ComponentDefinition on COMPONENTTYPEID and filters by the component's
     * ID.
     */
    public String getComponentType(Long componentId) throws Exception
    {
        String compType = null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(
                Table.getTable("ComponentType"));
        String[] componentTypeId = { "COMPONENTTYPEID" };
        Join join = new Join("ComponentType", "ComponentDefinition",
                componentTypeId, componentTypeId, 2);
        sqImpl.addJoin(join);
        Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition",
                "COMPONENTID"), componentId, 0);
        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));

        DataObject componentDO = DataAccessUtil.getInstance().get(sqImpl);
        // If several rows match, only the first type name is returned; null is returned when
        // nothing matches.
        if (componentDO.containsTable("ComponentType")) {
            Row compTypeRow = componentDO.getFirstRow("ComponentType");
            compType = (String) compTypeRow.get("COMPONENTTYPENAME");
        }
        return compType;
    }
    
    /**
     * Builds one new POApproverDetails row in a fresh DataObject and inserts it through
     * ResourcesUtil.
     */
    public static void addApproverDetails(Long userID, Double costLimit, Long costCenterID, boolean appStatus, String desc) throws Exception
    {
    	Long uid = userID;
    	Double limit = 0.00;
    	Long ccID = null;
    	boolean appStat = true;
    	String d = "";
    	DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("POApproverDetails");
		row.set("APPROVER",uid);
		row.set("CEILINGLIMIT",costLimit);
		row.set("CCID",ccID);
		row.set("APPROVERSTATUS",appStat);
		row.set("DESCRIPTION",d);
		dobj.addRow(row);
		ResourcesUtil.getInstance().add(dobj);
    }
    
    /**
     * Each string must parse as a long; otherwise Long.valueOf throws NumberFormatException before
     * anything is deleted.
     */
    public static void deleteApproverDetails(String[] usedID) throws Exception
    {
    	if(usedID == null)
    	{
    		throw new Exception ("No Users selected to delete!!!");
    	}
    	Criteria criteria = null;
		// The per-user criteria are chained with or(), so a single delete call removes the rows of
		// every listed approver.
		for(int i=0;i<usedID.length;i++)
		{
			Criteria c =  new Criteria(Column.getColumn("POApproverDetails","APPROVER"),Long.valueOf(usedID[i]),0);
			if(criteria!=null)
			{
				criteria = criteria.or(c);
			}
			else
			{
				criteria = c;
			}
		}		
		ResourcesUtil.getInstance().delete(criteria);
    }

    /**
     * Reads the approver's existing row and changes it in place; if no row exists, nothing is
     * written.
     */
    public static void updateApproverDetails(Long userID, Double costLimit, Long costCenterID, boolean appStatus, String desc) throws Exception
    {
    	SelectQueryImpl sqImpl = new SelectQueryImpl(
    			Table.getTable("POApproverDetails"));
    	Criteria c = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), userID, 0);
        sqImpl.setCriteria(c);       
        sqImpl.addSelectColumn(Column.getColumn("POApproverDetails", "*"));
        DataObject dObj = (DataObject)DataAccessUtil.getInstance().get(sqImpl);
        if(dObj.containsTable("POApproverDetails"))
        {
        	// Only the first matching row is modified and written back with update.
        	Row row = dObj.getFirstRow("POApproverDetails");
        	Long ccID = null;
        	String d = "";
        	row.set("CEILINGLIMIT",costLimit);
    		row.set("CCID",ccID);
    		row.set("APPROVERSTATUS",appStatus);
    		row.set("DESCRIPTION",d);
    		dObj.updateRow(row);
    		ResourcesUtil.getInstance().update(dObj);    		
        }        
    }
    
    /**
     * Delegates to PurchaseRepository, creating a new repository for each check.
     */
    public static boolean isPOApprover(Long approver) throws Exception
    {
    	PurchaseRepository purchaseRepository = new PurchaseRepository();
    	return purchaseRepository.isPOApprover(approver);
    }
    /**
     * Returns a copy of desc with every character whose code is 194 or 195 removed and all other
     * characters kept in order; an empty string gives an empty string, and a null desc throws
     * NullPointerException at length().
     */
    public String getModifiedContent(String desc) throws Exception{
    	int length = desc.length();
    	StringBuffer buffer = new StringBuffer();
    	
    	for(int i=0;i<length;i++){
    		char ch = desc.charAt(i);
    		int code = ch;
    		if(code == 194 || code == 195){
    			//Ignore char
    		}else{
    			buffer.append(ch);
    		}
    	}    	
    	
    	return buffer.toString();
    }
    
    
    /**
     * Rebuilds the date of the given instant as text and parses it back at 23:59:59, giving the
     * last second of that calendar day.
     */
    public long getDayEndTime(long time) {
		Calendar cl = Calendar.getInstance(Locale.US);
		cl.setTimeInMillis(time);
		int year = cl.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added; January (0) therefore appears as
		// "year-1-day 23:59:59". Month and day are not zero-padded.
		int month = cl.get(Calendar.MONTH)+1;
		int day = cl.get(Calendar.DATE);
		String dayEnd = year+"-"+month+"-"+day+" 23:59:59";
		long dayClosureTime = DateTime.dateInLong(dayEnd, "yyyy-MM-dd HH:mm:ss");
		return dayClosureTime;
	}  
    
    /**
     * Builds a JavaScript statement that assigns the vendors to parent['VENDOR_LIST'] as id:'name'
     * pairs sorted by name, e.g. ({3:'First',5:'Second'}).
     */
    public String getVendorJS() throws Exception 
    {
    	Iterator vendorKeys;
    	HashMap vendorHash = AssetUtil.getInstance().getAllVendor();
    	vendorKeys = vendorHash.keySet().iterator();
    	// The tree is keyed by vendor name with the ID as its value, so two vendors with the same
    	// name leave only the last ID put.
    	TreeMap tm = new TreeMap(new AlphabeticSortImpl());
    	while(vendorKeys.hasNext())
    	{
    		Object temp = vendorKeys.next();
    		String str = (String)vendorHash.get(temp);
    		tm.put(str, temp.toString());
    	}
    	// Keys and values of a TreeMap iterate in the same sorted order, so advancing both
    	// iterators together keeps each name paired with its ID.
    	Iterator venIter = tm.keySet().iterator();
    	Collection col = tm.values();
    	Iterator venIter2 = col.iterator();
    	StringBuilder builder = new StringBuilder("parent['VENDOR_LIST'] = new Object({");
    	while (venIter.hasNext()) {
    		String key = (String) venIter.next();
    		String value = (String) venIter2.next();
    		// Quotes, commas, hashes and ampersands in a name are replaced with HTML numeric
    		// entities before the name goes inside single quotes in the script.
    		if(key.indexOf("'")!=-1){
    			key = key.replaceAll("'", "&#39;");  
    		}
    		if(key.indexOf(",")!=-1){  
    			key = key.replaceAll(",", "&#44;");  
    		}
    		if(key.indexOf("#")!=-1){  
    			key = key.replaceAll("#", "&#35;");  
    		}
    		if(key.indexOf("&")!=-1){
    			key = key.replaceAll("&", "&#38;");  
    		}
    		
			builder.append(value);
			builder.append(":'");
			builder.append(key);
			builder.append("'");
			// A comma goes only between pairs, so the last pair has none before the closing "});".
			if (venIter.hasNext()) {
				builder.append(",");
			}
		}
		builder.append("});");
		return builder.toString();
    }
    
    /**
     * Returns a map from service name to the cost that this vendor charges for it, built from a
     * join of ServiceVendor to ServiceInfo on SERVICEINFOID.
     */
    private HashMap getAllVendorAssociatedServices(Long vendorId) throws Exception 
	{
		HashMap hashmap = new HashMap();
		Row row;
		String serviceName;
		Object serviceCost;
		Criteria cri = null;
		
		SelectQueryImpl sqImpl2 = new SelectQueryImpl(Table.getTable("ServiceVendor"));
		Join join1 = new Join("ServiceVendor", "ServiceInfo", new String[] {
				"SERVICEINFOID" }, new String[] { "SERVICEINFOID" },
				1);
		sqImpl2.addJoin(join1);
		sqImpl2.addSelectColumn(Column.getColumn("ServiceVendor","SERVICEVENDORID"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceVendor","SERVICEINFOID"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceVendor","SERVICECOST"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceInfo","SERVICEINFOID"));
		sqImpl2.addSelectColumn(Column.getColumn("ServiceInfo","SERVICENAME"));
		Criteria vendCrit = new Criteria(Column.getColumn(
				"ServiceVendor", "VENDORID"), vendorId,
				0);
		sqImpl2.setCriteria(vendCrit);
		DataObject venDO = DataAccessUtil.getInstance().get(sqImpl2);		
		if (venDO.containsTable("ServiceInfo")) 
		{
			Iterator rows = venDO.getRows("ServiceInfo");
			while (rows.hasNext()) 
			{
				row = (Row) rows.next();
				serviceName = (String) row.get("SERVICENAME");
				Criteria criteria = new Criteria(Column.getColumn(
						"ServiceVendor", "SERVICEINFOID"), row
						.get("SERVICEINFOID"), 0);
				// Each ServiceInfo row is matched back to its ServiceVendor row by SERVICEINFOID
				// to read the cost; a later service with the same name overwrites the earlier one.
				row = venDO.getRow("ServiceVendor", criteria);
				serviceCost = row.get("SERVICECOST");
				hashmap.put(serviceName, serviceCost);
			}
		}
		return hashmap;
	}
     
    /**
     * Returns null when vendorId is null; otherwise vendorId must parse as a long.
     */
    public JSONObject getProductEstimatedCost(String vendorId, String[] productName) throws Exception {
    	if(vendorId != null){
    
    		JSONObject productCostData = new JSONObject();
  
    		Iterator componentKeys;
    		HashMap hash = getAllComponents(Long.valueOf(vendorId), null);
    		componentKeys =hash.keySet().iterator();
    		while(componentKeys.hasNext())
    		{
    			Object temp = componentKeys.next();
    			ItemList list = (ItemList) hash.get(temp);
    			// Names are matched case-insensitively, but the key stored is the caller's
    			// spelling; a zero price is left out, so that product gets no entry.
    			for(int i=0;i<productName.length;i++){
    				if(list.NAME.equalsIgnoreCase(productName[i]) && (new Double(list.PRICE)) != 0){
    					productCostData.put(productName[i], format(new Double(list.PRICE),2,2));
    				}
    			}
    		}
    		// Services are processed after components, so a service with the same name as a
    		// component replaces the component's price in the result.
    		HashMap serviceMap = getAllVendorAssociatedServices(Long.valueOf(vendorId));
    		Set set = serviceMap.entrySet();
    		Iterator it = set.iterator();
    		while(it.hasNext())
    		{
    			Map.Entry entry = (Map.Entry)it.next();
    			for(int i=0;i<productName.length;i++){
    				if(((String) entry.getKey()).equalsIgnoreCase(productName[i]) && ((Double)entry.getValue()) != 0){
    					productCostData.put(productName[i], format((Double)entry.getValue(),2,2));
    				}
    			}
    		}
    		return productCostData;
    	}
    	
    	return null;
    }
	
	 
	


	/**
	 * Builds a map from approver display name to comment for a PO. ApprovalHistory rows for the PO
	 * whose status matches the "Approved" status id are read first. POHistory entries whose
	 * STATUSID diff recorded "Approved" then fill in only names not yet present, so for anyone in
	 * both, the approval-history comment wins.
	 */
	public Hashtable getPOApprovalDetails(Long poID) throws Exception {
		Hashtable details = new Hashtable();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		Join join11 = new Join("PurchaseOrder", "Purchase_ApprovalLevel", new String[] { "PURCHASEORDERID" },
				new String[] { "EntityID" }, 1);
		sql.addJoin(join11);
		Join join12 = new Join("Purchase_ApprovalLevel", "ApprovalHistory", new String[] { "LevelID" },
				new String[] { "APPROVAL_LEVEL_ID" }, 2);
		sql.addJoin(join12);
		Criteria cc1 = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0);
		Criteria cc2 = new Criteria(Column.getColumn("ApprovalHistory", "APPROVALID"), null, 1);
		cc1 = cc1.and(cc2);
		// The status id is looked up by name through getNewPOApprovalStatusID rather than being a
		// fixed number.
		Criteria cc3 = new Criteria(Column.getColumn("ApprovalHistory", "STATUSID"),
				new POUtil().getNewPOApprovalStatusID("Approved"), 0);
		cc1 = cc1.and(cc3);
		sql.setCriteria(cc1);
		sql.addSortColumn(new SortColumn(Column.getColumn("ApprovalHistory", "ACTION_DATE"), false));
		sql.addSelectColumn(Column.getColumn("ApprovalHistory", "*"));
		sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		DataObject dObj1 = DataAccessUtil.getInstance().get(sql);

		if (dObj1.containsTable("ApprovalHistory")) {
			Iterator it;
			Row poHistRow = null;
			it = dObj1.getRows("ApprovalHistory");
			while (it.hasNext()) {
				poHistRow = (Row) it.next();
				// Keys are names from getRequesterName, not user ids, so two approvers resolving
				// to the same name share one entry and the later put replaces the earlier comment.
				details.put(getRequesterName((Long) poHistRow.get("APPROVEDBY")), (String) poHistRow.get("COMMENTS"));
			}
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
		String[] column4 = new String[] { "PURCHASEORDERID" };
		Join join3 = new Join("PurchaseOrder", "POHistory", column4, column4, 1);
		sq.addJoin(join3);

		String[] column1 = new String[] { "HISTORYID" };
		Join join1 = new Join("POHistory", "POHistoryDiff", column1, column1, 2);
		sq.addJoin(join1);

		Criteria c = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poID, 0);
		// Only history entries whose column diff set STATUSID to the literal text "Approved"
		// count; this query matches stored value text, while the first query matches a status id.
		Criteria c1 = new Criteria(Column.getColumn("POHistoryDiff", "COLUMNNAME"), "STATUSID", 0);
		c = c.and(c1);
		Criteria c2 = new Criteria(Column.getColumn("POHistoryDiff", "CURRENT_VALUE"), "Approved", 0);
		c = c.and(c2);

		sq.setCriteria(c);
		sq.addSortColumn(new SortColumn(Column.getColumn("POHistory", "OPERATIONTIME"), false));
		sq.addSelectColumn(Column.getColumn("POHistory", "*"));
		sq.addSelectColumn(Column.getColumn("POHistoryDiff", "*"));
		sq.addSelectColumn(Column.getColumn("PurchaseOrder", "*"));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);

		if (dObj.containsTable("POHistory")) {
			Iterator it;
			Row poHistRow = null;
			it = dObj.getRows("POHistory");
			while (it.hasNext()) {
				poHistRow = (Row) it.next();
				Long ownerId = (Long) poHistRow.get("OPERATIONOWNERID");
				// The containsKey check keeps comments already taken from ApprovalHistory; a name
				// seen in several POHistory rows keeps the first one iterated.
				if (details != null && !details.containsKey(getRequesterName(ownerId))) {
					details.put(getRequesterName(ownerId), (String) poHistRow.get("COMMENTS"));
				}
			}
		}
		return details;
	}

	/**
	 * Returns the DISPLAYLOGOINPO flag of the first SDOrgDetail row, caching it under
	 * PO_CUSTOM_LOGO with SDOrgDetail as the table list passed to the cache.
	 */
	public boolean hasCustomLogo() throws Exception {
		List tableNames = new ArrayList(1);
		tableNames.add("SDOrgDetail");
		Boolean hasLogo = (Boolean) CacheManager.getCacheRepository().getFromCache("PO_CUSTOM_LOGO", tableNames, true);
		// On a cache miss the table is queried and the result stored, even when no row exists and
		// the value stays null.
		if (hasLogo == null) {
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SDOrgDetail"));
			sq.addSelectColumn(Column.getColumn("SDOrgDetail", "*"));
			DataObject purConDO = DataAccessUtil.getInstance().get(sq);
			Iterator it = purConDO.getRows("SDOrgDetail");
			if (it.hasNext()) {
				Row row = (Row) it.next();
				hasLogo = (Boolean) row.get("DISPLAYLOGOINPO");
			}
			CacheManager.getCacheRepository().addToCache("PO_CUSTOM_LOGO", hasLogo, tableNames);
		}
		return hasLogo;
	}

	/**
	 * Reads the CANOWNERAPPROVE column of PurchaseConfigValue with no criteria and unboxes it to a
	 * primitive boolean.
	 */
	public boolean canOwnerApprove() throws Exception {
		return ((Boolean) DBUtilities.getInstance().getResultObject("PurchaseConfigValue", null, "CANOWNERAPPROVE"))
				.booleanValue();
	}

	/**
	 * Builds ItemList entries keyed by resource id for each conflict record of the PO. The
	 * received workstation supplies the resource name, service tag, component name and part
	 * number, and the scanned workstation id supplies scannedWsName. When callFrom is "actionTab"
	 * the map goes on to getWorkstationInPO, which adds the PO's other workstations; any other
	 * value returns the conflict entries alone.
	 */
	public Hashtable getReconcileWSOfPO(Long poId, String callFrom) throws Exception {
		Hashtable wsIDs = null;
		Hashtable wsIDsHT = new Hashtable();
		SelectQuery sq = new SelectQueryImpl(Table.getTable("POConflictWS"));
		String[] columns1 = new String[] { "RECEIVEDWSID" };
		String[] columns2 = new String[] { "WORKSTATIONID" };
		String[] columns3 = new String[] { "RESOURCEID" };
		String[] columns4 = new String[] { "COMPONENTID" };

		// RECEIVEDWSID is joined both to SystemInfo for the service tag and to Resources for the
		// name and component, so one received workstation id is looked up in both tables.
		sq.addJoin(new Join("POConflictWS", "SystemInfo", columns1, columns2, 1));
		sq.addJoin(new Join("POConflictWS", "Resources", columns1, columns3, 1));
		sq.addJoin(new Join("Resources", "ComponentDefinition", columns4, columns4, 1));

		sq.addSelectColumn(Column.getColumn("POConflictWS", "*"));
		sq.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
		sq.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sq.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTNAME"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "PARTNO"));

		Criteria crit = new Criteria(Column.getColumn("POConflictWS", "PURCHASEORDERID"), poId, 0);
		sq.setCriteria(crit);
		DataObject poConflictDO = DataAccessUtil.getInstance().get(sq);
		if (poConflictDO.containsTable("POConflictWS")) {
			Iterator poConfIt = poConflictDO.getRows("POConflictWS");
			while (poConfIt.hasNext()) {
				Row poConfRow = (Row) poConfIt.next();
				Long poConfId = (Long) poConfRow.get("POCONFLICTID");
				Long receWSId = (Long) poConfRow.get("RECEIVEDWSID");
				Long scanWSId = (Long) poConfRow.get("SCANNEDWSID");
				String serTag = null;
				Iterator sysDataObj = poConflictDO.getRows("SystemInfo",
						new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), receWSId, 0));
				// If several SystemInfo rows match, the loop leaves the last one's service tag.
				while (sysDataObj.hasNext()) {
					Row sysRow = (Row) sysDataObj.next();
					serTag = (String) sysRow.get("SERVICETAG");
				}
				Iterator resourcesIt = poConflictDO.getRows("Resources",
						new Criteria(Column.getColumn("Resources", "RESOURCEID"), receWSId, 0));
				while (resourcesIt.hasNext()) {
					Row rRow = (Row) resourcesIt.next();
					Long rID = (Long) rRow.get("RESOURCEID");
					String name = (String) rRow.get("RESOURCENAME");
					Long compId = (Long) rRow.get("COMPONENTID");
					String partno = null;
					String componentName = null;
					Iterator compDataIt = poConflictDO.getRows("ComponentDefinition", new Criteria(
							Column.getColumn("ComponentDefinition", "COMPONENTID"), compId, 0));
					while (compDataIt.hasNext()) {
						Row compRow = (Row) compDataIt.next();
						partno = (String) compRow.get("PARTNO");
						componentName = (String) compRow.get("COMPONENTNAME");
					}
					ItemList il = new ItemList();
					il.receiveWsName = name;
					il.componentName = componentName;
					// A missing or empty part number is shown as "-".
					if (partno == null || "".equals(partno)) {
						partno = "-";
					}
					il.partno = partno;
					il.serviceTag = serTag;
					il.scannedWsName = AssetUtil.getInstance().getWorkstationName(scanWSId);
					// Each resource id gets one entry; a second conflict row for the same received
					// workstation replaces the earlier entry.
					wsIDsHT.put(rID, il);
				}
			}
		}
		if ("actionTab".equals(callFrom)) {
			wsIDs = getWorkstationInPO(poId, wsIDsHT);
		} else {
			wsIDs = wsIDsHT;
		}
		return wsIDs;
	}

	/**
	 * Adds to wsIDsHT an ItemList for every resource received under the PO's items whose component
	 * type matches the Workstation or Server name and whose resource name fits a pattern built
	 * from the PO's custom id. Entries already in the map, such as those from conflict records,
	 * are kept, so their service tag and scanned name are not blanked. The map passed in is the
	 * one returned.
	 */
	public Hashtable getWorkstationInPO(Long poId, Hashtable wsIDsHT) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));
		String[] columns1 = new String[] { "PURCHASEORDERITEMID" };
		String[] columns2 = new String[] { "PURCHASELOTID" };
		String[] columns3 = new String[] { "COMPONENTID" };
		String[] columns4 = new String[] { "COMPONENTTYPEID" };

		sq.addJoin(new Join("PurchaseOrderItem", "PurchaseLot", columns1, columns1, 1));
		sq.addJoin(new Join("PurchaseLot", "Resources", columns2, columns2, 1));
		sq.addJoin(new Join("PurchaseOrderItem", "ComponentDefinition", columns3, columns3, 1));
		sq.addJoin(new Join("ComponentDefinition", "ComponentType", columns4, columns4, 1));

		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		sq.addSelectColumn(Column.getColumn("PurchaseLot", "*"));
		sq.addSelectColumn(Column.getColumn("PurchaseOrderItem", "*"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("ComponentType", "*"));

		// The resource-name filter uses the custom PO id from getPOCustomID rather than the
		// numeric key; for custom id X the pattern is "*- PO# X*".
		String poCustomID = getPOCustomID(poId.toString());
		Criteria crit = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), "*- PO# " + poCustomID + "*",
				2);
		crit = crit.and(
				new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, 0));
		// Both component type names pass through getEditedProductType rather than being fixed
		// literals.
		crit = crit.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),
				AssetUtil.getInstance().getEditedProductType("Workstation"), 0).or(
						new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"),
								AssetUtil.getInstance().getEditedProductType("Server"), 0)));
		sq.setCriteria(crit);
		DataObject poItemDataObj = DataAccessUtil.getInstance().get(sq);
		if (poItemDataObj.containsTable("PurchaseOrderItem")) {
			Iterator poItemIt = poItemDataObj.getRows("PurchaseOrderItem");
			while (poItemIt.hasNext()) {
				Row poItemRow = (Row) poItemIt.next();
				Long compId = (Long) poItemRow.get("COMPONENTID");
				Long poItemId = (Long) poItemRow.get("PURCHASEORDERITEMID");
				String partno = null;
				String componentName = null;
				Iterator compDataObj = poItemDataObj.getRows("ComponentDefinition",
						new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), compId, 0));
				while (compDataObj.hasNext()) {
					Row compRow = (Row) compDataObj.next();
					partno = (String) compRow.get("PARTNO");
					componentName = (String) compRow.get("COMPONENTNAME");
				}
				// Resources are reached through the lots of each item, so one item with two lots
				// yields the resources of both lots.
				Iterator poLotIt = poItemDataObj.getRows("PurchaseLot",
						new Criteria(Column.getColumn("PurchaseLot", "PURCHASEORDERITEMID"), poItemId, 0));
				while (poLotIt.hasNext()) {
					Row poLotRow = (Row) poLotIt.next();
					Long poLotID = (Long) poLotRow.get("PURCHASELOTID");
					Iterator resourcesIt = poItemDataObj.getRows("Resources",
							new Criteria(Column.getColumn("Resources", "PURCHASELOTID"), poLotID, 0));
					while (resourcesIt.hasNext()) {
						Row rRow = (Row) resourcesIt.next();
						Long rID = (Long) rRow.get("RESOURCEID");
						String name = (String) rRow.get("RESOURCENAME");
						// A resource is kept when getSerTagForWSName finds no service tag in its
						// name, or finds one that isValidServiceTag accepts; names carrying a
						// rejected tag are left out.
						String s_Tag = getSerTagForWSName(name);
						if (s_Tag == null || AssetUtil.getInstance().isValidServiceTag(s_Tag)) {
							ItemList il = new ItemList();
							il.receiveWsName = name;
							il.componentName = componentName;
							// Once replaced, partno stays "-" for the remaining resources of the
							// same item.
							if (partno == null || "".equals(partno)) {
								partno = "-";
							}
							il.partno = partno;
							// Service tag and scanned name are blank for these entries, which is
							// how they differ from conflict entries.
							il.serviceTag = "";
							il.scannedWsName = "";
							if (wsIDsHT == null || !wsIDsHT.containsKey(rID)) {
								wsIDsHT.put(rID, il);
							}
						}
					}
				}
			}
		}
		return wsIDsHT;
	}

	/**
	 * Returns the CEILINGLIMIT of the first POApproverDetails row for the approver. It returns -1
	 * when there is no row or when any exception occurs; in that case the stack trace is printed
	 * and the exception is not rethrown.
	 */
	public static Double getApproverCostLimit(Long approverId) throws Exception {
		Double costLimit = new Double(-1);
		try {
			SelectQuery sq = null;
			sq = new SelectQueryImpl(Table.getTable("POApproverDetails"));
			sq.addSelectColumn(Column.getColumn("POApproverDetails", "*"));
			Criteria c = new Criteria(Column.getColumn("POApproverDetails", "APPROVER"), approverId, 0);
			sq.setCriteria(c);
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			if (dObj.containsTable("POApproverDetails")) {
				Row row = dObj.getFirstRow("POApproverDetails");
				costLimit = (Double) row.get("CEILINGLIMIT");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return costLimit;
	}

	/**
	 * Creates the invoice for a PO and its payment notification in two adds. The
	 * POPaymentNotification row, with any escalation rows, is added first, and then the
	 * InvoiceDetails row that refers to it.
	 */
	public void addInvoiceDetails(HttpServletRequest request, String poID, String invoiceID, String receivedDate,
			String comments, String isNotify, String[] notifyList, String notifyDays, String paymentDueDate)
			throws Exception {
		DataObject invDobj = ResourcesUtil.getInstance().constructDataObject();
		Row invRow = new Row("InvoiceDetails");
		invRow.set("INVOICEID", invoiceID);
		invRow.set("COMMENTS", comments);
		invRow.set("PURCHASEORDERID", Long.valueOf(poID));
		long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		// A blank or null date leaves DATERECEIVED unset. Otherwise the yyyy-MM-dd text is parsed
		// in the JVM default time zone and stored as epoch milliseconds, and a malformed date
		// throws ParseException before anything is added.
		if (receivedDate != null && !receivedDate.trim().equals("")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(receivedDate);
			invRow.set("DATERECEIVED", Long.valueOf(date.getTime()));
		}
		Row poPaymentNotifyRow = new Row("POPaymentNotification");
		poPaymentNotifyRow.set("PURCHASEORDERID", new Long(poID));
		poPaymentNotifyRow.set("OPERATIONOWNERID", Long.valueOf(userID));
		// AMOUNTDUE is the PO total from getPOTotalPrice at the time the invoice is added.
		poPaymentNotifyRow.set("AMOUNTDUE", new Double(getPOTotalPrice(poID)));
		if (paymentDueDate != null && !paymentDueDate.trim().equals("")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(paymentDueDate);
			poPaymentNotifyRow.set("PAYMENTDUEDATE", Long.valueOf(date.getTime()));
		}
		DataObject notifyDO = ResourcesUtil.getInstance().constructDataObject();
		// Notification is on only for the exact value "on". In that case notifyList must be
		// non-null, and every entry must parse as a long user id, or NumberFormatException stops
		// the method before anything is added.
		if (isNotify != null && isNotify.equals("on")) {
			if (notifyDays != null) {
				long escalateBefore = getNotifyDaysinLong(notifyDays);
				poPaymentNotifyRow.set("ESCALATEBEFORE", Long.valueOf(escalateBefore));
			}
			// A new EscalateToMediator row is added first and its ESCALATETOID read back. That
			// same value is written into the notification and into every EscalateToN row, which is
			// what groups the notified users.
			Row escMediatorRow = new Row("EscalateToMediator");
			notifyDO.addRow(escMediatorRow);
			poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
			for (int i = 0; i < notifyList.length; i++) {
				Row escalateToNRow = new Row("EscalateToN");
				escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
				escalateToNRow.set("USERID", Long.valueOf(Long.parseLong(notifyList[i])));
				notifyDO.addRow(escalateToNRow);
			}
			poPaymentNotifyRow.set("ISESCALATED", Boolean.valueOf(true));
		}
		notifyDO.addRow(poPaymentNotifyRow);
		notifyDO = ResourcesUtil.getInstance().add(notifyDO);
		// POPAYMENTNOTIFYID is read from the notification row only after notifyDO has been added,
		// and the invoice row takes that value as its link to the notification.
		invRow.set("POPAYMENTNOTIFYID", poPaymentNotifyRow.get("POPAYMENTNOTIFYID"));
		invDobj.addRow(invRow);
		invDobj = ResourcesUtil.getInstance().add(invDobj);
	}

	/**
	 * Loads the invoice by INVOICEDETAILSID through getInvoiceSelectQuery, edits its
	 * InvoiceDetails row and first POPaymentNotification row in one data object, then writes
	 * everything with a single update.
	 */
	public void updateInvoiceDetails(String poID, String invoiceID, String invoiceDetailsID, String receivedDate,
			String comments, String isNotify, String[] notifyList, String notifyDays, String paymentDueDate)
			throws Exception {
		Criteria cri = new Criteria(Column.getColumn("InvoiceDetails", "INVOICEDETAILSID"), invoiceDetailsID,
				0);
		SelectQueryImpl sq = getInvoiceSelectQuery(cri);
		DataObject invDob = DataAccessUtil.getInstance().get(sq);
		Row invRow = invDob.getFirstRow("InvoiceDetails");
		invRow.set("INVOICEID", invoiceID);
		invRow.set("COMMENTS", comments);
		// As in addInvoiceDetails, blank dates leave the stored values unchanged rather than
		// clearing them.
		if (receivedDate != null && !receivedDate.trim().equals("")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(receivedDate);
			invRow.set("DATERECEIVED", Long.valueOf(date.getTime()));
		}
		Row poPaymentNotifyRow = invDob.getFirstRow("POPaymentNotification");
		if (paymentDueDate != null && !paymentDueDate.trim().equals("")) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(paymentDueDate);
			poPaymentNotifyRow.set("PAYMENTDUEDATE", Long.valueOf(date.getTime()));
		}
		if (isNotify != null && isNotify.equals("on")) {
			if (notifyDays != null) {
				long escalateBefore = getNotifyDaysinLong(notifyDays);
				poPaymentNotifyRow.set("ESCALATEBEFORE", Long.valueOf(escalateBefore));
			}
			// An existing ESCALATETOID means the group already exists, so its EscalateToN rows are
			// deleted and rebuilt from notifyList, and the list replaces the earlier recipients.
			// Without one, a new mediator row supplies the id as in addInvoiceDetails.
			Long escalateToID = (Long) poPaymentNotifyRow.get("ESCALATETOID");
			Row escMediatorRow = null;
			if (escalateToID == null) {
				escMediatorRow = new Row("EscalateToMediator");
				invDob.addRow(escMediatorRow);
			} else {
				invDob.deleteRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),
						escalateToID, 0));
			}
			for (int i = 0; i < notifyList.length; i++) {
				Row escalateToNRow = new Row("EscalateToN");
				if (escalateToID == null) {
					escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
				} else {
					escalateToNRow.set("ESCALATETOID", escalateToID);
				}
				escalateToNRow.set("USERID", Long.valueOf(Long.parseLong(notifyList[i])));
				invDob.addRow(escalateToNRow);
			}
			if (escalateToID == null) {
				poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
			}
			poPaymentNotifyRow.set("ISESCALATED", Boolean.valueOf(true));
		} else {
			poPaymentNotifyRow.set("ISESCALATED", Boolean.valueOf(false));
		}
		// Both edited rows are marked updated before the single update call, which also carries
		// any added or deleted escalation rows.
		invDob.updateRow(invRow);
		invDob.updateRow(poPaymentNotifyRow);
		ResourcesUtil.getInstance().update(invDob);
	}

/**
 * Holds no fields, so every call builds its own queries and rows and instances can be used
 * interchangeably.
 */


	// Converts a number of days into seconds
	private long getNotifyDaysinLong(String notifyBefore){
		// Null or empty input yields 0, which means no lead time; non-numeric text makes new Long
		// throw NumberFormatException. Example: "3" becomes 3*24*60*60 = 259200.
		long escalateBefore = 0;
		if(notifyBefore!=null && !notifyBefore.equals("")){
			Long days = new Long (notifyBefore);
			escalateBefore = new Long(days.longValue()*24*60*60);
		}

		return escalateBefore;
	}

	/**
	 * Inserts a new payment for a purchase order together with its notification row, all inside
	 * one user transaction begun and committed here. amountPaid and paymentExchangeRate must be
	 * numeric strings, and both dates must use yyyy-MM-dd, or the call throws before the commit.
	 */
	public void addPaymentDetails(HttpServletRequest request , String poID,String paymentDate,String comments,String amountPaid,String paymentExchangeRate,String totalPrice,String[] notifyUsers,String notifyDays,String paymentDueDate,String notifyPOPaymnt) throws Exception
	{
		double dueAmount =0.0;
		boolean isDue = false;
		// Seconds are computed up front, but they are only stored when notifyPOPaymnt is "on".
		long escalateBefore = getNotifyDaysinLong(notifyDays);
		// The logged-in user becomes OPERATIONOWNERID on the notification, which the query
		// builders join to AaaLogin.
		long userID=(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
		// Compute the amount still due
		if(amountPaid!=null && totalPrice!=null)
		{
			double amntPaidD = Double.parseDouble(amountPaid);
			double totalPriceD = Double.parseDouble(totalPrice);

			// If the amount paid covers the total, dueAmount stays 0.0. Example: total "100" and
			// paid "40" gives 60 due, passed through DoubleFormat.formatD with arguments 2,2.
			if(amntPaidD < totalPriceD)
			{
				dueAmount=new DoubleFormat().formatD((totalPriceD-amntPaidD),2,2);
				isDue = true;
			}

		}

		/*
    			this transaction will hold the payment notification data ,the paymnt details data
		 */

		ResourcesUtil.getInstance().getUserTransaction().begin();
		// A single DataObject collects every new row so that one add call inserts them together.
		DataObject paymntDO = ResourcesUtil.getInstance().constructDataObject();
		Row payRow = new Row("PaymentDetails");
		payRow.set("COMMENTS",comments);
		payRow.set("PURCHASEORDERID",new Long(poID));
		payRow.set("AMOUNTPAID",ServiceDeskUtil.getDouble2Dec(new Double(amountPaid)));
		payRow.set("EXCHANGERATE",new Double(paymentExchangeRate));

		// The date is parsed in the JVM's default time zone and stored as epoch milliseconds for
		// midnight of that day; a blank date leaves PAYMENTDATE unset.
		if( paymentDate != null && !paymentDate.trim().equals("") )	{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(paymentDate);
			payRow.set("PAYMENTDATE",Long.valueOf(date.getTime()));
		}

		// The notification row carries the balance, the owner and the optional due date, and
		// PaymentDetails points to it.
		Row poPaymentNotifyRow = new Row("POPaymentNotification");
		poPaymentNotifyRow.set("PURCHASEORDERID",new Long(poID));
		poPaymentNotifyRow.set("AMOUNTDUE",Double.valueOf(dueAmount));
		poPaymentNotifyRow.set("OPERATIONOWNERID",Long.valueOf(userID));

		if(paymentDueDate != null &&  !paymentDueDate.trim().equals("")){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(paymentDueDate);
			poPaymentNotifyRow.set("PAYMENTDUEDATE",Long.valueOf(date.getTime()));
		}

		// Only the exact string "on" enables notification; any other value leaves ESCALATEBEFORE,
		// ESCALATETOID and ISESCALATED unset on the new row.
		if(notifyPOPaymnt!=null && notifyPOPaymnt.equals("on")){
			Row escMediatorRow = new Row("EscalateToMediator");
			paymntDO.addRow(escMediatorRow);
			poPaymentNotifyRow.set("ESCALATEBEFORE", Long.valueOf(escalateBefore));
			// The ESCALATETOID held by the new mediator row is copied here and into every
			// EscalateToN row, so all of them refer to the same mediator record when the
			// DataObject is added.
			poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));

			// Each notifyUsers entry must parse as a long user ID, and one EscalateToN row is
			// added for every entry.
			for(int i=0;i<notifyUsers.length;i++)
			{
				Row escalateToNRow = new Row("EscalateToN");
				escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
				escalateToNRow.set("USERID",Long.valueOf(Long.parseLong(notifyUsers[i])));
				paymntDO.addRow(escalateToNRow);
			}
			poPaymentNotifyRow.set("ISESCALATED", Boolean.TRUE);
		}
		// The link is copied before both rows are added, so the payment references the
		// notification inserted in the same call.
		payRow.set("POPAYMENTNOTIFYID", poPaymentNotifyRow.get("POPAYMENTNOTIFYID"));
		paymntDO.addRow(payRow);
		paymntDO.addRow(poPaymentNotifyRow);
		// The DataObject returned by add replaces the local one.
		paymntDO = ResourcesUtil.getInstance().add(paymntDO);

		//		modifying the resource cost with respect to current exchange rate	
		updateResourceCostWithCurrentExchangeRate(Long.valueOf(poID),null,false);
		ResourcesUtil.getInstance().getUserTransaction().commit();
	}


	/**
	 * Rewrites an existing payment and its notification, found by both poID and paymentDetailsID,
	 * inside one user transaction. The balance is recomputed from the given amounts, and the
	 * notify-user list replaces any previous list.
	 */
	public void updatePaymentDetails(String poID ,String paymentDetailsID,String paymentDate,String comments,String amountPaid,String totalPrice,String[] notifyList,String notifyDays,String paymentDueDate,String notifyPOPaymnt,String paymentExchangeRate) throws Exception{

		// Both criteria must match, so a paymentDetailsID that belongs to another purchase order
		// is not loaded.
		Criteria cri = new Criteria(Column.getColumn("PaymentDetails","PURCHASEORDERID"),poID,0);
		Criteria cri1 = new Criteria(Column.getColumn("PaymentDetails","PAYMENTDETAILSID"),paymentDetailsID,0);
		cri = cri.and(cri1);
		ResourcesUtil.getInstance().getUserTransaction().begin();
		//to get the data object of the paymnt details and other joined tables' data.
		SelectQueryImpl sq = this.getPOPaymentSelectQuery(cri);
		// Loads the payment with its notification, mediator, EscalateToN and AaaLogin rows through
		// the shared join, so the rows changed below come from one DataObject.
		DataObject paymntUpdDo = DataAccessUtil.getInstance().get(sq);

		double dueAmount =0.0;
		boolean isDue = false;

		//retrieving the Row for the PaymentDetails to update the data
		Row payRow = paymntUpdDo.getFirstRow("PaymentDetails");
		payRow.set("COMMENTS",comments);

		// Compute the amount still due
		if(amountPaid!=null && totalPrice!=null)
		{
			double amntPaidD = Double.parseDouble(amountPaid);
			double totalPriceD = Double.parseDouble(totalPrice);
			// As in addPaymentDetails, a payment that covers the total resets AMOUNTDUE to 0.0
			// rather than leaving the old value.
			if(amntPaidD < totalPriceD)
			{

				dueAmount=new DoubleFormat().formatD((totalPriceD-amntPaidD),2,2);
				isDue = true;
			}

		}

		payRow.set("AMOUNTPAID",ServiceDeskUtil.getDouble2Dec(new Double(amountPaid)));
		payRow.set("EXCHANGERATE",new Double(paymentExchangeRate));
		if( paymentDate != null && !paymentDate.trim().equals("") )	{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(paymentDate);
			payRow.set("PAYMENTDATE",Long.valueOf(date.getTime()));
		}

		// Comments, amount, rate and payment date are set on payRow first; the due date below
		// changes only when a non-blank value is supplied.
		Row poPaymentNotifyRow = paymntUpdDo.getFirstRow("POPaymentNotification");
		poPaymentNotifyRow.set("AMOUNTDUE",Double.valueOf(dueAmount));
		if(paymentDueDate != null  &&  ! paymentDueDate.trim().equals("")){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(paymentDueDate);
			poPaymentNotifyRow.set("PAYMENTDUEDATE",Long.valueOf(date.getTime()));
		}

		// If the notification is present then ESCALATEBEFORE+ESCALATOTOID+EscalateToN entry information is saved
		if(notifyPOPaymnt!=null && notifyPOPaymnt.equals("on")){
			// A null notifyDays keeps the stored ESCALATEBEFORE, while an empty string resets it
			// to 0 seconds.
			if(notifyDays != null) {
				long escalateBefore = getNotifyDaysinLong(notifyDays);

				poPaymentNotifyRow.set("ESCALATEBEFORE", Long.valueOf(escalateBefore));
			}

			Long escalateToID = (Long)poPaymentNotifyRow.get("ESCALATETOID");
			Row escMediatorRow = null;
			// With no earlier mediator a new one is created; otherwise its existing EscalateToN
			// rows are deleted, so the loop below replaces the whole user list instead of
			// appending to it.
			if(escalateToID == null){
				escMediatorRow = new Row("EscalateToMediator");
				paymntUpdDo.addRow(escMediatorRow);
			} else{
				Criteria cri2 = new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),escalateToID,0);
				paymntUpdDo.deleteRows("EscalateToN",cri2);
			}

			for(int i=0;i<notifyList.length;i++){
				Row escalateToNRow = new Row("EscalateToN");

				// New rows use the new mediator's ID when there was none, or else the existing ID,
				// so every user row hangs off the same mediator.
				if(escalateToID == null){
					escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
				} else{
					escalateToNRow.set("ESCALATETOID", escalateToID);
				}

				escalateToNRow.set("USERID",Long.valueOf(Long.parseLong(notifyList[i])));
				paymntUpdDo.addRow(escalateToNRow);
			}
			if(escalateToID == null){
				poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
			}
			poPaymentNotifyRow.set("ISESCALATED", Boolean.valueOf(true));

		} else{
			// Turning notification off only clears the flag; the mediator, the EscalateToN rows
			// and ESCALATEBEFORE are kept.
			poPaymentNotifyRow.set("ISESCALATED", Boolean.valueOf(false));
		}

		// Both changed rows are marked for update before the single update call writes the
		// DataObject, including the deletions and additions above.
		paymntUpdDo.updateRow(payRow);
		paymntUpdDo.updateRow(poPaymentNotifyRow);
		ResourcesUtil.getInstance().update(paymntUpdDo);
		updateResourceCostWithCurrentExchangeRate(Long.valueOf(poID),null,false);

		ResourcesUtil.getInstance().getUserTransaction().commit();
	}


	/**
	 * Returns the POCUSTOMID of the purchase order, or "" when no row matches or the lookup
	 * throws, since the exception is only printed.
	 */
	public String getPOCustomID(String poID){
		String poCustomID = "";
		try{

			SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
			sql.addSelectColumn(Column.getColumn("PurchaseOrder","PURCHASEORDERID"));
			sql.addSelectColumn(Column.getColumn("PurchaseOrder","POCUSTOMID"));
			Criteria cri1 = new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),poID,0);
			sql.setCriteria(cri1);
			DataObject poDO = DataAccessUtil.getInstance().get(sql);
			if(poDO.containsTable("PurchaseOrder")){
				Row  porow = poDO.getFirstRow("PurchaseOrder");
				poCustomID = porow.get("POCUSTOMID").toString();
			}

		} catch(Exception ex){
			ex.printStackTrace();
		}
		return poCustomID;
	}

	/**
	 * Reads TOTALPRICE of the first POVendorCurrency row for the order as a string; returns ""
	 * when none exists or the query fails, so callers must handle a non-numeric result.
	 */
	public String getPOTotalPrice(String poID){
		String totalPrice = "";
		try{

			SelectQuery sql = new SelectQueryImpl(Table.getTable("POVendorCurrency"));
			sql.addSelectColumn(Column.getColumn("POVendorCurrency","PURCHASEORDERID"));
			sql.addSelectColumn(Column.getColumn("POVendorCurrency","TOTALPRICE"));
			Criteria cri1 = new Criteria(Column.getColumn("POVendorCurrency","PURCHASEORDERID"),poID,0);
			sql.setCriteria(cri1);
			DataObject poDO = DataAccessUtil.getInstance().get(sql);
			if(poDO.containsTable("POVendorCurrency")){
				Row  porow = poDO.getFirstRow("POVendorCurrency");
				totalPrice = porow.get("TOTALPRICE").toString();
			}

		} catch(Exception ex){
			System.out.println("Exception while trying to get the Total price for a POID"+poID);
			ex.printStackTrace();
		}
		return totalPrice;
	}

	// Builds the query that reads invoice details with their payment notification data
	public SelectQueryImpl getInvoiceSelectQuery(Criteria criteria){
		// Starts from InvoiceDetails, so the DataObject holds the invoice plus its notification,
		// mediator, user list and owner login rows.
		SelectQueryImpl sq = new SelectQueryImpl( Table.getTable("InvoiceDetails"));
		String [] joinCol11 = {"POPAYMENTNOTIFYID"};
		String [] joinCol12 = {"POPAYMENTNOTIFYID"};
		// This first join passes type 2 while the three joins that follow pass 1.
		Join join = new Join("InvoiceDetails","POPaymentNotification",joinCol11,joinCol12,2);
		sq.addJoin(join);

		String [] joinCol21 = {"ESCALATETOID"};
		String [] joinCol22 = {"ESCALATETOID"};
		Join join2 = new Join("POPaymentNotification","EscalateToMediator",joinCol21,joinCol22,1);
		sq.addJoin(join2);

		String [] joinCol32 = {"ESCALATETOID"};
		// joinCol22 is reused as the EscalateToMediator side; it holds the same ESCALATETOID name
		// as joinCol32.
		Join join3 = new Join("EscalateToMediator","EscalateToN",joinCol22,joinCol32,1);
		sq.addJoin(join3);

		String [] joinCol41 = {"OPERATIONOWNERID"};
		String [] joinCol42 = {"USER_ID"};
		Join join4 = new Join("POPaymentNotification","AaaLogin",joinCol41,joinCol42,1);
		sq.addJoin(join4);

		sq.addSelectColumn(Column.getColumn("InvoiceDetails", "*"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification", "*"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		sq.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
		sq.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		sq.setCriteria(criteria);
		return sq;
	}


	/**
	 * Flattens one invoice and its notification into a map keyed INVOICEDETAILSID, INVOICEID,
	 * DATERECEIVED, COMMENTS, POPAYNOTID, POID, ISESCALATED, AMOUNTDUE, PAYMNTDUEDATE,
	 * ESCALATEBEFORE and ESCALATEHASH. It returns an empty map when the ID matches nothing.
	 */
	public HashMap getInvoiceDetails(String invoiceDetailsID) throws Exception{
		ArrayList invList = new ArrayList();
		HashMap invHash = new HashMap();

		Criteria cri = new Criteria(Column.getColumn("InvoiceDetails","INVOICEDETAILSID"),invoiceDetailsID,0);
		SelectQueryImpl sq = getInvoiceSelectQuery(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		ContractUtil contractUtil=ContractUtil.getInstance();
		Hashtable hashEsca = new Hashtable();

		StringUtil sutil = new StringUtil();
		if(dob.containsTable("InvoiceDetails")){
			Row invoiceRows = dob.getFirstRow("InvoiceDetails");
			Long dateReceived = (Long)invoiceRows.get("DATERECEIVED");
			String invID = (String)invoiceRows.get("INVOICEID");
			String comments = (String)invoiceRows.get("COMMENTS");
			Long popayNotId = (Long)invoiceRows.get("POPAYMENTNOTIFYID");
			Long poID = (Long)invoiceRows.get("PURCHASEORDERID");
			String dateRec= "";
			if(dateReceived!=null){
				// Dates are formatted back as yyyy-MM-dd and left as "" when absent, so the result
				// can go straight into a form field.
				dateRec = new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateReceived.longValue()));
			}
			invHash.put("DATERECEIVED",dateRec);
			invHash.put("INVOICEID",invID);
			invHash.put("COMMENTS",comments);
			invHash.put("POPAYNOTID",popayNotId);
			invHash.put("POID",poID);
			invHash.put("INVOICEDETAILSID",invoiceRows.get("INVOICEDETAILSID").toString());

		}

		// Only the first notification row is read, because the query matches a single invoice.
		if(dob.containsTable("POPaymentNotification")){
			Row ponotifyRows = dob.getFirstRow("POPaymentNotification");
			boolean isEscalate = (Boolean)ponotifyRows.get("ISESCALATED");
			Long escalateBefore =(Long)ponotifyRows.get("ESCALATEBEFORE");
			Double amountDue =(Double)ponotifyRows.get("AMOUNTDUE");
			Long paymntDueDate =(Long)ponotifyRows.get("PAYMENTDUEDATE");
			String payDueDate= "";
			if(paymntDueDate!=null){
				payDueDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(paymntDueDate.longValue()));
			}

			if(escalateBefore!=null){
				// Converts stored seconds back to whole days by integer division, undoing
				// getNotifyDaysinLong: 259200 gives 3, and 100000 gives 1, the remainder being
				// dropped.
				escalateBefore = new Long(escalateBefore.longValue()/86400);
				invHash.put("ESCALATEBEFORE",escalateBefore);
			}

			// The notification's ESCALATETOID is handed to ContractUtil, whose result is stored
			// under ESCALATEHASH.
			hashEsca=contractUtil.getNotifyUsers((Long)ponotifyRows.get("ESCALATETOID"));
			invHash.put("ESCALATEHASH",hashEsca);
			invHash.put("ISESCALATED",isEscalate);
			invHash.put("AMOUNTDUE",ServiceDeskUtil.getDouble2DecStr(amountDue));
			invHash.put("PAYMNTDUEDATE",payDueDate);

		}
		return invHash;
	}
	/**
	 * Same five-table join as getInvoiceSelectQuery but rooted at PaymentDetails;
	 * updatePaymentDetails relies on it to load every row it edits or deletes.
	 */
	public SelectQueryImpl getPOPaymentSelectQuery(Criteria criteria){
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PaymentDetails"));
		String [] joinCol11 = {"POPAYMENTNOTIFYID"};
		String [] joinCol12 = {"POPAYMENTNOTIFYID"};
		Join join = new Join("PaymentDetails","POPaymentNotification",joinCol11,joinCol12,2);
		sq.addJoin(join);

		String [] joinCol21 = {"ESCALATETOID"};
		String [] joinCol22 = {"ESCALATETOID"};
		Join join2 = new Join("POPaymentNotification","EscalateToMediator",joinCol21,joinCol22,1);
		sq.addJoin(join2);

		String [] joinCol32 = {"ESCALATETOID"};
		Join join3 = new Join("EscalateToMediator","EscalateToN",joinCol22,joinCol32,1);
		sq.addJoin(join3);

		String [] joinCol41 = {"OPERATIONOWNERID"};
		String [] joinCol42 = {"USER_ID"};
		Join join4 = new Join("POPaymentNotification","AaaLogin",joinCol41,joinCol42,1);
		sq.addJoin(join4);

		sq.addSelectColumn(Column.getColumn("PaymentDetails", "*"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification", "*"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		sq.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
		sq.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		sq.setCriteria(criteria);

		return sq;
	}


	/**
	 * Flattens one payment and its notification into a map with the same notification keys as
	 * getInvoiceDetails plus AMOUNTPAID, EXCHANGERATE, PAYMENTDATE and PAYMENTDETAILSID; it
	 * returns an empty map when the ID matches nothing.
	 */
	public HashMap getPOPaymentDetails(String poPaymentID) throws Exception{
		ArrayList payList = new ArrayList();
		HashMap paymntHash = new HashMap();

		Criteria cri = new Criteria(Column.getColumn("PaymentDetails","PAYMENTDETAILSID"),poPaymentID,0);
		SelectQueryImpl sq = getPOPaymentSelectQuery(cri);
		DataObject paymntDO = DataAccessUtil.getInstance().get(sq);
		ContractUtil contractUtil=ContractUtil.getInstance();
		Hashtable hashEsca = new Hashtable();

		StringUtil sutil = new StringUtil();
		if(paymntDO.containsTable("PaymentDetails")){
			Row paymntRows = paymntDO.getFirstRow("PaymentDetails");
			String comments =(String)paymntRows.get("COMMENTS");
			Long paymentDate = (Long)paymntRows.get("PAYMENTDATE");
			Long popayNotId = (Long)paymntRows.get("POPAYMENTNOTIFYID");
			Long popayDetId = (Long)paymntRows.get("PAYMENTDETAILSID");
			Double amountPaid = (Double)paymntRows.get("AMOUNTPAID");
			Double exchangeRate = (Double)paymntRows.get("EXCHANGERATE");
			Long poID = (Long)paymntRows.get("PURCHASEORDERID");
			String payDate = "";
			if(paymentDate!=null){
				payDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(paymentDate.longValue()));
			}
			paymntHash.put("AMOUNTPAID",ServiceDeskUtil.getDouble2DecStr(amountPaid));
			// String.valueOf turns a null rate into the text "null", while AMOUNTPAID is formatted
			// through getDouble2DecStr.
			paymntHash.put("EXCHANGERATE",String.valueOf(exchangeRate));
			paymntHash.put("PAYMENTDATE",payDate);
			paymntHash.put("COMMENTS",comments);
			paymntHash.put("POPAYNOTID",popayNotId);
			paymntHash.put("PAYMENTDETAILSID",popayDetId.toString());
			paymntHash.put("POID",poID);
		}

		if(paymntDO.containsTable("POPaymentNotification")){
			Row ponotifyRows = paymntDO.getFirstRow("POPaymentNotification");
			boolean isEscalate = (Boolean)ponotifyRows.get("ISESCALATED");
			Long escalateBefore =(Long)ponotifyRows.get("ESCALATEBEFORE");
			Double amountDue =(Double)ponotifyRows.get("AMOUNTDUE");
			Long paymntDueDate =(Long)ponotifyRows.get("PAYMENTDUEDATE");
			String payDueDate= "";
			if(paymntDueDate!=null){
				payDueDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(paymntDueDate.longValue()));
			}

			if(escalateBefore!=null){
				// Turns seconds back into whole days by integer division, exactly as in
				// getInvoiceDetails.
				escalateBefore = new Long(escalateBefore.longValue()/86400);
				paymntHash.put("ESCALATEBEFORE",escalateBefore);
			}

			hashEsca=contractUtil.getNotifyUsers((Long)ponotifyRows.get("ESCALATETOID"));
			paymntHash.put("ESCALATEHASH",hashEsca);
			paymntHash.put("ISESCALATED",isEscalate);
			paymntHash.put("AMOUNTDUE",ServiceDeskUtil.getDouble2DecStr(amountDue));
			paymntHash.put("PAYMNTDUEDATE",payDueDate);

		}
		return paymntHash;
	}



	
	/**
	 * Builds one query that returns every invoice of the order together with its payment
	 * notification, the notification's owner (first name aliased CreatedBy), the owner's
	 * department and that department's organization. The join chain runs InvoiceDetails,
	 * POPaymentNotification, SDUser via OPERATIONOWNERID, AaaUser, UserDepartment,
	 * DepartmentDefinition, then SDOrganization via SITEID to ORG_ID; getPOPaymentDetails uses the
	 * same chain, so a change to one should be mirrored in the other.
	 */
	public DataObject getPOInvoiceDetails(Long poID) throws Exception
	{
		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("InvoiceDetails"));
		String[] joinCol11={"POPAYMENTNOTIFYID"};
		String[] joinCol12={"POPAYMENTNOTIFYID"};
		Join join=new Join("InvoiceDetails","POPaymentNotification",joinCol11,joinCol12,2);
		sq.addJoin(join);

		String[] joinCol41={"OPERATIONOWNERID"};
		String[] joinCol42={"USERID"};
		Join join4=new Join("POPaymentNotification","SDUser",joinCol41,joinCol42,1);
		sq.addJoin(join4);

		Join join5=new Join("SDUser","AaaUser",joinCol42,new String[]{"USER_ID"},1);
		sq.addJoin(join5);

		Join joinUserDept=new Join("SDUser","UserDepartment",new String[]{"USERID"},new String[]{"USERID"},1);
		sq.addJoin(joinUserDept);

		Join joinDeptDef=new Join("UserDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},1);
		sq.addJoin(joinDeptDef);


		Join joinOrg=new Join("DepartmentDefinition","SDOrganization",new String[]{"SITEID"},new String[]{"ORG_ID"},1);
		sq.addJoin(joinOrg);

		sq.addSelectColumn(Column.getColumn("InvoiceDetails","INVOICEDETAILSID","InvoiceDetailsID"));
		// The same id column is selected again under the alias CheckBox, so a view can render a
		// selection box keyed by the invoice id.
		sq.addSelectColumn(Column.getColumn("InvoiceDetails","INVOICEDETAILSID","CheckBox"));
		sq.addSelectColumn(Column.getColumn("InvoiceDetails","INVOICEID","InvoiceID"));
		sq.addSelectColumn(Column.getColumn("InvoiceDetails","DATERECEIVED","ReceivedDate"));
		sq.addSelectColumn(Column.getColumn("InvoiceDetails","COMMENTS","Comments"));
		sq.addSelectColumn(Column.getColumn("InvoiceDetails","PURCHASEORDERID"));
		sq.addSelectColumn(Column.getColumn("InvoiceDetails","POPAYMENTNOTIFYID"));


		sq.addSelectColumn(Column.getColumn("POPaymentNotification","POPAYMENTNOTIFYID"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification","PURCHASEORDERID"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification","AMOUNTDUE","DueAmount"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification","ISESCALATED","IsEscalated"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification","ESCALATEBEFORE","EscalateBefore"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification","PAYMENTDUEDATE","PaymentDueDate"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification","ESCALATETOID","EscalateToID"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification","OPERATIONOWNERID","Owner"));


		sq.addSelectColumn(Column.getColumn("SDUser","USERID"));

		sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME","CreatedBy"));

		sq.addSelectColumn(Column.getColumn("UserDepartment","USERID"));
		sq.addSelectColumn(Column.getColumn("UserDepartment","DEPTID"));

		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","SITEID"));

		sq.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
		sq.addSelectColumn(Column.getColumn("SDOrganization","NAME"));

		// Only invoices whose PURCHASEORDERID equals poID are returned; the joined tables add no
		// filter of their own.
		Criteria cri=new Criteria(Column.getColumn("InvoiceDetails","PURCHASEORDERID"),poID,0);
		sq.setCriteria(cri);
		return DataAccessUtil.getInstance().get(sq);
	}
	/**
	 * Same join chain and owner, department and organization columns as getPOInvoiceDetails, but
	 * rooted at PaymentDetails, so each row is a payment with its amount paid, exchange rate and
	 * the notification it settles.
	 */
	public DataObject getPOPaymentDetails(Long poID) throws Exception
	{
		SelectQueryImpl sq=new SelectQueryImpl(Table.getTable("PaymentDetails"));

		String[] joinCol11={"POPAYMENTNOTIFYID"};
		String[] joinCol12={"POPAYMENTNOTIFYID"};
		Join join=new Join("PaymentDetails","POPaymentNotification",joinCol11,joinCol12,2);
		sq.addJoin(join);

        String[] joinCol41={"OPERATIONOWNERID"};
		String[] joinCol42={"USERID"};
		Join join4=new Join("POPaymentNotification","SDUser",joinCol41,joinCol42,1);
		sq.addJoin(join4);

		Join join5=new Join("SDUser","AaaUser",joinCol42,new String[]{"USER_ID"},1);
		sq.addJoin(join5);

		Join joinUserDept=new Join("SDUser","UserDepartment",new String[]{"USERID"},new String[]{"USERID"},1);
		sq.addJoin(joinUserDept);

		Join joinDeptDef=new Join("UserDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},1);
		sq.addJoin(joinDeptDef);


		Join joinOrg=new Join("DepartmentDefinition","SDOrganization",new String[]{"SITEID"},new String[]{"ORG_ID"},1);
		sq.addJoin(joinOrg);



		sq.addSelectColumn(Column.getColumn("PaymentDetails","PAYMENTDETAILSID","PaymentDetailsID"));
		sq.addSelectColumn(Column.getColumn("PaymentDetails","PAYMENTDATE","PaymentDate"));
		sq.addSelectColumn(Column.getColumn("PaymentDetails","COMMENTS","Comments"));
		sq.addSelectColumn(Column.getColumn("PaymentDetails","PURCHASEORDERID","PurchaseOrderID"));
		sq.addSelectColumn(Column.getColumn("PaymentDetails","AMOUNTPAID","AmountPaid"));
		sq.addSelectColumn(Column.getColumn("PaymentDetails","POPAYMENTNOTIFYID","PoPaymentNotID"));
		sq.addSelectColumn(Column.getColumn("PaymentDetails","PAYMENTDETAILSID","PaymentDetailsID"));
		sq.addSelectColumn(Column.getColumn("PaymentDetails","EXCHANGERATE","ExchangeRate"));

		sq.addSelectColumn(Column.getColumn("POPaymentNotification","POPAYMENTNOTIFYID"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification","PURCHASEORDERID"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification","AMOUNTDUE","DueAmount"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification","ISESCALATED","IsEscalated"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification","ESCALATEBEFORE","EscalateBefore"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification","PAYMENTDUEDATE","PaymentDueDate"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification","ESCALATETOID","EscalateToID"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification","OPERATIONOWNERID","Owner"));

		sq.addSelectColumn(Column.getColumn("SDUser","USERID"));

		sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME","CreatedBy"));

		sq.addSelectColumn(Column.getColumn("UserDepartment","USERID"));
		sq.addSelectColumn(Column.getColumn("UserDepartment","DEPTID"));

		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition","SITEID"));

		sq.addSelectColumn(Column.getColumn("SDOrganization","ORG_ID"));
		sq.addSelectColumn(Column.getColumn("SDOrganization","NAME"));


		Criteria cri=new Criteria(Column.getColumn("PaymentDetails","PURCHASEORDERID"),poID,0);
		sq.setCriteria(cri);
		return DataAccessUtil.getInstance().get(sq);
	}
	/**
	 * Entry order follows the HashMap iteration of getUDFFieldNames_PO, so it is not sorted by
	 * column or alias. Example: column UDF_CHAR1 with alias Reason becomes key UDF_CHAR1 mapped to
	 * {"PurchaseOrder_Fields", "Reason", "changeNotificationSelection('UDF_CHAR1')"}.
	 */
	public LinkedHashMap getFieldsForCloseSetUp_PO() throws Exception
        {
			HashMap map = getUDFFieldNames_PO();
			LinkedHashMap fields = new LinkedHashMap();
			
			Iterator keys = map.keySet().iterator();
			String module = "PurchaseOrder";
			while(keys.hasNext())
			{
				String key = (String)keys.next();
				// The third element is a script call string embedding the column name, built for
				// the page that shows the closure rules.
				fields.put(key,new String[]{module + "_Fields", (String)map.get(key), "changeNotificationSelection('"+key+"')"});
			}
            logger.log(Level.FINE,"The returned fields for PO closure rules : "+fields);
			return fields;
        }

	/**
	 * Returns the ColumnAliases rows whose TABLENAME is PurchaseOrder_Fields, taken from the cache
	 * when present and otherwise queried and stored. On any exception the error is only logged and
	 * whatever obj holds at that point, possibly null, is returned, so callers that iterate its
	 * rows depend on the lookup succeeding.
	 */
	public DataObject getPOAdditionalFieldsDO()
	{
		DataObject obj=null;

		try{
			List table=new ArrayList(1);
			table.add("ColumnAliases");
			// The list naming ColumnAliases is passed both when reading and when adding, tying the
			// "POUDFFIELDS" entry to that table in the cache repository.
			obj = (DataObject) CacheManager.getCacheRepository().getFromCache("POUDFFIELDS", table,true);
			if (obj == null) {
				logger.log(Level.INFO,"Going to add PO additional fields to cache.");
				String tableName="PurchaseOrder_Fields";
				SelectQueryImpl sql= new SelectQueryImpl(Table.getTable("ColumnAliases"));
				sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
				sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"),tableName,0));
				obj=DataAccessUtil.getInstance().get(sql);

				// Later calls in the same process are served from the cache, so alias changes made
				// elsewhere only show here once that entry is dropped from the cache.
				CacheManager.getCacheRepository().addToCache("POUDFFIELDS", obj, table);				
			}
			else
			{
				logger.log(Level.FINE,"Got PO additional fields from cache.");
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.INFO,"Exception while getting the PO additional fileds DO",ex);
		}

		return obj;
	}

	/* Hashmap contains columnname(key) and aliasname(Value) */
	public HashMap getUDFFieldNames_PO() throws Exception
    {
		// Calls getRows on the result without a null check, so a failed lookup in
		// getPOAdditionalFieldsDO surfaces here as an exception.
		DataObject obj=getPOAdditionalFieldsDO();
		
		Iterator iter = obj.getRows("ColumnAliases");
        HashMap udfFields = new HashMap();
        
		while(iter.hasNext())
        {
			Row current = (Row)iter.next();
			String temp = (String)current.get("COLUMNNAME");
            // Any column whose name contains UDF_COST is left out, so UDF_COST1 is skipped while
            // UDF_CHAR3 and UDF_LONG2 are kept; every caller built on this map therefore never
            // sees cost fields.
            if (temp.indexOf("UDF_COST") != -1)
				continue;
			
			udfFields.put((String)current.get("COLUMNNAME"), (String)current.get("ALIASNAME"));
		}
		return udfFields;
	}

	/**
	 * Maps each FIELD_NAME of the "Purchase_Order" closure rules to the string "true" or "false",
	 * including fields that are not mandatory, so callers must parse the value rather than test
	 * for presence.
	 */
	public Properties getPOCloseMandatoryAdditionalFields() throws Exception
	{
		String module = "Purchase_Order";
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Close_Mandatory"));
		sql.addSelectColumn(Column.getColumn("Close_Mandatory","*"));
		sql.setCriteria(new Criteria(Column.getColumn("Close_Mandatory","MODULE"),module,0));
		DataObject obj = DataAccessUtil.getInstance().get(sql);
		
		Iterator iter = obj.getRows("Close_Mandatory");
		Properties mandatory = new Properties();
		
		while(iter.hasNext())
		{
			Row current = (Row)iter.next();
			// MANDATORY is cast to Boolean and unboxed, so the column is expected to hold a
			// non-null value on every row.
			boolean mandatory1 = ((Boolean)current.get("MANDATORY")).booleanValue();
			String value = String.valueOf(mandatory1);
			mandatory.put((String)current.get("FIELD_NAME"), value);
		}
    logger.log(Level.FINE,"The configured PO UDF manadatory fields : "+mandatory);
		return mandatory;

	}

	/* This method is used to set the mandatory column of the Close_Mandatory table fields
	to false if any mandatory field is removed. Else the field removed will not be deleted
	from the mandatory list.  */

	public void checkForAdditionalFieldChange() throws Exception
	{
		// Fetched outside the try block, so a failure while loading the alias map propagates to
		// the caller instead of being logged here.
		HashMap udfFieldNames=getUDFFieldNames_PO();	
		try{
				String module = "Purchase_Order";
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Close_Mandatory"));
				sql.addSelectColumn(Column.getColumn("Close_Mandatory","*"));			
				Criteria crit = new Criteria(Column.getColumn("Close_Mandatory","MODULE"),module,0);
				sql.setCriteria(crit);
				DataObject manDo = DataAccessUtil.getInstance().get(sql);
									
				Iterator iter= manDo.getRows("Close_Mandatory");
				while(iter.hasNext())
				{
					Row curRow = (Row)iter.next();
					String fieldName = (String)curRow.get("FIELD_NAME");
					// Unboxing here expects a non-null MANDATORY value, as in
					// getPOCloseMandatoryAdditionalFields.
					boolean selected=(Boolean)curRow.get("MANDATORY");	
					if(selected)
					{
						// A rule is cleared only when it is currently mandatory and its field name
						// is no longer among the non-cost additional columns; fields still present
						// keep their setting.
						if(!udfFieldNames.containsKey(fieldName))
						{
							curRow.set("MANDATORY",Boolean.FALSE);
						}
					}
					// Every row is handed to updateRow, changed or not, before the single update
					// call below writes the whole object back.
					manDo.updateRow(curRow);						
				}				
				manDo=ResourcesUtil.getInstance().update(manDo);

		}catch(DataAccessException ex)
		{
			logger.log(Level.INFO,"Exception :",ex);
		}
	}

	/**
	 * Joins the keys of getUDFFieldNames_PO with commas in HashMap order. Example: keys UDF_CHAR1
	 * and UDF_LONG2 build "UDF_CHAR1,UDF_LONG2," and the trailing comma is then cut to give
	 * "UDF_CHAR1,UDF_LONG2"; with no keys the result is the empty string.
	 */
	public String getPOAdditionalFieldsAsCSV() throws Exception
	{
		String addField  ="";
		HashMap addFieldMap = null;
		try{addFieldMap=getUDFFieldNames_PO();
				Iterator keys=addFieldMap.keySet().iterator();
				while(keys.hasNext())
				{
					String temp = (String)keys.next();
					addField = addField+temp+",";
				}
				// The trim only runs when something was appended, so an empty map never reaches
				// substring with a length of minus one.
				if(addField!=null && !addField.equals(""))
				{
					addField = addField.substring(0, addField.length()-1);
				}
		}catch(DataAccessException e)
		{
			logger.log(Level.INFO,"GetPOAdditionalFields Method Exception :",e);
		}
		return addField;
	}

	/**
	 * Builds a comma-separated list of the fields whose closure rule is "true", parsing the
	 * strings stored by getPOCloseMandatoryAdditionalFields back into booleans. Example:
	 * UDF_CHAR1=true, UDF_DATE2=false, UDF_LONG1=true yields the two true names joined by a comma,
	 * in the order the Properties enumeration gives them.
	 */
	public String getPOMandatoryFields() throws Exception
	{
		String fieldName="";
		boolean selected;
		String selectedFields= "";
		Properties props=null;
		try{
				props=getPOCloseMandatoryAdditionalFields();
				Enumeration e=props.propertyNames();
				while(e.hasMoreElements())
				{
					fieldName =(String)e.nextElement();
					selected=Boolean.valueOf(props.getProperty(fieldName)).booleanValue();
					if(selected)
					{						
						selectedFields = selectedFields+fieldName+",";
					}					
				}
				if(selectedFields!=null && !selectedFields.equals(""))
				{
					selectedFields = selectedFields.substring(0,selectedFields.length()-1);
				}						
		}catch(DataAccessException e)
		{
			logger.log(Level.INFO,"getPOMandatoryFields Method Exception :",e);
		}
		return selectedFields;
	}


	/**
	* Retrieves the names of the fields marked mandatory for PO closure.
	*
	*/
	public ArrayList getPOCloseMandatoryFieldKeys() throws Exception
	{
		String module = "Purchase_Order";
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Close_Mandatory"));
		sql.addSelectColumn(Column.getColumn("Close_Mandatory","*"));
		Criteria cri=new Criteria(Column.getColumn("Close_Mandatory","MODULE"),module,0);
		// Unlike getPOCloseMandatoryAdditionalFields, filtering on MANDATORY happens in the query,
		// so only field names whose rule is TRUE come back.
		cri=cri.and(Column.getColumn("Close_Mandatory","MANDATORY"),Boolean.TRUE,0);
		sql.setCriteria(cri);
		
		DataObject obj = DataAccessUtil.getInstance().get(sql);
		
		Iterator iter = obj.getRows("Close_Mandatory");
		ArrayList mandatory = new ArrayList();

		while(iter.hasNext())
		{
			Row current = (Row)iter.next();
			mandatory.add((String)current.get("FIELD_NAME"));
		}
				
        return mandatory;

	}

	/**
	* This method will check whether po is valid for closure or not.
	*
	*/

	public boolean validatePOClosureFields(String poID) throws Exception
	{
		ArrayList fields = this.getPOCloseMandatoryFieldKeys();
		boolean status =true;
		// This iterator is created once, before the loop over rows, and is advanced inside that
		// loop.
		Iterator<String>itr = fields.iterator();
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseOrder_Fields"));
		sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields","*"));
		Criteria cri = new Criteria(Column.getColumn("PurchaseOrder_Fields","PURCHASEORDERID"),poID,0);
		sql.setCriteria(cri);

		DataObject obj = DataAccessUtil.getInstance().get(sql);
		Iterator iter = obj.getRows("PurchaseOrder_Fields");
		
    while(iter.hasNext())
		{
            Row current = (Row)iter.next();
            while(itr.hasNext())
			{
            		String key = itr.next();
					// Keys are routed by substring: UDF_CHAR values are read as strings, UDF_LONG
					// and UDF_DATE values are turned into strings only to test for emptiness, and
					// keys matching none of the three are not checked.
					if(key.indexOf("UDF_CHAR")!=-1)
                	{
						String fieldValue = (String)current.get(key);
						if(fieldValue == null || fieldValue.equals(""))
                    	{
                        	status = false;
                    	}
                	}
					else if(key.indexOf("UDF_LONG")!=-1)
                	{
                    	String temp = (current.get(key)== null)? "" :current.get(key).toString();
                    	if(temp ==null || temp.equals(""))
                    	{
                        	status = false;
                    	}
                	}
					else if(key.indexOf("UDF_DATE")!=-1)
                	{
                    	String temp = (current.get(key)== null)? "" :current.get(key).toString();
                    	if(temp ==null || temp.equals(""))
                		{
                        	status = false;
                    	}
                	}
				
			}//while itr end
		}//while iter end	
		return status;
	}

	/**
	 * Set the Additional field Values to request attribute.
	 */
	public void setPOAddtionalFieldValue(HttpServletRequest req,String poId) throws Exception{
		// Loads the order's additional field row and exposes each value as a request attribute
		// named by a type prefix plus column, for example long_UDF_LONG2 or text_UDF_CHAR7. If the
		// result holds no PurchaseOrder_Fields table, no attributes are set at all.
		DataObject poDO=DataAccessUtil.getInstance().get("PurchaseOrder_Fields",new Criteria(Column.getColumn("PurchaseOrder_Fields","PURCHASEORDERID"),poId,0));
		if(poDO.containsTable("PurchaseOrder_Fields")){
			Row poRow=poDO.getFirstRow("PurchaseOrder_Fields");
			// The loop bounds set how many columns of each kind are read: four long, date and cost
			// columns and twelve character columns, each null value becoming an empty string
			// except for cost.
			for(int i=1;i<=4;i++){
				req.setAttribute("long_UDF_LONG"+i,poRow.get("UDF_LONG"+i)==null?"":poRow.get("UDF_LONG"+i).toString());
			}
			for(int i=1;i<=4;i++){
				// Dates are stored as epoch milliseconds in a Long and formatted as yyyy-MM-dd in
				// the server's default time zone; a fresh SimpleDateFormat is made per value.
				req.setAttribute("date_UDF_DATE"+i,poRow.get("UDF_DATE"+i)==null?"": new SimpleDateFormat("yyyy-MM-dd").format(new Date(((Long)poRow.get("UDF_DATE"+i)).longValue())));
			}	
			for(int i=1;i<=4;i++){
				// The Double cost is passed to format with 2 and 2 and set without its own null
				// check.
				req.setAttribute("cost_UDF_COST"+i,new POUtil().format((Double)poRow.get("UDF_COST"+i),2,2));
			}
			for(int i=1;i<=12;i++){
				req.setAttribute("text_UDF_CHAR"+i,poRow.get("UDF_CHAR"+i)==null?"":poRow.get("UDF_CHAR"+i).toString());
			}
		}
	}
	
	/**
	* This method will update the po mandatory fields
	*
	*/

    public void updatePOMandatoryFields(String poID,Hashtable mfieldsValue) throws Exception
    {
        try
		{
				logger.log(Level.INFO,"Going to update mandatory field values from pop-up for the Id : "+ poID+". The field values mapping is : "+mfieldsValue);
				String key ="";
				SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("PurchaseOrder_Fields"));
				sql.addSelectColumn(Column.getColumn("PurchaseOrder_Fields","*"));

				Criteria crit = new Criteria(Column.getColumn("PurchaseOrder_Fields","PURCHASEORDERID"),poID,0);
				sql.setCriteria(crit);
				DataObject manDo = DataAccessUtil.getInstance().get(sql);
                // All submitted values are applied to the first PurchaseOrder_Fields row of the
                // query result.
                Row row = manDo.getFirstRow("PurchaseOrder_Fields");
				Enumeration enumer = mfieldsValue.keys();
				while(enumer.hasMoreElements())
				{
					key=(String)enumer.nextElement();


					if(key.indexOf("UDF_CHAR")!=-1)
                	{
                    	String value = (String) mfieldsValue.get(key);
                    	row.set(key,value);
                	}
                	else if(key.indexOf("UDF_LONG")!=-1)
                	{
                    	// A UDF_LONG value must be a decimal integer string; anything else throws
                    	// NumberFormatException, which the DataAccessException handler does not
                    	// catch, so it reaches the caller and nothing is saved.
                    	Long value = new Long((String)mfieldsValue.get(key));
                    	row.set(key,value);
                	}
					else if(key.indexOf("UDF_DATE")!=-1)
                	{
                    	String text = (String) mfieldsValue.get(key);
                    	// Date text is expected in yyyy-MM-dd and is stored as a Long, the same
                    	// form setPOAddtionalFieldValue reads back and formats.
                    	Long value = new Long(DateTime.dateInLong(text,"yyyy-MM-dd"));
                    	row.set(key,value);
                	}


				}
					  // The row is marked as updated before the object is handed to ResourcesUtil,
					  // which performs the actual write.
					  manDo.updateRow(row);
				manDo = ResourcesUtil.getInstance().update(manDo);
				logger.log(Level.INFO,"Update success for the mandatory field values for PO "+ poID);
		}
		catch(DataAccessException e)
		{
			// Only persistence failures are logged here, and then the method returns normally, so
			// the caller cannot tell that the update did not happen.
			logger.log(Level.INFO,"Exception while updating the mandatory field values for PO "+ poID+". "+e);
		}

	}


	// Loads the PO status name to status id mapping into the cache
	private static void populatePOStatusMappingCache()
	{
		// Any failure is logged at FINE and swallowed, so the cache keeps whatever rows were added
		// before the error, and lookups for missing names fall back to -1.
		try
		{
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("POStatus"));
			sql.addSelectColumn(Column.getColumn("POStatus", "*"));
			DataObject obj = DataAccessUtil.getInstance().get(sql);
			Iterator iter = obj.getRows("POStatus");
			while(iter.hasNext())
			{
				Row current = (Row) iter.next();
				Long statusID = (Long) current.get("STATUSID");
				String statusName = (String) current.get("STATUSNAME");
				// If two rows share a STATUSNAME, the row read later overwrites the earlier id.
				poStatusMapping.put(statusName, statusID);
			}
			logger.log(Level.FINE, "The PO Status Cache mapping size: " + poStatusMapping.size());
		}
		catch(Exception ex)
		{
			logger.log(Level.FINE, "Exception while populating the PO Status mapping cache. " + ex);
		}
	}

	/**
	 * Returns the cached id for statusName, or -1 when the name is unknown or the lookup throws;
	 * the Long is unboxed to long on return.
	 */
	public static long getPOStatusID(String statusName)
	{
		Long statusID = new Long("-1");
		try
		{
			// The cache is filled only while empty, so if the POStatus table has no rows or the
			// query fails, every call queries the database again.
			if(poStatusMapping.size() == 0)
			{
				populatePOStatusMappingCache();
			}
			statusID = (Long) poStatusMapping.get(statusName);
			logger.log(Level.INFO, "Returned PO status id for status name " + statusName + " is : " + statusID);
			// Hashtable.get returns null for a name not in the map, which is turned into -1 here.
			if(statusID == null)
			{
				statusID = new Long("-1");
			}
		}
		catch(Exception ex)
		{
			statusID = new Long("-1");
			logger.log(Level.FINE, "Exception in getting the PO status id for PO Status name : " + statusName);
		}
		return statusID;
	}

	/**
	 * Walks PurchaseOrderItem to ComponentDefinition to ComponentType to ResourceType, filters on
	 * the PO id and on ResourceType.TYPE against "Consumable", and collects the TYPE of each
	 * ResourceType row; with no matches the list is empty.
	 */
	public ArrayList getAllReceivedResourceType(Long poId) throws Exception
	{
		ArrayList arrayList =new ArrayList();

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("PurchaseOrderItem"));

		String[] compDefId = {"COMPONENTID"};
		Join join1 = new Join("PurchaseOrderItem", "ComponentDefinition", compDefId, compDefId, 1);
		sqImpl.addJoin(join1);

		String[] compTypeId = {"COMPONENTTYPEID"};
		Join join2 = new Join("ComponentDefinition", "ComponentType", compTypeId, compTypeId, 1);
		sqImpl.addJoin(join2);

		String[] resTypeId = {"RESOURCETYPEID"};
		Join join3 = new Join("ComponentType", "ResourceType", resTypeId, resTypeId, 1);
		sqImpl.addJoin(join3);

		Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, 0);

		criteria = criteria.and(Column.getColumn("ResourceType", "TYPE"), "Consumable", 1);

		sqImpl.setCriteria(criteria);

		sqImpl.addSelectColumn(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERITEMID")) ;
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "COMPONENTID")) ;
		sqImpl.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));

		DataObject resourcePODO = DataAccessUtil.getInstance().get(sqImpl);
		if(resourcePODO.containsTable("ResourceType"))
		{
			for(Iterator itr = resourcePODO.getRows("ResourceType"); itr.hasNext(); ) {
				Row row1 = (Row) itr.next();
				String resourceType = (String)row1.get("TYPE");
				arrayList.add(resourceType);
			}
		}
		return arrayList;
	}
	
	/**
	 * Collects approver ids for one level number via getApproversDetails; an unknown level gives
	 * an empty list, and each approval is expected to carry an "approver" object, with optLong
	 * giving 0 when its id is absent.
	 */
	public ArrayList getApproverIdsOfLevel(Long poId,Long approvalLevel) throws Exception
	{
		ArrayList<Long> appIdList = new ArrayList<Long>();
		JSONArray approvalArray = getApproversDetails(poId,approvalLevel);
		if(approvalArray != null){
			for(int i=0 ; i< approvalArray.length() ; i++)
			{
				JSONObject approvals = approvalArray.optJSONObject(i);
				Long approverId = approvals.optJSONObject("approver").optLong("id");
				appIdList.add(approverId);
			}
		}
		return appIdList;
	}
	
	/**
	 * Uses the current user's id from ServiceDeskUtil as the approver to look for.
	 */
	public Long getApprovalLevelOfApprover(Long poID) throws Exception
	{
		return getApprovalLevelOfApprover(poID,ServiceDeskUtil.getInstance().getUserId());
	}
	
	/**
	 * Scans every non-deleted level and, for each, fetches its approvals, making one API call per
	 * level; if the user approves at several levels the last matching level in the sorted list
	 * wins, for example a user in levels 1 and 3 yields 3, and null means the user approves at no
	 * level.
	 */
	public Long getApprovalLevelOfApprover(Long poID,Long userId) throws Exception
	{
		Long appLevel= null;
		String condition = null;
		JSONArray levelArray = getApprovalLevels(poID);
		if(levelArray != null){
			for(int i=0;i<levelArray.length();i++)
			{
				JSONObject approvalLevelobj = levelArray.getJSONObject(i);
				Long approvalLevelId = approvalLevelobj.optLong("id");
				JSONArray approvals = getApprovals(poID,approvalLevelId);
				for(int j=0;j<approvals.length();j++)
				{ 
					JSONObject approvalObj = approvals.getJSONObject(j);
					Long approver = approvalObj.optJSONObject("approver").optLong("id");
					if(approver.equals(userId))
					{
						int level = approvalLevelobj.optInt("level");
						appLevel = new Long(level);
					}
				}

			}
		}
		return appLevel;
	}
	
	/**
	 * Counts the non-deleted levels that getApprovalLevels returns for the PO.
	 */
	public int getTotalNoOfApprovalLevel(Long poID) throws Exception
	{

		JSONArray levelArray = getApprovalLevels(poID);
		return levelArray.length();
	}
	
	public JSONArray getApprovalLevels(Long poID) throws Exception{
		String url = "/purchase_orders/"+ poID + "/"+ "approval_levels";
		// Every API method here registers the same URL with getNavigationInfo before issuing the
		// list call.
		SDPAPIUtil.getNavigationInfo(url);
		JSONObject list_info = new JSONObject();
		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
		list_info.put("search_criteria", searchRule);
		// Sorting by level makes callers that scan in order, such as getApprovalLevelOfApprover,
		// meet levels by their level number.
		list_info.put("sort_field", "level");
		
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("purchase_approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true);
		// optJSONArray returns null when the response has no "approval_levels" key.
		JSONArray levelArray = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels");
		
		return levelArray;
	}
	
	/**
	 * Lists the non-deleted approvals of one level, addressed by the level's id rather than its
	 * level number, sorted by approval id.
	 */
	public JSONArray getApprovals(Long poID,Long levelId) throws Exception{
		String url = "/purchase_orders/" + poID + "/" + "approval_levels" + "/" + levelId + "/" + "approvals";
		SDPAPIUtil.getNavigationInfo(url);
		JSONObject list_info = new JSONObject();
		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
		list_info.put("search_criteria", searchRule);
		list_info.put("sort_field", "id");
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("purchase_approval", list_info, url, MDHThreadLocal.getUserId(), true, true);
		JSONArray approvals = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approvals");
		return approvals;
	}
	
	/**
	 * Counts approvals at the given level number whose status id is neither
	 * MultiLevelApprovalUtil.to_be_sent nor pending; for example statuses pending, approved and
	 * rejected give 2. getLevelId maps the level number to the id that getApprovals needs.
	 */
	public int getPOApprovedUsersCount(Long poID,Long approvalLevel) throws Exception
	{
		int count = 0;
		Long levelId = getLevelId(poID,approvalLevel);
		JSONArray approvalsObj = getApprovals(poID,levelId);
			for(int i=0;i<approvalsObj.length();i++)
			{
				JSONObject approvals = approvalsObj.optJSONObject(i);
				Long status = approvals.optJSONObject("status").optLong("id");
				if(!status.equals(MultiLevelApprovalUtil.to_be_sent) && !status.equals(MultiLevelApprovalUtil.pending))
				{
					count++;
				}
			}
		return count;
	}
	
	/**
	 * Gathers email ids from the AaaContactInfo rows of getPOApproverInfo, called with true,
	 * skipping null, blank and "-" values; two rows with the same address give one entry, kept in
	 * first-seen order.
	 */
	public ArrayList getNotApprovedApprovers(Long poID,Long approvalLevel) throws Exception
	{
		ArrayList mailIds = new ArrayList();
		DataObject dObj = getPOApproverInfo(poID,approvalLevel,Boolean.valueOf(true));
		if (dObj != null && dObj.containsTable("AaaContactInfo")) {
			Iterator rows = dObj.getRows("AaaContactInfo");
			while (rows.hasNext()) 
			{
				Row row = (Row) rows.next();
				String mailId = (String)row.get("EMAILID");
				// The blank and "-" checks use the trimmed value, but the duplicate check compares
				// the untrimmed string.
				if((mailId != null) && !mailId.trim().equals("") && !mailId.trim().equals("-") && !mailIds.contains(row.get("EMAILID").toString()))
				{
					mailIds.add(row.get("EMAILID").toString());
				}
			}
		}
		return mailIds;
	}

	/**
	 * Returns the status id of the non-deleted level whose level equals approvalLevel, or null
	 * when no level matches.
	 */
	public Long getLevelStatusId(Long poID,Long approvalLevel) throws Exception
	{
		Long levelStatus=null;

		String url = "/purchase_orders/"+ poID + "/"+ "approval_levels";
		SDPAPIUtil.getNavigationInfo(url);
		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
		JSONArray child_cri = new JSONArray();
		// The child criterion is joined with the outer not-deleted rule by AND, so both must hold.
		child_cri.put(new JSONObject().put("field", "level").put("condition", "eq").put("value", approvalLevel).put("logical_operator", "AND"));
		searchRule.put("children", child_cri);

		JSONObject list_info = new JSONObject();
		list_info.put("search_criteria", searchRule);
		
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("purchase_approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true);
		// Only the first returned level is used; no sort field is set, so order is whatever the
		// API returns.
		JSONObject levelObj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
		if(levelObj!=null)
		{
			levelStatus = levelObj.optJSONObject("status").optLong("id");
		}
		return levelStatus;
	}

	
	/**
	 * Scans all levels and returns the approvals of the one whose level number equals
	 * approvalLevel; if several share that number the last one wins, no match gives an empty
	 * array, and a response without "approvals" gives null. Exceptions are printed and rethrown.
	 */
	public JSONArray getApproversDetails(Long poID,Long approvalLevel) throws Exception
	{	
		JSONArray approvalArray = new JSONArray();
		try
		{
			JSONArray levelArray = getApprovalLevels(poID);
			for(int i=0;i<levelArray.length();i++)
			{
				JSONObject approvalLevelobj = levelArray.getJSONObject(i);
				Long approvalLevelId = approvalLevelobj.optLong("id");
				Long level = approvalLevelobj.optLong("level");
				// Long.equals also compares types, so approvalLevel must be a Long, not some other
				// boxed number.
				if(level.equals(approvalLevel))
				{
					approvalArray = getApprovals(poID,approvalLevelId);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return approvalArray;
	}

	/**
	 * Queries Purchase_ApprovalLevel joined to ApprovalLevel on LevelID to id, with criteria on
	 * EntityID against poId and on is_deleted against false, selecting all columns of both tables.
	 */
	private DataObject getPOLevelInfoDO(Long poId) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
		String[] levelInfoId = {"LevelID"};
		String[] levelId = {"id"};
		Join levelInfo = new Join("Purchase_ApprovalLevel", "ApprovalLevel", levelInfoId, levelId, 1);
		sq.addJoin(levelInfo);
		Criteria cri = new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"), poId, 0);
		cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel", "is_deleted"), Boolean.valueOf(false), 0));
		sq.setCriteria(cri);
		sq.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
		sq.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));

		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		return dObj;

	}

	/**
	 * Gives the level number of the level returned by getInProcessLevelObject, or null when there
	 * is none.
	 */
	public Long getInProcessLevel(Long poId) throws Exception
	{
		Long inProcessLevel=null;
		JSONObject levelobj = getInProcessLevelObject(poId);
		if(levelobj!=null)
		{
			int Level = levelobj.optInt("level");
			inProcessLevel = new Long(Level);
		}
		return inProcessLevel;
	}
	
	/**
	 * True only when that level's status name is exactly "Pending Approval", compared
	 * case-sensitively; false when no level is found.
	 */
	public Boolean isCurrentLevelPending(Long poId) throws Exception
	{
		Boolean isPending = false;
		JSONObject levelobj = getInProcessLevelObject(poId);
		if(levelobj!=null)
		{
			String levelStatus = levelobj.optJSONObject("status").optString("name");
			if("Pending Approval".equals(levelStatus))
			{
				isPending = true;
			}
		}
		return isPending;
	}
	
	/**
	 * Returns the first non-deleted level whose status id equals MultiLevelApprovalUtil.pending,
	 * or null if none; without a sort field, order is what the API returns.
	 */
	public JSONObject getInProcessLevelObject(Long poId) throws Exception
	{
		String url = "/purchase_orders/"+ poId + "/"+ "approval_levels";
		SDPAPIUtil.getNavigationInfo(url);
		Long pendingstatusId = MultiLevelApprovalUtil.pending;
		Long sentstatusId = MultiLevelApprovalUtil.to_be_sent;
		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
		JSONArray child_cri = new JSONArray();
		child_cri.put(new JSONObject().put("field", "status.id").put("condition", "eq").put("value", pendingstatusId).put("logical_operator", "AND"));
		searchRule.put("children", child_cri);
		JSONObject list_info = new JSONObject();
		list_info.put("search_criteria", searchRule);
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("purchase_approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true);
		JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
		return levelobj;
	}
	
	/**
	 * Returns the level number of the to_be_sent level with the lowest id; for example, to-be-sent
	 * levels with ids 7 and 9 give the level of id 7. Null when no level has that status.
	 */
	public Long getFirstLevel(Long poId) throws Exception
	{
		Long inProcessLevel=null;
		String url = "/purchase_orders/"+poId + "/"+ "approval_levels";
		SDPAPIUtil.getNavigationInfo(url);
		Long pendingstatusId = MultiLevelApprovalUtil.pending;
		Long sentstatusId = MultiLevelApprovalUtil.to_be_sent;
		JSONObject searchRule = new JSONObject().put("field", "deleted").put("condition", "eq").put("value", false);
		JSONArray child_cri = new JSONArray();
		child_cri.put(new JSONObject().put("field", "status.id").put("condition", "eq").put("value", sentstatusId).put("logical_operator", "AND"));
		searchRule.put("children", child_cri);
		JSONObject list_info = new JSONObject();
		list_info.put("search_criteria", searchRule);
		list_info.put("sort_field", "id");
		APIRequest apireq = SDPAPIUtil.invokeListAPICall("purchase_approval_level", list_info, url, MDHThreadLocal.getUserId(), true, true);
		JSONObject levelobj = apireq.er.getResultJSON(EntityOperation.GET).optJSONArray("approval_levels").optJSONObject(0);
		if(levelobj!=null)
		{
			int Level = levelobj.optInt("level");
			inProcessLevel = new Long(Level);
		}
		return inProcessLevel;
	}

	/**
	 * Reads the OWNERID column of the PurchaseOrder row matched on PURCHASEORDERID with poId.
	 */
	public Long getPOOwnerId(Long poId) throws Exception{
		Long ownerId = (Long) DBUtilities.getInstance().getResultObject("PurchaseOrder", new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0), "OWNERID");
		return ownerId;
	}

	/**
	 * Finds SystemInfo rows whose SERVICETAG matches any entry of serviceTagArray and returns
	 * those tags upper-cased.
	 */
	public Vector getAllConFlictedServiceTags(String[] serviceTagArray)
	throws Exception
	{
		Vector existingSerTagVector = new Vector();

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));

		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID")) ;
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG")) ;


		Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), serviceTagArray, 8, false);

		sqImpl.setCriteria(criteria);

		DataObject sysInfoDO = DataAccessUtil.getInstance().get(sqImpl);

		if(sysInfoDO.containsTable("SystemInfo"))
		{
			for(Iterator itr = sysInfoDO.getRows("SystemInfo"); itr.hasNext(); ) {
				Row row = (Row) itr.next();
				// Upper-casing lets callers test membership with upper-cased input regardless of
				// stored case.
				existingSerTagVector.add(((String)row.get("SERVICETAG")).toUpperCase());
			}
		}
		return existingSerTagVector;
	}

	/**
	 * Like getAllConFlictedServiceTags, but joins SystemInfo.WORKSTATIONID to
	 * Resources.RESOURCEID, adds a criterion on Resources.PURCHASELOTID against null, and keeps
	 * only tags that AssetUtil.isValidServiceTag accepts.
	 */
	private Vector getAllExistingSerTagsReceivedFromPO(String[] serTagArray)
	throws Exception
	{
		Vector existingSerTagVector = new Vector();

		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));

		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID")) ;
		sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG")) ;


		String[] wSId = {"WORKSTATIONID"};
		String[] resId = {"RESOURCEID"};
		Join join = new Join("SystemInfo", "Resources", wSId, resId, 1);
		sqImpl.addJoin(join);

		Criteria criteria = new Criteria(Column.getColumn("Resources", "PURCHASELOTID"), null, 1);

		criteria = criteria.and(Column.getColumn("SystemInfo", "SERVICETAG"), serTagArray, 8, false);

		sqImpl.setCriteria(criteria);

		DataObject sysInfoDO = DataAccessUtil.getInstance().get(sqImpl);

		if(sysInfoDO.containsTable("SystemInfo"))
		{
			for(Iterator itr = sysInfoDO.getRows("SystemInfo"); itr.hasNext(); ) {
				Row row = (Row) itr.next();
				String serviceTag = (String)row.get("SERVICETAG");
				if(AssetUtil.getInstance().isValidServiceTag(serviceTag)){
					existingSerTagVector.add(serviceTag.toUpperCase());
				}
			}
		}
		return existingSerTagVector;
	}

	/**
	 * Splits a comma list of tags and returns the input tags, in their own case and order, that
	 * match an existing tag from getAllExistingSerTagsReceivedFromPO. For example "ab,CD" with
	 * "AB" stored returns ["ab"]; an input repeated twice is returned twice.
	 */
	public Vector getAllDuplicateSerTags(String serTags)
	throws Exception
	{
		// Only the whole string is trimmed, so in "A, B" the second piece keeps its leading space
		// and is compared as " B".
		serTags = serTags.trim();
		String[] serTagArray = serTags.split(",");

		Vector duplicateSerTags = new Vector();
		Vector allExistingSerTagVector = getAllExistingSerTagsReceivedFromPO(serTagArray);

		for(int i=0; i< serTagArray.length; i++)
		{
			if(allExistingSerTagVector.contains(serTagArray[i].toUpperCase())){
				duplicateSerTags.add(serTagArray[i]);
			}
		}
		return duplicateSerTags;
	}

	/**
	 * For each service tag key and its Long workstation id, finds a SystemInfo row with that tag
	 * and a WORKSTATIONID criterion against the value, and records a POConflictWS row linking the
	 * PO, that row's workstation and the given one; one query per key.
	 */
	public void updatePOConflictWS(Hashtable existingSerTagWS, Long poId) throws Exception
	{
		Enumeration e = existingSerTagWS.keys();
		String key = null;
		Long value = null;
		// All new rows gather in this one DataObject so they are saved in a single update after
		// the loop.
		DataObject sysDo = DataAccessUtil.getInstance().constructDataObject();
		while(e.hasMoreElements())
		{
			key = (String)e.nextElement();
			value = (Long)existingSerTagWS.get(key);
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
			sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID")) ;
			Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), key, 0, false);
			criteria = criteria.and(Column.getColumn("SystemInfo", "WORKSTATIONID"), value, 1);
			sqImpl.setCriteria(criteria);

			DataObject sysInfoDO = DataAccessUtil.getInstance().get(sqImpl);
			if(sysInfoDO.containsTable("SystemInfo"))
			{
				// Only the first matching SystemInfo row per tag is recorded.
				Row row = sysInfoDO.getFirstRow("SystemInfo");
				Row wsRow = new Row("POConflictWS");
				wsRow.set("PURCHASEORDERID", poId);
				wsRow.set("RECEIVEDWSID", (Long)row.get("WORKSTATIONID"));
				wsRow.set("SCANNEDWSID", value);
				sysDo.addRow(wsRow);
			}
		}

		// When no tag matched, no update is sent.
		if(!sysDo.isEmpty())
		{
			ResourcesUtil.getInstance().update(sysDo);
		}

	}

    /**
     * Returns the id of a scanned workstation whose service tag is serTag and whose joined
     * Resources row has a null PURCHASELOTID, or null if there is none. serTag must not be null
     * because it is trimmed before use. A blank tag returns null without running a query. If
     * several rows match, only the first row's id is returned.
     */
    public Long getScannedWsIdForServiceTag(String serTag) throws Exception{
        Long wsId = null;
        if(!"".equals(serTag.trim())){
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
            sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            String[] wSId = {"WORKSTATIONID"};
            String[] resId = {"RESOURCEID"};
            Join join = new Join("SystemInfo","Resources",wSId,resId,1);
            sqImpl.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("SystemInfo","SERVICETAG"),serTag,0,false);
            // This null PURCHASELOTID condition separates a workstation that has only been scanned
            // from one already tied to a purchase lot, and fetchValidWsNameForServiceTag relies on
            // that split.
            criteria = criteria.and(Column.getColumn("Resources","PURCHASELOTID"),null,0);
            sqImpl.setCriteria(criteria);

            DataObject wsDO = DataAccessUtil.getInstance().get(sqImpl);
            if(wsDO.containsTable("SystemInfo")){
                Row row = wsDO.getFirstRow("SystemInfo");
                wsId = (Long) row.get("WORKSTATIONID");
            }
        }
        return wsId;
    }

    /**
     * Runs the same query as getScannedWsIdForServiceTag but returns the first matching
     * WORKSTATIONNAME. It returns null for a blank tag or when no row matches.
     */
    public String getScannedWsNameForServiceTag(String serTag) throws Exception{
        String wsName = null;
        if(!"".equals(serTag.trim())){
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
            sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
            String[] wSId = {"WORKSTATIONID"};
            String[] resId = {"RESOURCEID"};
            Join join = new Join("SystemInfo","Resources",wSId,resId,1);
            sqImpl.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("SystemInfo","SERVICETAG"),serTag,0,false);
            criteria = criteria.and(Column.getColumn("Resources","PURCHASELOTID"),null,0);
            sqImpl.setCriteria(criteria);

            DataObject wsDO = DataAccessUtil.getInstance().get(sqImpl);
            if(wsDO.containsTable("SystemInfo")){
                Row row = wsDO.getFirstRow("SystemInfo");
                wsName = (String) row.get("WORKSTATIONNAME");
            }
        }
        return wsName;
    }

    /**
     * Sorts a service tag into one of four results. An invalid tag gives "invalidServiceTag". A
     * tag on a workstation not yet in a purchase lot gives that workstation's name. A tag that
     * only AssetUtil still finds gives "alreadyReceivedFromPO", and any other tag gives
     * "noExistence". Callers have to tell a real workstation name apart from these three marker
     * strings.
     */
    public String fetchValidWsNameForServiceTag(String serviceTag) throws Exception{
        serviceTag = serviceTag.trim();
        if(!AssetUtil.getInstance().isValidServiceTag(serviceTag)){
            return "invalidServiceTag";
        }
        else{
            String wsName = this.getScannedWsNameForServiceTag(serviceTag);
            if(wsName != null){
                return wsName;
            }
            else{
                // This check is reached only when the scanned lookup returns null. Because that
                // lookup excludes workstations that have a purchase lot, a hit here means the
                // machine exists but has already been received.
                if(AssetUtil.getInstance().getWorkStationIdWithServiceTag(serviceTag)!= null){
                    return "alreadyReceivedFromPO";
                }
                else return "noExistence";
            }
        }
    }


    /**
     * Looks up a service tag from the trimmed workstation name. It returns the first matching
     * row's SERVICETAG, or null when nothing matches. wsName must not be null.
     */
    public String getSerTagForWSName(String wsName) throws Exception{
        String serTag=null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
        Criteria criteria = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONNAME"),wsName.trim(),0,false);
        sqImpl.setCriteria(criteria);

        DataObject wsDO = DataAccessUtil.getInstance().get(sqImpl);
        if(wsDO.containsTable("SystemInfo")){
            Row row = wsDO.getFirstRow("SystemInfo");
            serTag = (String) row.get("SERVICETAG");
        }
        return serTag;
    }

    /**
     * Maps an approval status name to its STATUSID through a single-value lookup in
     * ApprovalStatusDefinition. getNewPOApprovalStatusName does the reverse mapping.
     */
    public Long getNewPOApprovalStatusID(String statusName) throws Exception
    {
        return (Long)DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition",new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"),statusName, 0), "STATUSID");
    }

    public String getNewPOApprovalStatusName(Long statusId) throws Exception
    {
        return (String)DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition",new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"),statusId, 0), "STATUSNAME");
    }
    /**
     * Returns every ColumnAliases row registered for the PurchaseOrder_Fields table, ordered by
     * COLUMNNAME, so field labels can be matched to the UDF columns read in setPODetails.
     */
    public DataObject getAdditionalFieldsInfo() throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),"PurchaseOrder_Fields", 0);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"), false));
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Convenience overload with no mail recipient, so the approver check depends only on the
     * session user.
     */
    public void setPODetails(HttpServletRequest req,String poId,DataObject poDO,String mode)throws Exception{
        this.setPODetails(req,poId,poDO,mode,null);
    }
    /**
     * Fills req with display attributes for one purchase order. poId must parse as a Long even
     * when poDO is supplied, because later steps still parse it and query with it. mailRecepientId
     * stands in for the approver when no user is logged in.
     */
    public void setPODetails(HttpServletRequest req,String poId,DataObject poDO,String mode, Long mailRecepientId)throws Exception{
        Long loggedUser = null;
        if(poDO == null)
        {
            // Without a caller-supplied DataObject, the order is loaded together with its
            // vendor-currency row, any PR association and requested items, and any approval-level
            // rows, all in one query keyed on poId.
            SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrder"));
            String[] columns = {"PURCHASEORDERID"};
            Join join = new Join("PurchaseOrder","POVendorCurrency",columns,columns,1);
            sql.addJoin(join);
            Join prjoin = new Join("PurchaseOrder", "PRPOAssociation", columns, columns, 1);
            sql.addJoin(prjoin);
            String[] requestId =  {"REQUESTID"};
            Join requestjoin = new Join("PRPOAssociation", "PRRequestedItems", requestId, requestId, "PRPOAssociation", "requested_items", 1);
            sql.addJoin(requestjoin);
            Join approvalJoin = new Join("PurchaseOrder","Purchase_ApprovalLevel", new String[]{"PURCHASEORDERID"},new String[]{"EntityID"},1);
            sql.addJoin(approvalJoin);
            sql.addSelectColumn(new Column("PurchaseOrder", "*"));
            sql.addSelectColumn(new Column("POVendorCurrency", "*"));
            sql.addSelectColumn(new Column("PRPOAssociation", "*"));
            sql.addSelectColumn(new Column("requested_items", "*"));
            sql.addSelectColumn(new Column("Purchase_ApprovalLevel", "*"));
            Criteria cri = new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),new Long(poId),0);
            sql.setCriteria(cri);

            poDO=DataAccessUtil.getInstance().get(sql);
        }
        // Most attributes are set only when the order row exists. Approver setup and the
        // additional-field values below still run when it does not.
        if(poDO.containsTable("PurchaseOrder")){
        Row poRow = poDO.getFirstRow("PurchaseOrder");
        Row poVendorCurrencyRow = poDO.getFirstRow("POVendorCurrency");
        req.setAttribute("ExchangeRate", poVendorCurrencyRow.get("EXCHANGERATE"));
        // The array holds id, name, code and symbol, in that order, for the order's vendor
        // currency.
        String[] poCurrencyList = new String[4];
        Row row = new CurrencyUtil().getCurrencyDetails((Long)poVendorCurrencyRow.get("CURRENCYID"));
        poCurrencyList[0]=((Long)row.get("CURRENCYID")).toString();//No I18N
        poCurrencyList[1]=(String)row.get("CURRENCYNAME");//No I18N
        poCurrencyList[2]=(String)row.get("CURRENCYCODE");//No I18N
        poCurrencyList[3]=(String)row.get("CURRENCYSYMBOL");//No I18N
        req.setAttribute("poCurrencyList", poCurrencyList);

        req.setAttribute("PURCHASEORDERID",poRow.get("PURCHASEORDERID"));
        req.setAttribute("CUSTOMPO",poRow.get("POCUSTOMID"));
        String poStatusName = this.getStatusName((Long)poRow.get("STATUSID"));
        // An Open order with no approval-level rows is shown as "Approved", and the stored name is
        // kept in PO_ORG_STATUS. An Open order that does have approval rows keeps showing "Open".
        if("Open".equals(poStatusName)&& !poDO.containsTable("Purchase_ApprovalLevel")){
            req.setAttribute("PO_STATUS","Approved");
            req.setAttribute("PO_ORG_STATUS",poStatusName);
        }
        else{
            req.setAttribute("PO_STATUS", poStatusName);
        }
        req.setAttribute("ISAPPROVALENABLED",(Boolean)poRow.get("ISAPPROVALENABLED"));
        Long createdBy = (Long)poRow.get("OWNERID");
        loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        // With no session user, as when the page is opened from a mailed link, the given recipient
        // id is used for the approval checks.
        if(loggedUser == null) {
            loggedUser = mailRecepientId;
        }
        if(canApprovePO(poId, loggedUser)){
            Double totalValue = (Double)poRow.get("TOTALPRICE");
            Double costLimit = getApproverCostLimit(loggedUser);
            boolean hasLimit = false;
            req.setAttribute("LOGGED_USER_CAN_APPROVE", "true");
            // A cost limit of -1.0 counts as no limit. Otherwise the approver is within limit only
            // if the limit is at least the order total. For example, a limit of 500.0 with a total
            // of 750.0 sets APPROVER_EXCEEDS_LIMIT to "true".
            if(costLimit.doubleValue() == -1.0 || costLimit >= totalValue){
            	req.setAttribute("APPROVER_EXCEEDS_LIMIT","false");
            }
            else{
            	req.setAttribute("APPROVER_EXCEEDS_LIMIT", "true");
            }
        }
        if (createdBy != null)
        {
            req.setAttribute("OWNER", getRequesterName(createdBy));
        } 
        else
        {   req.setAttribute("OWNER", "-");
        }
        req.setAttribute("PONAME",poRow.get("PONAME") == null?"":poRow.get("PONAME").toString());
        Object glcode = poRow.get("GLCODE");
        // A GL code id of -1 means none is set, so no attribute is written. View mode shows the
        // code looked up by id, and edit mode keeps the id string for form binding.
        if (glcode != null && (new Long(glcode.toString()).longValue() != -1)) {
            if ("view".equals(mode)) {
                req.setAttribute("glcode", getGLCode(glcode.toString()).get(glcode.toString()));
                // get the glcode not id
            }
            else {
                req.setAttribute("glcode", glcode.toString());
            }
        }
        Object costcenter = poRow.get("COSTCENTER");
        // Cost center follows the same -1 rule. In edit mode the id is stored as a boxed long, not
        // a string as the GL code is.
        if (costcenter != null && (new Long(costcenter.toString()).longValue() != -1)) {
            if ("view".equals(mode)) {
                req.setAttribute("costcenter", getCostCenter(costcenter.toString()).get(costcenter.toString()));
            }
            else {
                req.setAttribute("costcenter", new Long(costcenter.toString()).longValue());
            }
        }
        Long requesterId = (Long)poRow.get("REQUESTERID");
        if(requesterId != null){
            req.setAttribute("reqName",getRequesterName(requesterId));
            req.setAttribute("reqID",requesterId);
        }
        // Date columns hold epoch milliseconds and are shown as yyyy-MM-dd with US formatting. A
        // missing date becomes an empty string.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        if(poRow.get("DATEREQUIRED") != null){
            Date dt = new Date((Long)poRow.get("DATEREQUIRED"));
            req.setAttribute("DATEREQUIRED",sd.format(dt));
        }
        else{
            req.setAttribute("DATEREQUIRED","");
        }
        if(poRow.get("DATEORDERED") != null){
            Date cDate = new Date((Long)poRow.get("DATEORDERED"));
            req.setAttribute("CREATEDDATE",sd.format(cDate));
        }
        else{
            req.setAttribute("CREATEDDATE","");
        }
        // A missing discount counts as 0.0 so the subtraction below still works.
        Double discount = poVendorCurrencyRow.get("DISCOUNT") == null ? new Double(0.0) : (Double) poVendorCurrencyRow.get("DISCOUNT");
        req.setAttribute("discountvalue", format(discount,2,2));
        Long vendorId = (Long)poRow.get("VENDORID");
        if(vendorId != null){
            Hashtable vendor = ServiceDeskUtil.getInstance().getOrganizationDetails(vendorId);
            req.setAttribute("vendorId",vendorId);
            req.setAttribute("vendorName", checkEmptyValue(vendor.get("NAME")).toString());
            req.setAttribute("fax", checkEmptyValue(vendor.get("FAX")).toString());
            req.setAttribute("contactAddress", checkEmptyValue(getOrgAddress(vendor,"\n")).toString());
            req.setAttribute("phoneNumber", checkEmptyValue(vendor.get("LANDLINE")).toString());
            req.setAttribute("contactPerson", checkEmptyValue(vendor.get("CONTACT_PERSON")).toString());
            req.setAttribute("vendorEmailID", checkEmptyValue(vendor.get("EMAILID")).toString());
            // Product details are loaded only when the order has a vendor. The subTotal this step
            // leaves in the request is read as a Double next, so it has to be read before it is
            // overwritten with its formatted text.
            setPOSelectedProductInfo(new Long(poId),req,vendorId.toString());
            if(req.getAttribute("subTotal")!= null){
                Double subTotal = (Double) req.getAttribute("subTotal");
                req.setAttribute("subTotal",format(subTotal,2,2));
                // The item total is the subtotal less the flat discount. For example, 120.0 - 20.0
                // gives 100.0, formatted to two decimals.
                req.setAttribute("totalitemvalue", format(new Double(subTotal.doubleValue()-discount.doubleValue()),2,2));
            }
        }
        String shipto = (String)poRow.get("SHIPTO");
        if(shipto != null){
            req.setAttribute("shippingAddress",shipto);
        }
        else{
            req.setAttribute("shippingAddress","-");
        }
        String billto = (String)poRow.get("BILLTO");
        if(billto != null){
            req.setAttribute("billingAddress",billto);
        }
            else{
            req.setAttribute("billingAddress","-");
        }

        req.setAttribute("remarks",poRow.get("REMARKS") == null ? "" : poRow.get("REMARKS").toString());
        req.setAttribute("signingAuthority",poRow.get("SIGNAUTHORITY") == null ? "": poRow.get("SIGNAUTHORITY").toString());
        req.setAttribute("terms",poRow.get("TERMS") == null ? "" : poRow.get("TERMS").toString());
        // A null percent is shown as "0", while a negative stored percent is shown as blank, not
        // as a number.
        if(poRow.get("DISCOUNTPERCENT") == null){
            req.setAttribute("discount","0");
         }
        else{
            Double disPercent = (Double) poRow.get("DISCOUNTPERCENT");
            if(disPercent<0){
                req.setAttribute("discount","");
            }
            else{
                req.setAttribute("discount",disPercent.toString());
            }
        }
        req.setAttribute("shippingcost", format((Double) poVendorCurrencyRow.get("SHIPPINGPRICE"),2,2));
        req.setAttribute("taxratevalue", format((Double) poVendorCurrencyRow.get("SALESTAX"),2,2));

        req.setAttribute("taxrate",format( (Double) poRow.get("SALESTAXPERCENT"),2,2));
        req.setAttribute("addtaxrate", format((Double) poRow.get("ADDITIONALTAXPERCENT"),2,2));
        req.setAttribute("salestax", format((Double) poVendorCurrencyRow.get("ADDITIONALTAX"),2,2));
        req.setAttribute("priceadjustment", format((Double) poVendorCurrencyRow.get("PRICEADJUST"),2,2));
        req.setAttribute("totalvalue", format((Double) poVendorCurrencyRow.get("TOTALPRICE"),2,2));
        setApproverListAttributes((Long)poRow.get("PURCHASEORDERID"), req);
		// Only the first PurchaseConfigValue row is read. Its TAXSHIPPING flag tells the page
		// whether shipping is taxed.
		DataObject pcvDO = DBUtilities.getInstance().getRows("PurchaseConfigValue", null);
        if(pcvDO.containsTable("PurchaseConfigValue")){
			Row pcvRow = pcvDO.getFirstRow("PurchaseConfigValue");
			Boolean taxShipping = (Boolean)pcvRow.get("TAXSHIPPING");
			req.setAttribute("taxShipping",taxShipping);
		}
        }
        else {
        		// For an order that cannot be found, approval is reported as enabled.
        		req.setAttribute("ISAPPROVALENABLED",Boolean.TRUE);
        }
        // The PR-cancelled flag is set only when the loaded data includes a PR association for
        // this order.
        if (poDO.containsTable("PRPOAssociation")){
        	req.setAttribute("isPRCanceled", new PurchaseRepository().isAssociatedPRCanceled(Long.valueOf(poId)));
		}
        setApprovers(req);
        //for po additionalfields
        DataObject poadditionalDO =DataAccessUtil.getInstance().get("PurchaseOrder_Fields",new Criteria(Column.getColumn("PurchaseOrder_Fields", "PURCHASEORDERID"),poId, 0));
        if(poadditionalDO.containsTable("PurchaseOrder_Fields"))
        {
            Row poRow = poadditionalDO.getFirstRow("PurchaseOrder_Fields");
            // Each UDF type uses a fixed number of numbered columns: four long, four date, four
            // cost and twelve text. Attribute names are the type prefix plus the column name, such
            // as long_UDF_LONG1.
            for(int i = 1; i<=4 ; i++)
            {
                req.setAttribute("long_UDF_LONG"+i,poRow.get("UDF_LONG"+i) == null ? "" : poRow.get("UDF_LONG"+i).toString());
            }   
            for(int i = 1; i<=4 ; i++)
            {
                req.setAttribute("date_UDF_DATE"+i,poRow.get("UDF_DATE"+i) == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new Date((Long)poRow.get("UDF_DATE"+i))));
            }
            // These cost values are replaced by the loop that follows, so the page sees the
            // vendor-currency UDF costs.
            for(int i = 1; i<=4 ; i++)
            {
                req.setAttribute("cost_UDF_COST"+i,new POUtil().format((Double)poRow.get("UDF_COST"+i),2,2));
            }
            for(int i = 1; i<=12 ; i++)            {
                req.setAttribute("text_UDF_CHAR"+i,poRow.get("UDF_CHAR"+i) == null ? "" : poRow.get("UDF_CHAR"+i).toString());
            }

            // This read expects poDO to contain a POVendorCurrency row whenever
            // PurchaseOrder_Fields has one for the order.
            Row poVendorCurrencyRow = poDO.getFirstRow("POVendorCurrency");
            for(int i = 1; i<=4 ; i++)
            {
                req.setAttribute("cost_UDF_COST"+i,new POUtil().format((Double)poVendorCurrencyRow.get("UDF_COST"+i),2,2));
            }

        }
    }
	/**
	 * Returns the picklist values for one PurchaseOrder_Fields column, leaving out deleted entries
	 * and ordering the rest by VALUE_INDEX. If none exist, the Vector is empty, never null.
	 */
	public Vector getPickListValue(String colName) throws Exception{
		Vector listValues = new Vector();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
		Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"),"PurchaseOrder_Fields", 0);
		criteria =  criteria.and(Column.getColumn("UDF_PickListValues", "COLUMNNAME"),colName, 0);
		criteria =  criteria.and(new Criteria(new Column("UDF_PickListValues","IS_DELETED"),Boolean.valueOf(false),0));
		sql.setCriteria(criteria);
		sql.addSortColumn(new SortColumn("UDF_PickListValues","VALUE_INDEX", true));
		sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Iterator rows = dObj.getRows("UDF_PickListValues");
		while(rows.hasNext()){
			Row row = (Row)rows.next();
			listValues.add(row.get("VALUE"));

		}
		return listValues;
	}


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
    public void setApproverListAttributes(Long poID, HttpServletRequest req) throws Exception {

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
                    TreeMap<Long, String> levelApproverNames;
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
                    levelApproverNames = new TreeMap<Long, String>();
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
                                levelApproverNames.put(approverID, approverName);
                                // A level gets an entry in appNameMap only once at least one of
                                // its undeleted approvers passes the filter, so levels with no
                                // shown approvers are missing from poAppName but still present in
                                // the other two maps.
                                appNameMap.put(approvalLevel, levelApproverNames);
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



    /**
     * Builds a JSON object with the PO's currency id, symbol and exchange rate, the rate as a
     * Double.toString string. When the PO has no POVendorCurrency row all three stay null, and
     * org.json removes a key that is put with a null value, so the result is then an empty object.
     */
    public JSONObject getPOCurrencyJson(Long poId) throws Exception {
        
        JSONObject object = null;
        Long poCurrencyId = null;
        String poCurrencySymbol = null;
        String poExchangeRate = null;
        DataObject poCurrencyDO = getPOVendorCurrencyDetails(poId);
        if (poCurrencyDO.containsTable("POVendorCurrency")) { //No I18N
            // Only the first POVendorCurrency row is read, so any further rows for the PO are
            // ignored.
            Row row = poCurrencyDO.getFirstRow("POVendorCurrency"); //No I18N
            poCurrencyId = (Long)row.get("CURRENCYID"); //No I18N
            poExchangeRate = ((Double)row.get("EXCHANGERATE")).toString(); //No I18N
            poCurrencySymbol = new CurrencyUtil().getSymbolForCurrency(poCurrencyId);
        } 
        object = new JSONObject();
        object.put("poCurrencyId", poCurrencyId); //No I18N
        object.put("poCurrencySymbol", poCurrencySymbol); //No I18N
        object.put("poExchangeRate", poExchangeRate); //No I18N            
        return object;
            
    }
    
    /**
     * Returns the HTML-encoded symbol of the PO's vendor currency, or null when the PO has no
     * POVendorCurrency row. Unlike getPOCurrencyJson, the symbol here is encoded.
     */
    public String getPOCurrencySymbol(Long poId) throws Exception {
        String currencySymbol = null;
        DataObject poVendorCurrencyDO =getPOVendorCurrencyDetails(poId);
        if (poVendorCurrencyDO.containsTable("POVendorCurrency")) { //No I18N
            Row row = poVendorCurrencyDO.getFirstRow("POVendorCurrency"); //No I18N
            currencySymbol = XSSEncoder.getInstance().encodeHTML(new CurrencyUtil().getSymbolForCurrency((Long)row.get("CURRENCYID"))); //No I18N
        } 
        return currencySymbol;
    }
    
    /**
     * Loads every PaymentDetails column for the payments whose PURCHASEORDERID is poId; within
     * this class only getAverageExchangeRate uses it.
     */
    private DataObject getPaymentDetails(Long poId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("PaymentDetails")); //No I18N
        sql.addSelectColumn(new Column("PaymentDetails", "*")); //No I18N
        Criteria cri = new Criteria(Column.getColumn("PaymentDetails", "PURCHASEORDERID"), poId, 0); //No I18N
        sql.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sql);
        
    }
    
    /**
     * Maps each resource bought through the PO to its component. Items are joined to their lots
     * and the lots to Resources, and only the Resources rows of the result are read. Keys are
     * RESOURCEID, so each resource appears once; values are COMPONENTID, which is then looked up
     * in the getPOExtDetails map.
     */
    private HashMap getResourcesInfoOfPO(Long poId) throws Exception {
        HashMap resourcesMap = new HashMap();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrderItem")); //No I18N
        String[] column1 = {"PURCHASEORDERITEMID"}; //No I18N
        Join join1 = new Join("PurchaseOrderItem", "PurchaseLot", column1, column1, 1); //No I18N
        sql.addJoin(join1);
        String[] column2 = {"PURCHASELOTID"}; //No I18N
        Join join2 = new Join("PurchaseLot" , "Resources", column2, column2, 1); //No I18N
        sql.addJoin(join2);
        sql.addSelectColumn(new Column("PurchaseOrderItem", "PURCHASEORDERITEMID")); //No I18N
        sql.addSelectColumn(new Column("PurchaseLot", "PURCHASELOTID")); //No I18N
        sql.addSelectColumn(new Column("Resources", "RESOURCEID")); //No I18N
        sql.addSelectColumn(new Column("Resources", "COMPONENTID")); //No I18N
        Criteria cri = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, 0); //No I18N
        sql.setCriteria(cri);
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        if(dataObject.containsTable("Resources")) { //No I18N
            Iterator resourcesItr = dataObject.getRows("Resources"); //No I18N
            while (resourcesItr.hasNext()) {
                Row resourcesRow = (Row) resourcesItr.next();
                resourcesMap.put(resourcesRow.get("RESOURCEID"), resourcesRow.get("COMPONENTID")); //No I18N
            }
        }
        return resourcesMap;
    }
    
    /**
     * Maps COMPONENTID to item PRICE for the items of the PO. Two items of the same component
     * share one key, so the price of whichever row is iterated last wins.
     */
    private HashMap getPOExtDetails(Long poId) throws Exception {
        HashMap poExtMap = new HashMap();
        SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrderItem")); //No I18N
        sql.addSelectColumn(new Column("PurchaseOrderItem", "PURCHASEORDERITEMID")); //No I18N
        sql.addSelectColumn(new Column("PurchaseOrderItem", "COMPONENTID")); //No I18N
        sql.addSelectColumn(new Column("PurchaseOrderItem", "PRICE")); //No I18N
        Criteria cri = new Criteria(Column.getColumn("PurchaseOrderItem", "PURCHASEORDERID"), poId, 0); //No I18N
        sql.setCriteria(cri);
        DataObject dataObject = DataAccessUtil.getInstance().get(sql);
        if(dataObject.containsTable("PurchaseOrderItem")) { //No I18N
            Iterator poExtItr = dataObject.getRows("PurchaseOrderItem"); //No I18N
            while (poExtItr.hasNext()) {
                Row poExtRow = (Row) poExtItr.next();
                poExtMap.put(poExtRow.get("COMPONENTID"), poExtRow.get("PRICE")); //No I18N
            }
        }
        return poExtMap;
    }
    
    // Exchange rate averaged over the payments, weighted by the amount paid
    private Double getAverageExchangeRate(Long poId) throws Exception {
        // Worked example: payments of 100 at rate 1.2 and 300 at rate 1.0 give a numerator of 120
        // + 300 = 420 and a totalAmount of 400, so the result is 1.05. The result stays null when
        // the PO has no payment rows, and if every AMOUNTPAID is 0 the division is 0/0 and yields
        // NaN.
        Double averageExchangeRate = null;
        Double numerator = 0.0;
        Double totalAmount = 0.0;
        DataObject paymentDeatilsDO = getPaymentDetails(poId);
        if(paymentDeatilsDO.containsTable("PaymentDetails")) { //No I18N
            Iterator paymentItr = paymentDeatilsDO.getRows("PaymentDetails"); //No I18N
            while(paymentItr.hasNext()) {
                Row paymentRow = (Row) paymentItr.next();
                // Each payment row needs a non-null AMOUNTPAID and EXCHANGERATE, because a null
                // fails when the Double is unboxed for the arithmetic.
                numerator += ((Double)paymentRow.get("AMOUNTPAID") * (Double)paymentRow.get("EXCHANGERATE")); //No I18N
                totalAmount += (Double)paymentRow.get("AMOUNTPAID"); //No I18N
            }
            averageExchangeRate = (numerator/totalAmount);
        }
        return averageExchangeRate;
    }
    
    /**
     * Recomputes, in base currency, the purchase cost of every resource bought on the PO. With
     * isPOExchangeRateChangedByEditPO set, the caller's rate is used as is and the PO's stored
     * rate and amounts are left untouched. Otherwise the payment-weighted average is used and then
     * written back to the PO.
     */
    public void updateResourceCostWithCurrentExchangeRate(Long poId, Double new_poExchangeRate, boolean isPOExchangeRateChangedByEditPO) throws Exception{
        Double averageExchangeRate = 0.0; 
        if(isPOExchangeRateChangedByEditPO){
            averageExchangeRate = new_poExchangeRate;
        } else{
            // Null when the PO has no payment rows; the cost division below then unboxes null and
            // throws NullPointerException.
            averageExchangeRate = getAverageExchangeRate(poId);
        }
        HashMap resourcesHashMap = getResourcesInfoOfPO(poId);
        HashMap poExtMap = getPOExtDetails(poId);
        // Only the ResourceCost row of the cost factor named "Purchase Cost" is changed; the
        // resource's other cost factors keep their values.
        Long resourceCostFactorId = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost"); //No I18N
        Set resourcesSet = resourcesHashMap.entrySet();
        Iterator resourcesItr = resourcesSet.iterator();
        while(resourcesItr.hasNext()){
            Map.Entry resourcesMap = (Map.Entry)resourcesItr.next();
            // Resources whose component has no priced item on this PO are skipped and keep their
            // cost.
            if(poExtMap.containsKey(resourcesMap.getValue())){
                UpdateQuery uQuery = new UpdateQueryImpl("ResourceCost"); //No I18N
                Criteria criteria = new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), resourcesMap.getKey(), 0); //No I18N
                criteria = criteria.and(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), resourceCostFactorId, 0); //No I18N
                uQuery.setCriteria(criteria);
                // Converts the vendor-currency price to base currency. For example, a price of 210
                // at a rate of 1.05 stores 210 / 1.05 = 200.
                uQuery.setUpdateColumn("COST", (Double)poExtMap.get(resourcesMap.getValue())/averageExchangeRate); //No I18N
                ResourcesUtil.getInstance().update(uQuery);
                // Depreciation is recomputed right after each cost update, so it is based on the
                // new cost.
                new DepreciationUtil().depreciationCalculation((Long)resourcesMap.getKey());
            }
        }
        // Order matters here. The average is stored first because updatePOBaseCurrencyDetails
        // reads the rate back from POVendorCurrency.
        if(!isPOExchangeRateChangedByEditPO) {
            updateAverageExchangeRateForPO(poId, averageExchangeRate);
            updatePOBaseCurrencyDetails(poId);
        }
    }
    
    /**
     * Records an approval-reminder history entry for each PO in the map. Keys are PO ids given as
     * strings, except the "Contact" key, which is skipped; values are the approver text kept in
     * the entry. A key that is not a number makes Long.valueOf throw NumberFormatException, and
     * the entries already processed stay recorded.
     */
    public void addApprRemindHistory(HashMap map) throws Exception {
        Iterator entries = map.entrySet().iterator();
        PurchaseFactory purchaseFactory = new PurchaseFactory("PurchaseOrder"); //No I18N
        while(entries.hasNext()) {
           Map.Entry entry = (Map.Entry) entries.next();
           String key = entry.getKey().toString();
           if(!key.equals("Contact")) { //No I18N
               String approvers = (String) entry.getValue();
               // Each PO gets a fresh history vector, so the entries of different POs never mix.
               Vector pohistory = new Vector(1);
              purchaseFactory.addToHistoryIfApplicable(pohistory, null, null, "APPROVALREMINDER", approvers, null, "U"); //No I18N
                purchaseFactory.updateHistoryInformation(Long.valueOf(key), Long.valueOf(1L), null, pohistory, new java.lang.Long(System.currentTimeMillis()), ""); //No I18N
            }
        }
    }
    
    /**
     * Overwrites EXCHANGERATE on every POVendorCurrency row whose PURCHASEORDERID is poId.
     */
    private void updateAverageExchangeRateForPO(Long poId, Double averageExchangeRate) throws Exception {
        UpdateQuery uQuery = new UpdateQueryImpl("POVendorCurrency"); //No I18N
        Criteria criteria = new Criteria(Column.getColumn("POVendorCurrency", "PURCHASEORDERID"), poId, 0); //No I18N
        uQuery.setCriteria(criteria);
        uQuery.setUpdateColumn("EXCHANGERATE", averageExchangeRate); //No I18N
        ResourcesUtil.getInstance().update(uQuery);
    }
    
    /**
     * Reads the PO's charge fields and its four UDF_COST fields, joining PurchaseOrder_Fields on
     * PURCHASEORDERID. updatePOBaseCurrencyDetails changes these fields in the returned DataObject
     * and writes it back.
     */
    private DataObject getAllPOData(Long poId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrder")); //No I18N
        String[] column1 = {"PURCHASEORDERID"}; //No I18N
        Join join1 = new Join("PurchaseOrder", "PurchaseOrder_Fields", column1, column1, 1); //No I18N
        sql.addJoin(join1);
        sql.addSelectColumn(new Column("PurchaseOrder", "PURCHASEORDERID")); //No I18N
        sql.addSelectColumn(new Column("PurchaseOrder", "SALESTAX")); //No I18N
        sql.addSelectColumn(new Column("PurchaseOrder", "PRICEADJUST")); //No I18N
        sql.addSelectColumn(new Column("PurchaseOrder", "SHIPPINGPRICE")); //No I18N
        sql.addSelectColumn(new Column("PurchaseOrder", "ADDITIONALTAX")); //No I18N
        sql.addSelectColumn(new Column("PurchaseOrder", "DISCOUNT")); //No I18N
        sql.addSelectColumn(new Column("PurchaseOrder", "TOTALPRICE")); //No I18N
        sql.addSelectColumn(new Column("PurchaseOrder_Fields", "PURCHASEORDERID")); //No I18N
        sql.addSelectColumn(new Column("PurchaseOrder_Fields", "UDF_COST1")); //No I18N
        sql.addSelectColumn(new Column("PurchaseOrder_Fields", "UDF_COST2")); //No I18N
        sql.addSelectColumn(new Column("PurchaseOrder_Fields", "UDF_COST3")); //No I18N
        sql.addSelectColumn(new Column("PurchaseOrder_Fields", "UDF_COST4")); //No I18N
        Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0); //No I18N
        sql.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Stores the vendor-product pairs that do not exist yet, using the map's value as
     * COMPONENTPRICE, and audits each inserted pair. Pairs that already exist keep their stored
     * price, and an empty map adds and logs nothing.
     */
    public void associateProductAndVendor(Long vendorId, Map<Long, Double> productIdMap) throws Exception {
        List<Long> productIds = new ArrayList<>(productIdMap.keySet());
        Criteria criteria = new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorId, 0);
        criteria = criteria.and(Column.getColumn("ComponentVendor", "COMPONENTID"), productIds.toArray(), 8);
        // Fetches the pairs this vendor already has among the given products, so that only the
        // missing ones are built below.
        DataObject dObject = DataAccessUtil.getInstance().get("ComponentVendor", criteria);
        DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
        if (dObject.containsTable("ComponentVendor")) {
            for(Long productId : productIds) {
                // A product with no fetched row is new. For example, for products {5, 7} where 5
                // is already linked, only 7 is inserted.
                if(dObject.getRow("ComponentVendor", new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), productId, 0)) == null) {
                    Row rowObj = new Row("ComponentVendor");
                    rowObj.set("VENDORID", vendorId);
                    rowObj.set("COMPONENTID", productId);
                    rowObj.set("COMPONENTPRICE", productIdMap.get(productId));
                    newDO.addRow(rowObj);
                }
            }
        }  else {
            for(Long productId : productIds) {
                Row rowObj = new Row("ComponentVendor");
                rowObj.set("VENDORID", vendorId);
                rowObj.set("COMPONENTID", productId);
                rowObj.set("COMPONENTPRICE", productIdMap.get(productId));
                newDO.addRow(rowObj);
            }
        }
        // Skips the insert call when every pair already existed.
        if(newDO.size("ComponentVendor") > 0) {
            ResourcesUtil.getInstance().add(newDO);
        }
        
        // Audit History 
        Row row = null;
        // Walks the rows just inserted and reads COMPONENTVENDORID from them after the add call,
        // so this loop has to stay after the insert.
        for (Iterator it = newDO.getRows("ComponentVendor"); it.hasNext();) {
            row = (Row)it.next();
            HashMap<String, Object> paramMap = new HashMap<>();
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            Long productId = row.getLong("COMPONENTID");
            paramMap.put("entityId",row.getLong("COMPONENTVENDORID"));
            paramMap.put("module","product_vendor_association");
            paramMap.put("operation","add");
            // Looks up the vendor and product names for each row to build readable audit text.
            paramMap.put("currentValue","Vendor : "+new PurchaseRepository().getVendorName(vendorId)+" - Product : "+AssetUtil.getInstance().getComponentName(productId));
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
        }
        
    }

    /**
     * Same flow as associateProductAndVendor, applied to services. It inserts only the missing
     * vendor-service pairs, with the map's value as SERVICECOST and "-" as COMMENTS, then writes
     * one audit entry per inserted row.
     */
    public void associateServiceAndVendor(Long vendorId, Map<Long, Double> serviceIdMap) throws Exception {
        List<Long> serviceIds = new ArrayList<>(serviceIdMap.keySet());
        Criteria criteria = new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorId, 0);
        criteria = criteria.and(Column.getColumn("ServiceVendor", "SERVICEINFOID"), serviceIds.toArray(), 8);
        DataObject dObject = DataAccessUtil.getInstance().get("ServiceVendor", criteria);
        DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
        if (dObject.containsTable("ServiceVendor")) {
            for(Long serviceId : serviceIds) {
                if(dObject.getRow("ServiceVendor", new Criteria(Column.getColumn("ServiceVendor", "SERVICEINFOID"), serviceId, 0)) == null) {
                    Row rowObj = new Row("ServiceVendor");
                    rowObj.set("VENDORID", vendorId);
                    rowObj.set("SERVICEINFOID", serviceId);
                    rowObj.set("SERVICECOST", serviceIdMap.get(serviceId));
                    rowObj.set("COMMENTS", "-");
                    newDO.addRow(rowObj);
                }
            }
        } else {
            for(Long serviceId : serviceIds) {
                Row rowObj = new Row("ServiceVendor");
                rowObj.set("VENDORID", vendorId);
                rowObj.set("SERVICEINFOID", serviceId);
                rowObj.set("SERVICECOST", serviceIdMap.get(serviceId));
                rowObj.set("COMMENTS", "-");
                newDO.addRow(rowObj);
            }
        }
        if (newDO.size("ServiceVendor") > 0) {
            ResourcesUtil.getInstance().add(newDO);
        }
        // For the Audit History 
        Row row = null;
        for (Iterator it = newDO.getRows("ServiceVendor"); it.hasNext();) {
            row = (Row)it.next();
            HashMap<String, Object> paramMap = new HashMap<>();
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
            Long serviceInfoId = (Long)row.get("SERVICEINFOID");
            paramMap.put("entityId",row.getLong("SERVICEVENDORID"));
            paramMap.put("module", "vendor_service_association"); //no18n
            paramMap.put("operation", "add");
            paramMap.put("currentValue", "Vendor : "+new PurchaseRepository().getVendorName(vendorId)+" - Service : "+VendorServicesUtil.getInstance().getServiceName(serviceInfoId)); 
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
        }
    }
    
    // Converts the PO amounts held in the vendor currency to the base currency
    private void updatePOBaseCurrencyDetails(Long poId) throws Exception {
        // Divides each of the PO's charges and its four UDF cost fields by the rate stored in
        // POVendorCurrency; for example, 1050 at a rate of 1.05 becomes 1000. Both tables are
        // saved in one update, and the method does nothing when the PO has no POVendorCurrency
        // row.
        DataObject dataObj = getPOVendorCurrencyDetails(poId);
        if (dataObj.containsTable("POVendorCurrency")) { //No I18N
            Row row = dataObj.getFirstRow("POVendorCurrency"); //No I18N
            Double exchangeRate = (Double)row.get("EXCHANGERATE"); //No I18N
            DataObject poDO = getAllPOData(poId);
            if(poDO.containsTable("PurchaseOrder")) { //No I18N
                poDO.set("PurchaseOrder", "SALESTAX", (Double)row.get("SALESTAX") / exchangeRate); //No I18N 
                poDO.set("PurchaseOrder", "PRICEADJUST", (Double)row.get("PRICEADJUST") / exchangeRate); //No I18N 
                poDO.set("PurchaseOrder", "SHIPPINGPRICE", (Double)row.get("SHIPPINGPRICE") / exchangeRate);  //No I18N 
                poDO.set("PurchaseOrder", "ADDITIONALTAX", (Double)row.get("ADDITIONALTAX") / exchangeRate);  //No I18N 
                poDO.set("PurchaseOrder", "DISCOUNT", (Double)row.get("DISCOUNT") / exchangeRate);  //No I18N 
                poDO.set("PurchaseOrder", "TOTALPRICE", (Double)row.get("TOTALPRICE") / exchangeRate);  //No I18N 
            }
            if(poDO.containsTable("PurchaseOrder_Fields")) { //No I18N
                poDO.set("PurchaseOrder_Fields", "UDF_COST1", (Double)row.get("UDF_COST1") / exchangeRate); //No I18N 
                poDO.set("PurchaseOrder_Fields", "UDF_COST2", (Double)row.get("UDF_COST2") / exchangeRate); //No I18N 
                poDO.set("PurchaseOrder_Fields", "UDF_COST3", (Double)row.get("UDF_COST3") / exchangeRate); //No I18N 
                poDO.set("PurchaseOrder_Fields", "UDF_COST4", (Double)row.get("UDF_COST4") / exchangeRate); //No I18N
            }
            // A single update call writes back the changes held in poDO for both PurchaseOrder and
            // PurchaseOrder_Fields.
            ResourcesUtil.getInstance().update(poDO);
        }
    }
    
    /**
     * For each request id, sums QUANTITY and RECEIVED over its requested_items rows in poDO and
     * sets the PurchaseRequest COMMENTS key accordingly. The changes stay in poDO, and nothing is
     * saved here.
     */
    private void updatePRComments(DataObject poDO, Long[] requestIds) throws Exception {
        if(poDO.containsTable("requested_items")) { //No I18N
            for (Long requestId : requestIds) {
                Row rowObj = null;
                Double totalQuantity = 0.0;
                Double quantityReceived = 0.0;
                Criteria criteria = new Criteria(Column.getColumn("requested_items", "REQUESTID"), requestId, 0); //No I18N
                Iterator iter = poDO.getRows("requested_items", criteria); //No I18N
                while (iter.hasNext()) {
                    rowObj = (Row) iter.next();
                    totalQuantity += ((Double) rowObj.get("QUANTITY")); //No I18N
                    quantityReceived += ((Double) rowObj.get("RECEIVED")); //No I18N
                }
                Criteria cri = new Criteria(Column.getColumn("PurchaseRequest", "REQUESTID"), requestId, 0); //No I18N
                // Expects a PurchaseRequest row for every id; a missing row leaves prRow null and
                // the set call below fails.
                Row prRow = poDO.getRow("PurchaseRequest", cri); //No I18N
                // Uses an exact double comparison. An order of 5.0 with 5.0 received picks case8,
                // while 5.0 with 4.0 received picks case7; a request with no item rows compares 0
                // with 0 and also picks case8.
                if (totalQuantity.doubleValue() == quantityReceived.doubleValue()) {
                    prRow.set("COMMENTS", "ae.purchase.listview.tooltip.open.case8"); //No I18N
                    poDO.updateRow(prRow);
                } else {
                    prRow.set("COMMENTS", "ae.purchase.listview.tooltip.open.case7"); //No I18N
                    poDO.updateRow(prRow);
                }
            }
        }
    }
    
    /**
     * Returns the approver, the on-behalf-of approver, the approval level and the entity id for
     * one approval, using the query from getPurchaseApprovalQuery. Returns an empty map when no
     * ApprovalDetails row comes back.
     */
    public HashMap getPurchaseApprovalDetailsMap(final Long approvalId) throws Exception {
        HashMap           approvalDetails = new HashMap();
        SelectQueryImpl   sql = getPurchaseApprovalQuery(approvalId);
        DataObject        dob = DataAccessUtil.getInstance().get(sql);
        if(!dob.isEmpty() && dob.containsTable("ApprovalDetails")) { //No I18N
            approvalDetails.put("ApproverId", (Long) dob.getRow("ApprovalDetails").get("APPROVERID")); //No I18N
            approvalDetails.put("oboApprId", (Long) dob.getRow("ApprovalDetails").get("OBO_APPROVERID")); //No I18N
            // The level column is read as an Integer and widened to Long, so every value in the
            // map is a Long.
            approvalDetails.put("ApprovalLevel", new Long((long)(Integer) dob.getRow("ApprovalLevel").get("level"))); //No I18N
            approvalDetails.put("EntityId", (Long) dob.getRow("PR_ApprovalLevel").get("EntityID")); //No I18N
        }
        return approvalDetails;
    }
    

	/**
	 * Builds the same query shape as getPOApprovalQuery but joins PR_ApprovalLevel instead of
	 * Purchase_ApprovalLevel. It only builds the query and does not run it, so the caller must
	 * execute it.
	 */
	public SelectQueryImpl getPurchaseApprovalQuery(Long approvalId) {
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));

	    sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
	    sql.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
	    sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "*"));

	    Join join1 = new Join("ApprovalDetails", "ApprovalLevel", new String[] { "approval_level_id" }, new String[] { "id" }, 1);
		sql.addJoin(join1);

		Join join3 = new Join("ApprovalLevel","PR_ApprovalLevel",new String[] {"id"},new String[]{"LevelID"},1);
		sql.addJoin(join3);

	    Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);
	    sql.setCriteria(crit);
		return sql;
    }
	
	/**
	 * Runs getPOApprovalQuery and reads one row each from ApprovalDetails, ApprovalLevel and
	 * Purchase_ApprovalLevel into a map with the keys ApproverId, oboApprId, ApprovalLevel and
	 * EntityId. The map comes back empty when no ApprovalDetails row matches the id.
	 */
	public HashMap getPOApprovalDetailsMap(Long approvalId) throws Exception {
		HashMap approvalDetails = new HashMap();
		SelectQueryImpl sql = getPOApprovalQuery(approvalId);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(!dob.isEmpty() && dob.containsTable("ApprovalDetails")) { 
			approvalDetails.put("ApproverId",(Long)dob.getRow("ApprovalDetails").get("APPROVERID"));
			approvalDetails.put("oboApprId",(Long)dob.getRow("ApprovalDetails").get("OBO_APPROVERID"));
			// The level column is read as an Integer and widened to a Long, so every value in the
			// map is a Long; for example, level 2 is stored as 2L.
			approvalDetails.put("ApprovalLevel",new Long(((Integer)dob.getRow("ApprovalLevel").get("level")).intValue()));
			approvalDetails.put("EntityId",(Long)dob.getRow("Purchase_ApprovalLevel").get("EntityID"));
		}
		return approvalDetails;
	}
	
	/**
	 * The chain runs ApprovalDetails to ApprovalLevel through approval_level_id, then
	 * ApprovalLevel to Purchase_ApprovalLevel through LevelID. The result is filtered to a single
	 * APPROVALID.
	 */
	public SelectQueryImpl getPOApprovalQuery(Long approvalId) {
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalDetails"));

	    sql.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
	    sql.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
	    sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));

	    Join join1 = new Join("ApprovalDetails", "ApprovalLevel", new String[] { "approval_level_id" }, new String[] { "id" }, 1);
		sql.addJoin(join1);
		
		Join join2 = new Join("ApprovalLevel", "Purchase_ApprovalLevel", new String[] { "id" }, new String[] { "LevelID" }, 1);
		sql.addJoin(join2);
		
	    Criteria crit = new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"), approvalId, 0);
	    sql.setCriteria(crit);
		return sql;
    }
	
	/**
	 * Returns the raw DataObject for one purchase order, covering its items and their lots plus
	 * its approval levels and approval details. Two join paths start from PurchaseOrder: items to
	 * PurchaseLot, and Purchase_ApprovalLevel (EntityID holds the order id) to ApprovalLevel to
	 * ApprovalDetails. Callers read whichever tables they need.
	 */
	public DataObject getPOApprovalInfo(Long poId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrder"));
        sql.addJoin(new Join("PurchaseOrder","PurchaseOrderItem",new String[] {"PURCHASEORDERID"},new String[]{"PURCHASEORDERID"},1));
        sql.addJoin(new Join("PurchaseOrder","Purchase_ApprovalLevel",new String[] {"PURCHASEORDERID"},new String[]{"EntityID"},1));
        sql.addJoin(new Join("Purchase_ApprovalLevel","ApprovalLevel",new String[] {"LevelID"},new String[]{"id"},1));
        sql.addJoin(new Join("ApprovalLevel","ApprovalDetails",new String[] {"id"},new String[]{"approval_level_id"},1));
        sql.addJoin(new Join("PurchaseOrderItem", "PurchaseLot", new String[] { "PURCHASEORDERITEMID" }, new String[] { "PURCHASEORDERITEMID" }, 1));
        sql.addSelectColumn(new Column("PurchaseOrder", "PURCHASEORDERID"));
        sql.addSelectColumn(new Column("PurchaseOrderItem", "*"));
        sql.addSelectColumn(new Column("Purchase_ApprovalLevel", "*"));
        sql.addSelectColumn(new Column("ApprovalLevel", "*"));
        sql.addSelectColumn(new Column("ApprovalDetails", "*"));
        sql.addSelectColumn(new Column("PurchaseLot", "*"));
        
        Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0);
        sql.setCriteria(cri);
        return DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Reads the whole PurchaseCategory table from the cache first and queries the database only on
	 * a miss. The same tableNames list is passed to both getFromCache and addToCache, which ties
	 * the cached entry to the PurchaseCategory table.
	 */
	private DataObject getAllPurchaseCategory() throws Exception {
		List<String>tableNames = new ArrayList<String>();
		tableNames.add("PurchaseCategory");
		DataObject PurchaseCategoryDO = (DataObject) CacheManager.getCacheRepository().getFromCache("PurchaseCategoryTable",tableNames,true);
		if(PurchaseCategoryDO == null){
			SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseCategory"));
			sql.addSelectColumn(new Column("PurchaseCategory", "*"));
			// Rows are ordered by CATEGORYID, so iterators over the cached object return
			// categories in id order.
			sql.addSortColumn(new SortColumn((Column.getColumn("PurchaseCategory", "CATEGORYID")),true));
			PurchaseCategoryDO = DataAccessUtil.getInstance().get(sql);	
			CacheManager.getCacheRepository().addToCache("PurchaseCategoryTable",PurchaseCategoryDO,tableNames); 
		}
		return PurchaseCategoryDO;
	}
	
	/**
	 * Returns null, not an empty iterator, when the cached object holds no PurchaseCategory rows,
	 * so callers must check for null before iterating.
	 */
	public Iterator getAllPurchaseCategoryItr() throws Exception{
		Iterator purchaseCategoryItr = null;
		DataObject PurchaseCategoryDO = getAllPurchaseCategory();
		if(PurchaseCategoryDO.containsTable("PurchaseCategory")){
			purchaseCategoryItr = PurchaseCategoryDO.getRows("PurchaseCategory");
		}
		return purchaseCategoryItr;
	}
	
	/**
	 * Looks up one vendor's link to a service and returns its id, name, cost, tax rate and part
	 * number as strings in a JSON object. When both serviceName and serviceInfoId are given, the
	 * name takes precedence. When neither is given, only the vendor filter applies and the first
	 * row returned is used.
	 */
	public JSONObject getVendorServiceInfo(Long vendorId,String serviceName,Long serviceInfoId) throws Exception{
		JSONObject object=null;
		String serviceCost=null;
		String serviceTaxRate=null;
		String partNo =null;
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ServiceVendor"));
		Join join1 = new Join("ServiceVendor","VendorDefinition", new String[] { "VENDORID" }, new String[] { "VENDORID" }, 1);
		sql.addJoin(join1);
		Join join4 = new Join("ServiceVendor","ServiceInfo", new String[] { "SERVICEINFOID" }, new String[] { "SERVICEINFOID" }, 1);
		sql.addJoin(join4);
		sql.addSelectColumn(new Column("VendorDefinition", "VENDORID"));
		sql.addSelectColumn(new Column("ServiceVendor", "*"));
		sql.addSelectColumn(new Column("ServiceInfo", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorId, 0);
		if(serviceName != null) {			
			criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "SERVICENAME"), serviceName, 0));
		} else if(serviceInfoId != null) {			
			criteria = criteria.and(new Criteria(Column.getColumn("ServiceInfo", "SERVICEINFOID"), serviceInfoId, 0));
		}	
		sql.setCriteria(criteria);
		DataObject vendorServiceDO = DataAccessUtil.getInstance().get(sql);
		
		if(vendorServiceDO.containsTable("ServiceVendor")) {
			Row row = vendorServiceDO.getFirstRow("ServiceVendor");
			// The cost goes through format with the arguments 2 and 2 before it becomes a string.
			// The tax rate is converted with plain Double.toString, so a rate of 5 comes out as
			// "5.0".
			serviceCost = format(((Double) row.get("SERVICECOST")),2,2).toString();
			serviceTaxRate = ((Double) row.get("TAXRATE")).toString();
		}
		if(vendorServiceDO.containsTable("ServiceInfo")) {
			Row row = vendorServiceDO.getFirstRow("ServiceInfo");
			// The parameters are overwritten with the stored values, so the JSON reports the name
			// and id as the database holds them, not as they were passed in.
			serviceName = (String) row.get("SERVICENAME");
			serviceInfoId = (Long) row.get("SERVICEINFOID");
			// A part number is kept only when it is non-null, not blank after trimming and not a
			// single "-". For example, "  " and "-" both leave servicePartNo as null in the
			// result.
			if((row.get("PARTNO") != null) && !"".equals(((String) row.get("PARTNO")).trim()) && !"-".equals(row.get("PARTNO"))) {				
				partNo = (String) row.get("PARTNO");
			}
		}
		
		object=new JSONObject();
		object.put("serviceId", serviceInfoId.toString());
		object.put("serviceName", serviceName);
		object.put("serviceCost",serviceCost);
		object.put("serviceTaxRate",serviceTaxRate);
		object.put("servicePartNo",partNo);
		return object;
	}
	
	/**
	 * Mirrors getVendorServiceInfo for components, and also reports the component type id and name
	 * through the join from ComponentDefinition to ComponentType. When a name is given it takes
	 * precedence over componentId.
	 */
	public JSONObject getVendorComponentInfo(Long vendorId, String componentName, Long componentId) throws Exception {
		JSONObject object=null;
		String componentCost = null;
		String componentTaxRate = null;
		String componentPartNo = null;
		String componentTypeId = null;
		String componentTypeName = null;
		
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentVendor"));
		Join join1 = new Join("ComponentVendor", "ComponentDefinition", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, 1);
		sql.addJoin(join1);
		Join join2 = new Join("ComponentDefinition","ComponentType",new String[] {"COMPONENTTYPEID"},new String[]{"COMPONENTTYPEID"},1);
		sql.addJoin(join2);
		sql.addSelectColumn(new Column("ComponentVendor","*"));
		sql.addSelectColumn(new Column("ComponentDefinition","*"));
		sql.addSelectColumn(new Column("ComponentType","*"));
		Criteria criteria = new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorId, 0);
		if(componentName != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"),componentName,0));
		} else if(componentId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"),componentId,0));
		}
		sql.setCriteria(criteria);
		DataObject vendorComponentDO= DataAccessUtil.getInstance().get(sql);
		if(vendorComponentDO.containsTable("ComponentVendor")) {
			Row row = vendorComponentDO.getFirstRow("ComponentVendor");
			// COMPONENTPRICE is formatted the same way as the service cost, and the tax rate is
			// likewise left as plain Double.toString output.
			componentCost = format(((Double) row.get("COMPONENTPRICE")),2,2).toString();
			componentTaxRate = ((Double)row.get("TAXRATE")).toString();
		}
		if(vendorComponentDO.containsTable("ComponentDefinition")) {
			Row row = vendorComponentDO.getFirstRow("ComponentDefinition");
			componentId = (Long)row.get("COMPONENTID");
			componentName = (String)row.get("COMPONENTNAME");
			// Applies the same part-number rule as for services: a null, blank or "-" value leaves
			// componentPartNo null.
			if((row.get("PARTNO") != null) && !"".equals(((String) row.get("PARTNO")).trim()) && !"-".equals(row.get("PARTNO"))) {
				componentPartNo = (String) row.get("PARTNO");
			}
		}
		if(vendorComponentDO.containsTable("ComponentType")) {
			Row row = vendorComponentDO.getFirstRow("ComponentType");
			componentTypeId = ((Long)row.get("COMPONENTTYPEID")).toString();
			componentTypeName = (String)row.get("COMPONENTTYPENAME");
		}
		
		object=new JSONObject();
		object.put("componentId", componentId.toString());
		object.put("componentName", componentName);
		object.put("componentCost",componentCost);
		object.put("componentTaxRate",componentTaxRate);
		object.put("componentPartNo",componentPartNo);
		object.put("componentTypeId", componentTypeId);
		object.put("componentTypeName", componentTypeName);
		return object;
	}
	
	/**
	 * Creates the service if needed and links it to the vendor. It returns a status string instead
	 * of throwing for expected failures: an error message key, "duplicate_service",
	 * "duplicate_association", an exception message, or "SuccessfullyAssociated" on success.
	 */
	public String addNewServiceItem(Long vendorId,String serviceName,String servicePartNo,Long serviceTypeId,Double servicePrice,Double serviceTaxRate) throws Exception{
		// A blank name or a missing type is rejected. A null price or tax rate passes these
		// checks; only negative values are refused.
		if("".equals(serviceName.trim()) || serviceTypeId == null){
			return "sdp.api.errormessage.invalid.inputdata";
		}
				
		if(servicePrice != null && servicePrice < 0) {
			return "sdp.api.errormessage.invalid.inputdata";
		}
		if(serviceTaxRate != null && serviceTaxRate < 0) {
			return "sdp.api.errormessage.invalid.inputdata";
		}
				
		// An existing service with the same name and type is reused, so no duplicate is created.
		// The association step then uses the stored SERVICEINFOID and SERVICENAME.
		DataObject dObject = VendorServicesUtil.getInstance().getVendorServiceDetails(serviceName,serviceTypeId);
		Long serviceInfoId = null;
		String addedserviceName = null;
		String message = null;
		
		if(dObject.containsTable("ServiceInfo")){
			Row row = dObject.getFirstRow("ServiceInfo");
			serviceInfoId = (Long)row.get("SERVICEINFOID");
			addedserviceName = (String)row.get("SERVICENAME");
		} else {
			
			try {
				dObject = VendorServicesUtil.getInstance().addNewVendorService(serviceName,serviceTypeId,null,servicePartNo,null);
			} catch(DataAccessException ex) {
				ex.printStackTrace();
				// The database's duplicate-key error string is mapped to "duplicate_service",
				// which tells callers the service already existed. Any other persistence error
				// returns the exception's message.
				if("ER_DUP_ENTRY".equals(ex.getErrorString())) {
					message = "duplicate_service";
				} else {
					message = ex.getMessage();
				}
				return message;
			} catch(Exception e) {
				e.printStackTrace();
				message = e.getMessage();
				return message;
			}
				
			if(dObject.containsTable("ServiceInfo")) {
				Row row = dObject.getFirstRow("ServiceInfo");
				serviceInfoId = (Long)row.get("SERVICEINFOID");
				addedserviceName = (String)row.get("SERVICENAME");
			}
		}
						
		// The vendor link is created only when a service id was found or returned by the creation
		// step.
		if(serviceInfoId != null){
			try {
				VendorServicesUtil.getInstance().addNewVendorAssociation(serviceInfoId,vendorId,servicePrice, serviceTaxRate,null,null,null,null,addedserviceName);
			} catch(DataAccessException ex) {
				ex.printStackTrace();
				// A duplicate key here means this vendor is already linked to the service, so
				// "duplicate_association" is returned and nothing else changes.
				if("ER_DUP_ENTRY".equals(ex.getErrorString())) {
					message = "duplicate_association";
				} else {
					message = ex.getMessage();
				}
				return message;
			} catch(Exception e) {
				e.printStackTrace();
	    		message = e.getMessage();
				return message;
			}
		}
		return "SuccessfullyAssociated";
	}
	
	/**
	 * Filters the cached category object in memory, so this lookup makes no database call once the
	 * cache is filled. The name must match exactly, and the method returns null when no category
	 * has that name.
	 */
	public Long getPurchaseCategoryId(String categoryName) throws Exception {
		Long categoryId = null;
		DataObject categoryDO = getAllPurchaseCategory();
		Criteria cri = new Criteria(Column.getColumn("PurchaseCategory", "CATEGORYNAME"), categoryName, 0);
		Row categoryRow = categoryDO.getRow("PurchaseCategory", cri);
		if(categoryRow != null) {
			categoryId = (Long) categoryRow.get("CATEGORYID"); 
		}
		return categoryId;
	}
	
	/**
	 * Does the reverse lookup from the cached object and returns null for an unknown id.
	 */
	public String getPurchaseCategory(Long categoryId) throws Exception {
		String categoryName = null;
		DataObject categoryDO = getAllPurchaseCategory();
		Criteria cri = new Criteria(Column.getColumn("PurchaseCategory", "CATEGORYID"), categoryId, 0);
		Row categoryRow = categoryDO.getRow("PurchaseCategory", cri);
		if(categoryRow != null) {
			categoryName = (String) categoryRow.get("CATEGORYNAME"); 
		}
		return categoryName;
	}
	
	/**
	 * Turns purchase-request item rows into ItemList entries keyed by ITEMNAME, in row order.
	 * Because the map is a LinkedHashMap, a repeated item name replaces the earlier entry's value
	 * but keeps its original position. A null dObject gives an empty map.
	 */
	public HashMap setPRRequestedItems(DataObject dObject) throws Exception{
		HashMap selected_product = new LinkedHashMap();
		if(dObject != null){
			Long vendorId = null;
			// The vendor id comes from the "vendor" table. When that table is absent, vendorId
			// stays null and the tax-rate queries below compare VENDORID with null.
			if(dObject.containsTable("vendor")){
				vendorId = (Long)dObject.getFirstRow("vendor").get("ORG_ID");
			}	
			Row row = null;	
			Iterator itr = dObject.getRows("requested_items");
			while(itr.hasNext()){
				// The default is reset for each row, so a tax rate found for one item never
				// carries over to the next.
				String taxRate = "0.00";
				row = (Row)itr.next();
				ItemList list = new ItemList();
				String categoryName = getPurchaseCategory((Long)row.get("CATEGORYID"));
				list.ID = row.get("ITEMNAME").toString();
				list.description = row.get("DESCRIPTION") != null ? row.get("DESCRIPTION").toString():"";
				list.category = categoryName;
				list.PRICE = new POUtil().format(((Double) row.get("ESTIMATED_COST")),2,2).toString();
				// Missing values are filled for display: a null description becomes "", a null
				// part number becomes "-", and the received quantity always starts at "0.00".
				list.partno = row.get("PARTNO")!=null ?row.get("PARTNO").toString():"-";
				list.quantityreceived="0.00";
				// A zero quantity becomes an empty string, while a non-zero quantity keeps
				// Double.toString output; for example, 3.0 becomes "3.0".
				list.QUANTITYORDERED= (((Double) row.get("QUANTITY")).doubleValue() != 0.00) ? row.get("QUANTITY").toString() : "";
				// Only the "Assets" and "Services" categories look up a vendor-specific tax rate;
				// every other category keeps "0.00". For assets, the rate comes from
				// ComponentVendor, matched on component id and vendor id.
				if("Assets".equals(categoryName)){
					list.componenttypeid = row.get("COMPONENTTYPEID").toString();
					list.componenttype = AssetUtil.getInstance().getComponentTypeByName((Long) row.get("COMPONENTTYPEID"));
					Long componentId = (Long) row.get("COMPONENTID");
					SelectQuery sql = new SelectQueryImpl(Table.getTable("ComponentVendor"));
					sql.addSelectColumn(Column.getColumn("ComponentVendor", "COMPONENTVENDORID"));
					sql.addSelectColumn(Column.getColumn("ComponentVendor","TAXRATE"));
					Criteria cri = new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), componentId, 0);
					cri = cri.and(new Criteria(Column.getColumn("ComponentVendor", "VENDORID"), vendorId, 0));
					sql.setCriteria(cri);
					DataObject dObj = DataAccessUtil.getInstance().get(sql);
					if(dObj.containsTable("ComponentVendor")){
						Row cvRow = dObj.getFirstRow("ComponentVendor");
						taxRate = cvRow.get("TAXRATE").toString();
					}
				}
				else if("Services".equals(categoryName)){
					Long serviceInfoId = (Long) row.get("SERVICEINFOID");
					SelectQuery sql = new SelectQueryImpl(Table.getTable("ServiceVendor"));
					sql.addSelectColumn(Column.getColumn("ServiceVendor", "SERVICEVENDORID"));
					sql.addSelectColumn(Column.getColumn("ServiceVendor","TAXRATE"));
					Criteria cri = new Criteria(Column.getColumn("ServiceVendor", "SERVICEINFOID"), serviceInfoId, 0);
					cri = cri.and(new Criteria(Column.getColumn("ServiceVendor", "VENDORID"), vendorId, 0));
					sql.setCriteria(cri);
					DataObject dObj = DataAccessUtil.getInstance().get(sql);
					if(dObj.containsTable("ServiceVendor")){
						Row cvRow = dObj.getFirstRow("ServiceVendor");
						taxRate = cvRow.get("TAXRATE").toString();
					}
				}
				list.taxrate = taxRate;

				selected_product.put(list.ID, list);
			}
		}
		return selected_product;
	}
	/**
	 * Finds requested items in the given requests whose quantity has a fractional part and returns
	 * their names joined by ", ". It returns "Success" when none is found or when requestIds is
	 * null. The rows are also narrowed by a criterion on COMPONENTID against null.
	 */
	public String fetchProductWithDoubleValue(String[] requestIds) throws Exception{
		String message = null;
		if(requestIds != null){
			SelectQueryImpl sql = new SelectQueryImpl(new Table("PRRequestedItems"));
			sql.addSelectColumn(new Column("PRRequestedItems", "ITEMID"));
			sql.addSelectColumn(new Column("PRRequestedItems","ITEMNAME"));
			sql.addSelectColumn(new Column("PRRequestedItems", "QUANTITY"));
			
			Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems", "REQUESTID"),requestIds,8);
			criteria = criteria.and(new Criteria(Column.getColumn("PRRequestedItems","COMPONENTID"),null,1));
			sql.setCriteria(criteria);
			DataObject requestItemDO = DataAccessUtil.getInstance().get(sql);
			if(requestItemDO.containsTable("PRRequestedItems")) {
				Row row = null;
				Iterator itr = requestItemDO.getRows("PRRequestedItems");
				
				while(itr.hasNext()) {
					row = (Row)itr.next();
					Double quantity = (Double) row.get("QUANTITY");
					// collect items whose quantity is not a whole number
					if(quantity % 1 != 0){
						// Names are added in row order. For example, rows for "Cable" with 1.5,
						// "Desk" with 2.0 and "Paper" with 0.25 give "Cable, Paper", because 2.0 %
						// 1 is 0.
						if(message == null){
							message = (String)row.get("ITEMNAME");
						} else{
							message = message+", "+(String)row.get("ITEMNAME");
						}
					}
				}
			}
		}
		// The fixed "Success" value tells callers that no fractional quantities were found, so any
		// other returned string is a list of item names.
		if(message == null){
			message = "Success";
		}
		return message;
	}

/**
 * Holds no instance state, so any instance can serve concurrent callers and the methods may be
 * called in any order.
 */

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
        return dObj.containsTable("PurchaseOrderItem");
    }

    /**
     * Same check for purchase request items. It uses the two-branch status rule from
     * updatePurchaseRequestItem, with the COMPONENTID match ANDed into both branches.
     */
    public Boolean isProductUsedInPR(String[] productIds) throws Exception {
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
        return dObj.containsTable("PRRequestedItems");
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


	/**
	 * Returns the id of the approval whose approver id equals approverId, within the level that
	 * getLevelId resolves for approvalLevel, or null when no level is found or nothing matches;
	 * the loop never breaks, so if several approvals match, the last one in the array wins.
	 */
	public Long  getApprovalIdForHeader(Long poId, Long approvalLevel, Long approverId) throws Exception {
		Long returnValue = null;
		String apiUrl = new StringBuilder().append("/purchase_orders/").append(poId).append("/").append("approval_levels").toString();

		// Uses the same /purchase_orders/{poId}/approval_levels path that addApprovalLevel passes
		// to getNavigationInfo before it invokes the add API.
		SDPAPIUtil.getNavigationInfo(apiUrl);
		Long levelId = getLevelId(poId, approvalLevel);
		if( levelId != null ){
			JSONArray approvals = getApprovals(poId, levelId);
			for( int i = 0 ; i < approvals.length() ; i++ ){
				JSONObject approvalObj = approvals.optJSONObject(i);
				// optLong yields 0 when the key is absent, so an approval without an id would be
				// reported as 0.
				Long approvalId = approvalObj.optLong("id");
				Long approver = approvalObj.optJSONObject("approver").optLong("id");
				// Long.equals compares values, and a null approverId never matches.
				if(approver.equals(approverId)){
					returnValue = approvalId;
				}
			}
		}
		return returnValue;
	}

	// To add the Approval Details
	public Boolean addApprovalLevel(String module, HttpServletRequest req, Long loggedUser, PurchaseOrderForm f, DataObject poDO, Boolean isItemsDetailsUpdated, Vector history_objs) throws Exception {
		// Linked request products are loaded only for the guard below: when requests are linked
		// and the PO already has a RECEIVEDDATE, the whole approval block is skipped.
		DataObject prDO = null;
		if(f.getRequestIds() != null) {
			prDO = new PurchaseRepository().getProducts(f.getRequestIds());
		}

		// The old_* collections stay null for add_new_po; later steps test old_approver_details
		// for null to tell an add from an edit.
		ArrayList oldApproverIdList  =null;
		Vector old_approver_details=null;
		Vector old_approval_condition=null;
		Vector old_levelIds=null;
		// Maps a 1-based level position, in ascending level order, to that level's approver ids;
		// it is matched by key against the map built from the request.
		TreeMap oldApproverDetailsWithLevelInfo = null;
		boolean isApprovalDetailsUpdated=false;    // set when the approval details changed; the old levels are then deleted and recreated
		boolean conditionUpdate=false;             // set when an approval condition changed

		Row poRow = poDO.getFirstRow("PurchaseOrder");
		Long poId = (Long) poRow.get("PURCHASEORDERID");

		//	Get the po approver details for comparing updates
		int old_level_count=0;
		Long oldApproverId=null;
		//for Edit Order
		if("update_po".equals(module)){
			old_approver_details = new Vector();
			old_approval_condition=new Vector();
			old_levelIds=new Vector();
			oldApproverDetailsWithLevelInfo = new TreeMap();
			// Joins each Purchase_ApprovalLevel link row of this PO to its ApprovalLevel and sorts
			// ascending by level, so old position i lines up with request level i.
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
			String[] levelInfoId = {"LevelID"};
			String[] levelId = {"id"};
			Join levelInfo = new Join("Purchase_ApprovalLevel","ApprovalLevel",levelInfoId,levelId,1);
			sqImpl.addJoin(levelInfo);
			sqImpl.setCriteria(new Criteria(Column.getColumn("Purchase_ApprovalLevel","EntityID"),poId , 0));
			sqImpl.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "*"));
			sqImpl.addSelectColumn(Column.getColumn("ApprovalLevel", "*"));
			sqImpl.addSortColumn(new SortColumn(Column.getColumn("ApprovalLevel", "level"), true));
			DataObject polevel_dobj = DataAccessUtil.getInstance().get(sqImpl);
			Iterator poLevelRow = polevel_dobj.getRows("ApprovalLevel");
			while (poLevelRow.hasNext()) {
			// A fresh list per level makes each map entry hold only that level's approvers.
			oldApproverIdList= new ArrayList();
			Row levelRow = (Row) poLevelRow.next();
			old_approval_condition.add(levelRow.get("rule"));
			old_levelIds.add(levelRow.get("id"));
			// Approvers are fetched with one query per level, keyed by the level's id.
			DataObject poapprover_dobj =DataAccessUtil.getInstance().get("ApprovalDetails",new Criteria(Column.getColumn("ApprovalDetails","approval_level_id"),levelRow.get("id"),0));
			Iterator rows=poapprover_dobj.getRows("ApprovalDetails");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				// The on-behalf approver id takes precedence; APPROVERID is used only when
				// OBO_APPROVERID is null.
				oldApproverId = (Long) row.get("OBO_APPROVERID");
				if (oldApproverId == null) {
					oldApproverId = (Long) row.get("APPROVERID");
				}
				// Stored as a string so it can be compared with request parameter values, and as a
				// Long in the per-level list for the structural comparison.
				old_approver_details.add(oldApproverId.toString());
				oldApproverIdList.add(oldApproverId);
			}
			// Autoboxed Integer keys 1..n match the Integer keys put into
			// newApproverDetailsWithLevelInfo.
			oldApproverDetailsWithLevelInfo.put(old_level_count+1, oldApproverIdList);
			old_level_count++;
			}
		}


		Long currentId = (Long) poRow.get("STATUSID");
		Long pendingID = new PurchaseRepository().getStatusID("Pending Approval");
		Long openStatusId = new PurchaseRepository().getStatusID("Open");
		if ("update_po".equals(module)) { //For Edit Order
			getStatusName(currentId);
			f.getPurchaseOrderStatus();
			long currentTime = System.currentTimeMillis();
			Long requiredTime = (Long) poRow.get("DATEREQUIRED"); 
			// On any edit of a PO that is not Open and whose DATEREQUIRED is earlier than now (for
			// example 1000 against 2000 ms), ISOVERDUENOTIFIED is reset without touching the
			// status; the row is saved at the end regardless of approvals.
			if ((currentId.longValue() != openStatusId.longValue()) && (requiredTime != null && requiredTime < currentTime)) {
				logger.log(Level.INFO, "Resetting the PURCHASEORDER.ISOVERDUENOTIFIED without PO Status change");
				poRow.set("ISOVERDUENOTIFIED", Boolean.FALSE);
			}
		}

		String levelCount = req.getParameter("levelCount");
		// An empty levelCount turns approvals off, so parseInt below only sees a non-empty value.
		if(levelCount.equals("")) {	f.setPoApprovalEnabled(false); }
		if(f.isPoApprovalEnabled()){
			// Zero passes this check; the level loops then run no iterations.
			if(Integer.parseInt(levelCount)>=0)
			{
				if(prDO == null || poRow.get("RECEIVEDDATE") == null) {
					ArrayList newApproverIdList =null;
					Vector new_approver_details=null;
					Vector new_approval_condition=null;
					TreeMap newApproverDetailsWithLevelInfo = null;
					if("update_po".equals(module)){		//For Edit Order
						new_approver_details = new Vector();
						new_approval_condition=new Vector();
						newApproverDetailsWithLevelInfo = new TreeMap();
			//			check whether the approval details to be updated, if yes then delete the old approver details
						for(int i=1;i<=Integer.parseInt(levelCount);i++){
							// Rebuilt per level; a level with no approver_N parameter gets no map
							// entry and adds no condition.
							newApproverIdList =new ArrayList();
							String[] appIds=req.getParameterValues("approver_"+i);
							String appCondition=req.getParameter("approveCondition_"+i);
							if(appIds != null)
							{
								// A single approver with "and" is normalised to "or" for this
								// comparison only; the add step below reads approveCondition_N
								// from the request again, so the posted rule keeps the submitted
								// value.
								if(appIds != null && appIds.length == 1 && appCondition.equals("and")){
									appCondition="or";
								}
								for(int j=0;j< appIds.length;j++)
								{
									new_approver_details.add(appIds[j]);
									newApproverIdList.add(Long.valueOf(appIds[j]));
								}
								new_approval_condition.add(appCondition);
								newApproverDetailsWithLevelInfo.put(i, newApproverIdList);
							}

						}
						// A different level count always counts as changed; for example, 2 stored
						// levels against levelCount 3 sets isApprovalDetailsUpdated.
						if(old_level_count == Integer.parseInt(levelCount)){				//when the level count changed, the old level details are deleted and the new level details created
							// Vector.equals compares the stored rule values with the submitted
							// conditions element by element, in level order.
							if(new_approval_condition.equals(old_approval_condition)){
//								if same condition now check whether the new approver exists in old approver
								newApproverIdList =new ArrayList();
								oldApproverIdList =new ArrayList();
								for(int i=1;i<=old_level_count;i++)
								{
									newApproverIdList= (ArrayList) newApproverDetailsWithLevelInfo.get(i);
									oldApproverIdList= (ArrayList) oldApproverDetailsWithLevelInfo.get(i);
									// Order inside a level is ignored: stored [5,7] against
									// submitted [7,5] has equal sizes, and every new id is
									// contained, so it is unchanged; the inner break only leaves
									// the id loop, but the flag is already set.
									if(newApproverIdList.size() != oldApproverIdList.size()){
										isApprovalDetailsUpdated=true;
										break;
									} else{
										for(int j=0;j<newApproverIdList.size();j++){
											if(!oldApproverIdList.contains(newApproverIdList.get(j))){
												isApprovalDetailsUpdated=true;
												break;
											}
										}
									}
								}
							}else{
								conditionUpdate=true;
								isApprovalDetailsUpdated=true;
							}
						}
						else{
							isApprovalDetailsUpdated=true;
						}
						// A change to the items also forces every stored level to be deleted by id
						// and recreated, so the flag is forced true.
						if(isApprovalDetailsUpdated || isItemsDetailsUpdated){
							isApprovalDetailsUpdated=true;
							Long[] level_Ids = new Long[old_levelIds.size()];
							level_Ids = (Long[]) old_levelIds.toArray(level_Ids);
							ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalLevel","id"), level_Ids,8));
						}
					}
					// Used only for history entries and the history update below.
					PurchaseFactory purchaseFactory = new PurchaseFactory("PurchaseOrder");
					// Levels are posted for every new PO, and on an edit only when a change was
					// detected above.
					if("add_new_po".equals(module) || ("update_po".equals(module) && isApprovalDetailsUpdated)){
						String apiurl = new StringBuilder().append("/purchase_orders/").append(poId).append("/").append("approval_levels").toString();
						SDPAPIUtil.getNavigationInfo(apiurl);
						JSONObject approvals = new JSONObject();
						// One JSON object is reused for all levels; each posted level overwrites
						// name, rule and approvals before the call.
						JSONObject approvallevel = new JSONObject();
						for(int i=1;i<=Integer.parseInt(levelCount);i++){
							JSONArray approvalsArray = new JSONArray();
							JSONObject ruleMap = new JSONObject();

							approvallevel.put("name","Level "+i);
							String[] approverIds=req.getParameterValues("approver_"+i);
							// A level without approvers is not posted, so no empty level is
							// created.
							if(approverIds != null && approverIds.length != 0){
								String approveCondition=req.getParameter("approveCondition_"+i);
								ruleMap.put("type","condition");
								ruleMap.put("value",approveCondition);
								approvallevel.put("rule",ruleMap);

								for(int j=0;j< approverIds.length;j++)
								{
									JSONObject approver = new JSONObject();
									JSONObject approval = new JSONObject();
									approver.put("id", approverIds[j]);
									approval.put("approver",approver);

									approvalsArray.put(approval);

									// Only on edits: an approver absent from the stored list is
									// logged as created ("C"); Vector.remove drops the first
									// occurrence, so an approver stored on two levels leaves one
									// copy.
									if(old_approver_details!=null){
										if(!old_approver_details.contains(approverIds[j])){
											purchaseFactory.addToHistoryIfApplicable(history_objs, null, null, "APPROVERID", approverIds[j], null, "C");
										}
										old_approver_details.remove(approverIds[j]);
									}
								}
								approvallevel.put("approvals",approvalsArray);
								HashMap transientObj =new HashMap();
								transientObj.put("fromClient", true);
								// fromClient is passed as a transient flag; a FAILED final status
								// throws, so history, status and the PO row are not written for
								// that call.
								APIRequest api = SDPAPIUtil.invokeAddAPI("purchase_approval_level", apiurl, approvallevel, loggedUser,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,transientObj,Boolean.FALSE,Boolean.FALSE);
								if(api.er.getFinalStatus() == MessageType.FAILED) { throw new Exception("Exception while adding the approver details"); }
							}

						}
					}

					// Any stored approver not among the submitted ones is logged as deleted ("D").
					if(old_approver_details !=null && old_approver_details.size() >0){
						for (int i=0;i<old_approver_details.size();i++){
							if(!new_approver_details.contains(old_approver_details.get(i))){
								purchaseFactory.addToHistoryIfApplicable(history_objs, null, null, "APPROVERID", null, old_approver_details.get(i), "D");
							}
						}
					}
					if (history_objs != null && history_objs.size() > 0) {
						// All collected history entries are written against the PO with the
						// current time.
						purchaseFactory.updateHistoryInformation(Long.valueOf(poId), loggedUser, (Long)null,history_objs,new Long(System.currentTimeMillis()),"");
					}
					// Set the status and comments for PO approvals

					if ("update_po".equals(module) && isApprovalDetailsUpdated && history_objs != null && history_objs.size() > 0) {
						// With neither notifyToApprover nor ownerAsOnlyApproverForFirstLevel sent,
						// a received PO moves to Items Received and any other PO moves to Open
						// with a "<userId>:::key" comment; otherwise it becomes Pending Approval
						// with a "<currentMillis>:::key" comment.
						if ((req.getParameter("notifyToApprover") == null) && (req.getParameter("ownerAsOnlyApproverForFirstLevel") == null)) {
							boolean isPoReceived = getPOReceivedStatus(poId);
							if(isPoReceived) {
								Long receivedStatusId = new PurchaseRepository().getStatusID("Items Received");
								poRow.set("STATUSID", receivedStatusId);
							} else {
								poRow.set("STATUSID",openStatusId);
								poRow.set("COMMENTS",loggedUser+":::ae.purchase.order.listview.tooltip.open.state");
							}
						}
						else {
							poRow.set("STATUSID", pendingID);
							poRow.set("COMMENTS",(System.currentTimeMillis())+":::ae.purchase.listview.tooltip.pendingapproval.case4");
						}
					} else if ("add_new_po".equals(module)) {
						// A new PO follows the same parameter rule, but without the Items Received
						// case.
						if ((req.getParameter("notifyToApprover") == null) && (req.getParameter("ownerAsOnlyApproverForFirstLevel") == null)) {
							poRow.set("STATUSID",openStatusId);
							poRow.set("COMMENTS",loggedUser+":::ae.purchase.order.listview.tooltip.open.state");
						}
						else {
							poRow.set("STATUSID", pendingID);
							poRow.set("COMMENTS",(System.currentTimeMillis())+":::ae.purchase.listview.tooltip.pendingapproval.case4");
						}
					}
				}
			}
		}

		// The row is always saved, even with approvals disabled, so the overdue flag reset above
		// is persisted too.
		poDO.updateRow(poRow);
		ResourcesUtil.getInstance().update(poDO);

		// True when a condition changed, or when levels were recreated and history was recorded;
		// an items-only change that produced no history returns false even though the levels were
		// recreated.
		isApprovalDetailsUpdated = (conditionUpdate || (isApprovalDetailsUpdated && (history_objs != null && history_objs.size() > 0)));
		return isApprovalDetailsUpdated;
	}

	/**
	 * Returns Organization entries for sites not marked deleted, sorted by organisation name,
	 * limited to one ORG_ID when siteid is non-null.
	 */
	public java.util.Vector getAllSiteDetails(String siteid) throws Exception {

		java.util.Vector data = new java.util.Vector();

		Table tb = Table.getTable("SiteDefinition");
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

		String[] baseTableColumns1 = new String[]{"SITEID"};
		String[] referencedTableColumns1 = new String[]{"ORG_ID"};
		// Site rows are matched to organisations by SITEID equal to ORG_ID.
		Join join1 = new Join("SiteDefinition", "SDOrganization", baseTableColumns1, referencedTableColumns1, 2);
		sqImpl.addJoin(join1);
		sqImpl.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		sqImpl.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
		Criteria sitecrt = new Criteria(Column.getColumn("SiteDefinition", "ISDELETED"), Boolean.valueOf(false), 0);
		if(siteid != null)
		{
		    Criteria criteria = new Criteria(Column.getColumn("SDOrganization","ORG_ID"),siteid,0);
		    sitecrt = sitecrt.and(criteria);
		}
		sqImpl.setCriteria(sitecrt);
		DataObject orgDO = DataAccessUtil.getInstance().get(sqImpl);

		// No matching rows yields an empty vector.
		if (orgDO.containsTable("SDOrganization")) { 
			Iterator orgRows = orgDO.getRows("SDOrganization");                  
			while (orgRows.hasNext()) {
			    Row orgRow = (Row) orgRows.next();
	            Organization org = new Organization();
	            // ORG_ID and NAME are converted with toString, while DESCRIPTION is cast and may
	            // be null.
	            org.ORG_ID = orgRow.get("ORG_ID").toString();
	            org.NAME = orgRow.get("NAME").toString();
	            org.DESCRIPTION = (String)orgRow.get("DESCRIPTION");
	            data.add(org);
	
			}
		}

		return data;
	}

	/**
	 * True when any PurchaseOrderItem has a COMPONENTTYPEID among productTypeId; the joins pull in
	 * the owning PO and its status row.
	 */
	public Boolean isProductTypeUsedInPO(String[] productTypeId) throws Exception{

		Table poitemTable = new Table("PurchaseOrderItem");
		SelectQuery sql = new SelectQueryImpl(poitemTable);
		sql.addSelectColumn(new Column("PurchaseOrderItem","PURCHASEORDERITEMID"));

		Criteria criteria = new Criteria(Column.getColumn("PurchaseOrderItem","COMPONENTTYPEID"),productTypeId, 8);
		sql.setCriteria(criteria);

		String[] poid = {"PURCHASEORDERID"};
		Join poJoin = new Join("PurchaseOrderItem","PurchaseOrder", poid, poid, 1);
		sql.addJoin(poJoin);
		sql.addSelectColumn(new Column("PurchaseOrder","PURCHASEORDERID"));

		String[] statusid = {"STATUSID"};
		Join poStatusJoin = new Join("PurchaseOrder","POStatus", statusid, statusid, 1);
		sql.addJoin(poStatusJoin);
		sql.addSelectColumn(new Column("POStatus","STATUSID"));

		DataObject dObj = DataAccessUtil.getInstance().get(sql);

		// The item table is present in the result only if at least one row matched.
		return dObj.containsTable("PurchaseOrderItem");
	}


	/**
	 * True when any requested PR item has one of the given component types; the aliased joins add
	 * the request, its status, its PO link, the PO and the PO status.
	 */
	public Boolean isProductTypeUsedInPR(String[] productTypeIds) throws Exception {
		Table prItemTable = new Table("PRRequestedItems");
		SelectQuery sql = new SelectQueryImpl(prItemTable);
		sql.addSelectColumn(new Column("PRRequestedItems","ITEMID"));

		Criteria criteria = new Criteria(Column.getColumn("PRRequestedItems","COMPONENTTYPEID"),productTypeIds, 8);
		String[] requestId = {"REQUESTID"};
		Join prJoin = new Join("PRRequestedItems","PurchaseRequest", requestId, requestId,"PRRequestedItems","prequest",1);
		sql.addJoin(prJoin);

		Join prStatusJoin = new Join("PurchaseRequest","POStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},
				"prequest","prps",1);
		sql.addJoin(prStatusJoin);

		Join prpoAssociationJoin = new Join("PurchaseRequest","PRPOAssociation",new String[]{"REQUESTID"},new String[]{"REQUESTID"},
				"prequest","prpoa",1);
		sql.addJoin(prpoAssociationJoin);

		Join poJoin = new Join("PRPOAssociation","PurchaseOrder",new String[]{"PURCHASEORDERID"},new String[]{"PURCHASEORDERID"},
				"prpoa","po",1);
		sql.addJoin(poJoin);

		Join poStatusJoin = new Join("PurchaseOrder","POStatus",new String[]{"STATUSID"},new String[]{"STATUSID"},
				"po","pops",1);
		sql.addJoin(poStatusJoin);

		Criteria deept =new Criteria(Column.getColumn("prpoa","REQUESTID"),null,0);

		sql.addSelectColumn(Column.getColumn("prequest","*"));
		sql.addSelectColumn(Column.getColumn("prps","*"));
		sql.addSelectColumn(Column.getColumn("prpoa","*"));
		sql.addSelectColumn(Column.getColumn("po","*"));
		sql.addSelectColumn(Column.getColumn("pops","*"));

		// Only the component type criteria filters the query.
		sql.setCriteria(criteria);

		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		// Presence of the item table means at least one matching row.
		return dObj.containsTable("PRRequestedItems");
	}

	/**
	 * Returns the NAME of the cost center with this CCID, or null for a null id; any exception is
	 * printed and also ends in null, including an id with no row.
	 */
	public String getCostCenterName(Long ccid) {
		String CostCenterName = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseCostCenter"));
			if(ccid != null) {
				Criteria cri = new Criteria(Column.getColumn("PurchaseCostCenter", "CCID"), ccid, 0);
				sq.setCriteria(cri);
				sq.addSelectColumn(Column.getColumn("PurchaseCostCenter", "*"));
				DataObject dObj = DataAccessUtil.getInstance().get(sq);
				Row row = dObj.getFirstRow("PurchaseCostCenter");
				CostCenterName = row.get("NAME").toString();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return CostCenterName;
	}
	
	/**
	 * Returns the GLCODE of the GL code with this GLCODEID, or null for a null id; any exception
	 * is printed and also ends in null, including an id with no row.
	 */
	public String getGLCodeName(Long glid) {
		String GLCodeName = null;
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseGLCodes"));
			if(glid != null) {
				Criteria cri = new Criteria(Column.getColumn("PurchaseGLCodes", "GLCODEID"), glid, 0);
				sq.setCriteria(cri);
				sq.addSelectColumn(Column.getColumn("PurchaseGLCodes", "*"));
				DataObject dObj = DataAccessUtil.getInstance().get(sq);
				Row row = dObj.getFirstRow("PurchaseGLCodes");
				GLCodeName = row.get("GLCODE").toString();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return GLCodeName;
	}
 

    
    /**
     * Returns a map from CCID, as a string, to "CODE,NAME". Cost centers reach a site only through
     * their departments, so the query joins PurchaseCostCenter to PurchaseCCDepartment and then to
     * DepartmentDefinition before it filters on SITEID.
     */
    public LinkedHashMap getSiteBasedCostCenter(Long siteId, Integer rowCount, String serachedCode,  int pagesToSkip)
    {
        LinkedHashMap hash = new LinkedHashMap();
        try 
        {
           SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseCostCenter"));
           Join join1 = new Join("PurchaseCostCenter","PurchaseCCDepartment",new String[] {"CCID"},new String[] {"CCID"},1);
           Join join2 = new Join("PurchaseCCDepartment","DepartmentDefinition",new String[] {"DEPTID"},new String[] {"DEPTID"},1);
           sq.addJoin(join1);
           sq.addJoin(join2);
           // Limit cost centers to the given site, the user's sites, or departments without a site
           Criteria cri=null;
           // A null siteId fails when it is unboxed for this comparison, and the catch below then
           // returns an empty map.
           if(siteId!=-1){
            cri = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, 0);
            }
           // With siteId -1, exactly one of the next three conditions holds, so cri is set once.
           // Which one holds depends on restricted access and on whether the user has the
           // "Resources not in any site" role.
           if(siteId==-1 && ServiceDeskUtil.getInstance().isRestrictedAccess() && !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
           Vector userSites = ServiceDeskUtil.getInstance().getSites(ServiceDeskUtil.getInstance().getUserId());
           cri = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),userSites.toArray(),8);
           }
           if(siteId==-1 && !ServiceDeskUtil.getInstance().isRestrictedAccess()){
            cri = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);
             }
            if(siteId==-1 && ServiceDeskUtil.getInstance().isRestrictedAccess() && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
            cri = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), null, 0);
             }
            
           sq.setCriteria(cri);
           sq.addSelectColumn(Column.getColumn("PurchaseCostCenter", "*"));
           if (rowCount != null)
            {
                // The range start counts from 1, so skipping 2 pages of 10 rows starts at row 21
                // and returns up to 10 rows. A null rowCount leaves the range off and returns
                // every matching row.
                Range range = new Range((pagesToSkip * rowCount) + 1, rowCount);
                sq.setRange(range);
            }
           DataObject dObj = DataAccessUtil.getInstance().get(sq);
            // No matching rows means the table is absent, and the map is returned empty.
            if (dObj.containsTable("PurchaseCostCenter"))
            {
               Iterator rows = dObj.getRows("PurchaseCostCenter");
              
               while (rows.hasNext())
               {
                   Row row = (Row) rows.next();
                   // A cost center linked to several departments can appear more than once. Its
                   // later value replaces the earlier one, but the LinkedHashMap keeps the key
                   // where it was first inserted. A null CODE or NAME throws here, and the entries
                   // gathered so far are returned.
                   hash.put(row.get("CCID").toString(), row.get("CODE").toString() +","+row.get("NAME").toString());
               }

           }

        } 
        
        catch (Exception e)
        {
            // Query errors are only printed, so callers cannot tell a failure from an empty
            // result.
            e.printStackTrace();
        }
        return hash;
    }
    
    public boolean validateFormObjForMSP(PurchaseApprovalForm formObj) throws Exception
    {
        return true;
    }
    
    
    /**
     * Gathers every approver recorded on the approval levels of one purchase request. The levels
     * are joined to ApprovalDetails on LevelID = approval_level_id. Unlike the cost center lookup,
     * query errors propagate to the caller.
     */
    public static ArrayList  getAllApproversIDArrayListOfPurchaseRequest(Long purchaseRequestId) throws Exception
    {
        ArrayList<Long> allApproverArrayList = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("PR_ApprovalLevel"));
        String[] columns = { "LevelID" };
        Join join = new Join("PR_ApprovalLevel", "ApprovalDetails", columns, new String[] { "approval_level_id" }, 1);
        sql.addJoin(join);
        Criteria cri = new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"), purchaseRequestId, 0);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("PR_ApprovalLevel", "LevelID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"));
        DataObject poApproverDO = DataAccessUtil.getInstance().get(sql);
        if (poApproverDO.containsTable("ApprovalDetails"))
        {
            Iterator approverItr = poApproverDO.getRows("ApprovalDetails");
            while (approverItr.hasNext())
            {
                Row approverRow = (Row) approverItr.next();
                // Duplicates are kept, so an approver named on two levels appears twice.
                allApproverArrayList.add((Long)approverRow.get("APPROVERID"));
                Long oboApproverID =  (Long)approverRow.get("OBO_APPROVERID");
                
                // The on-behalf approver follows the approver from the same row: APPROVERID 5 with
                // OBO_APPROVERID 9 adds [5, 9], and with OBO_APPROVERID null adds only [5].
                if(oboApproverID != null)    
                {
                allApproverArrayList.add(oboApproverID);
                }   
            }  
        }
        return allApproverArrayList;
    }
    
    
    /**
     * Follows the same steps as the purchase request lookup above but reads Purchase_ApprovalLevel
     * keyed by the purchase order ID, so a change to one method likely belongs in both.
     */
    public static ArrayList  getAllApproversIDArrayListOfPurchaseOrder(Long purchaseOrderId) throws Exception
    {
        ArrayList<Long> allApproverArrayList = new ArrayList();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
        String[] columns = { "LevelID" };
        String[] column2 = { "approval_level_id" };
        Join join = new Join("Purchase_ApprovalLevel", "ApprovalDetails", columns,column2, 1);
        sql.addJoin(join);
        Criteria cri = new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"), purchaseOrderId, 0);
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("Purchase_ApprovalLevel", "LevelID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVALID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "APPROVERID"));
        sql.addSelectColumn(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"));
        DataObject poApproverDO = DataAccessUtil.getInstance().get(sql);
        if (poApproverDO.containsTable("ApprovalDetails"))
        {
            Iterator approverItr = poApproverDO.getRows("ApprovalDetails");
            while (approverItr.hasNext())
            {
                Row approverRow = (Row) approverItr.next();
                // The cast does not check for null, so a null APPROVERID is added to the list as
                // null.
                allApproverArrayList.add((Long)approverRow.get("APPROVERID"));
                Long oboApproverID =  (Long)approverRow.get("OBO_APPROVERID");
                
                if(oboApproverID != null)    
                {
                allApproverArrayList.add(oboApproverID);
                }   
            }  
        }
        return allApproverArrayList;
    }


    public boolean validatePurchaseRequestFormObjForMSP(HttpServletRequest req,PurchaseRequestForm formObj) throws Exception
    {
        return true;
    }
    
    
    
    
}
