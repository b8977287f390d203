/*
 * Reads purchase order data and turns each order's line items into per-item property sets that say
 * what kind of goods they are and how much is still to be received. The protected query builder
 * joins the order with its items, lots, component and software definitions, request links and
 * service info, filtered to one order ID. The public string entry point runs that query and hands
 * the resulting data object to the protected builder, which walks the item rows. That builder also
 * sums up across items which kinds are present. Two small lookups map a requester first name to a
 * user ID and back through the AaaUser table.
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
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class POUtil {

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
}
