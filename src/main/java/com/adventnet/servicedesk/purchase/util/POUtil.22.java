/*
 * Builds and runs persistence queries for purchase-order approvals, purchase categories, vendor
 * services and components, and purchase-request items. Most methods put together a SelectQueryImpl
 * with joins and criteria, run it through DataAccessUtil, and copy values from the first row of
 * each table in the returned DataObject into a map, a JSON object or a string. Purchase categories
 * are read through a cache entry named "PurchaseCategoryTable". That entry is filled from the
 * database on the first miss and then shared by the two category lookups and by
 * setPRRequestedItems. No instance state is kept, so the methods can be called in any order.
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
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import org.json.JSONObject;

public class POUtil {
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
}
