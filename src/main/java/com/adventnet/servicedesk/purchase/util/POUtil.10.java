/*
 * Builds an HTML fragment that describes one purchase-order history entry, using the POHistoryDiff
 * rows for a given history id in the supplied DataObject. Each diff row names a changed column,
 * its previous and current values and an operation, and a long if/else chain on the column name
 * turns it into one localized sentence that ends with the acting user. The sentences are appended
 * in iterator order, each closed by a line break, with labels drawn from a resource bundle built
 * from the request. Most values are HTML-encoded before they are placed into the markup, and the
 * acting user is encoded once and reused.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Has no fields, so one instance can serve any number of calls; all state lives in the locals of
 * getHistoryInfo.
 */
public class POUtil{
/**
 * The id selects the diff rows, and user, time and comments are the entry's author, timestamp and
 * approval comments, which are spliced into the sentences. Any exception, including a number parse
 * failure on an id or date value, propagates to the caller.
 */
public String getHistoryInfo(DataObject dObj, Long id, String user, String time, String comments,HttpServletRequest request) throws Exception{
    // Every label below is looked up through this bundle, which is built from the request, so no
    // display text is hard-coded apart from a few literal words.
    SDResourceBundle sdpRb = new SDResourceBundle(request);
    String s = "";
    // Builds a criterion on the HISTORYID column against the given id, so only the diff rows of
    // this one history entry are read.
    Criteria historyRowCri=new Criteria(Column.getColumn("POHistoryDiff", "HISTORYID"),id,0);
    Iterator rowIterator = dObj.getRows("POHistoryDiff",historyRowCri);
   
    // The timestamp heading is written only when the DataObject holds a POHistoryDiff table at
    // all. Otherwise the result stays empty unless rows are found.
    if(dObj.containsTable("POHistoryDiff")) 
    {
        s=s+"<strong> "+time+" : </strong><BR>";
    }
    // These recurring phrases are looked up once here instead of once per row.
    String changed_from =sdpRb.getString("sdp.purchase.history.changedfrom");
    String unassigned=sdpRb.getString("sdp.inventory.assetListViewAction.unAssignedFilter");
    String to=sdpRb.getString("sdp.purchase.history.to");
    String by=sdpRb.getString("sdp.purchase.history.by");
    // Encoded a single time here because the same value ends almost every sentence below.
    user = XSSEncoder.getInstance().encodeHTML(user);
    // Field labels are wrapped in this green font pair, so each sentence starts with a highlighted
    // name followed by plain text.
    String styleStart = "<font color='#00AA00'>";
    String styleEnd = "</font>";
    
    // The accumulator s carries over between rows. The APPROVAL_VERIFIED branch relies on this to
    // avoid repeating its heading.
    while(rowIterator.hasNext()) {
        Row row = (Row) rowIterator.next();
        String colName = (String) row.get("COLUMNNAME");
        // Null stays null rather than becoming encoded text, because many branches below test for
        // null to tell an add from a removal or to pick a default.
        String previousVal = (String) (row.get("PREV_VALUE")==null ? null : XSSEncoder.getInstance().encodeHTML((String) row.get("PREV_VALUE")));
        String currentVal = (String) (row.get("CURRENT_VALUE")==null ? null : XSSEncoder.getInstance().encodeHTML((String) row.get("CURRENT_VALUE")));
        String operation = (String) row.get("OPERATION");
        // A diff on the order id itself marks the creation of the order, so only a created-by
        // sentence is written and the values are ignored.
        if ("PURCHASEORDERID".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.purchase.newpo.newpostatusmsg")+styleEnd+" "+sdpRb.getString("sdp.purchase.history.createdby")+" "+user;
        } else if ("APPROVALREMINDER".equals(colName)) {
            // The closing font tag is passed as a template argument so the bundle text decides
            // where the highlight ends. The current value fills the second slot.
            s=s+styleStart+sdpRb.getString("sdp.po.approval.reminder.history", new Object[]{styleEnd, currentVal});
        } else if ("GLCODE".equals(colName)) {
            // A null side is shown as the unassigned label, so a code that was cleared or newly
            // set still reads as a from/to change.
            s=s+styleStart+sdpRb.getString("sdp.admin.addnew.glcodelabel")+styleEnd+" "+changed_from+" ";
            if (previousVal == null) {
                previousVal = unassigned;
            }
            s=s+"'"+ XSSEncoder.getInstance().encodeHTML(previousVal) + "' "+to+" ";
            if (currentVal == null) {
                currentVal = unassigned;
            }
            s=s+"'"+ XSSEncoder.getInstance().encodeHTML(currentVal) + "' "+by+" "+user;
        } else if ("PRCANCELED".equals(colName)) {
            // Only a transition from null to a value is reported. Any other combination adds
            // nothing but the trailing break.
            if(previousVal == null && currentVal != null) {
             s=s+styleStart+sdpRb.getString("sdp.purchase.request.number")+styleEnd+" "+currentVal+" "+sdpRb.getString("sdp.purchase.requests.history.canceledby")+" "+user ;
            }
        } else if ("REQUESTID".equals(colName)){
            // A null-to-value pair means a request was associated, and a value-to-null pair means
            // it was detached. Two non-null values produce no sentence.
            if(previousVal == null && currentVal != null) {
             s=s+styleStart+sdpRb.getString("sdp.purchase.request.number")+styleEnd+" "+currentVal+" "+sdpRb.getString("sdp.purchase.requests.history.associatedby")+" "+user ;
            }
            else if(previousVal != null && currentVal == null) {
             s=s+styleStart+sdpRb.getString("sdp.purchase.request.number")+styleEnd+" "+previousVal+" "+sdpRb.getString("sdp.purchase.requests.history.detachedby")+" "+user ;
            }
        } 
        else if ("COSTCENTER".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.admin.addnew.costcenterlabel")+styleEnd+" "+changed_from+" ";
            if (previousVal == null) {
                previousVal = unassigned;
            }
            s=s+"'"+ XSSEncoder.getInstance().encodeHTML(previousVal) + "' "+to+" ";
            if (currentVal == null) {
                currentVal = unassigned;
            }
            s=s+"'"+ XSSEncoder.getInstance().encodeHTML(currentVal) + "' "+by+" "+user;
        } else if ("APPROVERID".equals(colName)) {
            // Approver values are parsed as numeric ids and resolved to a name through
            // getRequesterName, which is then encoded. Added and removed follow the same null
            // pattern as REQUESTID.
            if(previousVal == null && currentVal != null) {
                s=s+styleStart+sdpRb.getString("sdp.purchase.history.poapprover")+styleEnd+" '"+IAMEncoder.encodeHTML(getRequesterName(Long.valueOf(currentVal)))+"' "+sdpRb.getString("sdp.purchase.history.addedby")+" "+user ;
            } else if(previousVal != null && currentVal == null) {
                s=s+styleStart+sdpRb.getString("sdp.purchase.history.poapprover")+styleEnd+" '"+IAMEncoder.encodeHTML(getRequesterName(Long.valueOf(previousVal)))+"' "+sdpRb.getString("sdp.purchase.history.removedby")+" "+user ;
            }
        } else if("POCUSTOMID".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.purchase.history.custpoid")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("PONAME".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.purchase.listViewI.poName")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("DATEREQUIRED".equals(colName)) {
            String preDate = "-";
            String currDate = "-";
            if(previousVal != null) {
                // Stored dates are epoch milliseconds held as text. They are parsed with
                // Long.valueOf and formatted in the JVM's default time zone and locale, and a
                // missing side shows as a dash.
                preDate= new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(previousVal)));
            }
            if(currentVal != null) {
                 currDate= new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(currentVal)));
            }
            s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.Pview.receivedBy")+styleEnd+" "+changed_from+" '"+preDate+"' "+to+" '"+currDate+"' "+by+" "+user+" "+sdpRb.getString("sdp.purchase.history.on")+" "+time+"";
        } else if("DATEORDERED".equals(colName)) {
            String preDate = "-";
            String currDate = "-";
            if(previousVal != null) {
                preDate= new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(previousVal)));
            }
            if(currentVal != null) {
                 currDate= new SimpleDateFormat("dd-MMM-yyyy").format(new Date(Long.valueOf(currentVal)));
            }
            // Unlike the other branches, this sentence ends with its own break, so together with
            // the break after the chain it leaves a blank line.
            s=s+styleStart+sdpRb.getString("sdp.purchase.common.po")+" "+sdpRb.getString("sdp.purchase.addNew.Pview.CDate")+styleEnd+" "+changed_from+" '"+preDate+"' "+to+" '"+currDate+"' "+by+" "+user+" "+sdpRb.getString("sdp.purchase.history.on")+" "+time+"<br>";
        } else if("SHIPTO".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.admin.purchasedefault.shippingaddress")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("BILLTO".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.admin.purchasedefault.billingaddress")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("REMARKS".equals(colName)) {
            if(previousVal == null) {
                previousVal = "-";
            }
            // Only the previous value gets the dash default here. The current value is
            // concatenated as it stands.
            s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.Pview.remark")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("TERMS".equals(colName)) {
            if(previousVal == null) {
                previousVal = "-";
            }
            s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.Pview.terms")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        }  else if("STATUSID".equals(colName)) {
        	// Approved and Rejected get a short "PO <status> by user" form. Every other status is
        	// written as a from/to change.
        	if(!currentVal.equals("Approved")&&!currentVal.equals("Rejected")){
        		s=s+styleStart+sdpRb.getString("sdp.reportcols.mod4.postatus")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        	}else{
        		s=s+styleStart+sdpRb.getString("sdp.purchase.common.po")+styleEnd+" "+currentVal+" "+by+" "+user ;
        	}
            // The literal text "NULL" is treated like an absent comment. After encoding, the
            // encoded form of the br tag is turned back into a real br tag so stored line breaks
            // still render.
            if(comments != null && comments.trim().length() > 0 && !comments.equals("NULL")) {
                comments=XSSEncoder.getInstance().encodeHTML(comments).replaceAll("&lt;br&gt;", "<br>");
                s=s+" "+sdpRb.getString("sdp.common.comments")+" :[ "+comments+" ]";
            }
            // The note that the action arrived by email is only written outside asset builds and
            // only when the row's operation is "zia".
            if(!ServiceDeskUtil.getInstance().isAssetBuild() && "zia".equals(operation)) {
                s += " <br>" + sdpRb.getString("approvalemail.action.byemail") + "&nbsp;:&nbsp;" + sdpRb.getString("admin.zia");
            }
        }else if ("COMMENTS".equals(colName)) {
            // A comment diff is reported only when both values contain "pendingapproval", and it
            // is then shown as a fixed "Approved" sentence. Other comment diffs add only a break.
            if(previousVal.contains("pendingapproval") && currentVal.contains("pendingapproval")) {
                s=s+styleStart+sdpRb.getString("sdp.purchase.common.po")+styleEnd+" Approved "+by+" "+user;
                if(comments != null && comments.trim().length() > 0 && !comments.equals("NULL")) {
                    comments=XSSEncoder.getInstance().encodeHTML(comments).replaceAll("&lt;br&gt;", "<br>");
                    s=s+" "+sdpRb.getString("sdp.common.comments")+" :[ "+comments+" ]";
                }
                if(!ServiceDeskUtil.getInstance().isAssetBuild() && "zia".equals(operation)) {
                    s += " <br>" + sdpRb.getString("approvalemail.action.byemail") + "&nbsp;:&nbsp;" + sdpRb.getString("admin.zia");
                }
            }
        } else if(!ServiceDeskUtil.getInstance().isAssetBuild() && "APPROVAL_VERIFIED".equals(operation))  {
            // The verified-by heading is searched for in the text built so far, so it appears once
            // even when several verification rows follow one another.
            if (!s.contains(sdpRb.getString("zia.approval.verifiedby"))) {
                s += sdpRb.getString("zia.approval.verifiedby") + " " + sdpRb.getString("sdp.common.by") + " : <b>" + user + "</b><br>";
            }
            if ("APPROVAL_MAIL_CONTENT".equals(colName)) {
                s += sdpRb.getString("zia.approval.mailcontent") + "&nbsp;:&nbsp;<b>" + currentVal + "</b>";
            } else if ("ZIA_PREDICTED_AS".equalsIgnoreCase(colName)) {
                s += sdpRb.getString("zia.approval.predictedas") + "&nbsp;:&nbsp;<b>" + currentVal + "</b>";
            } else if ("USER_VERIFIED_AS".equalsIgnoreCase(colName)) {
                s += sdpRb.getString("zia.approval.verifiedas") + "&nbsp;:&nbsp;<b>" + currentVal + "</b>";
            }
        } else if ("REQUESTERID".equals(colName)) {
            // Requester values are ids, resolved and encoded like approvers. A null side becomes
            // the unassigned label instead of being skipped.
            s=s+styleStart+sdpRb.getString("sdp.purchase.history.porequester")+styleEnd+" "+changed_from+" ";
            if (previousVal != null) {
                previousVal = IAMEncoder.encodeHTML(getRequesterName(Long.valueOf(previousVal)));
            } else {
                previousVal = unassigned;
            }
            s=s+"'"+previousVal+"' "+to+" ";
            if (currentVal != null) {
                currentVal = IAMEncoder.encodeHTML(getRequesterName(Long.valueOf(currentVal)));
            } else {
                currentVal = unassigned;
            }
            s=s+"'"+currentVal+"' "+by+" "+user;
        }  else if("SIGNAUTHORITY".equals(colName)) {
            if(previousVal == null) {
                previousVal = "-";
            }
            s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.Pview.signAuth")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("PURCHASEORDERITEMID".equals(colName)) {
            if(previousVal == null && currentVal != null) {
             s=s+styleStart+sdpRb.getString("sdp.common.item")+" "+styleEnd+"'"+currentVal+"' "+sdpRb.getString("sdp.purchase.history.addedby")+" "+user ;
            } else if(previousVal != null && currentVal == null) {
             s=s+styleStart+sdpRb.getString("sdp.common.item")+" "+styleEnd+"'"+previousVal+"' "+sdpRb.getString("sdp.purchase.history.removedby")+" "+user ;
            }
        } else if("SERIALNO".equals(colName)) {
            String relativeCol = (String)row.get("RELATIVECOLUMN");
            String relativeColVal = (String)row.get("RELATIVECOLUMN_VALUE");
            // Item-level rows carry RELATIVECOLUMN and RELATIVECOLUMN_VALUE, which name the line
            // item. Without a relative column no sentence is written.
            if(relativeCol != null) {
                s=s+styleStart+sdpRb.getString("ae.cmdb.source.serialNo")+" "+sdpRb.getString("sdp.common.for")+" "+styleEnd+"'"+(relativeColVal == null ? null : XSSEncoder.getInstance().encodeHTML(relativeColVal))+"' "+sdpRb.getString("sdp.purchase.history.changedfrom")+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
            }
        } else if("DESCRIPTION".equals(colName)) {
            String relativeCol = (String)row.get("RELATIVECOLUMN");
            String relativeColVal = (String)row.get("RELATIVECOLUMN_VALUE");
            // Both sides default to a dash before the relative column check. The encoded item name
            // then labels the change.
            if(previousVal == null) {
                previousVal = "-";
            }
            if(currentVal == null) {
                currentVal = "-";
            }
            if(relativeCol != null) {
                // The values were encoded when read, so stored br tags arrive as encoded text, and
                // these replacements restore them as real line breaks.
                s=s+styleStart+sdpRb.getString("ae.po.commom.itemdescription")+" "+sdpRb.getString("sdp.common.for")+" "+styleEnd+"'"+ XSSEncoder.getInstance().encodeHTML(relativeColVal) +"' "+sdpRb.getString("sdp.purchase.history.changedfrom")+" '"+previousVal.replaceAll("&lt;br&gt;", "<br>")+"' "+to+" '"+currentVal.replaceAll("&lt;br&gt;", "<br>")+"' "+by+" "+user ;
            }
        } else if("PARTNO".equals(colName)) {
            String relativeCol = (String)row.get("RELATIVECOLUMN");
            String relativeColVal = (String)row.get("RELATIVECOLUMN_VALUE");
            if(previousVal == null) {
                previousVal = "-";
            }
            if(currentVal == null) {
                currentVal = "-";
            }
            if(relativeCol != null) {
                s=s+styleStart+sdpRb.getString("ae.po.commom.itempartno")+" "+sdpRb.getString("sdp.common.for")+" "+styleEnd+"'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' "+sdpRb.getString("sdp.purchase.history.changedfrom")+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
            }
        } else if("QUANTITYORDERED".equals(colName)) {
            String relativeCol = (String)row.get("RELATIVECOLUMN");
            String relativeColVal = (String)row.get("RELATIVECOLUMN_VALUE");
            // The regex drops a trailing decimal point and any zeros after it. For example, "5.00"
            // becomes "5" and "10." becomes "10", while "5.50" is left unchanged. Both values must
            // be non-null here.
            currentVal = currentVal.replaceAll("\\.0*$", "");
            previousVal = previousVal.replaceAll("\\.0*$", "");  // drops a trailing decimal point followed only by zeros
            if(relativeCol != null) {
                s=s+styleStart+sdpRb.getString("sdp.common.item")+" "+styleEnd+"'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' "+sdpRb.getString("sdp.purchase.history.quanchangedfrom")+" "+previousVal+" "+to+" "+currentVal+" "+by+" "+user ;
            }
        } else if("PRICE".equals(colName)) {
            String relativeCol = (String)row.get("RELATIVECOLUMN");
            String relativeColVal = (String)row.get("RELATIVECOLUMN_VALUE");
            // Price and tax-rate changes are written without quotes around the values, unlike most
            // other from/to sentences.
            if(relativeCol != null) {
                s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.item.itemCost")+" "+sdpRb.getString("sdp.common.for")+" "+styleEnd+"'"+(relativeColVal == null ? null : XSSEncoder.getInstance().encodeHTML(relativeColVal))+"' "+sdpRb.getString("sdp.purchase.history.changedfrom")+" "+previousVal+" "+to+" "+currentVal+" "+by+" "+user ;
            }
        } else if("TAXRATE".equals(colName)) {
            String relativeCol = (String)row.get("RELATIVECOLUMN");
            String relativeColVal = (String)row.get("RELATIVECOLUMN_VALUE");
            if(relativeCol != null) {
                s=s+styleStart+sdpRb.getString("sdp.purchase.history.item.taxRate")+" "+sdpRb.getString("sdp.common.for")+" "+styleEnd+"'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' "+sdpRb.getString("sdp.purchase.history.changedfrom")+" "+previousVal+" "+to+" "+currentVal+" "+by+" "+user ;
            }
        } else if("QUANTITYRECEIVED".equals(colName)) {
            String relativeCol = (String)row.get("RELATIVECOLUMN");
            String relativeColVal = (String)row.get("RELATIVECOLUMN_VALUE");
            currentVal = currentVal.replaceAll("\\.0*$", "");
            previousVal = previousVal.replaceAll("\\.0*$", "");  // drops a trailing decimal point followed only by zeros
            // This sentence does not check RELATIVECOLUMN, and it reads as "received <current> of
            // <previous>". The current value is the received quantity and the previous value is
            // the amount it is measured against.
            s=s+styleStart+sdpRb.getString("sdp.common.item")+" "+styleEnd+"'"+XSSEncoder.getInstance().encodeHTML(relativeColVal)+"' "+sdpRb.getString("sdp.purchase.history.received")+" "+currentVal+" "+sdpRb.getString("sdp.purchase.history.of")+" "+previousVal+" "+by+" "+user ;
        } else if("PRICEADJUST".equals(colName)) {
        	s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.Pview.priceAdj")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("TOTALPRICE".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.common.totalcost")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("SHIPPINGPRICE".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.Pview.ship")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("SALESTAXPERCENT".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.purchase.addNew.Pview.salesTax")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("ADDITIONALTAXPERCENT".equals(colName)) {
            s=s+styleStart+sdpRb.getString("sdp.purchase.newpo.additionaqltax")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if("EXCHANGERATE".equals(colName)) {
        	s=s+styleStart+sdpRb.getString("ae.exchangeRate")+styleEnd+" "+changed_from+" '"+previousVal+"' "+to+" '"+currentVal+"' "+by+" "+user ;
        } else if ("WOID".equals(colName)) {
            // For a work-order row the operation, not the values, picks the sentence. The template
            // keys take currentVal as a parameter, while the two fromreq text keys have it
            // appended after the label, and an unknown operation adds nothing.
            if ("ASSOCIATE_WO".equals(operation)) {
                s = s+sdpRb.getString("sdp.purchase.history.associated.frompo.text", new Object[]{currentVal})+" "+by+" "+user;
            } else if ("DETACH_WO".equals(operation)) {
                s = s+sdpRb.getString("sdp.purchase.history.detached.frompo.text", new Object[]{currentVal})+" "+by+" "+user;
            } else if ("ASSOCIATED_TO_WO".equals(operation)) {
                s = s+sdpRb.getString("sdp.purchase.history.associated.fromreq.text")+" "+currentVal+" "+by+" "+user;
            } else if ("DETACHED_FROM_WO".equals(operation)) {
                s = s+sdpRb.getString("sdp.purchase.history.detached.fromreq.text")+" "+currentVal+" "+by+" "+user;
            } else if ("DELETE_WO".equals(operation)) {
                s = s+sdpRb.getString("sdp.purchase.history.delete.fromreq.text", new Object[]{currentVal})+" "+by+" "+user;
            } else if ("RESTORE_WO".equals(operation)) {
                s = s+sdpRb.getString("sdp.purchase.history.restore.fromreq.text", new Object[]{currentVal})+" "+by+" "+user;
            }
        }

        // Added for every row, including rows that matched no branch or were skipped by a
        // condition, so such rows leave an empty line.
        s=s+"<br>";
    }
    // Returns the accumulated fragment. It is an empty string when the table is absent and no rows
    // match.
    return s;
}
}
