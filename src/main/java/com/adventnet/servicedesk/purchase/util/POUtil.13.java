/*
 * Supports purchase workflows in four separate ways. It turns a map of request ids into an array
 * of its keys. It mails a status-change notice for a purchase request or purchase order, then
 * records the sent mail and links it to that request or order. It builds an upgrade-license form
 * from per-row HTTP parameters and saves it. It collects the mail addresses of the technicians who
 * own parent work orders linked to a purchase order. The two notification methods share one
 * sequence: look up the status configuration, check the content row's enabled flag and type, build
 * a comma-separated recipient list, render the subject and body, send, and record the mail only
 * when sending returned a message id.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.server.utils.SDClientUtil;
import com.adventnet.servicedesk.software.core.SoftwareLicenseFactory;
import com.adventnet.servicedesk.software.form.SoftwareLicenseForm;
import com.adventnet.servicedesk.software.repository.SoftwareLicenseRepository;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.purchase.repository.PurchaseRepository;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class POUtil
{
  /**
   * One static logger for the class; caught failures are logged here at SEVERE, and the technician
   * address list at FINE.
   */
  private static Logger logger = Logger.getLogger(POUtil.class.getName());
  /**
   * Returns the Request IDs (the keys) of the Map.
   * @param requestDetails - Map of RequestIDs and Component IDs.
   * @return - Array of Request IDs, or null if the Map is empty.
   * @throws java.lang.Exception
   */
  public Long[] getRequestIds(Map<Long,Long> requestDetails) throws Exception{
      // Stays null when the map is empty, so callers get null rather than a zero-length array and
      // must check for it.
      Long[] requestIds = null;
      if(requestDetails.size()>0){
        requestIds = new Long[requestDetails.size()];
        int index = 0;
        // Order follows the map's key iteration, e.g. a LinkedHashMap {5=9, 7=3} gives [5, 7]; the
        // mapped component ids are ignored.
        for (Iterator it=requestDetails.keySet().iterator(); it.hasNext();) {
            requestIds[index++]=(Long)it.next();
        }
      }//end of if..
      return requestIds;
  }//end of getRequestIds()..
  
  
  /**
   * To send purchase request notification to users
   * @param statusID
   * @param userID
   * @param requestId
   * @throws Exception
   */
  private void sendNotificationToPRUsers(Long statusID, Long userID,Long requestId) throws Exception{
      // The whole body is guarded, so any failure in lookup, rendering, sending or recording is
      // logged and swallowed, and the caller never sees an exception despite the throws clause.
      try {
          String notifyto = null;
          NotificationFactory notifFactory = NotificationFactory.getInstance();
          String[] notificationContent = null;
          // When there is no status configuration, or it lacks a PRStatusNotification row, nothing
          // is sent.
          DataObject notifyDetails = getPRNotificationDetails(statusID);
          // Defaults to enabled, so a content id with no NotificationContent row still goes ahead,
          // with notificationType left null.
          Boolean isNotifyEnabled = Boolean.TRUE;
          if(notifyDetails!=null && notifyDetails.containsTable("PRStatusNotification"))
          {
              Row notifyRow = notifyDetails.getFirstRow("PRStatusNotification");
              DataObject notifyDO = notifFactory.getNotificationDetails((Long)notifyRow.get("NOTIFICATIONCONTENTID"));
              String notificationType = null;
              if (notifyDO!=null && notifyDO.containsTable("NotificationContent")){
                  Row rowObj = notifyDO.getFirstRow("NotificationContent");
                  isNotifyEnabled = (Boolean)rowObj.get("ISENABLED");
                  notificationType = (String)rowObj.get("NOTIFICATIONTYPE");
              }//end of if...
              if (isNotifyEnabled){
                  // Recipients build up as one comma-separated string in this order: configured
                  // MAILIDS, then the technician, then the requester; notifyto is always null
                  // here, so the first branch is the one taken.
                  if(!(notifyRow.get("MAILIDS")==null )){
                      if(notifyto==null ){
                          notifyto=(String)notifyRow.get("MAILIDS");
                      }else{
                          notifyto=notifyto+","+(String)notifyRow.get("MAILIDS");
                      }
                  }
                  // The template type is rendered against the full request details; the result
                  // holds the subject at index 0 and the body at index 1.
                  if(!"".equals(notificationType) && notificationType!=null ){
                      notificationContent = notifFactory.getNotificationContent(notificationType, new com.calvodex.servicedesk.purchase.repository.PurchaseRepository().getPRFullDetails(requestId));
                  }//end of if to get the notification Content
                  // Each lookup creates its own PurchaseRepository; null or blank addresses are
                  // not added.
                  String technicianMailId = new com.calvodex.servicedesk.purchase.repository.PurchaseRepository().getPRTechnicianMailId(requestId);
                  if((technicianMailId !=null)&&!(technicianMailId.trim().equals("")))
                  {
                     if (notifyto==null)
                        notifyto =technicianMailId;
                     else
                        notifyto =notifyto+","+technicianMailId ;
                  }
                  String prRequesterMailId = new com.calvodex.servicedesk.purchase.repository.PurchaseRepository().getPRRequesterMailID(requestId);
                   if((prRequesterMailId !=null)&&!(prRequesterMailId.trim().equals("")))
                   {
                       if ((notifyto!=null)&&(notifyto.indexOf(prRequesterMailId)<0))
                          notifyto =notifyto+","+prRequesterMailId;
                       else if (notifyto==null)
                         notifyto =prRequesterMailId;
                   }    
                  // When no recipient was collected, nothing is sent or recorded.
                  if(notifyto!=null){
                      // Builds a link to the request's view page from the current scheme and web
                      // URL; the second separator is written as an HTML entity because the body
                      // goes out as text/html.
                      String url = SDClientUtil.getRequestScheme()+"://"+ServiceDeskUtil.getInstance().getSDWebUrl()+"/PurchaseRequest.do?task=viewPR&requestId="+requestId+"&amp;sectionLoad=false";
                      String messageId = null;
                      String mailSubject = notificationContent[0];
                      String mailContent = notificationContent[1];
                      HashMap inlineImages=null;
                      // The dollar sign is escaped because replaceAll takes a regex, so every
                      // literal "$Link" in the body is replaced by the link.
                      mailContent = mailContent.replaceAll("\\$Link", url);
                      // A send failure is caught on its own, so messageId stays null, recording is
                      // skipped, and the method carries on.
                      try {
                          messageId = notifFactory.sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, inlineImages);
                      }
                      catch (Exception ex) {
                        logger.log(Level.SEVERE, "Error while sending mail Notification. ");
                        ex.printStackTrace();
                      }
                      if (messageId != null) {
                          // Only a mail that was actually sent, shown by a non-null message id,
                          // gets a notification record, which is then linked to the purchase
                          // request.
                          Long  notificationId = notifFactory.populateNotificationTable(null, userID, mailSubject, mailContent, null, messageId, notifyto, null, null, null);
                          ServiceDeskUtil.getInstance().populateNotifyPR(notificationId, requestId);
                      }//end of if...
                  }//end of if...
              }//end of if...
          }//end of if to check if notification details are there..
       }
      catch (Exception ee) {
        logger.log(Level.SEVERE, "Error while sending purchase request mail Notification. ");
        ee.printStackTrace();
      }
        }


/**
 * To send Purchase Order notification to users
 * @param statusID
 * @param userID
 * @param poID
 * @throws java.lang.Exception
 */
  private void sendNotificationToPOUsers(Long statusID, Long userID,Long poID) throws Exception{
        // Follows the purchase-request flow, but recipients come only from the configured MAILIDS,
        // content is rendered from getPurchaseOrderDetails, and no link is substituted.
        String notifyto = null;
        NotificationFactory notifFactory = NotificationFactory.getInstance();
        String[] notificationContent = null;
        DataObject notifyDetails = getPONotificationDetails(statusID);
        // Defaults to enabled when no NotificationContent row exists; in that case
        // notificationType stays null.
        Boolean isNotifyEnabled = Boolean.TRUE;
        if(notifyDetails!=null && notifyDetails.containsTable("POStatusNotification"))
        {
            Row notifyRow = notifyDetails.getFirstRow("POStatusNotification");
            DataObject notifyDO = notifFactory.getNotificationDetails((Long)notifyRow.get("NOTIFICATIONCONTENTID"));
            String notificationType = null;
            if (notifyDO!=null && notifyDO.containsTable("NotificationContent")){
                Row rowObj = notifyDO.getFirstRow("NotificationContent");
                isNotifyEnabled = (Boolean)rowObj.get("ISENABLED");
                notificationType = (String)rowObj.get("NOTIFICATIONTYPE");
            }//end of if...
            if (isNotifyEnabled){
                if(!(notifyRow.get("MAILIDS")==null )){
                    if(notifyto==null ){
                        notifyto=(String)notifyRow.get("MAILIDS");
                    }else{
                        notifyto=notifyto+","+(String)notifyRow.get("MAILIDS");
                    }
                }
                if(!"".equals(notificationType) && notificationType!=null ){
                    notificationContent = notifFactory.getNotificationContent(notificationType, getPurchaseOrderDetails(poID));
                }//end of if to get the notification Content

                // Only the send call is guarded here, so exceptions from lookup, rendering or
                // recording reach the caller.
                if(notifyto!=null){
                    String messageId = null;
                    String mailSubject = notificationContent[0];
                    String mailContent = notificationContent[1];
                    HashMap inlineImages = null;
                    try {
                        messageId = notifFactory.sendMailNotification(notifyto, mailSubject, mailContent, null, "text/html", null, null, inlineImages);
                    }
                    catch (Exception ex) {
                      logger.log(Level.SEVERE, "Error while sending mail Notification. ");
                      ex.printStackTrace();
                    }
                    // Records the mail only when sending returned a message id, then links the
                    // record to the purchase order.
                    if (messageId != null) {
                        Long notificationId = notifFactory.populateNotificationTable(null, userID, mailSubject, mailContent, null, messageId, notifyto, null, null, null);
                        ServiceDeskUtil.getInstance().populateNotifyPO(notificationId, poID, false);
                    }//end of if...
                }//end of if...
            }//end of if...

        }//end of if to check if notification details are there..

    }//end of sendNotificationToPOUsers()..


    /**
     * Add Upgrade Licenses to License Table in database.
     * @param request HttpServletRequest that contains all the PO Information.
     * @param softwareId Component ID as long
     * @param rowIndex Index of the row from where to extract extra license details
     * @param poExtId poID from the external module
     * @param licenseCost cost per license
     * @param purchaselotId Purchase lot ID for this license
     * @param poCustomID PO Custom ID to which this license belongs to
     * @param poDataObject DataObject containing PO Information ..
     * @param vendorID Vendor ID of the PO.
     * @param upgradeLicenseKey License key of the new upgrade license
     * @return Data Object containing the information about the added UPGRADE Licenses
     * @throws java.lang.Exception
     */
  private DataObject addUpgradeLicenses(HttpServletRequest request,Long softwareId,Long rowIndex,Long poExtId,Double licenseCost,Object purchaselotId,String poCustomID, DataObject poDataObject, Long vendorID,String upgradeLicenseKey ) throws Exception{

    // Parameter names are a prefix plus poExtId plus "_" plus rowIndex, e.g. poExtId 12 and
    // rowIndex 3 read "licensedSoftware_12_3", "oldLicense_12_3" and "installAllowed_12_3".
    String licensedSoftware = "licensedSoftware_"+poExtId+"_";
    String oldLicense = "oldLicense_"+poExtId+"_";
    String licenseKeyParam = "licenseKey_"+poExtId+"_";
    String installAllowed = "installAllowed_"+poExtId+"_";

    // -1 marks a missing licensed-software parameter; with it, or with a blank oldLicense, the
    // method adds nothing and returns null.
    Long licensedSoftwareId = -1l;
    if(request.getParameter(licensedSoftware+rowIndex)!=null){
        licensedSoftwareId = Long.parseLong(request.getParameter(licensedSoftware+rowIndex));
    }//end of if to get licensedSoftwareId..

    if(licensedSoftwareId>=0 && request.getParameter(oldLicense+rowIndex)!=null && !"".equals(request.getParameter(oldLicense+rowIndex).trim())){
        Long installationsAllowed = null;
         // A blank count leaves installationsAllowed null, and that null is set as both the
         // installation count and the CAL count.
         if(!request.getParameter(installAllowed+rowIndex).trim().equals("")){
            installationsAllowed =  Long.parseLong(request.getParameter(installAllowed+rowIndex));
         }//end of if to handle installationsAllowed empty value..
        Long oldLicenseId = Long.parseLong(request.getParameter(oldLicense+rowIndex));
        String newLicenseKey = upgradeLicenseKey;

        SoftwareLicenseForm formObj = new SoftwareLicenseForm();
        formObj.setLicenseCategory("upgrade");
        formObj.setAlreadyPurchasedLicense(oldLicenseId);
        formObj.setLicenseKey(newLicenseKey);
        formObj.setComponentID(softwareId);
        formObj.setLicensedSoftware(licensedSoftwareId);
        // The per-license cost is passed through getDouble2Dec before being stored on the form.
        formObj.setPurchaseCost(ServiceDeskUtil.getInstance().getDouble2Dec(licenseCost));
        formObj.setPurchaseLotId(purchaselotId);
        formObj.setPOCustomID(poCustomID);
        formObj.setVendorID(vendorID);
        formObj.setInstallationCount(installationsAllowed);
        formObj.setCalLicenseCount(installationsAllowed);
        Map downgradeSoftwares = new LinkedHashMap();

        //Populating Downgrade softwares in upgraded products
        List downgradeLicenseIds=CommonAssetUtil.getInstance().getDowngradeLicenseIds(oldLicenseId);
        // The old license is appended to its own downgrade ids, so its key is fetched together
        // with theirs.
        downgradeLicenseIds.add(oldLicenseId);
        // The result maps each license key to an ArrayList of license ids, which is why the values
        // are cast to ArrayList below.
        Map downgradeLicenseKeys=new SoftwareLicenseRepository().getLicenseKeys(downgradeLicenseIds);
        String tempLicenseKey=null;
        ArrayList<Long> tempLicenseIds;
        String upgradedFromSoftware="upgradedFromSoftware_";
        String upgradedFromSoftwareLicense="upgradedFromSoftware_license";
        Iterator it=downgradeLicenseKeys.keySet().iterator();
        while(it.hasNext())
        {
                tempLicenseKey=(String)it.next();
                tempLicenseIds=(ArrayList)downgradeLicenseKeys.get(tempLicenseKey);
                // A key of "NA" is stored as an empty string.
                tempLicenseKey="NA".equals(tempLicenseKey) ? "": tempLicenseKey ;
                for(Long tempLicenseId:tempLicenseIds){
                    // The keys depend only on licensedSoftwareId, so each pass overwrites the same
                    // three entries, and the map ends up holding the key and id of the last
                    // license visited. For example, licensedSoftwareId 40 gives the keys 40,
                    // "upgradedFromSoftware_40" and "upgradedFromSoftware_license40".
                    downgradeSoftwares.put(licensedSoftwareId, tempLicenseKey);
                    downgradeSoftwares.put(upgradedFromSoftware+licensedSoftwareId,licensedSoftwareId);
                    downgradeSoftwares.put(upgradedFromSoftwareLicense+licensedSoftwareId,tempLicenseId);
                }
        }
        
        formObj.setDowngradeSoftwares(downgradeSoftwares);
        
        // Saving is handed to SoftwareLicenseFactory, and its DataObject is returned as this
        // method's result.
        return new SoftwareLicenseFactory().addUpgradeSoftwareLicense(formObj);
        
    }//end of if to check for valid licensedSoftwareId..
    
    return null;
}//end of addUpgradeLicenses()....

    /**
     * Get EMail-IDs of the associated technicians to a particular Purchase Order
     * @param poId - Purchase Order ID
     * @return - Array-List of EMail-IDs of Associated Technicians
     */
    private ArrayList<String> getAssociatedTechnicianEmailIds(Long poId){
        // Stays null if building or running the query throws, since the catch below swallows it;
        // an empty list means the query ran but found no usable address.
        ArrayList<String> toReturn = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
            String[] firstJoinColumn = new String[]{"WORKORDERID"};
            // The join chain runs from WorkOrder to its state row by WORKORDERID, then to the
            // owner via OWNERID = USER_ID, then through AaaUserContactInfo to AaaContactInfo,
            // which holds EMAILID. Every join passes the same type constant, 1.
            query.addJoin(new Join("WorkOrder","WorkOrderStates",firstJoinColumn,firstJoinColumn,1));
            
            String[] secondJoinColumn1 = new String[] {"OWNERID"};
            String[] secondJoinColumn2 = new String[]{"USER_ID"};
            query.addJoin(new Join("WorkOrderStates","AaaUser",secondJoinColumn1, secondJoinColumn2,1));
            
            String[] thirdJoinColumn = new String[] {"USER_ID"};
            query.addJoin(new Join("AaaUser","AaaUserContactInfo",thirdJoinColumn,thirdJoinColumn,1));
            
            String[] fourthJoinColumn = new String[] {"CONTACTINFO_ID"};
            query.addJoin(new Join("AaaUserContactInfo","AaaContactInfo",fourthJoinColumn,fourthJoinColumn,1));
              
            query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            query.addSelectColumn(Column.getColumn("WorkOrderStates", "OWNERID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
            query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
            query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
            query.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
            query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
               
            // sub query selecting the work orders linked to this purchase order
            SelectQuery subQuery = new SelectQueryImpl(Table.getTable("WorkOrderToPurchaseOrder"));
            subQuery.addSelectColumn(Column.getColumn("WorkOrderToPurchaseOrder","WORKORDERID"));
            // Limits the subquery to the link rows whose PURCHASEORDERID equals poId.
            subQuery.setCriteria(new Criteria(Column.getColumn("WorkOrderToPurchaseOrder","PURCHASEORDERID"),poId,0));
      
            DerivedColumn valueColumn = new DerivedColumn("WORKORDERID", subQuery);
            Criteria condition = new Criteria(Column.getColumn("WorkOrder","ISPARENT"),Boolean.TRUE,0);
            // Main rows are kept only when ISPARENT is matched against TRUE and WORKORDERID
            // against the subquery's ids, so only parent work orders linked to this order add
            // their owners.
            condition = condition.and(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),valueColumn,8));
            query.setCriteria(condition);
            
            DataObject resDO = DataAccessUtil.getInstance().get(query);
            toReturn = new ArrayList<String>();
            if(resDO.containsTable("AaaContactInfo")){
                Iterator<Row> itr = resDO.getRows("AaaContactInfo");
                while(itr.hasNext()){
                    Row tempRow = itr.next();
                    Object obj = tempRow.get("EMAILID");
                    // Skips null values, empty strings and the literal text "null".
                    if(obj!=null && !"null".equals(obj) && !"".equals(obj)){
                        toReturn.add((String)obj);
                    }//end of if - EMAILID exists
                }//end of while - looping rows in AaaContactInfo
            }//end of if - AaaContactInfo exists in resDO
            logger.log(Level.FINE, "Associated Technicians EMail-IDs : "+toReturn);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return toReturn;
    }//end of getAssociatedTechnicianEmailIds()..
    
}//end of POUtil..
