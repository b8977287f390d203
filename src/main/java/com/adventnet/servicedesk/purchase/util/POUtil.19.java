/*
 * Reads purchase-order data through the persistence query layer and turns it into plain values or
 * request attributes for purchase pages. A group of lookups maps between service tags, workstation
 * ids and names so that scanned machines can be matched to received purchase items. setPODetails
 * is the main path: it loads or accepts a purchase-order DataObject, then copies its header,
 * currency, vendor, tax, approval and user-defined field values into the HttpServletRequest for
 * the view or edit page. Other members of the class do much of that work, and their output is read
 * back from the request as it goes. getAdditionalFieldsInfo and getPickListValue supply the
 * metadata and choices for the order's extra fields.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class POUtil
{
    /**
     * Returns the id of a scanned workstation whose service tag is serTag and whose joined
     * Resources row has a null PURCHASELOTID, or null if there is none. serTag must not be null
     * because it is trimmed before use. A blank tag returns null without running a query. If
     * several rows match, only the first row's id is returned.
     */
    public Long getScannedWsIdForServiceTag(String serTag) throws Exception{
        Long wsId = null;
        if(!"".equals(serTag.trim())){
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
            sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            String[] wSId = {"WORKSTATIONID"};
            String[] resId = {"RESOURCEID"};
            Join join = new Join("SystemInfo","Resources",wSId,resId,1);
            sqImpl.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("SystemInfo","SERVICETAG"),serTag,0,false);
            // This null PURCHASELOTID condition separates a workstation that has only been scanned
            // from one already tied to a purchase lot, and fetchValidWsNameForServiceTag relies on
            // that split.
            criteria = criteria.and(Column.getColumn("Resources","PURCHASELOTID"),null,0);
            sqImpl.setCriteria(criteria);

            DataObject wsDO = DataAccessUtil.getInstance().get(sqImpl);
            if(wsDO.containsTable("SystemInfo")){
                Row row = wsDO.getFirstRow("SystemInfo");
                wsId = (Long) row.get("WORKSTATIONID");
            }
        }
        return wsId;
    }

    /**
     * Runs the same query as getScannedWsIdForServiceTag but returns the first matching
     * WORKSTATIONNAME. It returns null for a blank tag or when no row matches.
     */
    public String getScannedWsNameForServiceTag(String serTag) throws Exception{
        String wsName = null;
        if(!"".equals(serTag.trim())){
            SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
            sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
            sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONNAME"));
            String[] wSId = {"WORKSTATIONID"};
            String[] resId = {"RESOURCEID"};
            Join join = new Join("SystemInfo","Resources",wSId,resId,1);
            sqImpl.addJoin(join);

            Criteria criteria = new Criteria(Column.getColumn("SystemInfo","SERVICETAG"),serTag,0,false);
            criteria = criteria.and(Column.getColumn("Resources","PURCHASELOTID"),null,0);
            sqImpl.setCriteria(criteria);

            DataObject wsDO = DataAccessUtil.getInstance().get(sqImpl);
            if(wsDO.containsTable("SystemInfo")){
                Row row = wsDO.getFirstRow("SystemInfo");
                wsName = (String) row.get("WORKSTATIONNAME");
            }
        }
        return wsName;
    }

    /**
     * Sorts a service tag into one of four results. An invalid tag gives "invalidServiceTag". A
     * tag on a workstation not yet in a purchase lot gives that workstation's name. A tag that
     * only AssetUtil still finds gives "alreadyReceivedFromPO", and any other tag gives
     * "noExistence". Callers have to tell a real workstation name apart from these three marker
     * strings.
     */
    public String fetchValidWsNameForServiceTag(String serviceTag) throws Exception{
        serviceTag = serviceTag.trim();
        if(!AssetUtil.getInstance().isValidServiceTag(serviceTag)){
            return "invalidServiceTag";
        }
        else{
            String wsName = this.getScannedWsNameForServiceTag(serviceTag);
            if(wsName != null){
                return wsName;
            }
            else{
                // This check is reached only when the scanned lookup returns null. Because that
                // lookup excludes workstations that have a purchase lot, a hit here means the
                // machine exists but has already been received.
                if(AssetUtil.getInstance().getWorkStationIdWithServiceTag(serviceTag)!= null){
                    return "alreadyReceivedFromPO";
                }
                else return "noExistence";
            }
        }
    }


    /**
     * Looks up a service tag from the trimmed workstation name. It returns the first matching
     * row's SERVICETAG, or null when nothing matches. wsName must not be null.
     */
    public String getSerTagForWSName(String wsName) throws Exception{
        String serTag=null;
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("SystemInfo"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "WORKSTATIONID"));
        sqImpl.addSelectColumn(Column.getColumn("SystemInfo", "SERVICETAG"));
        Criteria criteria = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONNAME"),wsName.trim(),0,false);
        sqImpl.setCriteria(criteria);

        DataObject wsDO = DataAccessUtil.getInstance().get(sqImpl);
        if(wsDO.containsTable("SystemInfo")){
            Row row = wsDO.getFirstRow("SystemInfo");
            serTag = (String) row.get("SERVICETAG");
        }
        return serTag;
    }

    /**
     * Maps an approval status name to its STATUSID through a single-value lookup in
     * ApprovalStatusDefinition. getNewPOApprovalStatusName does the reverse mapping.
     */
    public Long getNewPOApprovalStatusID(String statusName) throws Exception
    {
        return (Long)DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition",new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"),statusName, 0), "STATUSID");
    }

    public String getNewPOApprovalStatusName(Long statusId) throws Exception
    {
        return (String)DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition",new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSID"),statusId, 0), "STATUSNAME");
    }
    /**
     * Returns every ColumnAliases row registered for the PurchaseOrder_Fields table, ordered by
     * COLUMNNAME, so field labels can be matched to the UDF columns read in setPODetails.
     */
    public DataObject getAdditionalFieldsInfo() throws Exception{
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),"PurchaseOrder_Fields", 0);
        sql.setCriteria(criteria);
        sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"), false));
        return DataAccessUtil.getInstance().get(sql);
    }

    /**
     * Convenience overload with no mail recipient, so the approver check depends only on the
     * session user.
     */
    public void setPODetails(HttpServletRequest req,String poId,DataObject poDO,String mode)throws Exception{
        this.setPODetails(req,poId,poDO,mode,null);
    }
    /**
     * Fills req with display attributes for one purchase order. poId must parse as a Long even
     * when poDO is supplied, because later steps still parse it and query with it. mailRecepientId
     * stands in for the approver when no user is logged in.
     */
    public void setPODetails(HttpServletRequest req,String poId,DataObject poDO,String mode, Long mailRecepientId)throws Exception{
        Long loggedUser = null;
        if(poDO == null)
        {
            // Without a caller-supplied DataObject, the order is loaded together with its
            // vendor-currency row, any PR association and requested items, and any approval-level
            // rows, all in one query keyed on poId.
            SelectQueryImpl sql = new SelectQueryImpl(new Table("PurchaseOrder"));
            String[] columns = {"PURCHASEORDERID"};
            Join join = new Join("PurchaseOrder","POVendorCurrency",columns,columns,1);
            sql.addJoin(join);
            Join prjoin = new Join("PurchaseOrder", "PRPOAssociation", columns, columns, 1);
            sql.addJoin(prjoin);
            String[] requestId =  {"REQUESTID"};
            Join requestjoin = new Join("PRPOAssociation", "PRRequestedItems", requestId, requestId, "PRPOAssociation", "requested_items", 1);
            sql.addJoin(requestjoin);
            Join approvalJoin = new Join("PurchaseOrder","Purchase_ApprovalLevel", new String[]{"PURCHASEORDERID"},new String[]{"EntityID"},1);
            sql.addJoin(approvalJoin);
            sql.addSelectColumn(new Column("PurchaseOrder", "*"));
            sql.addSelectColumn(new Column("POVendorCurrency", "*"));
            sql.addSelectColumn(new Column("PRPOAssociation", "*"));
            sql.addSelectColumn(new Column("requested_items", "*"));
            sql.addSelectColumn(new Column("Purchase_ApprovalLevel", "*"));
            Criteria cri = new Criteria(Column.getColumn("PurchaseOrder","PURCHASEORDERID"),new Long(poId),0);
            sql.setCriteria(cri);

            poDO=DataAccessUtil.getInstance().get(sql);
        }
        // Most attributes are set only when the order row exists. Approver setup and the
        // additional-field values below still run when it does not.
        if(poDO.containsTable("PurchaseOrder")){
        Row poRow = poDO.getFirstRow("PurchaseOrder");
        Row poVendorCurrencyRow = poDO.getFirstRow("POVendorCurrency");
        req.setAttribute("ExchangeRate", poVendorCurrencyRow.get("EXCHANGERATE"));
        // The array holds id, name, code and symbol, in that order, for the order's vendor
        // currency.
        String[] poCurrencyList = new String[4];
        Row row = new CurrencyUtil().getCurrencyDetails((Long)poVendorCurrencyRow.get("CURRENCYID"));
        poCurrencyList[0]=((Long)row.get("CURRENCYID")).toString();//No I18N
        poCurrencyList[1]=(String)row.get("CURRENCYNAME");//No I18N
        poCurrencyList[2]=(String)row.get("CURRENCYCODE");//No I18N
        poCurrencyList[3]=(String)row.get("CURRENCYSYMBOL");//No I18N
        req.setAttribute("poCurrencyList", poCurrencyList);

        req.setAttribute("PURCHASEORDERID",poRow.get("PURCHASEORDERID"));
        req.setAttribute("CUSTOMPO",poRow.get("POCUSTOMID"));
        String poStatusName = this.getStatusName((Long)poRow.get("STATUSID"));
        // An Open order with no approval-level rows is shown as "Approved", and the stored name is
        // kept in PO_ORG_STATUS. An Open order that does have approval rows keeps showing "Open".
        if("Open".equals(poStatusName)&& !poDO.containsTable("Purchase_ApprovalLevel")){
            req.setAttribute("PO_STATUS","Approved");
            req.setAttribute("PO_ORG_STATUS",poStatusName);
        }
        else{
            req.setAttribute("PO_STATUS", poStatusName);
        }
        req.setAttribute("ISAPPROVALENABLED",(Boolean)poRow.get("ISAPPROVALENABLED"));
        Long createdBy = (Long)poRow.get("OWNERID");
        loggedUser = ServiceDeskUtil.getInstance().getLoggedInUserID(req);
        // With no session user, as when the page is opened from a mailed link, the given recipient
        // id is used for the approval checks.
        if(loggedUser == null) {
            loggedUser = mailRecepientId;
        }
        if(canApprovePO(poId, loggedUser)){
            Double totalValue = (Double)poRow.get("TOTALPRICE");
            Double costLimit = getApproverCostLimit(loggedUser);
            boolean hasLimit = false;
            req.setAttribute("LOGGED_USER_CAN_APPROVE", "true");
            // A cost limit of -1.0 counts as no limit. Otherwise the approver is within limit only
            // if the limit is at least the order total. For example, a limit of 500.0 with a total
            // of 750.0 sets APPROVER_EXCEEDS_LIMIT to "true".
            if(costLimit.doubleValue() == -1.0 || costLimit >= totalValue){
            	req.setAttribute("APPROVER_EXCEEDS_LIMIT","false");
            }
            else{
            	req.setAttribute("APPROVER_EXCEEDS_LIMIT", "true");
            }
        }
        if (createdBy != null)
        {
            req.setAttribute("OWNER", getRequesterName(createdBy));
        } 
        else
        {   req.setAttribute("OWNER", "-");
        }
        req.setAttribute("PONAME",poRow.get("PONAME") == null?"":poRow.get("PONAME").toString());
        Object glcode = poRow.get("GLCODE");
        // A GL code id of -1 means none is set, so no attribute is written. View mode shows the
        // code looked up by id, and edit mode keeps the id string for form binding.
        if (glcode != null && (new Long(glcode.toString()).longValue() != -1)) {
            if ("view".equals(mode)) {
                req.setAttribute("glcode", getGLCode(glcode.toString()).get(glcode.toString()));
                // get the glcode not id
            }
            else {
                req.setAttribute("glcode", glcode.toString());
            }
        }
        Object costcenter = poRow.get("COSTCENTER");
        // Cost center follows the same -1 rule. In edit mode the id is stored as a boxed long, not
        // a string as the GL code is.
        if (costcenter != null && (new Long(costcenter.toString()).longValue() != -1)) {
            if ("view".equals(mode)) {
                req.setAttribute("costcenter", getCostCenter(costcenter.toString()).get(costcenter.toString()));
            }
            else {
                req.setAttribute("costcenter", new Long(costcenter.toString()).longValue());
            }
        }
        Long requesterId = (Long)poRow.get("REQUESTERID");
        if(requesterId != null){
            req.setAttribute("reqName",getRequesterName(requesterId));
            req.setAttribute("reqID",requesterId);
        }
        // Date columns hold epoch milliseconds and are shown as yyyy-MM-dd with US formatting. A
        // missing date becomes an empty string.
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
        if(poRow.get("DATEREQUIRED") != null){
            Date dt = new Date((Long)poRow.get("DATEREQUIRED"));
            req.setAttribute("DATEREQUIRED",sd.format(dt));
        }
        else{
            req.setAttribute("DATEREQUIRED","");
        }
        if(poRow.get("DATEORDERED") != null){
            Date cDate = new Date((Long)poRow.get("DATEORDERED"));
            req.setAttribute("CREATEDDATE",sd.format(cDate));
        }
        else{
            req.setAttribute("CREATEDDATE","");
        }
        // A missing discount counts as 0.0 so the subtraction below still works.
        Double discount = poVendorCurrencyRow.get("DISCOUNT") == null ? new Double(0.0) : (Double) poVendorCurrencyRow.get("DISCOUNT");
        req.setAttribute("discountvalue", format(discount,2,2));
        Long vendorId = (Long)poRow.get("VENDORID");
        if(vendorId != null){
            Hashtable vendor = ServiceDeskUtil.getInstance().getOrganizationDetails(vendorId);
            req.setAttribute("vendorId",vendorId);
            req.setAttribute("vendorName", checkEmptyValue(vendor.get("NAME")).toString());
            req.setAttribute("fax", checkEmptyValue(vendor.get("FAX")).toString());
            req.setAttribute("contactAddress", checkEmptyValue(getOrgAddress(vendor,"\n")).toString());
            req.setAttribute("phoneNumber", checkEmptyValue(vendor.get("LANDLINE")).toString());
            req.setAttribute("contactPerson", checkEmptyValue(vendor.get("CONTACT_PERSON")).toString());
            req.setAttribute("vendorEmailID", checkEmptyValue(vendor.get("EMAILID")).toString());
            // Product details are loaded only when the order has a vendor. The subTotal this step
            // leaves in the request is read as a Double next, so it has to be read before it is
            // overwritten with its formatted text.
            setPOSelectedProductInfo(new Long(poId),req,vendorId.toString());
            if(req.getAttribute("subTotal")!= null){
                Double subTotal = (Double) req.getAttribute("subTotal");
                req.setAttribute("subTotal",format(subTotal,2,2));
                // The item total is the subtotal less the flat discount. For example, 120.0 - 20.0
                // gives 100.0, formatted to two decimals.
                req.setAttribute("totalitemvalue", format(new Double(subTotal.doubleValue()-discount.doubleValue()),2,2));
            }
        }
        String shipto = (String)poRow.get("SHIPTO");
        if(shipto != null){
            req.setAttribute("shippingAddress",shipto);
        }
        else{
            req.setAttribute("shippingAddress","-");
        }
        String billto = (String)poRow.get("BILLTO");
        if(billto != null){
            req.setAttribute("billingAddress",billto);
        }
            else{
            req.setAttribute("billingAddress","-");
        }

        req.setAttribute("remarks",poRow.get("REMARKS") == null ? "" : poRow.get("REMARKS").toString());
        req.setAttribute("signingAuthority",poRow.get("SIGNAUTHORITY") == null ? "": poRow.get("SIGNAUTHORITY").toString());
        req.setAttribute("terms",poRow.get("TERMS") == null ? "" : poRow.get("TERMS").toString());
        // A null percent is shown as "0", while a negative stored percent is shown as blank, not
        // as a number.
        if(poRow.get("DISCOUNTPERCENT") == null){
            req.setAttribute("discount","0");
         }
        else{
            Double disPercent = (Double) poRow.get("DISCOUNTPERCENT");
            if(disPercent<0){
                req.setAttribute("discount","");
            }
            else{
                req.setAttribute("discount",disPercent.toString());
            }
        }
        req.setAttribute("shippingcost", format((Double) poVendorCurrencyRow.get("SHIPPINGPRICE"),2,2));
        req.setAttribute("taxratevalue", format((Double) poVendorCurrencyRow.get("SALESTAX"),2,2));

        req.setAttribute("taxrate",format( (Double) poRow.get("SALESTAXPERCENT"),2,2));
        req.setAttribute("addtaxrate", format((Double) poRow.get("ADDITIONALTAXPERCENT"),2,2));
        req.setAttribute("salestax", format((Double) poVendorCurrencyRow.get("ADDITIONALTAX"),2,2));
        req.setAttribute("priceadjustment", format((Double) poVendorCurrencyRow.get("PRICEADJUST"),2,2));
        req.setAttribute("totalvalue", format((Double) poVendorCurrencyRow.get("TOTALPRICE"),2,2));
        getApproverList((Long)poRow.get("PURCHASEORDERID"), req);
		// Only the first PurchaseConfigValue row is read. Its TAXSHIPPING flag tells the page
		// whether shipping is taxed.
		DataObject pcvDO = DBUtilities.getInstance().getRows("PurchaseConfigValue", null);
        if(pcvDO.containsTable("PurchaseConfigValue")){
			Row pcvRow = pcvDO.getFirstRow("PurchaseConfigValue");
			Boolean taxShipping = (Boolean)pcvRow.get("TAXSHIPPING");
			req.setAttribute("taxShipping",taxShipping);
		}
        }
        else {
        		// For an order that cannot be found, approval is reported as enabled.
        		req.setAttribute("ISAPPROVALENABLED",Boolean.TRUE);
        }
        // The PR-cancelled flag is set only when the loaded data includes a PR association for
        // this order.
        if (poDO.containsTable("PRPOAssociation")){
        	req.setAttribute("isPRCanceled", new PurchaseRepository().isAssociatedPRCanceled(Long.valueOf(poId)));
		}
        setApprovers(req);
        //for po additionalfields
        DataObject poadditionalDO =DataAccessUtil.getInstance().get("PurchaseOrder_Fields",new Criteria(Column.getColumn("PurchaseOrder_Fields", "PURCHASEORDERID"),poId, 0));
        if(poadditionalDO.containsTable("PurchaseOrder_Fields"))
        {
            Row poRow = poadditionalDO.getFirstRow("PurchaseOrder_Fields");
            // Each UDF type uses a fixed number of numbered columns: four long, four date, four
            // cost and twelve text. Attribute names are the type prefix plus the column name, such
            // as long_UDF_LONG1.
            for(int i = 1; i<=4 ; i++)
            {
                req.setAttribute("long_UDF_LONG"+i,poRow.get("UDF_LONG"+i) == null ? "" : poRow.get("UDF_LONG"+i).toString());
            }   
            for(int i = 1; i<=4 ; i++)
            {
                req.setAttribute("date_UDF_DATE"+i,poRow.get("UDF_DATE"+i) == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new Date((Long)poRow.get("UDF_DATE"+i))));
            }
            // These cost values are replaced by the loop that follows, so the page sees the
            // vendor-currency UDF costs.
            for(int i = 1; i<=4 ; i++)
            {
                req.setAttribute("cost_UDF_COST"+i,new POUtil().format((Double)poRow.get("UDF_COST"+i),2,2));
            }
            for(int i = 1; i<=12 ; i++)            {
                req.setAttribute("text_UDF_CHAR"+i,poRow.get("UDF_CHAR"+i) == null ? "" : poRow.get("UDF_CHAR"+i).toString());
            }

            // This read expects poDO to contain a POVendorCurrency row whenever
            // PurchaseOrder_Fields has one for the order.
            Row poVendorCurrencyRow = poDO.getFirstRow("POVendorCurrency");
            for(int i = 1; i<=4 ; i++)
            {
                req.setAttribute("cost_UDF_COST"+i,new POUtil().format((Double)poVendorCurrencyRow.get("UDF_COST"+i),2,2));
            }

        }
    }
	/**
	 * Returns the picklist values for one PurchaseOrder_Fields column, leaving out deleted entries
	 * and ordering the rest by VALUE_INDEX. If none exist, the Vector is empty, never null.
	 */
	public Vector getPickListValue(String colName) throws Exception{
		Vector listValues = new Vector();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
		Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "TABLENAME"),"PurchaseOrder_Fields", 0);
		criteria =  criteria.and(Column.getColumn("UDF_PickListValues", "COLUMNNAME"),colName, 0);
		criteria =  criteria.and(new Criteria(new Column("UDF_PickListValues","IS_DELETED"),Boolean.valueOf(false),0));
		sql.setCriteria(criteria);
		sql.addSortColumn(new SortColumn("UDF_PickListValues","VALUE_INDEX", true));
		sql.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		Iterator rows = dObj.getRows("UDF_PickListValues");
		while(rows.hasNext()){
			Row row = (Row)rows.next();
			listValues.add(row.get("VALUE"));

		}
		return listValues;
	}
}
