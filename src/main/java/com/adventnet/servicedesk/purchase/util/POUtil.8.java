/*
 * Saves a purchase order from a submitted form and request, either creating it ("add_new_po") or
 * changing an existing one ("update_po"). On update it first loads the stored order and its
 * vendor-currency row and queues a history entry for each header field the form changes. It then
 * validates the amounts and writes header fields, dividing money entered in vendor currency by the
 * request's exchange rate. Item lines arrive as "_,"-delimited strings and are matched to stored
 * rows by name, then by serial number; leftovers are deleted. The custom ID counter, extra fields,
 * currency rows and approval levels are written in one transaction, then recent items, creation
 * history and approver mail are handled best-effort.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.VendorServicesUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.purchase.form.PurchaseOrderForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.repository.POHistory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Instances hold no state of their own in the shown code; the method below only shares the
 * class-wide logger.
 */
public class POUtil {
  /**
   * Shared by all instances; the save path logs exchange rates, item comparisons and custom-ID
   * counter decisions at INFO so a failed save can be traced.
   */
  private static Logger logger = Logger.getLogger(POUtil.class.getName());
	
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
		if("add_new_po" != module && (new PurchaseRepository().isAssociatedPRCanceled(Long.valueOf(po_id)))){
			throw new Exception(new SDResourceBundle(loggedUser).getString("sdp.purchase.request.pr.canceled.warn"));
		}
		// Bundle resolved from the request; every later validation message comes from it.
		SDResourceBundle bnd = new SDResourceBundle(req);
		// Factory bound to the PurchaseOrder entity; its addToHistoryIfApplicable calls take a
		// column, a new value, an old value and an operation code ("U", "D" or "C") and collect
		// entries in history_objs for the approval step.
		PurchaseFactory purchaseFactory = new PurchaseFactory("PurchaseOrder");
		String excRate = req.getParameter("exchangeRate");
		if(excRate == null && !"".equals(excRate.trim()) && Double.parseDouble(excRate) < 0)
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
			if("add_new_po" == module){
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
			if("update_po" == module){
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
			if("add_new_po" == module){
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
				if("update_po" == module) purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"SHIPTO",shipto,poRow.get("SHIPTO"),"U");
				poRow.set("SHIPTO",shipto);
			}
			String billTo = f.getBillingAddress();
			if(billTo == null || "".equals(billTo.trim())) throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
			if(billTo != null) {
				if("update_po" == module) purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"BILLTO",billTo,poRow.get("BILLTO"),"U");
				poRow.set("BILLTO", billTo);
			}
			
			// The custom ID is logged before the overwrite, like the addresses. The PO name is
			// mandatory.
			String poCustomID = f.getPurchaseOrderID();
			if("update_po" == module) purchaseFactory.addToHistoryIfApplicable(history_objs,null,null,"POCUSTOMID",poCustomID,poRow.get("POCUSTOMID"),"U");
			String poName = f.getPurchaseOrderName();
			if(poName == null || "".equals(poName.trim())) throw new Exception(bnd.getString("sdp.api.errormessage.invalid.inputdata"));
			poRow.set("POCUSTOMID", poCustomID);
			poRow.set("PONAME", poName);
			// INCLUDESHIPPING is always taken from the configured default, never from the form.
			poRow.set("INCLUDESHIPPING", new Boolean(getDefaultTaxShipping()));
			poRow.set("TERMS",f.getTerms());
			// The header is only staged in poDO here; nothing reaches the database until the
			// update or add near the end.
			if("update_po" == module) poDO.updateRow(poRow); else poDO.addRow(poRow);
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
			if("update_po" == module){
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
			if("add_new_po".equals(module) || "update_po" == module)
			{
				for(int i=0;i<itemRowCount;i++){
					/*
					 * Row format:
					 * category + "_," + componentType + "_," + 
					 * componentName + "_," + assetDescription + "_," + serviceName + "_," + serviceDescription + "_," + 
					 * otherItem + "_," + otherDescription + "_," + itemPartNo + "_," + itemPrice + "_," + itemTaxRate + "_," + 
					 * itemQuantity + "_," + itemAmount + "_," + itemSerialNo;
					 */
					String[] tmp = (poItems[i]).split("_,");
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
			if(("update_po".equals(module) || "add_new_po" == module) && f.getRequestIds()!=null){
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
			if("add_new_po" == module && f.getRequestIds()!=null){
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
			  if("add_new_po" == module){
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
			if("update_po" == module) {
       ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("PurchaseOrder_Fields","PURCHASEORDERID"), po_id, 0));
       ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("POVendorCurrency","PURCHASEORDERID"), po_id, 0));
		  }
			addAdditionalFields(f, poRow, poDO, exchangeRate);
			addPOVendorCurrencyDetails(poDO, poRow, req, f);
			if("update_po" == module){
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
			if("add_new_po" == module){		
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
				   		if(("update_po" == module) && (isApprovalDetailsUpdated==true)){  		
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

}
