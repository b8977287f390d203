/*
 * Reads and updates purchase order data through the persistence layer: invoice and payment history
 * for an order, and the order's additional (UDF) fields and which of them must be filled before
 * closure. getPOAdditionalFieldsDO loads the ColumnAliases rows for PurchaseOrder_Fields once and
 * caches them under "POUDFFIELDS"; getUDFFieldNames_PO turns them into a column-to-alias map that
 * the closure set-up, CSV and field-change methods build on. The Close_Mandatory rows for module
 * "Purchase_Order" hold the closure rules, which validatePOClosureFields checks against an order's
 * stored values. updatePOMandatoryFields writes values collected from a pop-up back to the order's
 * fields row.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class POUtil
{

	/**
	 * Shared by all instances; messages go out at INFO for updates and failures and at FINE for
	 * cache hits and computed results.
	 */
	private static Logger logger=Logger.getLogger(POUtil.class.getName());
	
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
		HashMap addFieldList=getUDFFieldNames_PO();	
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
						if(!addFieldList.containsKey(fieldName))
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
}
