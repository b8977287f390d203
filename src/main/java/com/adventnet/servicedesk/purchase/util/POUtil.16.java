/*
 * Records and reads payments and invoices against purchase orders, each paired with a payment-due
 * notification. addPaymentDetails and updatePaymentDetails work out the unpaid balance and write a
 * PaymentDetails row linked to a POPaymentNotification row. When notification is switched on, that
 * notification is tied through an EscalateToMediator row to one EscalateToN row per user, and
 * resource cost is then refreshed inside the same user transaction. The two query builders join
 * the same five tables, rooted at PaymentDetails or InvoiceDetails, and the two detail readers
 * flatten the first matching rows into a HashMap of display values. Notification lead time is
 * stored in seconds and read back in whole days.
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
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.reports.utils.DoubleFormat;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.contract.util.ContractUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Holds no fields, so every call builds its own queries and rows and instances can be used
 * interchangeably.
 */
public class POUtil{


	// Converts a number of days into seconds
	private long getNotifyDaysinLong(String notifyBefore){
		// Null or empty input yields 0, which means no lead time; non-numeric text makes new Long
		// throw NumberFormatException. Example: "3" becomes 3*24*60*60 = 259200.
		long escalateBefore = 0;
		if(notifyBefore!=null && !notifyBefore.equals("")){
			Long days = new Long (notifyBefore);
			escalateBefore = new Long(days.longValue()*24*60*60);
		}

		return escalateBefore;
	}

	/**
	 * Inserts a new payment for a purchase order together with its notification row, all inside
	 * one user transaction begun and committed here. amountPaid and paymentExchangeRate must be
	 * numeric strings, and both dates must use yyyy-MM-dd, or the call throws before the commit.
	 */
	public void addPaymentDetails(HttpServletRequest request , String poID,String paymentDate,String comments,String amountPaid,String paymentExchangeRate,String totalPrice,String[] notifyUsers,String notifyDays,String paymentDueDate,String notifyPOPaymnt) throws Exception
	{
		double dueAmount =0.0;
		boolean isDue = false;
		// Seconds are computed up front, but they are only stored when notifyPOPaymnt is "on".
		long escalateBefore = getNotifyDaysinLong(notifyDays);
		// The logged-in user becomes OPERATIONOWNERID on the notification, which the query
		// builders join to AaaLogin.
		long userID=(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
		// Compute the amount still due
		if(amountPaid!=null && totalPrice!=null)
		{
			double amntPaidD = Double.parseDouble(amountPaid);
			double totalPriceD = Double.parseDouble(totalPrice);

			// If the amount paid covers the total, dueAmount stays 0.0. Example: total "100" and
			// paid "40" gives 60 due, passed through DoubleFormat.formatD with arguments 2,2.
			if(amntPaidD < totalPriceD)
			{
				dueAmount=new DoubleFormat().formatD((totalPriceD-amntPaidD),2,2);
				isDue = true;
			}

		}

		/*
    			this transaction will hold the payment notification data ,the paymnt details data
		 */

		ResourcesUtil.getInstance().getUserTransaction().begin();
		// A single DataObject collects every new row so that one add call inserts them together.
		DataObject paymntDO = ResourcesUtil.getInstance().constructDataObject();
		Row payRow = new Row("PaymentDetails");
		payRow.set("COMMENTS",comments);
		payRow.set("PURCHASEORDERID",new Long(poID));
		payRow.set("AMOUNTPAID",ServiceDeskUtil.getDouble2Dec(new Double(amountPaid)));
		payRow.set("EXCHANGERATE",new Double(paymentExchangeRate));

		// The date is parsed in the JVM's default time zone and stored as epoch milliseconds for
		// midnight of that day; a blank date leaves PAYMENTDATE unset.
		if( paymentDate != null && !paymentDate.trim().equals("") )	{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(paymentDate);
			payRow.set("PAYMENTDATE",Long.valueOf(date.getTime()));
		}

		// The notification row carries the balance, the owner and the optional due date, and
		// PaymentDetails points to it.
		Row poPaymentNotifyRow = new Row("POPaymentNotification");
		poPaymentNotifyRow.set("PURCHASEORDERID",new Long(poID));
		poPaymentNotifyRow.set("AMOUNTDUE",Double.valueOf(dueAmount));
		poPaymentNotifyRow.set("OPERATIONOWNERID",Long.valueOf(userID));

		if(paymentDueDate != null &&  !paymentDueDate.trim().equals("")){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(paymentDueDate);
			poPaymentNotifyRow.set("PAYMENTDUEDATE",Long.valueOf(date.getTime()));
		}

		// Only the exact string "on" enables notification; any other value leaves ESCALATEBEFORE,
		// ESCALATETOID and ISESCALATED unset on the new row.
		if(notifyPOPaymnt!=null && notifyPOPaymnt.equals("on")){
			Row escMediatorRow = new Row("EscalateToMediator");
			paymntDO.addRow(escMediatorRow);
			poPaymentNotifyRow.set("ESCALATEBEFORE", Long.valueOf(escalateBefore));
			// The ESCALATETOID held by the new mediator row is copied here and into every
			// EscalateToN row, so all of them refer to the same mediator record when the
			// DataObject is added.
			poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));

			// Each notifyUsers entry must parse as a long user ID, and one EscalateToN row is
			// added for every entry.
			for(int i=0;i<notifyUsers.length;i++)
			{
				Row escalateToNRow = new Row("EscalateToN");
				escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
				escalateToNRow.set("USERID",Long.valueOf(Long.parseLong(notifyUsers[i])));
				paymntDO.addRow(escalateToNRow);
			}
			poPaymentNotifyRow.set("ISESCALATED", Boolean.TRUE);
		}
		// The link is copied before both rows are added, so the payment references the
		// notification inserted in the same call.
		payRow.set("POPAYMENTNOTIFYID", poPaymentNotifyRow.get("POPAYMENTNOTIFYID"));
		paymntDO.addRow(payRow);
		paymntDO.addRow(poPaymentNotifyRow);
		// The DataObject returned by add replaces the local one.
		paymntDO = ResourcesUtil.getInstance().add(paymntDO);

		//		modifying the resource cost with respect to current exchange rate	
		updateResourceCostWithCurrentExchangeRate(Long.valueOf(poID),null,false);
		ResourcesUtil.getInstance().getUserTransaction().commit();
	}


	/**
	 * Rewrites an existing payment and its notification, found by both poID and paymentDetailsID,
	 * inside one user transaction. The balance is recomputed from the given amounts, and the
	 * notify-user list replaces any previous list.
	 */
	public void updatePaymentDetails(String poID ,String paymentDetailsID,String paymentDate,String comments,String amountPaid,String totalPrice,String[] notifyList,String notifyDays,String paymentDueDate,String notifyPOPaymnt,String paymentExchangeRate) throws Exception{

		// Both criteria must match, so a paymentDetailsID that belongs to another purchase order
		// is not loaded.
		Criteria cri = new Criteria(Column.getColumn("PaymentDetails","PURCHASEORDERID"),poID,0);
		Criteria cri1 = new Criteria(Column.getColumn("PaymentDetails","PAYMENTDETAILSID"),paymentDetailsID,0);
		cri = cri.and(cri1);
		ResourcesUtil.getInstance().getUserTransaction().begin();
		//to get the data object of the paymnt details and other joined tables' data.
		SelectQueryImpl sq = this.getPOPaymentSelectQuery(cri);
		// Loads the payment with its notification, mediator, EscalateToN and AaaLogin rows through
		// the shared join, so the rows changed below come from one DataObject.
		DataObject paymntUpdDo = DataAccessUtil.getInstance().get(sq);

		double dueAmount =0.0;
		boolean isDue = false;

		//retrieving the Row for the PaymentDetails to update the data
		Row payRow = paymntUpdDo.getFirstRow("PaymentDetails");
		payRow.set("COMMENTS",comments);

		// Compute the amount still due
		if(amountPaid!=null && totalPrice!=null)
		{
			double amntPaidD = Double.parseDouble(amountPaid);
			double totalPriceD = Double.parseDouble(totalPrice);
			// As in addPaymentDetails, a payment that covers the total resets AMOUNTDUE to 0.0
			// rather than leaving the old value.
			if(amntPaidD < totalPriceD)
			{

				dueAmount=new DoubleFormat().formatD((totalPriceD-amntPaidD),2,2);
				isDue = true;
			}

		}

		payRow.set("AMOUNTPAID",ServiceDeskUtil.getDouble2Dec(new Double(amountPaid)));
		payRow.set("EXCHANGERATE",new Double(paymentExchangeRate));
		if( paymentDate != null && !paymentDate.trim().equals("") )	{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(paymentDate);
			payRow.set("PAYMENTDATE",Long.valueOf(date.getTime()));
		}

		// Comments, amount, rate and payment date are set on payRow first; the due date below
		// changes only when a non-blank value is supplied.
		Row poPaymentNotifyRow = paymntUpdDo.getFirstRow("POPaymentNotification");
		poPaymentNotifyRow.set("AMOUNTDUE",Double.valueOf(dueAmount));
		if(paymentDueDate != null  &&  ! paymentDueDate.trim().equals("")){
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Date date = sdf.parse(paymentDueDate);
			poPaymentNotifyRow.set("PAYMENTDUEDATE",Long.valueOf(date.getTime()));
		}

		// If the notification is present then ESCALATEBEFORE+ESCALATOTOID+EscalateToN entry information is saved
		if(notifyPOPaymnt!=null && notifyPOPaymnt.equals("on")){
			// A null notifyDays keeps the stored ESCALATEBEFORE, while an empty string resets it
			// to 0 seconds.
			if(notifyDays != null) {
				long escalateBefore = getNotifyDaysinLong(notifyDays);

				poPaymentNotifyRow.set("ESCALATEBEFORE", Long.valueOf(escalateBefore));
			}

			Long escalateToID = (Long)poPaymentNotifyRow.get("ESCALATETOID");
			Row escMediatorRow = null;
			// With no earlier mediator a new one is created; otherwise its existing EscalateToN
			// rows are deleted, so the loop below replaces the whole user list instead of
			// appending to it.
			if(escalateToID == null){
				escMediatorRow = new Row("EscalateToMediator");
				paymntUpdDo.addRow(escMediatorRow);
			} else{
				Criteria cri2 = new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),escalateToID,0);
				paymntUpdDo.deleteRows("EscalateToN",cri2);
			}

			for(int i=0;i<notifyList.length;i++){
				Row escalateToNRow = new Row("EscalateToN");

				// New rows use the new mediator's ID when there was none, or else the existing ID,
				// so every user row hangs off the same mediator.
				if(escalateToID == null){
					escalateToNRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
				} else{
					escalateToNRow.set("ESCALATETOID", escalateToID);
				}

				escalateToNRow.set("USERID",Long.valueOf(Long.parseLong(notifyList[i])));
				paymntUpdDo.addRow(escalateToNRow);
			}
			if(escalateToID == null){
				poPaymentNotifyRow.set("ESCALATETOID", escMediatorRow.get("ESCALATETOID"));
			}
			poPaymentNotifyRow.set("ISESCALATED", Boolean.valueOf(true));

		} else{
			// Turning notification off only clears the flag; the mediator, the EscalateToN rows
			// and ESCALATEBEFORE are kept.
			poPaymentNotifyRow.set("ISESCALATED", Boolean.valueOf(false));
		}

		// Both changed rows are marked for update before the single update call writes the
		// DataObject, including the deletions and additions above.
		paymntUpdDo.updateRow(payRow);
		paymntUpdDo.updateRow(poPaymentNotifyRow);
		ResourcesUtil.getInstance().update(paymntUpdDo);
		updateResourceCostWithCurrentExchangeRate(Long.valueOf(poID),null,false);

		ResourcesUtil.getInstance().getUserTransaction().commit();
	}


	/**
	 * Returns the POCUSTOMID of the purchase order, or "" when no row matches or the lookup
	 * throws, since the exception is only printed.
	 */
	public String getPOCustomID(String poID){
		String poCustomID = "";
		try{

			SelectQuery sql = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
			sql.addSelectColumn(Column.getColumn("PurchaseOrder","PURCHASEORDERID"));
			sql.addSelectColumn(Column.getColumn("PurchaseOrder","POCUSTOMID"));
			Criteria cri1 = new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),poID,0);
			sql.setCriteria(cri1);
			DataObject poDO = DataAccessUtil.getInstance().get(sql);
			if(poDO.containsTable("PurchaseOrder")){
				Row  porow = poDO.getFirstRow("PurchaseOrder");
				poCustomID = porow.get("POCUSTOMID").toString();
			}

		} catch(Exception ex){
			ex.printStackTrace();
		}
		return poCustomID;
	}

	/**
	 * Reads TOTALPRICE of the first POVendorCurrency row for the order as a string; returns ""
	 * when none exists or the query fails, so callers must handle a non-numeric result.
	 */
	public String getPOTotalPrice(String poID){
		String totalPrice = "";
		try{

			SelectQuery sql = new SelectQueryImpl(Table.getTable("POVendorCurrency"));
			sql.addSelectColumn(Column.getColumn("POVendorCurrency","PURCHASEORDERID"));
			sql.addSelectColumn(Column.getColumn("POVendorCurrency","TOTALPRICE"));
			Criteria cri1 = new Criteria(Column.getColumn("POVendorCurrency","PURCHASEORDERID"),poID,0);
			sql.setCriteria(cri1);
			DataObject poDO = DataAccessUtil.getInstance().get(sql);
			if(poDO.containsTable("POVendorCurrency")){
				Row  porow = poDO.getFirstRow("POVendorCurrency");
				totalPrice = porow.get("TOTALPRICE").toString();
			}

		} catch(Exception ex){
			System.out.println("Exception while trying to get the Total price for a POID"+poID);
			ex.printStackTrace();
		}
		return totalPrice;
	}

	// Builds the query that reads invoice details with their payment notification data
	public SelectQueryImpl getInvoiceSelectQuery(Criteria criteria){
		// Starts from InvoiceDetails, so the DataObject holds the invoice plus its notification,
		// mediator, user list and owner login rows.
		SelectQueryImpl sq = new SelectQueryImpl( Table.getTable("InvoiceDetails"));
		String [] joinCol11 = {"POPAYMENTNOTIFYID"};
		String [] joinCol12 = {"POPAYMENTNOTIFYID"};
		// This first join passes type 2 while the three joins that follow pass 1.
		Join join = new Join("InvoiceDetails","POPaymentNotification",joinCol11,joinCol12,2);
		sq.addJoin(join);

		String [] joinCol21 = {"ESCALATETOID"};
		String [] joinCol22 = {"ESCALATETOID"};
		Join join2 = new Join("POPaymentNotification","EscalateToMediator",joinCol21,joinCol22,1);
		sq.addJoin(join2);

		String [] joinCol32 = {"ESCALATETOID"};
		// joinCol22 is reused as the EscalateToMediator side; it holds the same ESCALATETOID name
		// as joinCol32.
		Join join3 = new Join("EscalateToMediator","EscalateToN",joinCol22,joinCol32,1);
		sq.addJoin(join3);

		String [] joinCol41 = {"OPERATIONOWNERID"};
		String [] joinCol42 = {"USER_ID"};
		Join join4 = new Join("POPaymentNotification","AaaLogin",joinCol41,joinCol42,1);
		sq.addJoin(join4);

		sq.addSelectColumn(Column.getColumn("InvoiceDetails", "*"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification", "*"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		sq.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
		sq.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		sq.setCriteria(criteria);
		return sq;
	}


	/**
	 * Flattens one invoice and its notification into a map keyed INVOICEDETAILSID, INVOICEID,
	 * DATERECEIVED, COMMENTS, POPAYNOTID, POID, ISESCALATED, AMOUNTDUE, PAYMNTDUEDATE,
	 * ESCALATEBEFORE and ESCALATEHASH. It returns an empty map when the ID matches nothing.
	 */
	public HashMap getInvoiceDetails(String invoiceDetailsID) throws Exception{
		ArrayList invList = new ArrayList();
		HashMap invHash = new HashMap();

		Criteria cri = new Criteria(Column.getColumn("InvoiceDetails","INVOICEDETAILSID"),invoiceDetailsID,0);
		SelectQueryImpl sq = getInvoiceSelectQuery(cri);
		DataObject dob = DataAccessUtil.getInstance().get(sq);
		ContractUtil contractUtil=ContractUtil.getInstance();
		Hashtable hashEsca = new Hashtable();

		StringUtil sutil = new StringUtil();
		if(dob.containsTable("InvoiceDetails")){
			Row invoiceRows = dob.getFirstRow("InvoiceDetails");
			Long dateReceived = (Long)invoiceRows.get("DATERECEIVED");
			String invID = (String)invoiceRows.get("INVOICEID");
			String comments = (String)invoiceRows.get("COMMENTS");
			Long popayNotId = (Long)invoiceRows.get("POPAYMENTNOTIFYID");
			Long poID = (Long)invoiceRows.get("PURCHASEORDERID");
			String dateRec= "";
			if(dateReceived!=null){
				// Dates are formatted back as yyyy-MM-dd and left as "" when absent, so the result
				// can go straight into a form field.
				dateRec = new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateReceived.longValue()));
			}
			invHash.put("DATERECEIVED",dateRec);
			invHash.put("INVOICEID",invID);
			invHash.put("COMMENTS",comments);
			invHash.put("POPAYNOTID",popayNotId);
			invHash.put("POID",poID);
			invHash.put("INVOICEDETAILSID",invoiceRows.get("INVOICEDETAILSID").toString());

		}

		// Only the first notification row is read, because the query matches a single invoice.
		if(dob.containsTable("POPaymentNotification")){
			Row ponotifyRows = dob.getFirstRow("POPaymentNotification");
			boolean isEscalate = (Boolean)ponotifyRows.get("ISESCALATED");
			Long escalateBefore =(Long)ponotifyRows.get("ESCALATEBEFORE");
			Double amountDue =(Double)ponotifyRows.get("AMOUNTDUE");
			Long paymntDueDate =(Long)ponotifyRows.get("PAYMENTDUEDATE");
			String payDueDate= "";
			if(paymntDueDate!=null){
				payDueDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(paymntDueDate.longValue()));
			}

			if(escalateBefore!=null){
				// Converts stored seconds back to whole days by integer division, undoing
				// getNotifyDaysinLong: 259200 gives 3, and 100000 gives 1, the remainder being
				// dropped.
				escalateBefore = new Long(escalateBefore.longValue()/86400);
				invHash.put("ESCALATEBEFORE",escalateBefore);
			}

			// The notification's ESCALATETOID is handed to ContractUtil, whose result is stored
			// under ESCALATEHASH.
			hashEsca=contractUtil.getNotifyUsers((Long)ponotifyRows.get("ESCALATETOID"));
			invHash.put("ESCALATEHASH",hashEsca);
			invHash.put("ISESCALATED",isEscalate);
			invHash.put("AMOUNTDUE",ServiceDeskUtil.getDouble2DecStr(amountDue));
			invHash.put("PAYMNTDUEDATE",payDueDate);

		}
		return invHash;
	}
	/**
	 * Same five-table join as getInvoiceSelectQuery but rooted at PaymentDetails;
	 * updatePaymentDetails relies on it to load every row it edits or deletes.
	 */
	public SelectQueryImpl getPOPaymentSelectQuery(Criteria criteria){
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PaymentDetails"));
		String [] joinCol11 = {"POPAYMENTNOTIFYID"};
		String [] joinCol12 = {"POPAYMENTNOTIFYID"};
		Join join = new Join("PaymentDetails","POPaymentNotification",joinCol11,joinCol12,2);
		sq.addJoin(join);

		String [] joinCol21 = {"ESCALATETOID"};
		String [] joinCol22 = {"ESCALATETOID"};
		Join join2 = new Join("POPaymentNotification","EscalateToMediator",joinCol21,joinCol22,1);
		sq.addJoin(join2);

		String [] joinCol32 = {"ESCALATETOID"};
		Join join3 = new Join("EscalateToMediator","EscalateToN",joinCol22,joinCol32,1);
		sq.addJoin(join3);

		String [] joinCol41 = {"OPERATIONOWNERID"};
		String [] joinCol42 = {"USER_ID"};
		Join join4 = new Join("POPaymentNotification","AaaLogin",joinCol41,joinCol42,1);
		sq.addJoin(join4);

		sq.addSelectColumn(Column.getColumn("PaymentDetails", "*"));
		sq.addSelectColumn(Column.getColumn("POPaymentNotification", "*"));
		sq.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		sq.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
		sq.addSelectColumn(Column.getColumn("EscalateToN", "*"));
		sq.setCriteria(criteria);

		return sq;
	}


	/**
	 * Flattens one payment and its notification into a map with the same notification keys as
	 * getInvoiceDetails plus AMOUNTPAID, EXCHANGERATE, PAYMENTDATE and PAYMENTDETAILSID; it
	 * returns an empty map when the ID matches nothing.
	 */
	public HashMap getPOPaymentDetails(String poPaymentID) throws Exception{
		ArrayList payList = new ArrayList();
		HashMap paymntHash = new HashMap();

		Criteria cri = new Criteria(Column.getColumn("PaymentDetails","PAYMENTDETAILSID"),poPaymentID,0);
		SelectQueryImpl sq = getPOPaymentSelectQuery(cri);
		DataObject paymntDO = DataAccessUtil.getInstance().get(sq);
		ContractUtil contractUtil=ContractUtil.getInstance();
		Hashtable hashEsca = new Hashtable();

		StringUtil sutil = new StringUtil();
		if(paymntDO.containsTable("PaymentDetails")){
			Row paymntRows = paymntDO.getFirstRow("PaymentDetails");
			String comments =(String)paymntRows.get("COMMENTS");
			Long paymentDate = (Long)paymntRows.get("PAYMENTDATE");
			Long popayNotId = (Long)paymntRows.get("POPAYMENTNOTIFYID");
			Long popayDetId = (Long)paymntRows.get("PAYMENTDETAILSID");
			Double amountPaid = (Double)paymntRows.get("AMOUNTPAID");
			Double exchangeRate = (Double)paymntRows.get("EXCHANGERATE");
			Long poID = (Long)paymntRows.get("PURCHASEORDERID");
			String payDate = "";
			if(paymentDate!=null){
				payDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(paymentDate.longValue()));
			}
			paymntHash.put("AMOUNTPAID",ServiceDeskUtil.getDouble2DecStr(amountPaid));
			// String.valueOf turns a null rate into the text "null", while AMOUNTPAID is formatted
			// through getDouble2DecStr.
			paymntHash.put("EXCHANGERATE",String.valueOf(exchangeRate));
			paymntHash.put("PAYMENTDATE",payDate);
			paymntHash.put("COMMENTS",comments);
			paymntHash.put("POPAYNOTID",popayNotId);
			paymntHash.put("PAYMENTDETAILSID",popayDetId.toString());
			paymntHash.put("POID",poID);
		}

		if(paymntDO.containsTable("POPaymentNotification")){
			Row ponotifyRows = paymntDO.getFirstRow("POPaymentNotification");
			boolean isEscalate = (Boolean)ponotifyRows.get("ISESCALATED");
			Long escalateBefore =(Long)ponotifyRows.get("ESCALATEBEFORE");
			Double amountDue =(Double)ponotifyRows.get("AMOUNTDUE");
			Long paymntDueDate =(Long)ponotifyRows.get("PAYMENTDUEDATE");
			String payDueDate= "";
			if(paymntDueDate!=null){
				payDueDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(paymntDueDate.longValue()));
			}

			if(escalateBefore!=null){
				// Turns seconds back into whole days by integer division, exactly as in
				// getInvoiceDetails.
				escalateBefore = new Long(escalateBefore.longValue()/86400);
				paymntHash.put("ESCALATEBEFORE",escalateBefore);
			}

			hashEsca=contractUtil.getNotifyUsers((Long)ponotifyRows.get("ESCALATETOID"));
			paymntHash.put("ESCALATEHASH",hashEsca);
			paymntHash.put("ISESCALATED",isEscalate);
			paymntHash.put("AMOUNTDUE",ServiceDeskUtil.getDouble2DecStr(amountDue));
			paymntHash.put("PAYMNTDUEDATE",payDueDate);

		}
		return paymntHash;
	}

}
