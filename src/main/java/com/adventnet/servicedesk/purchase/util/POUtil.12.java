/*
 * Receives the selected lines of a purchase order and turns each received unit into inventory
 * records. The selection comes from the HTTP request as ids of the form poItemId_requestId.
 * Quantity, service-tag, licence-key and licence-type parameters are looked up with the same
 * suffix. For each unit, receiveItems builds an asset, software licence or consumable record
 * inside one user transaction. It also updates the item's PurchaseLot, the linked purchase
 * requests' received counts and the order history. After the commit it re-reads whether the whole
 * order is received, sets the order status, sends notifications, runs depreciation and flags
 * service tags that clash with scanned workstations.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.software.repository.SoftwareRepository;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.repository.POHistory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds the purchase-order receiving logic; every lookup it needs is made inside the method or
 * through the other utility singletons.
 */
public class POUtil 
{
	
	/**
	 * Shared by all calls; receiving logs each skipped selection and the per-item received
	 * quantities at INFO level.
	 */
	private static Logger logger = Logger.getLogger(POUtil.class.getName());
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
}
