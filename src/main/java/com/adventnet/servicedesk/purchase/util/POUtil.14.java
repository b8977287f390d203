/*
 * Collects helper routines for purchase orders: emailing technicians about status changes,
 * checking received state, managing approver rows, and building vendor and cost data for the page.
 * The notification path runs in a fixed order. It picks a template from the status, fills it with
 * order details and work-order links from both the live and archive link tables, sends it to the
 * technicians tied to the order, and records it. Other methods are independent lookups or writes
 * through DataAccessUtil, ResourcesUtil and PurchaseRepository. getProductEstimatedCost combines
 * component prices with service costs from getAllVendorAssociatedServices, and a service with the
 * same name overwrites a component price.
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
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import org.json.JSONObject;

public class POUtil {

    /**
     * Shared by every instance; only the notification path writes to it, at FINE for the chosen
     * template name and SEVERE for a failed send.
     */
    private static Logger logger = Logger.getLogger(POUtil.class.getName());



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
	
	 
	
}
