/*
 * Helpers for purchase orders. They record work order events in the history of linked purchase
 * orders, copy user-defined form fields into a PurchaseOrder_Fields row, look up vendor link ids
 * and purchase order rows, and find who canceled or rejected an order, when, and why. getPODetails
 * relies on getPOHistory to load the order, its history, history diffs and users in one data
 * object, which it then searches in memory. The methods keep no state between calls; each query
 * goes through the shared DataAccessUtil or DBUtilities instance.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import java.util.HashMap;
import java.util.Iterator;

public class POUtil{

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
                                        Row userName = (Row) nameItr.next();
                                        doneBy = (String) userName.get("FIRST_NAME");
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
}
