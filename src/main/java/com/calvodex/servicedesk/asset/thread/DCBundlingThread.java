/*
 * Runs one DC integration job per thread, chosen by the action code passed to the constructor:
 * downloading and then installing the setup file, stopping the service, pushing technicians to DC,
 * replaying the sync backlog, or reacting to role changes. The download path checks ports and disk
 * space first, streams the installer under the root "DC" folder, and then starts a second instance
 * of this thread with the install action. Progress and outcomes are recorded as status and named
 * parameters through the DCBundlingUtil singleton, which every branch reads and writes. The two
 * role-change actions read the user list, so setUserList must be called before start.
 */
package com.calvodex.servicedesk.asset.thread;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.server.utils.PortCheckerUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.setup.util.DCPluginUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.helpdesk.util.UEMMetaDataUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Each instance carries one action and, depending on it, a download URL or a list of user IDs; run
 * performs that one job and then ends.
 */
public class DCBundlingThread  extends Thread
{
	private static Logger logger = Logger.getLogger(DCBundlingThread.class.getName());
	/**
	 * Action codes compared by run against the constructor argument; any other value makes run do
	 * nothing.
	 */
	public static final String DOWNLOAD = "0";
	public static final String INSTALL = "1";
	public static final String SHUTDOWN = "2";
	public static final String INITIALSYNC = "3";
	public static final String AGENT_DOWNLOAD = "4";
	public static final String SYNCBACKLOG = "5";
	public static final String DELETEUSERSFORROLECHANGE = "6";
	public static final String ADDUSERSFORROLECHANGE = "7";
	private String action;
	private String downloadUrl;
	/**
	 * Read only by the two role-change actions, which iterate it without a null check, so it must
	 * be set before starting those actions.
	 */
	private ArrayList<Long> userList = null;
        
	public DCBundlingThread(String currentAction)
	{
		this.action = currentAction;
	}
	public void setDownloadUrl(String url)
	{
		this.downloadUrl = url;
	}
    /**
     * Takes a raw list; its elements are read back as Long user IDs.
     */
    public void setUserList(ArrayList userList) {
    	this.userList = userList;
    }
	@Override
	public void run()
	{
		logger.log(Level.INFO, "DCBundlingThread called with action : "+this.action);
		
		if(DOWNLOAD.equals(this.action))
		{
			boolean proceedDownload = true;
			//Check if ports are open
			ArrayList<Integer> requiredPorts ;
			try {
				// REQUIRED_PORTS is a comma-separated list, for example "8020,8383" becomes [8020,
				// 8383]; a missing parameter or a non-numeric entry throws and falls through to
				// the fallback below.
				requiredPorts =  new ArrayList<>(Arrays.stream(Stream.of(DCBundlingUtil.getInstance().getDCParameter("REQUIRED_PORTS").split(",")).mapToInt(Integer::parseInt).toArray()).boxed().collect(Collectors.toList()));
			} catch (Exception e2) {
				// Fallback list used whenever the configured port list cannot be parsed.
				requiredPorts = new ArrayList<>(Arrays.asList(8020, 8383, 8027, 8028));
				e2.printStackTrace();
			}
			StringBuffer availablePortsString = new StringBuffer();
			StringBuffer nonAvailablePortsString = new StringBuffer();
			// Sorts every required port into one of two comma-joined strings, so both the free and
			// the busy ports can be reported together.
			for(int index=0;index<requiredPorts.size();index++)
			{
				Integer indexPort = requiredPorts.get(index);
				if(PortCheckerUtil.getInstance().checkPortAvailability(indexPort))
				{
					availablePortsString.append(indexPort);
					availablePortsString.append(",");
				}
				else
				{
					nonAvailablePortsString.append(indexPort);
					nonAvailablePortsString.append(",");
				}
			}
			// One busy port is enough to block the download. The trailing comma is trimmed before
			// saving: 8020 and 8383 free and 8027 busy give "8020,8383" and "8027".
			if(nonAvailablePortsString.length()>0)
			{
				logger.log(Level.SEVERE, "Could not install Desktop Central as one of the required ports as mentioned above is not open. Please free the port and try again");
				try {
					nonAvailablePortsString.deleteCharAt(nonAvailablePortsString.length()-1);
					DCBundlingUtil.getInstance().setDCParameter("ARE_PORTS_AVAILABLE", "false");
					if(availablePortsString.length()>0)
					{
						availablePortsString.deleteCharAt(availablePortsString.length()-1);
					}
					DCBundlingUtil.getInstance().setDCParameter("PORTS_AVAILABLE", availablePortsString.toString());
					DCBundlingUtil.getInstance().setDCParameter("PORTS_NOT_AVAILABLE", nonAvailablePortsString.toString());
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
				} catch (Exception e) {
					e.printStackTrace();
				}
				proceedDownload = false;
			}
			else
			{
				try {
					DCBundlingUtil.getInstance().setDCParameter("ARE_PORTS_AVAILABLE", "true");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			//Check if enough space is available
			File rootDir = new File(System.getProperty("user.dir"));
			try {
				// Converts bytes to whole megabytes to compare with DISK_SPACE_REQUIRED, for
				// example 5,368,709,120 bytes gives 5120 MB.
				Long freeSpace = rootDir.getFreeSpace()/(1024*1024);
				logger.log(Level.INFO, "Free space in MB : "+freeSpace);
				logger.log(Level.INFO, "required space in MB : "+(new Long(DCBundlingUtil.getInstance().getDCParameter("DISK_SPACE_REQUIRED"))));
				if(freeSpace < (new Long(DCBundlingUtil.getInstance().getDCParameter("DISK_SPACE_REQUIRED"))))
				{
					DCBundlingUtil.getInstance().setDCParameter("IS_DISK_SPACE_AVAILABLE", "false");
					DCBundlingUtil.getInstance().setDCParameter("DISK_SPACE_FREE", freeSpace.toString());
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
					proceedDownload = false;
				}
				else
				{
					DCBundlingUtil.getInstance().setDCParameter("IS_DISK_SPACE_AVAILABLE", "true");
				}
			} catch (Exception e) {
				// A missing or non-numeric DISK_SPACE_REQUIRED throws here and is only printed,
				// and proceedDownload keeps its current value.
				e.printStackTrace();
			}
			if(!proceedDownload)
			{
				return;
			}
			try
			{
				try {
					// Network and file errors, and any other I/O error, both put the status back
					// to yet-to-download and set IS_PROCEED_MANUAL, so a failed download never
					// starts the install.
					downloadFileFromURL(this.downloadUrl, DCBundlingUtil.DC_SETUP_FOLDER, "dc_setup", "exe");
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_DOWNLOADED);
				} catch (UnknownHostException | SocketException | FileNotFoundException e) {
					logger.log(Level.WARNING, "Unable to download the file");
					e.printStackTrace();
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
					DCBundlingUtil.getInstance().setDCParameter("IS_PROCEED_MANUAL", "true");
				}catch (IOException e) {
					logger.log(Level.SEVERE, "Unable to download the file");
					e.printStackTrace();
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
					DCBundlingUtil.getInstance().setDCParameter("IS_PROCEED_MANUAL", "true");
				}
				// Re-reads the shared status instead of relying on the try block, so the install
				// thread is started only when the status really reached downloaded.
				if(DCBundlingUtil.getInstance().getDCStatus().equals(DCBundlingUtil.DC_STATUS_DOWNLOADED))
				{
					DCBundlingThread installDCThread = new DCBundlingThread(INSTALL);
					installDCThread.start();
				}
			}
			catch(Exception e) {
				// Any other failure is recorded as a TIMEOUT error and resets the status.
				logger.log(Level.SEVERE, "Unknown error has occured in the process of downloading Desktop Central.",e);
				DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
				try {
					DCBundlingUtil.getInstance().setDCError("TIMEOUT");
				} catch (Exception e1) {
					e1.printStackTrace();
				}				
			}
		}
		else if(INSTALL.equals(this.action))
		{
			// The command string comes from DCBundlingUtil and is logged through SecurityUtil
			// before it is executed.
			String installCommand = DCBundlingUtil.getInstance().getInstallCommand();
			logger.log(Level.INFO, "installCommand :: "+installCommand);
			try
			{
				SecurityUtil.logRemoteCommand("Scan : Install DC command", installCommand);
		        Process proc = Runtime.getRuntime().exec(installCommand);
		        // stdout is drained on this thread while stderr is drained on a helper thread;
		        // reading both at once keeps either pipe from filling up and stalling the child
		        // process.
		        try (BufferedReader stdInput = new BufferedReader(new InputStreamReader(proc.getInputStream()));
		             BufferedReader stdError = new BufferedReader(new InputStreamReader(proc.getErrorStream())))
		        {
		        String s = null;
		        logger.log(Level.INFO, "Standard Output :: ");
		        StringBuilder output=new StringBuilder();
		        StringBuilder errorOut=new StringBuilder();
		        Thread errorReader = new Thread(() -> {
		            String line;
		            try {
		                while ((line = stdError.readLine()) != null)
		                {
		                    logger.log(Level.INFO, "Standard error:: " + line);
		                    errorOut.append(line);
		                }
		            } catch (IOException ioe) {
		                logger.log(Level.SEVERE, "Exception while reading error stream of DC installation :: "+ioe.getMessage());
		            }
		        });
		        errorReader.start();
		        while ((s = stdInput.readLine()) != null) 
		        {
		            logger.log(Level.INFO, s);
		            output.append(s);
		        }
		        // Waits for the stderr reader to finish so errorOut is complete before it is
		        // checked.
		        errorReader.join();
		       
		       
		        // Any text at all on stderr is stored as an inventory error row, but the status
		        // below is still set to installing.
		        if(errorOut.length()!=0) 
		        {
		            try {
		                Row errorLogRow = ServiceDeskUtil.getInstance().getErrorRow("Error occurred while installing Endpoint Central(formerly Desktop Central). Error Message :"+errorOut.toString(), "Inventory", "");
		                DataObject errorDOB = ResourcesUtil.getInstance().constructDataObject();
		                errorDOB.addRow(errorLogRow);
		                ResourcesUtil.getInstance().add(errorDOB);
		            } catch(Exception ee) {
		                logger.log(Level.SEVERE, "Exception while adding error log for DC installation :: "+ee.getMessage());
		            }
		        }
		        DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_INSTALLING);
				DCBundlingUtil.getInstance().setDCParameter("STATUS", "STARTING");
		        }
			}
			catch (IOException e) {
				e.printStackTrace();
				try {
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
					DCBundlingUtil.getInstance().setDCParameter("IS_TIMEOUT", "true");
					AssetUtil.getInstance().addErrorLog("Error occurred while installing Endpoint Central(formerly Desktop Central). Error Message :"+e.getMessage(), "Inventory", "");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// Acts as a watchdog: the parameter is in minutes, so 30 gives 30 × 60 × 1000 =
				// 1,800,000 ms. If the status is still installing when the sleep ends, the install
				// is treated as timed out and reset to yet-to-download.
				Thread.sleep((new Integer(DCBundlingUtil.getInstance().getDCParameter("INSTALLATION_TIMEOUT_VALUE"))*60)*1000);
				if(DCBundlingUtil.DC_STATUS_INSTALLING.equals(DCBundlingUtil.getInstance().getDCStatus()))
				{
					DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_YET_TO_DOWNLOAD);
					DCBundlingUtil.getInstance().setDCParameter("IS_TIMEOUT", "true");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else if(SHUTDOWN.equals(this.action))
		{
			// Only this branch does no status bookkeeping here; stopping is left entirely to
			// DCBundlingUtil.
			DCBundlingUtil.getInstance().stopDCService();
		}
		else if(INITIALSYNC.equals(this.action))
		{
            logger.log(Level.INFO, "DC integration has been achieved. Starting initial syncing process now.");
            try
            {
                // Errors from the full sync are only logged here; the sync itself records progress
                // and failures in the inventory error log.
                syncITTechniciansToDC();
            }
            catch (Exception e)
            {
                logger.log(Level.INFO, "Exception occured in syncing techs", e);
            }

        }
		else if(AGENT_DOWNLOAD.equals(this.action))
		{
			try {
				// The agent download is passed the API key read from DCBundlingUtil.
				DCBundlingUtil.getInstance().downloadAgentsFromDC(DCBundlingUtil.getDCAPIKey());
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Could not download agent from Desktop central");
				e.printStackTrace();
			}
		}
		else if(SYNCBACKLOG.equals(this.action))
		{
			syncITTechniciansToDCInBacklog();
		}else if(DELETEUSERSFORROLECHANGE.equals(this.action))
		{
			try{
				logger.log(Level.INFO, "Going to invoke deleteTechniciansWithoutRole");
				deleteTechniciansWithoutRole();
			}catch(Exception e){
				e.printStackTrace();
			}
		}else if(ADDUSERSFORROLECHANGE.equals(this.action))
		{
			try{
				logger.log(Level.INFO, "Going to invoke addTechniciansonRoleUpdate");
				addTechniciansonRoleUpdate();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Removes DC access for users in userList who now hold none of the four DC-related roles.
	 * Users whose implied roles are null are skipped. The matching IDs are gathered as strings,
	 * turned into login details, and passed to deleteUserDetails with the "delete" operation.
	 * Nothing is sent when no user matches, and the method returns early if the DC server or
	 * plugin is not enabled.
	 */
	public void deleteTechniciansWithoutRole() throws Exception{
		if(!DCPluginUtil.getInstance().isDCSeverAndPluginEnabled()){
			return;
		}
		RoleUtils ru = RoleUtils.getInstance();
		String[] filteredUsers = new String[userList.size()];
		int ind = 0;
		for(Long userID :userList){
			ArrayList<String> userRoles = ru.getImpliedRolesForUserId(userID);
			if (userRoles != null && !userRoles.contains("ViewInventoryWS") && !userRoles.contains("AERemoteControl") && !userRoles.contains("DCAdmin") && !userRoles.contains("DCGuest"))
			{				
				filteredUsers[ind++]=""+userID;
			}	
		}	
		if(ind != 0){
			DCBundlingUtil dcb = DCBundlingUtil.getInstance();
			List userDetailsList = dcb.getSDPLoginName(filteredUsers);
			dcb.deleteUserDetails(userDetailsList,"delete");
		}
	}
	
		
	
	/**
	 * Pushes users in userList who hold at least one DC-related role to DC. The method returns
	 * early if the server or plugin is disabled or the license is MSP. Whether DC is configured is
	 * read once before the loop. When it is, each user's details are sent as a "Save" with the
	 * mapped SDP role, and the current userDomain is copied into oldDomainName. Otherwise each
	 * user is put in the sync backlog for a later replay.
	 */
	public void addTechniciansonRoleUpdate() throws Exception{
		if(!DCPluginUtil.getInstance().isDCSeverAndPluginEnabled() || ServiceDeskUtil.isMSPLicense()){
			return;
		}
		RoleUtils ru = RoleUtils.getInstance();
		boolean isDCRunning =  DCBundlingUtil.getInstance().isDCConfigured() ;
		for(Long userID :userList){
			ArrayList<String> userRoles = ru.getImpliedRolesForUserId(userID);
			if (userRoles != null && (userRoles.contains("ViewInventoryWS") || userRoles.contains("AERemoteControl") || userRoles.contains("DCAdmin") || userRoles.contains("DCGuest")))
			{				
				if(isDCRunning)
				{
					Properties prop = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(userID);
					prop.put("sdpRole", DCBundlingUtil.getInstance().getDCroleforSDPRole(userRoles));
					prop.put("oldDomainName", (String) prop.get("userDomain"));
					DCBundlingUtil.getInstance().updateSDPUserToDC("Save", prop, null);
				}
				else
				{
					UserAPIUtil.getInstance().addUserToDCBacklog(userID);
				}
			}	
		}	
	}	
									
					
	/**
	 * Full sync of every technician who holds a DC-related role. For each one it sends a "Save"
	 * with the technician's properties and mapped role. A FAILURE_STOPSYNC result stops the loop
	 * at once. A per-row exception marks the sync as disrupted but the loop goes on with the next
	 * technician. Users that succeed are removed from the backlog table even when the sync was
	 * disrupted. IS_FULL_SYNC_ENABLED is cleared only when no disruption occurred, so a disrupted
	 * run leaves the full sync pending.
	 */
	public static void syncITTechniciansToDC() throws Exception
	{
        if ( !UEMMetaDataUtil.isUEMCompatible() || ServiceDeskUtil.isMSPLicense())
        {
			AssetUtil.getInstance().addErrorLog("Could not perform technician full sync since "+DCBundlingUtil.getInstance().getIntegProdName() + " is not compatible or MSP Build", "Inventory", "");
            return;
        }
        Iterator<Row> allTechRows = ServiceDeskUtil.getInstance().getAllTechnicianIterator();
        logger.log(Level.INFO, "Existing technicial sync started...");
		AssetUtil.getInstance().addErrorLog("Technician full sync started.", "Inventory", "");
		boolean syncdisrupted=false;
		ArrayList<Long> userIdList=new ArrayList<>();
        while(allTechRows.hasNext())
        {
            try
            {
                Row currRow = allTechRows.next();
                Long userId = (Long)currRow.get("USER_ID");
                String name =(String) currRow.get("FIRST_NAME");
                logger.log(Level.INFO, "user id: " + userId);
                ArrayList<String> roleList = RoleUtils.getInstance().getImpliedRolesForUserId(userId);
                if (roleList != null && (roleList.contains("ViewInventoryWS") || roleList.contains("AERemoteControl") || roleList.contains("DCAdmin") || roleList.contains("DCGuest")))
                {
                    Properties prop = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(userId);

					// DCAdmin is checked before DCGuest, so a user holding both is sent as
					// DCAdmin; users with neither carry no explicit role property.
					if (roleList.contains("DCAdmin"))
					{
						prop.put("role", "DCAdmin");
					}
					else if (roleList.contains("DCGuest"))
					{
						prop.put("role", "DCGuest");
					}

                    prop.put("sdpRole", DCBundlingUtil.getInstance().getDCroleforSDPRole(roleList));
                    DCBundlingUtil.UserCallState callState = DCBundlingUtil.getInstance().updateSDPUserToDC("Save", prop);
					if(callState.equals(DCBundlingUtil.UserCallState.FAILURE_STOPSYNC))
					{
						AssetUtil.getInstance().addErrorLog("Could not complete technician full sync : Error code 2002. Integrated SDP to "+DCBundlingUtil.getInstance().getIntegProdName() + " server, sync inturrupted.", "Inventory", "");
						logger.log(Level.INFO,"User ID: "+userId + " Error code 2002. Integrated SDP to DC server, sync inturrupted.");
						syncdisrupted=true;
						break;
					}
					else if(callState.equals(DCBundlingUtil.UserCallState.SUCCESS))
					{
						userIdList.add(userId);
						logger.log(Level.INFO,"User ID: "+userId + " synced successfully");
					}
					// A backlogged failure is only logged; that user stays out of userIdList and
					// so stays in the backlog table.
					if(callState.equals(DCBundlingUtil.UserCallState.FAILURE_BACKLOG))
					{
						logger.log(Level.INFO,"User ID: "+userId + " failed to sync and was backlogged.");
					}
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Technician sync failed for technician");
				syncdisrupted=true;
				AssetUtil.getInstance().addErrorLog("Could not complete technician full sync. Exception : "+e.getMessage(), "Inventory", "");
                e.printStackTrace();
            }
        }
		if(userIdList.size()>0)
		{
			Criteria deleteCriteria = new Criteria(Column.getColumn("SDPDCTechnicianSyncBacklog", "USERID"), userIdList.toArray(), 8);//delete all users that synced successfully
			DataAccessUtil.getInstance().delete(deleteCriteria);
		}
		if(!syncdisrupted)
		{
			AssetUtil.getInstance().addErrorLog("Technician full sync completed.", "Inventory", "");
		    GlobalConfigUtil.getInstance().updateGlobalConfigValue("IS_FULL_SYNC_ENABLED","DESKTOPCENTRAL","false"); // set the full sync conf to false since successful sync is completed
		}
        logger.log(Level.INFO, "Existing technicial sync completed...");
	}
	
	/**
	 * Replays every row of the SDPDCTechnicianSyncBacklog table. Users who still hold a DC-related
	 * role are sent as "Save". Users who hold roles but none of the DC ones are sent as "delete".
	 * Users with no role data cause no DC call and are just marked for removal from the backlog.
	 * Unlike the full sync, no backlog row is removed if any call returns FAILURE_STOPSYNC. Every
	 * exception is caught and written to the error log, so this method never throws.
	 */
	public static void syncITTechniciansToDCInBacklog()
	{
		try
		{
			if ( !UEMMetaDataUtil.isUEMCompatible())
			{
				AssetUtil.getInstance().addErrorLog("Could not perform technician backlog sync since "+DCBundlingUtil.getInstance().getIntegProdName() + " is not compatible", "Inventory", "");
				return;
			}
			logger.log(Level.INFO, "Syncing backlog technicians to DC.");
			AssetUtil.getInstance().addErrorLog("Technician backlog sync started.", "Inventory", "");
			SelectQuery backlog = new SelectQueryImpl(Table.getTable("SDPDCTechnicianSyncBacklog"));
			backlog.addSelectColumn(Column.getColumn("SDPDCTechnicianSyncBacklog", "*"));
			DataObject backlogDO = DataAccessUtil.getInstance().get(backlog);
			boolean syncdisrupted=false;
			// With an empty backlog nothing is logged as completed; only the start message is
			// written.
			if(!backlogDO.isEmpty())
			{
				Iterator allTechRows = backlogDO.getRows("SDPDCTechnicianSyncBacklog");
				ArrayList<Long> userIdList=new ArrayList<>();
				while(allTechRows.hasNext())
				{
					Row currRow = (Row)allTechRows.next();
					Long userId = (Long)currRow.get("USERID");
					logger.log(Level.INFO, "user id"+userId);
					Properties prop = DCBundlingUtil.getInstance().getTechnicianDetailsAsProperties(userId);
					ArrayList<String> roleList = RoleUtils.getInstance().getImpliedRolesForUserId(userId);
					DCBundlingUtil.UserCallState callState = null;
					if (roleList != null )
					{
						if(roleList.contains("ViewInventoryWS") || roleList.contains("AERemoteControl") || roleList.contains("DCAdmin") || roleList.contains("DCGuest"))
						{
							if (roleList.contains("DCAdmin"))
							{
								prop.put("role", "DCAdmin");
							}
							else if (roleList.contains("DCGuest"))
							{
								prop.put("role", "DCGuest");
							}

							prop.put("sdpRole", DCBundlingUtil.getInstance().getDCroleforSDPRole(roleList));
							callState = DCBundlingUtil.getInstance().updateSDPUserToDC("Save", prop);
						}
						else
						{
							callState = DCBundlingUtil.getInstance().updateSDPUserToDC("delete", prop);
						}	
					}
					else
					{				
						userIdList.add(userId);
						logger.log(Level.INFO,"User ID: "+userId + " no implied roles so deleted from backlog");
						AssetUtil.getInstance().addErrorLog("Technician backlog sync: Could not delete userID : "+userId+" from "+DCBundlingUtil.getInstance().getIntegProdName()+" since login details have been deleted.", "Inventory", "");
					}		
					// no DC call was made for users without roles
					if(callState == null)
					{
						continue;
					}
					if(callState.equals(DCBundlingUtil.UserCallState.FAILURE_STOPSYNC))
					{
						syncdisrupted=true;
						break;
					}
					else if(callState.equals(DCBundlingUtil.UserCallState.SUCCESS))
					{
						userIdList.add(userId);
						logger.log(Level.INFO,"User ID: "+userId + " synced successfully from backlog");
					}
					if(callState.equals(DCBundlingUtil.UserCallState.FAILURE_BACKLOG))
					{
						logger.log(Level.INFO,"User ID: "+userId + " failed to sync and was backlogged.");
					}		
				}
				if(!syncdisrupted)
				{
					if(userIdList.size()>0)
					{
						// Rows are removed from the fetched DataObject and then written back, so
						// only users matched in this pass are dropped from the table.
						backlogDO.deleteRows("SDPDCTechnicianSyncBacklog", new Criteria(Column.getColumn("SDPDCTechnicianSyncBacklog", "USERID"),userIdList.toArray(),8));//delete all users that synced successfully
						DataAccessUtil.getInstance().update(backlogDO);//update table
					}
					AssetUtil.getInstance().addErrorLog("Technician backlog sync completed.", "Inventory", "");
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Failed to sync backlog technicians to DC");
			try
			{
				AssetUtil.getInstance().addErrorLog("Technician backlog sync failed. Exception : "+e.getMessage(), "Inventory", "");
			}
			catch (Exception ee)
			{
				logger.log(Level.INFO,"Error while adding error log : "+ee.getMessage());
			}
			e.printStackTrace();
		}
	}	

	/**
	 * Streams the file at url into destDirectory as fileName.extension. It returns false without
	 * doing anything when any argument is null or empty, and returns true after a full copy.
	 * Before writing, the target's canonical path must lie under the root directory's "DC" folder,
	 * so a destination that resolves elsewhere throws instead of writing.
	 */
	private static boolean downloadFileFromURL(String url, String destDirectory, String fileName, String extension) throws Exception {
		if (url != null && destDirectory != null && fileName != null && extension != null && 
			!"".equals(url) && !"".equals(destDirectory) && !"".equals(fileName) && !"".equals(extension))
		{
			// Directory traversal characters are stripped from the name first, before the path is
			// built from it.
			fileName = SecurityUtil.getInstance().removeDirectoryTraversalChars(fileName);
			// Build the destination file path
			String installDest = destDirectory + File.separator + fileName + "." + extension;
			
			File destDir = new File(destDirectory);
			if(!destDir.exists()){
				destDir.mkdirs();
			}
					
			FileOutputStream fileStream = null;
			BufferedInputStream inputStream = null;
			File fileObj = new File(installDest);
			String canoFilePath = fileObj.getCanonicalPath();
			File homePath = new File(SDDataManager.getInstance().getRootDir());
			// The trailing separator makes the prefix check match only entries inside the DC
			// folder, not a sibling folder whose name merely starts with "DC".
			String canonicalPath = homePath.getCanonicalPath() + File.separator + "DC" + File.separator;
			File installFile = new File(canoFilePath);
			
			// For example, with root /opt/sd, the path /opt/sd/DC/setup/dc_setup.exe passes, while
			// a destination that resolves to /opt/sd/conf is rejected.
			if (!canoFilePath.startsWith(canonicalPath)) {
				throw new Exception("Attempt For Path Traversal Error: untrusted canonical path occurs while silent installation with downloadFileFromUrl in DC");
			}
			
			if(!installFile.exists()){
				installFile.createNewFile();
			}
		    	try{
				fileStream = new FileOutputStream(installFile);
		    		inputStream = new BufferedInputStream(new URL(url).openStream());
		    		// Copies in 1024-byte chunks until read returns -1 at end of stream; an
		    		// existing file is overwritten from the start.
		    		byte dataBuffer[] = new byte[1024];
				int bytesRead;
				while ((bytesRead = inputStream.read(dataBuffer, 0, 1024)) != -1) {
				    fileStream.write(dataBuffer, 0, bytesRead);
				}
			}
			finally{
				// Close failures are swallowed so they cannot hide an exception thrown during the
				// copy.
				try{
					fileStream.close();
					inputStream.close();
				}catch(Exception e){}
			}
		return true;
		}
		return false;
	}
	
}
