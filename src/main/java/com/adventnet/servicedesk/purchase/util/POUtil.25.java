/*
 * Looks up purchase data through the persistence query API: the cost centers a site or user may
 * see, returned one page at a time, and the approver IDs recorded for a purchase request or a
 * purchase order. Each lookup builds a SelectQuery with joins and one criteria, runs it through
 * DataAccessUtil, walks the rows of one table in the returned DataObject, and builds a new
 * collection for each call. No state is kept between calls, so the methods can be called in any
 * order.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.form.PurchaseApprovalForm;
import com.calvodex.servicedesk.purchase.form.PurchaseRequestForm;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class POUtil
{
    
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
        boolean isDetailsValid=true;
        return isDetailsValid;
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
        boolean isDetailsValid=true;       
        return isDetailsValid;
    }
    
    
    
    
}
