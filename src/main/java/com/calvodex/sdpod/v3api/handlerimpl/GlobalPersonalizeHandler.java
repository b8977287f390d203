/*
 * Applies role limits and audit-history rules to global personalization records. isAuthorized lets
 * a user who holds HelpdeskConfig but not SDAdmin add, update or view history only for keys listed
 * in requestModuleKeys, then defers to CachedEntityHandler. The history hooks shape the audit
 * trail: an add also records the stored "data" value, diffs keep only the "data" field, the
 * record's "key" names the history entry, and the diff array read before the parent transform is
 * put back afterwards.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalPersonalizeHandler extends CachedEntityHandler
{
   
   private static String[] adminAuditKeys = new String[]{"request_details_technician_layout","request_details_requester_layout","browser_title","theme_settings","organize_tab"};
   
   /**
    * The keys a HelpdeskConfig user without SDAdmin may touch, checked against both input keys and
    * stored records.
    */
   public static String[] requestModuleKeys = new String[]{"request_details_technician_layout","request_details_requester_layout"};
   
   public GlobalPersonalizeHandler(Entity entity)
   {
      super(entity);
   }
   
   /**
    * On ADD or UPDATE, a HelpdeskConfig user without SDAdmin may only write keys listed in
    * requestModuleKeys. Input with no key skips the input key check. On UPDATE, the stored key of
    * the target record must also be listed in requestModuleKeys.
    */
   @Override
   public boolean isAuthorized(AuthInfo info, JSONArray definedRoles,EntityBeanObject eob, APIRequest apiRequest) throws Exception
   {
      String entity = "global_personalization";
      // The operation is compared by its string name.
      if("ADD".equals(apiRequest.operation.toString()) || "UPDATE".equals(apiRequest.operation.toString())){
         JSONObject inputJSON = apiRequest.inputData.getInputJSON();
         // On update the stored record is checked before the input key. An update of a record
         // whose stored key is "theme_settings" is refused even when the input names a request
         // layout key.
         if ("UPDATE".equals(apiRequest.operation.toString()) && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && !canHelpDeskAdminConfigure(apiRequest.entityId))
         {
             return false;
         }
         if(inputJSON != null && inputJSON.has(entity) && inputJSON.getJSONObject(entity).has("key")){
            String key = inputJSON.getJSONObject(entity).getString("key");
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && !Arrays.asList(requestModuleKeys).contains(key))
            {
                return false;
            } 
         }      
      } 
      // History is allowed for SDAdmin, or for HelpdeskConfig when the target record's key is in
      // requestModuleKeys.
      if(info.operationName != null && info.operationName.equals("history")){
         if (!apiRequest.isUserInRole("SDAdmin") && (!apiRequest.isUserInRole("HelpdeskConfig") || !canHelpDeskAdminConfigure(apiRequest.entityId)))
         {
             return false;
         } 
      }     
      // Passing these checks still requires the parent's role check to succeed.
      return super.isAuthorized(info, definedRoles,eob, apiRequest);
   }
   
   protected boolean isHistoryDiffRowNeededForAddDeleteOper() {
       return true;
   }
   
    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff, DataObject newDO, DataObject oldDO, Row historyRow) throws Exception
    {
        super.fillHistoryDiffRow(entityObj,historyDiffValues, hisDiff,newDO, oldDO,historyRow);
        String operation = (String) historyRow.get("OPERATION");

        // For operations whose name contains "add", an extra diff row stores the new record's DATA
        // under column "data". It reuses the HISTORYID of the first AdminAuditHistoryDiff row
        // already in newDO, so it relies on the parent call having added that row.
        if (operation.contains("add"))
        {
            Row historyDiffRow = new Row("AdminAuditHistoryDiff");
            historyDiffRow.set("HISTORYID", newDO.getFirstRow("AdminAuditHistoryDiff").get("HISTORYID"));
            historyDiffRow.set("CURRENT_VALUE", newDO.getFirstRow("GlobalPersonalize").get("DATA"));
            historyDiffRow.set("COLUMNNAME", "data");
            newDO.addRow(historyDiffRow);
        }    
    }
    
    protected String getNameFieldValueForEntity(Entity entityObj,DataObject dataObject, List<FieldDiff> historyDiffValues) throws Exception 
    {
        // The history entry is named by the record's "key" value, read from the table and column
        // mapped to that field.
        Field field = EntityFields.getFieldByName(entity,"key");
        Row newRow = dataObject.getRow(field.getTableName());
        return (String) newRow.get(field.getColumnName());
    }
    
    @Override
    protected List<FieldDiff> getDiff(DataObject olddo, DataObject newdo) throws Exception
    {
        List<FieldDiff> historyDiffValues = super.getDiff(olddo, newdo);
        Iterator<FieldDiff> i = historyDiffValues.iterator();
        while (i.hasNext()) {
            FieldDiff obj = i.next();
            // Only diffs on "data" are kept. An update that changes both key and data is recorded
            // as a data change alone.
            if (!obj.getFieldOrColName().equals("data"))
            {
                i.remove();
            }
        }
        return historyDiffValues;
    }
    
    public static boolean canHelpDeskAdminConfigure( Long id)
    {
        // Returns false when no record has this ID, when its KEY is not in requestModuleKeys, or
        // when the lookup throws.
        Criteria personalizeCrit = new Criteria(Column.getColumn("GlobalPersonalize", "ID"), id, 0);  

        DataObject personalizeDataDO;
        try 
        {
            personalizeDataDO = DBUtilities.getInstance().getRows("GlobalPersonalize", personalizeCrit);
        
            Row personalizeRow = null;
            if (personalizeDataDO.containsTable("GlobalPersonalize"))
            {
                personalizeRow = personalizeDataDO.getRow("GlobalPersonalize");
            }
            if (personalizeRow == null)
            {
                return false;
            }
            String key = (String) personalizeRow.get("KEY");
            if (!Arrays.asList(requestModuleKeys).contains(key))
            {
                return false;
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            return false;
        }
        return true; 
    }

    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception
    {
        // The "diff" array is read before the parent transform and stored under "diff" again
        // afterwards, replacing whatever the parent puts under that key.
        JSONArray diff = historyJson.getJSONArray("diff");
        super.transformHistoryJson(historyJson, historyRowData);   
        historyJson.put("diff", diff);
        return historyJson;
    }
}
