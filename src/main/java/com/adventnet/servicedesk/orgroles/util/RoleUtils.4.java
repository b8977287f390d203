package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoleUtils {
	private static Logger logger = Logger.getLogger(RoleUtils.class.getName());
	
	/**
	 * The three arrays run in the same index order, so one index picks the association endpoint,
	 * the entity type code and the entity field name together. Reordering any one of them breaks
	 * that link.
	 */
	public static final String[] ASSOCIATIONS = {"organization_role_association","region_role_association","department_role_association","site_role_association","support_group_role_association"};
	private static final String[] ASSOCIATED_ENTITY = {"ORG","REGION","DEPARTMENT","SITE","GROUP"};
	public static final String[] ENTITIES = {"org","region","department","site","support_group"};
	
	protected SDResourceBundle bnd;
	
	/**
	 * Creates one role for each entry in role_details, all with the orgrole_type of the first
	 * "orgroles" element. Errors are returned in the JSON result with status_code 400 rather than
	 * thrown.
	 */
	public JSONObject addOrgRole(JSONObject inputJson) throws Exception{
		DataObject dataObject = null;
		JSONObject result = new JSONObject();
		JSONObject ip = new JSONObject();
		JSONArray details = new JSONArray();
		String newRoleIds = "";
		boolean lengthExceed = false;
		JSONObject responseJSON = new JSONObject();
		try{
			logger.log(Level.FINE," in addOrgRole ");
			// Only the first element of "orgroles" is read.
			ip = (JSONObject)((JSONArray)inputJson.get("orgroles")).get(0);
			String entity = ip.getString("orgrole_type");
			details = (JSONArray)ip.get("role_details");
			ArrayList ids = new ArrayList();
			String roleNames = null;
			for(int i = 0; i < details.length(); i++){
				JSONObject innerDetail = (JSONObject) details.get(i);
				innerDetail.put("associated_entity", entity);
				// Each role is added through its own call. If a later role fails, the roles
				// already created are not removed.
				APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("org_role", null, innerDetail, null,Boolean.valueOf(true),Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(false),null,false, false);
				if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
		    		String message = ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
		    		throw new Exception(message);
		    	}
				responseJSON = (JSONObject)apiRequest.result.er.getData();
				// Ids are collected as a comma-ended list, e.g. "12,13,", and passed to
				// getOrgRoles to fetch the created roles.
				newRoleIds += responseJSON.get("id").toString()+",";
			}
			JSONObject roleDetails = getOrgRoles(new JSONObject(), newRoleIds, false);
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "added orgroles :"+roleNames, "", Integer.valueOf(2), Integer.valueOf(1));
			JSONObject statusJson = new JSONObject();
			statusJson.put("status", "success");
			statusJson.put("status_code", 2000);
			
			
			result.put("orgroles", roleDetails.get("orgroles"));
			result.put("response_status", statusJson);
    	}catch(Exception e){
    		e.printStackTrace();
			try {
				JSONObject statusJson = new JSONObject();
				statusJson.put("status", "failure");
				statusJson.put("status_code", 400);
				statusJson.put("message", e.getMessage());
				
				result.put("response_status", statusJson);
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Adds a user-to-entity association for each config_details value of each user of each role.
	 * On any failure, every association created during this call is deleted.
	 */
	public JSONObject associateOrgRole(JSONObject ipJson) throws Exception{
		JSONObject result = new JSONObject();
		JSONObject innerJson = new JSONObject();
		String allRoleIds = "";
		JSONArray outerJson = new JSONArray();
		JSONArray users = new JSONArray();
		JSONArray userEnt = new JSONArray();
		String newRoleString = "";
		Long roleId;
		// Holds new mapping id -> association endpoint, so the catch block knows which endpoint to
		// delete each mapping from.
		HashMap<Long,String> mappingList = new HashMap<Long,String>();
		try{
			logger.log(Level.FINE," in associateOrgRole ");
			outerJson = ipJson.getJSONArray("orgroles");
			for(int k=0; k<outerJson.length(); k++){
				JSONObject inputJson = (JSONObject) outerJson.get(k);
				roleId = inputJson.getLong("role_id");
				allRoleIds += roleId+",";
				newRoleString += getRoleNameFromId(roleId)+" : ";
				users = (JSONArray)inputJson.get("user_details");
				String associatedEntity=getEntityName(roleId);
				int assEntityIndex=0;
				// The search stops before the last entry. GROUP, or any value with no match,
				// leaves the index at 0.
				for(int ind=0;ind<ASSOCIATED_ENTITY.length-1;ind++) {
					if(ASSOCIATED_ENTITY[ind].equals(associatedEntity)) {
						assEntityIndex=ind;
						break;
					}
				}
				// An empty user list, or an empty config_details for a user, rejects the whole
				// request.
				if(users.length()<1) {
					throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
				}
				for(int i = 0; i < users.length(); i++){
					JSONObject userObj = (JSONObject) users.get(i);
					Long userId = userObj.getLong("id");
					newRoleString += ServiceDeskUtil.getInstance().getUserName(userId)+" (";
					userEnt = (JSONArray)userObj.get("config_details");
					if(userEnt.length()<1) {
						throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
					}
					for(int j = 0; j < userEnt.length(); j++){
						JSONObject inputJSON = new JSONObject();
						inputJSON.put("org_role", new JSONObject().put("id", roleId));
						inputJSON.put("user", new JSONObject().put("id", userId));
						Long mappingID=null;
						if(!("ORG".equals(associatedEntity))) {
							inputJSON.put(ENTITIES[assEntityIndex], new JSONObject().put("id", userEnt.getLong(j)));
							mappingID = getMappingID(roleId, userEnt.getLong(j), null);
						}
						else {
							// ORG associations always point to organization detail id 1. Only
							// under an MSP license is the config value used to look up an existing
							// mapping.
							inputJSON.put("organization_detail", new JSONObject().put("id", 1L));
							Long userEntityId=null;
							if(ServiceDeskUtil.getInstance().isMSPLicense() && "ORG".equals(associatedEntity)) {
								userEntityId = userEnt.getLong(j);
							}
							mappingID = getMappingID(roleId, userEntityId, null);
						}
						// If the existing mapping was created earlier in this same call, the input
						// repeated an entity. Otherwise it clashes with an association that
						// already existed.
						if(mappingID != null) {
							if(mappingList.containsKey(mappingID)) {
								throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.duplicateentry"));
							}
							throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
						}
						if(ServiceDeskUtil.getInstance().isMSPLicense()) {
							inputJSON = addMSPInputData(inputJSON, assEntityIndex ,userEnt.getLong(j), associatedEntity);
						}
						APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[assEntityIndex], null, inputJSON, null,Boolean.valueOf(true),Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(false),null,false, false);
						if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
							String message = ((Message) ((EntityMessages) apiRequest.result.er.getMessages().get(0)).getMessages().get(0)).getMessageJSON().getString("message");
							throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.addassociation")+" : "+message);
				    	}
						JSONObject resultJSON = (JSONObject) apiRequest.result.er.getData();
						// Recorded only after the add succeeds, so the rollback deletes only
						// mappings that really exist.
						mappingList.put(resultJSON.getLong("id"), ASSOCIATIONS[assEntityIndex]);
						newRoleString += userEnt.getLong(j)+", ";
					}
					newRoleString += ")";
				}
			}
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "added orgrole association for the role :"+newRoleString, "", Integer.valueOf(2), Integer.valueOf(1));
			JSONObject listInfo = new JSONObject();
			listInfo.put("list_info",ipJson.opt("list_info"));
			JSONObject getJson = getOrgRoles(listInfo, allRoleIds, false);
			innerJson.put("status", "success");
			innerJson.put("status_code", 2000);
			
			result.put("orgroles", getJson.get("orgroles"));
			result.put("response_status", innerJson);
    	}catch(Exception e){
    		// Associations created before the failure are deleted, so a failed request leaves no
    		// partial set behind.
    		e.printStackTrace();
    		// remove the associations created before the failure
    		Iterator it = mappingList.keySet().iterator();
    		while(it.hasNext()) {
    			Long mappingID = (Long)it.next();
    			SDPAPIUtil.invokeDeleteAPI(mappingList.get(mappingID), mappingID, null, null, true, false, false, null);
    		}
			try {
				innerJson = new JSONObject();
				innerJson.put("status", "failure");
				innerJson.put("status_code", 400);
				innerJson.put("message", e.getMessage());
				
				result.put("response_status", innerJson);
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Updates the first role_details entry of each "orgroles" element. If a later element fails,
	 * the roles already updated stay updated.
	 */
	public JSONObject updateOrgRole(JSONObject ipJson) throws Exception{
		JSONObject result = new JSONObject();
		JSONArray entArr = new JSONArray();
		JSONObject entity = new JSONObject();
		String allIds = "";
		boolean errorOccoured = false;
		boolean lengthExceed = false;
		try{
			logger.log(Level.FINE," in updateOrgRole ");
			entArr = (JSONArray)ipJson.get("orgroles");
			for(int i=0; i<entArr.length(); i++){
				logger.log(Level.FINE," in updateOrgRole ");
				entity = (JSONObject)entArr.get(i);	
				String eType = entity.getString("orgrole_type");
				JSONObject roleObj = (JSONObject)((JSONArray)entity.get("role_details")).get(0);
				String name = roleObj.getString("name");
				String desc = roleObj.getString("description");
				Long id = roleObj.getLong("id");
				String oldRoleName = getRoleNameFromId(id);
				int entityIndex=0;
				for(int j=0;j<ASSOCIATED_ENTITY.length-1;j++) {
					if(ASSOCIATED_ENTITY[j].equals(eType)) {
						entityIndex=j;
						break;
					}
				}
				APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("org_role", id, null, roleObj, null,Boolean.valueOf(true),Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(false),null,false, false);
				// Only a FAILED final status counts as an error here.
				if(apiRequest.result.er.getFinalStatus() == MessageType.FAILED) {
		    		String message = ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
		    		throw new Exception(message);
		    	}
				allIds += id+", ";
				ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Updated orgrole: "+oldRoleName+" to: "+name+" - "+desc, "", Integer.valueOf(2), Integer.valueOf(2));
			}
			JSONObject getJson = getOrgRoles(new JSONObject(), allIds , false);
			JSONObject innerJson = new JSONObject();
			innerJson.put("status", "success");
			innerJson.put("status_code", 2000);
			
			result.put("orgroles", getJson.get("orgroles"));
			result.put("response_status", innerJson);
    	}catch(Exception e){
    		e.printStackTrace();
			try {
				JSONObject innerJson = new JSONObject();
				innerJson.put("status", "failure");
				innerJson.put("status_code", 400);
				innerJson.put("message", e.getMessage());
				
				result.put("response_status", innerJson);
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * UPDATE_USER and UPDATE_ROLE_USER move every association of a role from old_user_id to
	 * user_id. The two *_ASSOCIATION types replace a user's entity list for a role with
	 * config_details.
	 */
	public JSONObject updateOrgRoleAssociation(JSONObject ipJson, String operationType) throws Exception{
		JSONObject result = new JSONObject();
		Long updatedUser=-1L;
		try{
			logger.log(Level.FINE," in updateOrgRoleAssociation ");
			if(operationType.equalsIgnoreCase("UPDATE_USER") || operationType.equalsIgnoreCase("UPDATE_ROLE_USER")) {
				JSONArray ipArr=ipJson.optJSONArray("role_details");
				if(ipArr==null) {
					throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
				}
				ArrayList<Long> updatedAssocList = new ArrayList<Long>();
				for(int i=0;i<ipArr.length();i++) {
					JSONObject innerJson = ipArr.getJSONObject(i);
					Long oldId = innerJson.optLong("old_user_id");
					Long newId = innerJson.optLong("user_id");
					Long roleId = innerJson.optLong("id");
					int entityIndex=0;
					String associatedEntity=getEntityName(roleId);
					for(String type:ASSOCIATED_ENTITY) {
						if(type.equals(associatedEntity) && !type.equals("GROUP"))break;
						entityIndex++;
					}
					// optLong gives 0 for a missing key, so any missing id makes the product 0 and
					// rejects the entry. For example, ids 5, 7 and 3 give 105 and pass.
					if(oldId*newId*roleId <= 0) {
						throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror")+":"+(i+1));
					}
					// Every association of the role held by the old user is reassigned, one update
					// call each.
					JSONArray assocDetails = getAssociationDetails(null, roleId, oldId);
					for(int j=0;j<assocDetails.length();j++) {
						JSONObject inputJSON = assocDetails.getJSONObject(j);
						APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI(ASSOCIATIONS[entityIndex], inputJSON.getLong("id"), null, new JSONObject().put("user", new JSONObject().put("id", newId)), null,Boolean.valueOf(true),Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(false),null,false, false);
						if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
							JSONObject resultJSON = (JSONObject) apiRequest.result.er.getData();
							updatedAssocList.add(resultJSON.getLong("id"));
						}
						else {
							// give the already updated associations back to the old user
							for(int ind=0;ind<updatedAssocList.size();ind++) {
								JSONObject updateJSON = new JSONObject().put("user", new JSONObject().put("id", oldId));
								SDPAPIUtil.invokeUpdateAPI(ASSOCIATIONS[entityIndex], updatedAssocList.get(ind), null, updateJSON, null,Boolean.valueOf(true),Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(false),null,false, false);
							}
							throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.updateassociation"));
						}
					}	
					ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Changed Orgrole user for "+getRoleNameFromId(roleId)+" from:"+ServiceDeskUtil.getInstance().getUserName(oldId)+" to:"+ServiceDeskUtil.getInstance().getUserName(newId)+" for all the associations.", "", Integer.valueOf(2), Integer.valueOf(2));
					updatedUser=newId;
				}
			}
			else if(operationType.equalsIgnoreCase("UPDATE_USER_ASSOCIATION") || operationType.equalsIgnoreCase("UPDATE_ROLE_ASSOCIATION")) {
				// Holds new mapping id -> entity id for associations added in this call. An add
				// failure deletes them.
				HashMap<Long,Long> mappingList = new HashMap<Long,Long>();
				JSONArray ipArr=ipJson.optJSONArray("role_details");
				if(ipArr==null) {
					throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror"));
				}
				String newRoleString="";
				for(int i=0;i<ipArr.length();i++) {
					JSONObject innerJson = ipArr.getJSONObject(i);
					Long userId = innerJson.optLong("user_id");
					Long roleId = innerJson.optLong("id");
					JSONObject roleJson=getOrgRoleDetails(roleId);
					String entityType="";
					if(roleJson!=null)if(roleJson.has("associated_entity"))entityType = roleJson.optString("associated_entity");
					int typeIndex=0;
					for(String type:ASSOCIATED_ENTITY) {
						if(type.equals(entityType) && !type.equals("GROUP"))break;
						typeIndex++;
					}
					JSONArray config = innerJson.optJSONArray("config_details");
					String newEntVals = "";
					if(config==null) {
						throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.inputerror")+":"+(i+1));
					}
					// entity id -> existing mapping id
					HashMap<Long,Long> entityUserIdMap = new HashMap<Long,Long>();
					JSONArray assocDetails = getAssociationDetails(null, roleId, userId);
					if(assocDetails!=null) {
						for(int j=0;j<assocDetails.length();j++) {
							Long mappingID =assocDetails.getJSONObject(j).getLong("id"); 
							entityUserIdMap.put(assocDetails.getJSONObject(j).getJSONObject(ENTITIES[typeIndex]).getLong("id"), mappingID);
						}
					}
					for(int j=0;j<config.length();j++) {
						Long entVal = config.getLong(j); 
						newEntVals += entVal+", ";
						// An entity already associated is kept and taken out of the map. Whatever
						// is left in the map after the loop was not listed and gets deleted.
						if(entityUserIdMap.containsKey(entVal)) {
							entityUserIdMap.remove(entVal);
						}
						else {
							JSONObject inputJSON = (new JSONObject())
								.put("org_role", new JSONObject().put("id", roleId))
								.put("user", new JSONObject().put("id", userId));
							inputJSON.put(ENTITIES[typeIndex], new JSONObject().put("id", entVal));
							APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(ASSOCIATIONS[typeIndex], null, inputJSON, null,Boolean.valueOf(true),Boolean.valueOf(false),Boolean.valueOf(true),Boolean.valueOf(false),null,false, false);
							if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
								// Only additions are undone here. Deletions already done for
								// earlier entries are not restored.
								Iterator it = mappingList.keySet().iterator();
					    		while(it.hasNext()) {
					    			Long mappingID = (Long)it.next();
					    			SDPAPIUtil.invokeDeleteAPI(ASSOCIATIONS[typeIndex], mappingID, null, null, true, false, false, null);
					    		}	
					    		throw new Exception(bnd.getString("sdp.admin.orgrole.messages.failure.conflictingassociation"));
					    	}
							JSONObject resultJSON = (JSONObject) apiRequest.result.er.getData();
					    	mappingList.put(resultJSON.getLong("id"), resultJSON.getJSONObject(ENTITIES[typeIndex]).getLong("id"));		
						}
					}
					// associations no longer listed in the input are removed
					Iterator it = entityUserIdMap.keySet().iterator();
		    		while(it.hasNext()) {
		    			Long mappingId = (Long)it.next();
		    			SDPAPIUtil.invokeDeleteAPI(ASSOCIATIONS[typeIndex], entityUserIdMap.get(mappingId), null, null, true, false, false, null);
		    		}
		    		// The response lists roles for the last user processed.
		    		updatedUser=userId;
		    		newRoleString += ServiceDeskUtil.getInstance().getUserName(updatedUser)+"["+getRoleNameFromId(roleId)+"] to:"+newEntVals+"\n";
				}		
				ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Changed user's associations for OrgRole :"+newRoleString, "", Integer.valueOf(2), Integer.valueOf(2));
			}
			JSONObject getJson =null;
			if(updatedUser!=null)
				getJson = getOrgRolesForUserId(new JSONObject(), updatedUser);
			else
				getJson = new JSONObject();
			JSONObject innerJson = new JSONObject();
			innerJson.put("status", "success");
			innerJson.put("status_code", 2000);
			result.put("orgroles", getJson.opt("orgroles"));
			result.put("response_status", innerJson);
    	}catch(Exception e){
    		e.printStackTrace();
			try {
				JSONObject innerJson = new JSONObject();
				innerJson.put("status", "failure");
				innerJson.put("status_code", 400);
				innerJson.put("message", e.getMessage());			
				result.put("response_status", innerJson);
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Stores null under the role details cache key, registered against the role and mapping
	 * tables, so the next read reloads those details.
	 */
	public void dropRoleDOInCache() throws Exception{
		logger.log(Level.FINE," setting roleDetails to null in cache ");
		List tableNames = new ArrayList();
		tableNames.add("OrgRoles");
		tableNames.add("RoleDefinition");
		tableNames.add("OrganizationRoleToUserMapping");
		tableNames.add("RegionRoleToUserMapping");
		tableNames.add("DeptRoleToUserMapping");
		tableNames.add("SiteRoleToUserMapping");
		tableNames.add("QueueRoleToUserMapping");
		CacheUtil.addToLRUCache("ROLEDETAILS", "organization_and_group_role_details", null, tableNames);
	}	
	
	public JSONObject deleteRole(Long roleId){
		JSONObject result = new JSONObject();
		logger.log(Level.FINE," in deleteRole ");
		try{
			// The name is read before the delete, because it can no longer be looked up
			// afterwards.
			String roleToDel = getRoleNameFromId(roleId);
			SDPAPIUtil.invokeDeleteAPI("org_role", roleId, null, null, true, false, false, null);
			ErrorLogUtil.getInstance().populateCommonSystemLog("Admin", "Organization Roles", "Deleted Orgrole:"+roleToDel, "", Integer.valueOf(2), Integer.valueOf(3));
			// The cache is cleared only after a delete, so cached role details do not still list
			// the removed role.
			dropRoleDOInCache();
			JSONObject innerJson = new JSONObject();
			innerJson.put("status", "success");
			innerJson.put("status_code", 2000);
			
			result.put("response_status", innerJson);
    	}catch(Exception e){
    		e.printStackTrace();
			try {
				JSONObject innerJson = new JSONObject();
				innerJson.put("status", "failure");
				innerJson.put("status_code", 400);
				innerJson.put("message", e.getMessage());
				
				result.put("response_status", innerJson);
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		}
		return result;
	}
}
