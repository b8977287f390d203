/*
 * Builds and sends purchase-order mail and looks up the addresses and approvers it needs from the
 * database. notifyPOAction sends a status-change notice, either a short templated message or a
 * full print-preview page depending on the status, and then writes purchase-order history.
 * sendMail renders the print preview, stores a copy as an attachment on the purchase_order entity,
 * and mails it with the caller's attachments. The three mail-id lookups each follow a join chain
 * to AaaContactInfo and return the first row's EMAILID or "". updateApprovalWithBackupApprover
 * swaps one approver pair at a given level for a purchase order or a purchase request.
 */
package com.adventnet.servicedesk.purchase.util;

import cb.jdynamite.JDynamiTe;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.Base64Coder;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.purchase.core.PurchaseFactory;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class POUtil {
    private static Logger logger = Logger.getLogger(POUtil.class.getName());
    
    /**
     * Sends the status-change notice when allowed and records it, then updates history. The mail
     * body depends on purchaseOrderStatus: seven listed statuses get a short message, and any
     * other status gets the rendered print preview. purchaseOrderStatus must not be null, because
     * it is dereferenced after the mail step. notificationId stays null whenever no mail is sent
     * or sending fails, and that null is what reaches the history update.
     */
    public void notifyPOAction(HttpServletRequest req, String purchaseOrderStatus, Long poID, String mailSubject, String reasonForStatusChange, Long userID, String notifyto, DataObject poDO, boolean isnotify, Vector pohistory) throws Exception {
        Long notificationId = null;
        NotificationFactory nfFactory = NotificationFactory.getInstance();
        DataObject notifyDO = null;
        String notificationType = null;
        String mailContent = null;
        String[] notificationContent = null;
        // Resolves the status name to its id, then loads that status's notification settings; a
        // null or table-less result means no configured notice.
        DataObject poStatusNotificationDO = getPONotificationDetails(new PurchaseRepository().getStatusID(purchaseOrderStatus));
        // && binds tighter than ||, so this reads (isnotify and configured) or (isnotify and
        // Payment Done/Invoice Received). Those two statuses mail even without configuration, but
        // then notificationContent stays null and the recipients must come from notifyto.
        if (isnotify && poStatusNotificationDO != null && poStatusNotificationDO.containsTable("POStatusNotification") || isnotify && ("Payment Done".equals(purchaseOrderStatus) || "Invoice Received".equals(purchaseOrderStatus))) {
            
            if (poStatusNotificationDO != null && poStatusNotificationDO.containsTable("POStatusNotification")) {
                Row rowObj = poStatusNotificationDO.getFirstRow("POStatusNotification");
                notifyDO = nfFactory.getNotificationDetails((Long) rowObj.get("NOTIFICATIONCONTENTID"));
                notificationType = null;
                if (notifyDO != null && notifyDO.containsTable("NotificationContent")) {
                    Row rowObj1 = notifyDO.getFirstRow("NotificationContent");
                    notificationType = (String) rowObj1.get("NOTIFICATIONTYPE");
                }
                // Configured MAILIDS are appended to any caller-supplied recipients with a comma,
                // e.g. "a@x" plus "b@y" gives "a@x,b@y", rather than replacing them.
                if (rowObj.get("MAILIDS") != null) {
                    if(notifyto == null){
                       notifyto = (String) rowObj.get("MAILIDS"); 
                    }
                    else{
                       notifyto = notifyto  +","+ (String) rowObj.get("MAILIDS"); 
                    }
                    
                }
                
                // Template subject and body are loaded only for a non-empty type; otherwise
                // notificationContent stays null and the generated body is used below.
                if (!"".equals(notificationType) && notificationType != null) {
                    notificationContent = nfFactory.getNotificationContent(notificationType, getPurchaseOrderDetails(poID));
                }
            }
            
            String messageId = null;
            SDResourceBundle bnd = new SDResourceBundle(userID);
            // With no recipient at all, nothing is sent, but the history update at the end still
            // runs.
            if (notifyto != null) {
                
                String protocol = ServiceDeskUtil.getInstance().getScheme();
                String webUrl = ServiceDeskUtil.getInstance().getSDWebUrl();
                
                boolean hasCustomLogo = hasCustomLogo();
                // Default logo under the root directory's custom/customimages folder, replaced by
                // the configured company logo path when hasCustomLogo() is true.
                String companyLogoName = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customimages" + File.separator + "AcmeLogo.gif";
                if (hasCustomLogo) {
                    companyLogoName = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
                }
                
                // The inline image key COMPANYLOGO matches the "cid:COMPANYLOGO" reference placed
                // in customparam, which lets the preview HTML show the logo.
                HashMap inlineImages = new LinkedHashMap(1);
                inlineImages.put("COMPANYLOGO", companyLogoName); //Path Of Active Logo Name
                
                HashMap customparam = new LinkedHashMap();
                customparam.put("COMPANYLOGO", "cid:COMPANYLOGO"); //CID Of Active Logo Name
                customparam.put("CUSTOM_DESCRIPTION", reasonForStatusChange);
                // Wrapping the approve section in HTML comment markers hides it in the rendered
                // preview.
                customparam.put("HIDE_APPROVE_TAG_START","<!--");
                customparam.put("HIDE_APPROVE_TAG_END","-->");
                customparam.put("ENTEREMAIL",bnd.getString("sdp.emailcheck.mailjserror"));
                customparam.put("INVALIDEMAILJSERROR",bnd.getString("sdp.common.notify.invalidemailjserror"));
                // These seven statuses get a short notice with a link; every other status falls to
                // the else branch, which mails the whole print preview.
                if("Approved".equals(purchaseOrderStatus) || "Canceled".equals(purchaseOrderStatus) || "Rejected".equals(purchaseOrderStatus) || "Ordered".equals(purchaseOrderStatus) || "Closed".equals(purchaseOrderStatus) || "Payment Done".equals(purchaseOrderStatus) || "Invoice Received".equals(purchaseOrderStatus)){
                    mailContent = null;
                    // The view link carries poID and the current helpdesk portal id.
                    String url = protocol + "://" + webUrl + "/PurchaseOrder.do?module=view&poID=" + poID + "&amp;sectionLoad=false&PORTALID=" + MDHThreadLocal.getHelpdesk();
                    if (notificationContent != null) {
                        // A caller-supplied subject wins; the template subject's $Link placeholder
                        // is filled only for Approved, Canceled and Rejected.
                        if (mailSubject == null) {
                            mailSubject = notificationContent[0];
                            if("Approved".equals(purchaseOrderStatus) || "Canceled".equals(purchaseOrderStatus) || "Rejected".equals(purchaseOrderStatus)){
                               mailSubject = mailSubject.replaceAll("\\$Link", protocol + "://" + webUrl + "/PurchaseOrder.do?module=view&poID=" + poID + "&amp;sectionLoad=false&PORTALID=" + MDHThreadLocal.getHelpdesk());
                            }
                        }
                        mailContent = notificationContent[1];
                    }
                    // The template body is kept only for Approved, Canceled, Rejected and Closed.
                    // Ordered, Payment Done and Invoice Received, and any status with no template,
                    // get a generated body: the HTML-encoded reason, a resource-bundle message and
                    // the link.
                    if (mailContent == null || !("Approved".equals(purchaseOrderStatus) || "Canceled".equals(purchaseOrderStatus) || "Rejected".equals(purchaseOrderStatus) || "Closed".equals(purchaseOrderStatus))) {
                        mailContent = XSSEncoder.getInstance().encodeHTML(reasonForStatusChange);                       
                        mailContent = mailContent + "<BR><BR>" + bnd.getString("sdp.puchase.POStatusChange.mailNotifMessage") + " <BR>";
                        mailContent = mailContent + "<a href=\"" + url + "\">" + url + "</a>";
                    } else {
                       // Each "$" in the encoded reason becomes &#36; first, because replaceAll
                       // reads "$" in a replacement as a group reference. A reason like "cost $5"
                       // would otherwise fail with a missing-group error instead of being
                       // inserted.
                       mailContent = mailContent.replaceAll("\\$Comment", XSSEncoder.getInstance().encodeHTML(reasonForStatusChange).replace("$", "&#36;")).replaceAll("\\$Link", url);
                    }
                    // The short notice is sent with no inline images, so the logo mapping built
                    // above is not used on this path.
                    inlineImages = null;
                    // Send failures here are logged and swallowed, and messageId stays null. No
                    // notification row is written, but the method continues to the history update.
                    try {
                        messageId = nfFactory.sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, inlineImages);
                    } catch (Exception ex) {
                       logger.log(Level.SEVERE, "Error while sending mail Notification. ");
                       ex.printStackTrace();
                    }
                    // On success, the notification is stored and linked to the purchase order; its
                    // id is later passed to the history update.
                    if (messageId != null) {
                        notificationId = nfFactory.populateNotificationTable(null, userID, mailSubject, mailContent, null, messageId, notifyto, null, null, null);
                        ServiceDeskUtil.getInstance().populateNotifyPO(notificationId, poID, false);
                    }
                } else {
                    // The preview is rendered from poprintpreview.html under custom/customtemplate
                    // with customparam, and the logo is sent inline. Unlike the branch above, a
                    // send failure here propagates to the caller.
                    messageId = nfFactory.sendMailNotification(notifyto, mailSubject, getPrintPreviewHTML(poDO, poID, SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customtemplate" + File.separator + "poprintpreview.html", customparam, req).toString(), null, "text/html", null, null, inlineImages);
                    if (messageId != null) {
                        // The stored notification text is the plain reason, not the rendered
                        // preview HTML that was mailed.
                        notificationId = nfFactory.populateNotificationTable(null, userID, mailSubject, reasonForStatusChange, null, messageId, notifyto, null, null, null);
                        ServiceDeskUtil.getInstance().populateNotifyPO(notificationId, poID, false);
                    }
                }
            }
        }
        
        // History is written for every status except Approved and Rejected, whether or not any
        // mail went out.
        if (!purchaseOrderStatus.equals("Approved") && !purchaseOrderStatus.equals("Rejected")) {
            Long modificationDate = new Long(System.currentTimeMillis());
            PurchaseFactory poFactory = new PurchaseFactory("PurchaseOrder");
            poFactory.updateHistoryInformation(poID, userID, notificationId, pohistory, modificationDate, reasonForStatusChange);
        }
    }

    /**
     * Mails a rendered purchase-order preview. poID must parse as a Long. attachmentID must be
     * mutable, because the stored preview's attachment id is appended to it. Returns the message
     * id from NotificationFactory.sendMail.
     */
    public String sendMail(String sendTO, String subject, String desc, String tmplPath, String poID, Long userID, List<Long> attachmentID, HttpServletRequest request, String ccAddress) throws Exception {

        DataObject poDO = getPODataObject(Long.valueOf(poID));

        HashMap customparam = new LinkedHashMap();
        customparam.put("COMPANYLOGO", "cid:COMPANYLOGO");
        customparam.put("CUSTOM_DESCRIPTION", desc);
        // Sections meant only for the on-screen print preview are commented out of the mailed
        // copy.
        customparam.put("HIDE_TAG_START_FOR_PRINTPREVIEW", "<!--");
        customparam.put("HIDE_TAG_END_FOR_PRINTPREVIEW", "-->");
        customparam.put("HIDE_APPROVE_TAG_START","<!--");
        customparam.put("HIDE_APPROVE_TAG_END","-->");

        JDynamiTe tmpl = null;
        // Without a request, the resource-bundle strings are absent and the notifyTo audience
        // switches are skipped.
        if (request != null) {
            SDResourceBundle bnd = new SDResourceBundle(request);
            customparam.put("ENTEREMAIL",bnd.getString("sdp.emailcheck.mailjserror"));
            customparam.put("INVALIDEMAILJSERROR",bnd.getString("sdp.common.notify.invalidemailjserror"));
            String notifyTo = request.getParameter("notifyTo");
            // For a vendor audience, the approval status block is commented out and the
            // approved-by and rejected-by markers are blanked to &nbsp;.
            if ("Vendor".equals(notifyTo)) {
                customparam.put("SHOW_APPROVAL_STATUS_START", "<!--");
                customparam.put("SHOW_APPROVAL_STATUS_END", "-->");
                customparam.put("HIDE_APPROVED_BY_START", "&nbsp;");
                customparam.put("HIDE_APPROVED_BY_END", "&nbsp;");
                customparam.put("HIDE_APPROVED_BY_LABEL_START", "&nbsp;");
                customparam.put("HIDE_APPROVED_BY_LABEL_END", "&nbsp;");
                customparam.put("HIDE_REJECTED_BY_LABEL_START", "&nbsp;");
                customparam.put("HIDE_REJECTED_BY_LABEL_END", "&nbsp;");

            }
            // For an owner audience, userID becomes null before the attachment is created and the
            // mail is built.
            if ("Owner".equals(notifyTo)) {
                userID = null;
            }
        }

        customparam.put("PO_CURRENCY", getPOCurrencySymbol(Long.valueOf(poID)));

        tmpl = getPrintPreviewHTML(poDO, Long.valueOf(poID), tmplPath, customparam, request);

        NotificationFactory notifyFactory = NotificationFactory.getInstance();
        HashMap inlineImages = new LinkedHashMap(1);
        boolean hasCustomLogo = hasCustomLogo();
        String printPreviewLogoPath = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "customimages" + File.separator + "AcmeLogo.gif";
        if (hasCustomLogo) {
            printPreviewLogoPath = ServiceDeskUtil.getInstance().getCompanyLogo("getPath");
        }
        String mailContent = "";
        try {
            if (desc != null) {
                mailContent = desc;
            }
            String encodedImage = null;
            // tmp holds the attachment copy and tmpl the mail body. Both render the same preview
            // but embed the logo differently.
            String tmp = tmpl.toString();
            // For the attachment, cid:COMPANYLOGO is swapped for the Base64-encoded logo so the
            // saved file shows the logo on its own. If encoding fails, the error is only printed,
            // the attachment keeps the cid reference, and no inline image is added to the mail.
            try {               
                encodedImage = Base64Coder.encodeFile(printPreviewLogoPath, "CompanyLogo");
                tmp = tmp.replaceAll("cid:COMPANYLOGO", encodedImage);
                inlineImages.put("COMPANYLOGO", printPreviewLogoPath);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            File htmlFile = null;
           
            // The preview is attached to the purchase_order entity; the field is looked up with a
            // null name.
            Entity entity = Entity.getByName("purchase_order");
            Field field = EntityFields.getFieldByName(entity, null);
            
            htmlFile = AttachmentAPIUtil.getInstance().createTempFile(tmp, "popreview.html");
           
            // Stores the temporary popreview.html as an attachment; a failure here propagates
            // through the catch below.
            EntityOrRelationshipResponse response = AttachmentAPIUtil.getInstance().handleAttachments(htmlFile, null, null, entity, null, field, userID, null);
            
            // The new attachment's entity id is read from the first response message and appended
            // at the end of the caller's list, so it is mailed along with the other attachments.
            attachmentID.add(attachmentID.size(), ((EntityMessages) response.getMessages().get(0)).getEntityId());
            
            // The mail body is desc (or "") followed by the preview that still uses the cid
            // reference, which the inline COMPANYLOGO image resolves.
            mailContent = mailContent + tmpl.toString();
        } catch (Exception exe) {
            throw exe;
        }
        // When the global setting is exactly "false", userID is cleared so the mail is not sent
        // with the user as sender. Any other value, including null, keeps it.
        if ("false".equals(isUserIdASFromAddress())) {
            userID = null;
        }
        
        OutgoingMailBuilder builder = new OutgoingMailBuilder();

        OutgoingMail outgoingMail = builder.setToAddress(sendTO)
                .setTitle(subject)
                .setDescription(mailContent)
                .setCcAddress(ccAddress)
                .setContentType("text/html")
                .setAttachmentIds(attachmentID)
                .setUserId(userID)
                .setInlineAttachments(inlineImages)
                .build();
        
        String messageId = notifyFactory.sendMail(outgoingMail);
        
        return messageId;
    }

    /**
     * Reads PARAMVALUE of the USERID_AS_FROMADDRESS row from the cached GlobalConfig; the row must
     * exist in the cache, because its value is read directly.
     */
    public String isUserIdASFromAddress() throws Exception {
        DataObject gcDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria cri = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "USERID_AS_FROMADDRESS", 0);
        Row row = gcDO.getRow("GlobalConfig", cri);
        return (String) row.get("PARAMVALUE");
    }

    /**
     * Follows PurchaseOrder.VENDORID to SDOrgContactInfo.ORG_ID, then CONTACTINFO_ID to
     * AaaContactInfo. Only the first contact row is examined. Returns "" when there is no row or
     * its EMAILID is null; an empty or blank address is returned as is.
     */
    public String getPOVendorMailID(Long poId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        String[] column11 = {"VENDORID"};
        String[] column21 = {"ORG_ID"};
        Join join11 = new Join("PurchaseOrder", "SDOrgContactInfo", column11, column21, 1);
        sq.addJoin(join11);

        String[] column1 = {"CONTACTINFO_ID"};
        String[] column2 = {"CONTACTINFO_ID"};
        Join join1 = new Join("SDOrgContactInfo", "AaaContactInfo", column1, column2, 1);
        sq.addJoin(join1);

        Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0);
        sq.setCriteria(cri);
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));

        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        Row row = null;
        Iterator rows;
        if (dObj.containsTable("AaaContactInfo")) {
            rows = dObj.getRows("AaaContactInfo");
            if (rows.hasNext()) {
                row = (Row) rows.next();
                String mailId = (String) row.get("EMAILID");
                if (mailId != null) {
                    return (String) row.get("EMAILID");
                }                
            }
        }

        return "";
    }

    /**
     * Follows PurchaseOrder.OWNERID to AaaUser.USER_ID, then through AaaUserContactInfo to
     * AaaContactInfo. poId is passed to the criteria as a String without parsing. As with the
     * vendor lookup, only the first row counts, and a null EMAILID gives "".
     */
    public String getPOOwnerMailID(String poId) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("PurchaseOrder"));
        String[] column11 = {"OWNERID"};
        String[] column21 = {"USER_ID"};
        Join join11 = new Join("PurchaseOrder", "AaaUser", column11, column21, 1);
        sq.addJoin(join11);

        String[] column1 = {"USER_ID"};
        String[] column2 = {"USER_ID"};
        Join join1 = new Join("AaaUser", "AaaUserContactInfo", column1, column2, 1);
        sq.addJoin(join1);

        String[] column3 = {"CONTACTINFO_ID"};
        Join join21 = new Join("AaaUserContactInfo", "AaaContactInfo", column3, column3, 1);
        sq.addJoin(join21);

        Criteria cri = new Criteria(Column.getColumn("PurchaseOrder", "PURCHASEORDERID"), poId, 0);
        sq.setCriteria(cri);
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));

        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        Row row = null;
        Iterator rows;
        if (dObj.containsTable("AaaContactInfo")) {
            rows = dObj.getRows("AaaContactInfo");
            if (rows.hasNext()) {
                row = (Row) rows.next();
                String mailId = (String) row.get("EMAILID");
                if (mailId != null) {
                    return (String) row.get("EMAILID");
                }                
            }
        }
        return "";
    }

    /**
     * Same AaaUser to AaaContactInfo chain, filtered on user_id, but stricter than the two lookups
     * above.
     */
    public String getUserMailID(String user_id) throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
        String[] column1 = {"USER_ID"};
        Join join1 = new Join("AaaUser", "AaaUserContactInfo", column1, column1, 1);
        sq.addJoin(join1);

        String[] column3 = {"CONTACTINFO_ID"};
        Join join21 = new Join("AaaUserContactInfo", "AaaContactInfo", column3, column3, 1);
        sq.addJoin(join21);

        Criteria cri = new Criteria(Column.getColumn("AaaUser", "USER_ID"), user_id, 0);
        sq.setCriteria(cri);
        sq.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));

        DataObject dObj = DataAccessUtil.getInstance().get(sq);
        Row row = null;
        Iterator rows;
        if (dObj.containsTable("AaaContactInfo")) {
            rows = dObj.getRows("AaaContactInfo");
            if (rows.hasNext()) {
                row = (Row) rows.next();
                String mailId = (String) row.get("EMAILID");
                // Blank values and "-" are also treated as no address after trimming, e.g. " - "
                // gives "" while "a@x" is returned as stored.
                if ((mailId != null) && (!mailId.trim().equals("")) && (!mailId.trim().equals("-"))) {
                    return (String) row.get("EMAILID");
                }                
            }
        }
        return "";
    }
    /**
     * Replaces the approver and on-behalf-of approver on one approval entry. isPO chooses
     * Purchase_ApprovalLevel or PR_ApprovalLevel; the two branches are otherwise identical. The
     * match needs the entity id, the level number and both old approver ids to be equal.
     */
    public void updateApprovalWithBackupApprover(Long oldApproverId, Long oldOBOApproverId, Long approverId, Long oboApproverId, Long entityId, Long approvalLevel, boolean isPO) throws Exception {

        if(isPO)
            {
                SelectQuery slqId = new SelectQueryImpl(Table.getTable("Purchase_ApprovalLevel"));
                String []levelInfoId = {"LevelID"};
                String []levelId = {"id"};
                String []level = {"approval_level_id"};
                // LevelID joins both to ApprovalLevel.id, to filter by level number, and to
                // ApprovalDetails.approval_level_id, to reach the rows being changed.
                Join levelInfo= new Join("Purchase_ApprovalLevel","ApprovalLevel",levelInfoId,levelId, 2);
                slqId.addJoin(levelInfo);
                Join join1= new Join("Purchase_ApprovalLevel","ApprovalDetails",levelInfoId,level, 2);
                slqId.addJoin(join1);
                slqId.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
                Criteria cri = new Criteria(Column.getColumn("Purchase_ApprovalLevel", "EntityID"),entityId,0);
                cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel", "level"),approvalLevel,0));
                cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"),oldApproverId,0));
                cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"),oldOBOApproverId,0));
                slqId.setCriteria(cri);

                DataObject apprDO = DataAccessUtil.getInstance().get(slqId);

                // With no match, nothing is written. With several matches, only the first row is
                // changed.
                if(apprDO.containsTable("ApprovalDetails")){
                Row row = apprDO.getFirstRow("ApprovalDetails");
                row.set("APPROVERID", approverId);
                row.set("OBO_APPROVERID", oboApproverId);
                // updateRow marks the change in the DataObject; the update call then writes it to
                // the database.
                apprDO.updateRow(row);
                DataAccessUtil.getInstance().update(apprDO);
                }
            }
        else{
                // Purchase-request counterpart of the branch above, keyed on
                // PR_ApprovalLevel.EntityID.
                SelectQuery slqId = new SelectQueryImpl(Table.getTable("PR_ApprovalLevel"));
                String []levelInfoId = {"LevelID"};
                String []levelId = {"id"};
                String []level = {"approval_level_id"};
                Join levelInfo= new Join("PR_ApprovalLevel","ApprovalLevel",levelInfoId,levelId, 2);
                slqId.addJoin(levelInfo);
                Join join1= new Join("PR_ApprovalLevel","ApprovalDetails",levelInfoId,level, 2);
                slqId.addJoin(join1);
                slqId.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
                Criteria cri = new Criteria(Column.getColumn("PR_ApprovalLevel", "EntityID"),entityId,0);
                cri = cri.and(new Criteria(Column.getColumn("ApprovalLevel", "level"),approvalLevel,0));
                cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "APPROVERID"),oldApproverId,0));
                cri = cri.and(new Criteria(Column.getColumn("ApprovalDetails", "OBO_APPROVERID"),oldOBOApproverId,0));
                slqId.setCriteria(cri);

                DataObject apprDO = DataAccessUtil.getInstance().get(slqId);

                // As above, no match leaves the data untouched, and only the first matching row is
                // reassigned.
                if(apprDO.containsTable("ApprovalDetails")){
                Row row = apprDO.getFirstRow("ApprovalDetails");
                row.set("APPROVERID", approverId);
                row.set("OBO_APPROVERID", oboApproverId);
                apprDO.updateRow(row);
                DataAccessUtil.getInstance().update(apprDO);
                }            
           }
  }	

}
