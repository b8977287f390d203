/*
 * Keeps purchase-order money figures in line with the vendor currency and links vendors to
 * products and services. The currency lookups read the POVendorCurrency row of a PO.
 * updateResourceCostWithCurrentExchangeRate chains the private helpers: it picks a rate (the
 * edit-time rate or a payment-weighted average), maps each resource of the PO to its item price
 * through the component id, and rewrites the resource purchase cost as price divided by rate.
 * Outside the edit path it then stores that average on the PO and converts the PO's amounts with
 * it. The association methods insert only the vendor pairs not yet stored and log one admin audit
 * entry per inserted row; the class holds no state and every call goes to the database.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.json.JSONObject;

public class POUtil {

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
    
}
