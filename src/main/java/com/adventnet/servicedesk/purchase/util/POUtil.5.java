/*
 * Helpers for purchase orders and the products they draw on. addNewProduct checks the price and
 * tax, then reuses an existing product or creates a ComponentDefinition row with optional
 * computer-group and software links. It then links the product to a vendor with a price and tax
 * rate, audits each insert, and reports the outcome as a message string instead of throwing. The
 * approval checks read PurchaseOrder and POHistory rows. Status ids and names come from a new
 * PurchaseRepository on every call.
 */
package com.adventnet.servicedesk.purchase.util;

import cb.jdynamite.JDynamiTe;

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
import com.adventnet.servicedesk.asset.rule.ComputerGroupAssigner;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class POUtil
{
	private static Logger logger = Logger.getLogger(POUtil.class.getName());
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
		if(price.equals(""))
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
				// CURRENT_VALUE holds the status id as text, so the "Pending Approval" id is
				// compared as a string. For example, an id of 2 matches only "2".
				if((poRow != null) && (status_id != null) && (status_id.equals((new PurchaseRepository()).getStatusID("Pending Approval").toString())))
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
}
