/*
 * Fills an HTML purchase-order template through JDynamiTe and returns it parsed, ready for print
 * preview or notification mail. It reads the purchase order row and its vendor-currency row and
 * sets template variables for the header, vendor, line-item totals, dates, approvers, extra
 * fields, organization details and localized labels. Sections are hidden by setting paired
 * START/END variables to "<!--" and "-->", which comments out the block between them. The caller's
 * customparam map gathers such markers during the order section and is copied into the template
 * only afterwards, so the order of those steps matters; i18n must also run before the final parse.
 */
package com.adventnet.servicedesk.purchase.util;

import cb.jdynamite.JDynamiTe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Stateless helper: every call builds its own template object, and the extra POUtil instances made
 * inside are used only to reach its helper methods.
 */
public class POUtil {

	/**
	 * Builds the printable HTML page for a purchase order and fills in the localized labels.
	 */
	public JDynamiTe getPrintPreviewHTML(DataObject poDO, Long poId, String htmlTmplPath, HashMap customparam, HttpServletRequest request, Long approvalLevel) throws Exception {

		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		new POUtil();
		Long accountId = ServiceDeskUtil.getInstance().getUserId();
		// The vendor-currency rows are always loaded by poId, even when the caller passes poDO;
		// all money values except the subtotal come from them.
		DataObject poVendorCurrencyDO = this.getPOVendorCurrencyDetails(poId);

		// A caller-supplied poDO is used as given; only a null one is reloaded from poId.
		if (poDO == null) {
			poDO = this.getPODataObject(poId);
		}

		JDynamiTe dynamiTe = new JDynamiTe();
		// The template path must be set before any variable or dynamic element is filled.
		dynamiTe.setInput(htmlTmplPath);
		Row poVendorCurrencyRow = poVendorCurrencyDO.getFirstRow("POVendorCurrency");
		Row poRow = null;
		boolean showApprovedTag = false;
		boolean isNotifyVendor = false;
                // A notifyTo value of exactly "Vendor" marks a vendor mail, which never shows the
                // approved/rejected section.
                if(request != null && request.getParameter("notifyTo") != null && "Vendor".equals(request.getParameter("notifyTo"))) {
                    isNotifyVendor = true;
                }

		// Without a PurchaseOrder table the whole order section is skipped, and only extra fields,
		// organization details and labels get filled.
		if (poDO.containsTable("PurchaseOrder")) {
			poRow = poDO.getFirstRow("PurchaseOrder");

			dynamiTe.setVariable("PURCHASEORDERID", poRow.get("PURCHASEORDERID").toString());
			dynamiTe.setVariable("POCUSTOMID", XSSEncoder.getInstance().encodeHTML((String) poRow.get("POCUSTOMID")));

			String postatus = new POUtil().getStatusName((Long) poRow.get("STATUSID"));
			dynamiTe.setVariable("PO_STATUS", postatus);

			// Only final or receiving statuses get the approval tag. For example "Rejected" hides
			// the approved-by label and keeps rejected-by, "Approved" does the reverse, and "Open"
			// sets neither, so the whole approved-by block is hidden further down.
			if (!isNotifyVendor && ("Approved".equals(postatus) || "Rejected".equals(postatus) || "Partially Received".equals(postatus) || "Items Received".equals(postatus))) {
				showApprovedTag = true;
				if ("Rejected".equals(postatus)) {
					customparam.put("HIDE_APPROVED_BY_LABEL_START", "<!--");
					customparam.put("HIDE_APPROVED_BY_LABEL_END", "-->");
				} else {
					customparam.put("HIDE_REJECTED_BY_LABEL_START", "<!--");
					customparam.put("HIDE_REJECTED_BY_LABEL_END", "-->");
				}
			}

			Date dt = new Date(((Long) poRow.get("DATEORDERED")).longValue());
			SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String costcenter = "-";
			// The cost-center lookup returns a map keyed by the same id string; an unknown id
			// yields null, which is printed as "-".
			if (poRow.get("COSTCENTER") != null) {
				String ccode = poRow.get("COSTCENTER").toString();
				costcenter = (String) this.getCostCenter(ccode).get(ccode);
			}

			String glcode = "-";
			// An unknown GL code also yields null, but it is printed as an empty string rather
			// than "-".
			if (poRow.get("GLCODE") != null) {
				String glc = poRow.get("GLCODE").toString();
				glcode = (String) this.getGLCode(glc).get(glc);
			}

			dynamiTe.setVariable("REQUESTER_NAME", IAMEncoder.encodeHTML(this.getRequesterName((Long) poRow.get("REQUESTERID"))));
			this.getUserMailID(poRow.get("REQUESTERID").toString());
                        // The recipient list starts with the owner's mail and then adds the
                        // approvers' mails for this approval level, comma-joined. Owner "a@x" with
                        // approvers "b@x","c@x" gives "a@x,b@x,c@x"; a blank owner mail gives just
                        // "b@x,c@x".
                        String ownerMailId = null;
                        Object owner = poRow.get("OWNERID");
                        if(owner!=null){
                            ownerMailId = this.getUserMailID(owner.toString());
                        }
			ArrayList mailIds =this.getPOApproverMailIDs(poId, approvalLevel);
			if (mailIds.size() > 0) {
				String notifyto = null;
				int size = mailIds.size();
				for (int i = 0; i < size; i++) {
					if (notifyto == null) {
						notifyto = mailIds.get(i).toString();
					} else {
						notifyto = notifyto + "," + mailIds.get(i).toString();
					}
				}

				if (notifyto != null) {
					if(ownerMailId != null && !ownerMailId.trim().equals("")){
						ownerMailId = ownerMailId + "," + notifyto;
					} else {
						ownerMailId = notifyto;
					}
				}
			}
			if(ownerMailId != null ){
				dynamiTe.setVariable("PO_OWNER_MAILIDS", XSSEncoder.getInstance().encodeHTML(ownerMailId));
			}
			if(owner != null){
				dynamiTe.setVariable("CREATEDBY", IAMEncoder.encodeHTML(this.getRequesterName ((Long) owner))) ;
			}
			dynamiTe.setVariable("COST_CENTER", (costcenter==null)? "-":XSSEncoder.getInstance().encodeHTML(costcenter));
			dynamiTe.setVariable("GLCODE", (glcode==null)? "":XSSEncoder.getInstance().encodeHTML(glcode));
			dynamiTe.setVariable("POREQUESTID", "-");

			// Vendor fields and line items are filled only when the order has a vendor.
			Long vendorId =(Long) poRow.get("VENDORID");
                        if( vendorId != null){
				Hashtable vendor = sdUtil.getOrganizationDetails(vendorId);
				dynamiTe.setVariable("VENDOR_NAME", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(vendor.get("NAME"))));
				dynamiTe.setVariable("VENDOR_FAX", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(vendor.get("FAX"))));
				// The address is joined with "\n" and encoded first, then each newline becomes
				// "<br>", so the inserted tags are not escaped.
				dynamiTe.setVariable("VENDOR_ADDRESS", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(this.getOrgAddress(vendor, "\n"))).replaceAll("\n", "<br>"));
				dynamiTe.setVariable("VENDOR_PHONE", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(vendor.get("LANDLINE"))));
				dynamiTe.setVariable("VENDOR_CONCAT", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(vendor.get("CONTACT_PERSON"))));
				dynamiTe.setVariable("VENDOR_EMAILID", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(vendor.get("EMAILID"))));
				// The product step fills the line items and also sets the RECEIVEDITEM and
				// TMPSUBTOTAL variables that the next steps read.
				this.setPOSelectedProductInfo(poId, dynamiTe, vendorId.toString());
			}

            // "HIDE" hides the quantity-received markers; any other value hides the column variant
            // instead.
            if(dynamiTe.getVariable("RECEIVEDITEM").equals("HIDE")) {
                dynamiTe.setVariable("HIDE_QUANTITYRECEIVED_START","<!--");
				dynamiTe.setVariable("HIDE_QUANTITYRECEIVED_END","-->");
            }else {
				dynamiTe.setVariable("HIDE_QUANTITYRECEIVEDCOL_START","<!--");
				dynamiTe.setVariable("HIDE_QUANTITYRECEIVEDCOL_END","-->");
			}

			// Net total is the parsed subtotal minus the discount, where a null discount counts as
			// 0. For example 250.00 − 20.00 gives 230.00, formatted with the same (2,2) arguments
			// as every money value here.
			double netTotal =Double.parseDouble( dynamiTe.getVariable("TMPSUBTOTAL") );
			double discount = Double.parseDouble( (poVendorCurrencyRow.get("DISCOUNT") == null) ? "0" :poVendorCurrencyRow.get("DISCOUNT").toString());
			dynamiTe.setVariable("NETTOTAL", new POUtil().format(new Double(netTotal-discount),2,2));

			dynamiTe.setVariable("REMARKS", (poRow.get("REMARKS") == null) ? "" : XSSEncoder.getInstance().encodeHTML(poRow.get("REMARKS").toString()).replaceAll("\n", "<br>"));
			dynamiTe.setVariable("TERMS", (poRow.get("TERMS") == null) ? "" : XSSEncoder.getInstance().encodeHTML(poRow.get("TERMS").toString()).replaceAll("\n", "<br>"));
			dynamiTe.setVariable("PONAME", (poRow.get("PONAME") == null) ? "" : XSSEncoder.getInstance().encodeHTML(poRow.get("PONAME").toString()));
			dynamiTe.setVariable("DISCOUNT", new POUtil().format(new Double(discount),2,2));
			// Each null price column is read as "0" before it is parsed and formatted.
			dynamiTe.setVariable("SHIPPINGPRICE", new POUtil().format(new Double( (poVendorCurrencyRow.get("SHIPPINGPRICE") == null) ? "0" :poVendorCurrencyRow.get("SHIPPINGPRICE").toString()),2,2));
			dynamiTe.setVariable("SALESTAX", new POUtil().format(new Double( (poVendorCurrencyRow.get("SALESTAX") == null) ? "0" :poVendorCurrencyRow.get("SALESTAX").toString()),2,2));
			dynamiTe.setVariable("ADDITIONALTAX", new POUtil().format(new Double( (poVendorCurrencyRow.get("ADDITIONALTAX") == null) ? "0" :poVendorCurrencyRow.get("ADDITIONALTAX").toString()),2,2));
			dynamiTe.setVariable("PRICEADJUST", new POUtil().format(new Double( (poVendorCurrencyRow.get("PRICEADJUST") == null) ? "0" :poVendorCurrencyRow.get("PRICEADJUST").toString()),2,2));
			dynamiTe.setVariable("TOTALPRICE", new POUtil().format(new Double( (poVendorCurrencyRow.get("TOTALPRICE") == null) ? "0" :poVendorCurrencyRow.get("TOTALPRICE").toString()),2,2));

			dynamiTe.setVariable("BILLTO", (poRow.get("BILLTO") == null) ? "-" : XSSEncoder.getInstance().encodeHTML(poRow.get("BILLTO").toString()).replaceAll("\n", "<br>"));
			dynamiTe.setVariable("SHIPTO", (poRow.get("SHIPTO") == null) ? "-" : XSSEncoder.getInstance().encodeHTML(poRow.get("SHIPTO").toString()).replaceAll("\n", "<br>"));

			// Each date variable is set only when its column has a value, and it is rendered for
			// accountId with "N/A" as the fallback text.
			Object reqDate = poRow.get("DATEREQUIRED");
			if (reqDate != null) {
				dynamiTe.setVariable("REQUIREDBY", ServiceDeskUtil.getDateAsString(accountId, (Long)reqDate, "N/A"));
			}

			Object createdDate = poRow.get("DATEORDERED");
			if (createdDate != null) {
				dynamiTe.setVariable("CREATED_DATE", ServiceDeskUtil.getDateAsString(accountId, (Long)createdDate, "N/A"));
			}

			String signAuth = "";
			// A non-empty authority name appears on its own line in parentheses, for example
			// "<br>(Name)"; otherwise the variable is an empty string.
			if ((poRow.get("SIGNAUTHORITY") != null) && !(poRow.get("SIGNAUTHORITY").equals(""))) {
				signAuth = signAuth + "<br>(";
				signAuth = signAuth + XSSEncoder.getInstance().encodeHTML(poRow.get("SIGNAUTHORITY").toString());
				signAuth = signAuth + ")";
			}
			dynamiTe.setVariable("SIGNAUTHORITY", signAuth);

			// DATEORDERED must be non-null, since it is unboxed directly here and above without a
			// guard.
			dt = new Date(((Long) poRow.get("DATEORDERED")).longValue());
			sd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			dynamiTe.setVariable("DATEORDERED", ServiceDeskUtil.getDateAsString(accountId, (Long) poRow.get("DATEORDERED"), "N/A"));

			// Without approval details the comments block is hidden. Otherwise, for any status
			// except Rejected, Pending Approval or Open, the approver names (the keys of details)
			// are comma-joined into PO_APPROVED_BY, in the Hashtable's enumeration order.
			Hashtable details = this.getPOApprovalDetails(poId);

			if (details == null || details.isEmpty()) {
				customparam.put("HIDE_APPROVE_COMMENTS_START", "<!--");
				customparam.put("HIDE_APPROVE_COMMENTS_END", "-->");
			}else if (! ("Rejected".equals(postatus) || "Pending Approval".equals(postatus) || "Open".equals(postatus))) {
					Enumeration e = details.keys();
					String approverName = null;
					while (e.hasMoreElements()) {

						if (approverName == null) {
							approverName = (String) e.nextElement();
						} else {
							approverName = approverName + ", " + (String) e.nextElement();
						}
					}
					customparam.put("PO_APPROVED_BY", IAMEncoder.encodeHTML(approverName));
			}
				// A print_preview module or any notifyTo parameter removes the hide markers again,
				// so approval comments always show in those views.
				if ((request != null) && (((request.getParameter("module") != null) && request.getParameter("module").toString().equals("print_preview")) || (request.getParameter("notifyTo") != null))) {
					customparam.remove("HIDE_APPROVE_COMMENTS_START");
					customparam.remove("HIDE_APPROVE_COMMENTS_END");
				}
		}

		if (customparam != null) {
			// The whole approved-by block is hidden unless this is a vendor mail or the status set
			// the approval tag.
			if (!isNotifyVendor && !showApprovedTag) {
				customparam.put("HIDE_APPROVED_BY_START", "<!--");
				customparam.put("HIDE_APPROVED_BY_END", "-->");
			}
			// Every customparam entry becomes a template variable of the same name; values are
			// cast to String, so a value of another type throws ClassCastException.
			Iterator it = customparam.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next().toString();
				dynamiTe.setVariable(key, (String) customparam.get(key));
			}
		}

		// 2 = like: additional cost fields
		Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), "UDF_COST*", 2);
		// Each additional cost sets LABEL and COST and then adds one more instance of the
		// ADD_COST_DETAILS block.
		HashMap addCosts = this.getAdditionalCost(new Long(poId.longValue()), cri);

		if (addCosts.size() > 0) {
			Iterator it = addCosts.keySet().iterator();
			while (it.hasNext()) {
				Object costField = it.next();
				dynamiTe.setVariable("LABEL", XSSEncoder.getInstance().encodeHTML(costField.toString()));
				dynamiTe.setVariable("COST", new POUtil().format(new Double(addCosts.get(costField).toString()),2,2));
				dynamiTe.parseDynElem("ADD_COST_DETAILS");
			}
		}

		// 3 = not like: all other additional fields
		cri = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), "UDF_COST*", 3);
		HashMap otherAdd = this.getAdditionalFields(new Long(poId.longValue()), cri, accountId);


		if (otherAdd.size() > 0) {
			// The other fields are split by position into two passes over the same unchanged key
			// set: odd positions go to the ODD block and even positions to the EVEN block. For
			// keys A, B, C, EVEN gets A and C and ODD gets B.
			int i = 0;
			Iterator it = otherAdd.keySet().iterator();
			while (it.hasNext()) {
				Object costField = it.next();
				if (i % 2 != 0) {
					dynamiTe.setVariable("ADD_LABEL_O", XSSEncoder.getInstance().encodeHTML(costField.toString()));
					dynamiTe.setVariable("ADD_VALUE_O", (otherAdd.get(costField) == null) ? "" :  XSSEncoder.getInstance().encodeHTML(otherAdd.get(costField).toString()));
					dynamiTe.parseDynElem("ADDITIONAL_DETAILS_ODD");
				}
				i++;
			}

			i = 0;
			Iterator it1 = otherAdd.keySet().iterator();
			while (it1.hasNext()) {
				Object costField = it1.next();
				if (i % 2 == 0) {
					dynamiTe.setVariable("ADD_LABEL_E", XSSEncoder.getInstance().encodeHTML(costField.toString()));
					dynamiTe.setVariable("ADD_VALUE_E", (otherAdd.get(costField) == null) ? "" :  XSSEncoder.getInstance().encodeHTML(otherAdd.get(costField).toString()));
					dynamiTe.parseDynElem("ADDITIONAL_DETAILS_EVEN");
				}
				i++;
			}
		}

		// Organization details come from the available organization, not from the purchase order.
		Long orgID = sdUtil.getAvailableOrganization();
		Hashtable org = sdUtil.getOrganizationDetails(orgID);
		dynamiTe.setVariable("ORG_NAME", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(org.get("NAME"))));
		dynamiTe.setVariable("ORG_ADDRESS", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(this.getOrgAddress(org, "\n"))).replaceAll("\n", "<br>"));
		dynamiTe.setVariable("LOCATION", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(org.get("CITY"))));

		//Logo for Organization
		if (this.hasCustomLogo()) {
			dynamiTe.setVariable("HIDE_SPACE_TD_START", "<!--");
			dynamiTe.setVariable("HIDE_SPACE_TD_END", "-->");
		} else {
			dynamiTe.setVariable("HIDE_COMPANYLOGO_START", "<!--");
			dynamiTe.setVariable("HIDE_COMPANYLOGO_END", "-->");
		}


		// A blank landline, fax or email hides its row, while the value variables below are still
		// set through checkEmptyValue.
		if ((org.get("LANDLINE") == null) || (org.get("LANDLINE").toString().equals(""))) {
			dynamiTe.setVariable("HIDE_LANDLINE_START", "<!--");
			dynamiTe.setVariable("HIDE_LANDLINE_END", "-->");
		}

		if ((org.get("FAX") == null) || (org.get("FAX").toString().equals(""))) {
			dynamiTe.setVariable("HIDE_FAX_START", "<!--");
			dynamiTe.setVariable("HIDE_FAX_END", "-->");
		}

		if ((org.get("EMAILID") == null) || (org.get("EMAILID").toString().equals(""))) {
			dynamiTe.setVariable("HIDE_EMAIL_START", "<!--");
			dynamiTe.setVariable("HIDE_EMAIL_END", "-->");
		}

		dynamiTe.setVariable("LANDLINE", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(org.get("LANDLINE"))));
		dynamiTe.setVariable("FAX", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(org.get("FAX"))));
		dynamiTe.setVariable("EMAILID", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(org.get("EMAILID"))));
		dynamiTe.setVariable("WEB_URL", XSSEncoder.getInstance().encodeHTML((String) this.checkEmptyValue(org.get("WEB_URL"))));

		// Labels use the logged-in user's locale when a request exists; otherwise they use the
		// order owner's locale.
		Long userID =null;
		if(request!=null)
		{
			userID=ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		}
		else
		{
			userID = (Long) poRow.get("OWNERID");

		}
		// Labels must be set before parse, because parse renders the variables as they stand at
		// that moment.
		i18n(dynamiTe,userID,request);

		// Parsing renders the main template with all variables and the dynamic-element instances
		// added above; the returned object holds that result.
		dynamiTe.parse();
		return dynamiTe;
	}

	/**
	 * Picks a resource bundle by request locale, or by the given user's locale when there is no
	 * request, and sets each listed key as a template variable whose value is the localized text.
	 * The template's placeholders are therefore the bundle keys themselves.
	 */
	public void i18n(JDynamiTe dynamiTe,Long userID,HttpServletRequest req) throws Exception {
		ResourceBundle bnd = null;
		if(req == null) {
			bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userID));
		} else {
			bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(req));
		}

		// Repeated keys, such as sdp.common.desc and the fax label, only set the same variable
		// again with the same text.
		String[] keys = {"sdp.purchase.printpreview.approvallink.msg",
									"sdp.common.by",
									"sdp.common.comments",
									"sdp.common.on",
									"sdp.common.desc",
									"sdp.purchase.nonlogin.approval.comentsmsg",
									"sdp.common.mail.to",
									"sdp.common.desc",
									"sdp.approve.action",
									"sdp.approve.reject",
									"sdp.header.newpo",
									"sdp.purchase.printview.orderno",
									"sdp.purchase.listViewI.poName",
									"sdp.reportcols.mod4.ordereddate",
									"sdp.purchase.addNew.Pview.receivedBy",
									"sdp.purchase.addNew.general.vendorDetail",
									"sdp.purchase.addNew.Pview.contact",
									"sdp.purchase.addNew.Pview.ph",
									"sdp.purchase.addNew.Pview.fax",
									"sdp.purchase.addNew.Pview.VDetails",
									"sdp.purchase.addNew.Pview.shipAdd",
									"sdp.purchase.addNew.Pview.billAdd",
									"sdp.purchase.view.items.serialno",
									"sdp.purchase.addNew.item.itemName",
									"sdp.purchase.newpo.addproduct.partno",
									"sdp.purchase.addNew.popUpProduct.price",
									"sdp.purchase.addNew.itemLI.quantity",
									"sdp.purchase.partial.ordered",
									"sdp.purchase.partial.received",
									"sdp.purchase.addNew.itemLI.extended",
									"sdp.purchase.addNew.item.subTotal",
									"sdp.purchase.newpo.discounttext",
									"sdp.purchase.newpo.nettotaltext",
									"sdp.purchase.addNew.item.shipping",
									"sdp.purchase.addNew.item.salesTax",
									"sdp.purchase.newpo.additionaqltax",
									"sdp.purchase.addNew.item.adjPrice",
									"sdp.purchase.newpo.netpototaltext",
									"sdp.purchase.newpo.generalinfo",
									"sdp.purchase.addNew.Pview.CDate",
									"sdp.purchase.addNew.Pview.owner",
									"sdp.purchase.newpo.requestedby",
									"sdp.admin.addnew.costcenterlabel",
									"sdp.admin.addnew.glcodelabel",
									"sdp.purchase.addNew.Pview.remark",
									"sdp.purchase.addNew.Pview.terms",
									"sdp.common.attachments",
									"sdp.purchase.newpo.pogeneratedplace",
									"sdp.purchase.newpo.ordereddate",
									"sdp.purchase.addNew.Pview.signAuth",
									"sdp.reportcols.mod4.postatus",
									"sdp.purchase.printpreview.rejectedby",
									"sdp.purchase.addNew.item.taxRate",
									"sdp.purchase.approver.approvelimit.err.message",
									"sdp.purchase.printpreview.approvedby",
									"sdp.admin.requesterDef.phone",
									"sdp.purchase.addNew.Pview.fax",
									"sdp.admin.vendor.listview.email",
									"sdp.admin.vendor.listview.website",
									"sdp.common.close",
									"sdp.common.email"};
		// ResourceBundle.getString throws MissingResourceException for a key absent from the
		// bundle, which aborts the whole page build.
		for(int i = 0; i< keys.length; i++) {
			dynamiTe.setVariable(keys[i], bnd.getString(keys[i]));
		}
	}
}
