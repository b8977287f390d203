/*
 * Processes scanned inventory XML files from the "scannedxmls" folder under the root directory,
 * oldest file first, in one pass per task run. For each file it picks a helpdesk from an optional
 * portal suffix in the name. It then parses the document, with one repair attempt when only the
 * closing root tag is cut short, adds account and site details under an MSP license, and passes
 * the document and scan metadata to DiscoverNode through the task context. A file that throws is
 * recorded as a failed audit by updateScanFails, and every listed file is deleted afterwards. The
 * run is registered as a running scan at the start and unregistered at the end, after waiting for
 * other child threads.
 */
package com.adventnet.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.XMLUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.software.util.ComplianceCalculationUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScannedXMLDataTask implements Task {

    private Logger logger = Logger.getLogger(ScannedXMLDataTask.class.getName());
    
    private static Integer syncInt = new Integer(0);    

    public ScannedXMLDataTask()
    {
       
    }

    /**
     * Skips the whole run when scheduled compliance calculation is running and writes that to the
     * system log; in that case no running-scan detail was added, so none has to be removed. A
     * failure while registering the scan is only logged, and processing still goes on.
     */
    public void executeTask(TaskContext context) {
    	try {
    		if(ComplianceCalculationUtil.getInstance().isScheduleComplianceRunning()){
    			ServiceDeskUtil.getInstance().populateSystemLog("Scan","Scanned XML","Unable to scan, CAUSE : Schedule compliance is running" , "", 2 , 4);
    			logger.log(Level.INFO, "schedule compliance is running when ScannedXMLDataTask ---> execute." );
    			return;
    		}
    		// Registers this run under "ScannedXML" with the current time; both branches at the
    		// end of executeTask remove it again.
    		CommonAssetUtil.getInstance().addRunningScanDetail("ScannedXML", new Date().toLocaleString());
    	} catch (Exception e) {
			logger.log(Level.INFO, "Exception during AddingScanDetail In Scanned XML", e);
		}
    	
        logger.log(Level.INFO, "***===========START PROCESSING  SCANNED XML DATA ==============***");
     	logger.log(Level.INFO, "Executing Scanned XML Data in thread : {0}", Thread.currentThread().getName()); 

        logger.log(Level.INFO, "===========START PROCESSING  SCANNED XML DATA ==============");
       //*** ===== Retrive the scanned XML details =====
       File file = new File(SDDataManager.getInstance().getRootDir() + "scannedxmls" );

       // If mkdirs fails, listFiles returns null and the null check below skips the loop entirely.
       if (!file.isDirectory()) {
            file.mkdirs();
       }
        
       FileFilter fileFilter = new FileFilter()
       {
          public boolean accept(File file) {
            // Matches ".xml" anywhere in the lower-cased name, not only at the end, so "a.XML" and
            // "a.xml.bak" are both accepted.
            if((file.getName().toLowerCase()).indexOf(".xml") >= 0) {
                return true;
        	}
        	else {
                return false;
        	}
           }
        };

      File[] xmls = file.listFiles(fileFilter);
      boolean isRenameXML = false;  
      // Becomes true once any file reaches helpdesk loading; it decides whether the end of the run
      // waits for child threads.
      boolean checkScanXML =false;
      if (xmls != null) {

    	// oldest files first
    	Arrays.sort(xmls, new Comparator(){
    	// Orders by modification time ascending; files with equal times compare as 0 and keep
    	// their listing order, since the object sort is stable.
    	public int compare(Object o1, Object o2){
    		if(((File)o1).lastModified( ) < ((File)o2).lastModified( ))
    		return -1;
    		else if (((File)o1).lastModified( ) > ((File)o2).lastModified( ))
    		return 1;
    		else
    		return 0;
    	}
    	});


       int count = xmls.length;
       boolean isdelete=true;
       System.out.println("Total No Of Scanned XML(s) = "+count);
       int i=1;
        
      // Each file has its own try, so one bad file is recorded and skipped without stopping the
      // rest; the finally block closes streams, deletes the file and clears the helpdesk
      // thread-local whether or not processing succeeded.
      for (File scannedXml : xmls ) {
    	  FileInputStream xmlData = null;
    	  FileInputStream xmlData1 = null;
		  String xmlFile = null;
		  isRenameXML = false;
		  try {
			xmlFile = scannedXml.getName();
			System.out.println("Loading xml "+ i + " of "+ count);
			i++;
			// Names containing "Failed_" are not parsed, but the finally block still deletes them.
			if (xmlFile.indexOf("Failed_") == -1) {
                Long portalId = null;
                // The portal id is the text between "#__portal__#" and the first ".xml"; for
                // example "host#__portal__#5.xml" splits into "host" and "5.xml", the substring
                // keeps "5", and portalId becomes 5. A non-numeric part makes Long.valueOf throw,
                // which sends the file to updateScanFails.
                if(xmlFile.indexOf("#__portal__#") != -1) {
                    String[] params =  xmlFile.split("#__portal__#");
                    params[1] = params[1].substring(0,params[1].toLowerCase().indexOf(".xml"));
                    portalId = Long.valueOf(params[1]);
                }

                // Without a portal suffix the default helpdesk is used; loadHelpdeskDetails runs
                // before parsing and discovery, and MDHThreadLocal.remove in the finally block
                // undoes it for each file.
                portalId = portalId == null ? MDHSettings.getInstance().getDefaultHelpdeskId() : portalId;
                MDHThreadLocal.loadHelpdeskDetails(portalId); 
                checkScanXML=true;

                System.out.println("XML Name = " + xmlFile);
                
                xmlData = new FileInputStream(scannedXml);
                
                Document doc = null;
                // The default comes from the file name and may be replaced below from the
                // ScanAgentInfo node.
                String scanType = "Script scan";
                if(xmlFile.indexOf("__agent__") != -1) {
                    scanType = "Scan at boot";
                }
                try {
                    doc = XMLUtil.getInstance().parseAndCreateDocument(xmlData, true);
                } catch (final Exception ex) {
                    logger.log(Level.INFO, "Exception while parsing xml file " + ex.toString());
                    xmlData1 = new FileInputStream(scannedXml);
                    StringBuffer xmlcontent = new StringBuffer();
                    String data = null;
                    BufferedReader br = null;
                    try {
                        
                        br = new BufferedReader(new InputStreamReader(xmlData1));

                        // readLine drops line breaks, so the rebuilt content is the file's lines
                        // joined with no separator.
                        while ((data = br.readLine()) != null) {
                            xmlcontent.append(data);
                        }
                    } catch (Exception readEx) {
                        logger.log(Level.INFO, "Exception while reading data from the file " + xmlFile +" : "+ readEx.toString());
                        throw readEx;
                    } finally {
                        br.close();
                    }

                    // retry once when only the closing '>' of the root element is missing
                    if(xmlcontent != null && xmlcontent.indexOf("</DocRoot>") == -1 && xmlcontent.indexOf("</DocRoot") != -1) {
                        logger.log(Level.INFO, "Parsexml after appending the char '>'");
                        xmlcontent.append(">");
                        // Parses the repaired text from memory using the platform default charset
                        // of getBytes; if this second parse fails, its exception reaches the
                        // per-file catch.
                        doc = XMLUtil.getInstance().parseAndCreateDocument(new ByteArrayInputStream(xmlcontent.toString().getBytes()), true);
                    } else {
                        // Any other malformed content rethrows the original parse exception, so
                        // the file is recorded as failed.
                        throw ex;
                    }
                }
                
                if(doc != null) {
                    //check MSP
                    String siteId = null;
                    // Under an MSP license the first Account_Info element supplies account and
                    // site; it is removed from the document before discovery, and the resolved
                    // site id is added back as a Site element.
                    if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                        NodeList accountInfo = doc.getElementsByTagName("Account_Info");
                        if(accountInfo.getLength() != 0){
                            Node accountNode = accountInfo.item(0);
                            NamedNodeMap map =accountNode.getAttributes();
                            String account = map.getNamedItem("AccountName").getNodeValue();
                            Long siteIdL = null;
                            if(map.getNamedItem("SiteName") != null) {
                                String site = map.getNamedItem("SiteName").getNodeValue();
                                siteIdL = MSPFactory.getAccountUtil().getSiteId(account, site);
                                logger.log(Level.INFO, "Account Name" + account +"::siteName" + site);
                            }
                            // Concatenating with "" turns a null id into the string "null", which
                            // is why the check compares against "null"; the AccountId attribute
                            // from the XML is then used if present.
                            String accountId = MSPFactory.getAccountUtil().getMSPAccountId(account)+"";
                            if(accountId == null || "null".equals(accountId) ){
                                if(map.getNamedItem("AccountId") != null) {
                                    accountId = map.getNamedItem("AccountId").getNodeValue();
                                }
                            }
                            
                            // Site id precedence: lookup by AccountName and SiteName, then the
                            // SiteId attribute, then the default site of the account. A
                            // non-numeric SiteId makes parseLong throw and fails the file.
                            if(siteIdL == null ){
                                if(map.getNamedItem("SiteId") != null) {
                                    String siteIdStr = map.getNamedItem("SiteId").getNodeValue();
                                    siteIdL = Long.parseLong(siteIdStr);
                                }
                            }
                            
                            // Stores this map with the resolved account id in MSPThreadLocal for
                            // the code that reads that thread-local during discovery.
                            HashMap hmap = new HashMap(); 
                            hmap.put("1", accountId); 
                            hmap.put("10", "DUMMY"); 
                            hmap.put("11", true); 
                            hmap.put("13", new ArrayList()); 
                            hmap.put("14", true);
                            MSPThreadLocal.set(hmap);
                            doc.getDocumentElement().removeChild(accountNode);
                            if(siteIdL != null) {
                                siteId = siteIdL.toString();
                            } else {
                                // Reached only when neither the lookup nor the attribute gave a
                                // site; the account id string is turned back into a Long for the
                                // default-site lookup.
                                siteId = (MSPFactory.getAccountUtil().getDefaultSiteForAccount(new Long(accountId))+"");
                            }
                        }
                        if(!ServiceDeskUtil.getInstance().isMSPLicense() && siteId == null) {
                            try {
                                siteId = xmlFile.substring(xmlFile.indexOf("SITE")+4,xmlFile.indexOf("."));
                            } catch(Exception ex) {
                                ex.printStackTrace();
                            }
                        } 
                        // A site id of null, or the string "null" produced by concatenation, adds
                        // no Site element.
                        if(siteId != null && !siteId.equals("null")) {
                            Element site = doc.createElement("Site");
                            site.setAttribute("SiteId", siteId);
                            doc.getDocumentElement().appendChild(site);
                        }   
                    }
                    
                    
                    //call the discoverNode method
                    DiscoverNode dno = new DiscoverNode();
                    HashMap os = new HashMap();
                    // Mobile devices are flagged with ISMOBILEDEVICE instead of a workstation
                    // name; this map carries all scan metadata to DiscoverNode.
                    boolean isMobileDevice = XMLUtil.getInstance().isMobileDevice(doc);
                    if(isMobileDevice) {
                        os.put("ISMOBILEDEVICE", isMobileDevice);
                    } else {
                        String workstation = XMLUtil.getInstance().getWorkstationName(doc);
                        os.put("WORKSTATIONNAME", workstation);
                    }
                    
                        // A non-empty ScanAgentInfo result sets IS_NON_SDP_SCAN; the Agent
                        // property then picks the scan type and, for the connector agents, the
                        // audit token and site that are passed on.
                        Hashtable ht = XMLUtil.getInstance().getPrimaryNodeData(doc, "ScanAgentInfo");
                        String scanAgent = null;
                        if(!ht.isEmpty()) {                        
                        	os.put("IS_NON_SDP_SCAN", true);
                            Properties p= (Properties) ht.get("ScanAgentInfo");
                            if (p != null) {
                                scanAgent = p.getProperty("Agent");
                                // "DC Agent" is renamed to "UEM Agent" first, so the "UEM Agent"
                                // branch below handles both values.
                                if(scanAgent.equals("DC Agent")) {
                                    scanAgent = "UEM Agent";
                                }
                                if(scanAgent.equals("SCCMConnector")) {
                                	scanType = "SCCM Connector";
                                	String sccmSiteId = p.getProperty("SiteId");
                                	os.put("SITE", sccmSiteId);
                                	String auditId = p.getProperty("AuditToken");
                                	os.put("AUDIT_TOKEN", auditId);
                                }
                                if(scanAgent.equals("UEM Agent")) {
                                	scanType = "UEM Agent";
                                	os.put("ISAGENTSCAN", true);
                                } 
                                else if(scanAgent.equals("Solarwinds Connector")){
                                	scanType = "Solarwinds Connector";
                                	String auditId = p.getProperty("AuditToken");
                                	os.put("AUDIT_TOKEN", auditId);
                                }
                            }
                        }
                    os.put("SCAN_TYPE", scanType);
                    os.put("XML_DOC", doc);
                    // The metadata map travels as the context's user object, and discover reads it
                    // from that same context, so it must be set before the call.
                    context.setUserObject(os);
                    dno.discover(context);
                }
                
                  doc = null;
                  System.out.println(scannedXml.getName() + " updated successfully!!!");
            }
        } catch (Exception ex) {
            isRenameXML = true;
            // The exception message becomes part of the failed audit comment; the loop then moves
            // on to the next file.
            updateScanFails(scannedXml,ex.getMessage());
            ex.printStackTrace();
        }finally  {
            if(xmlData != null) {
                try {
                    xmlData.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if(xmlData1 != null) {
                try {
                    xmlData1.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }  
                // Every file listed in this run is deleted here, including failed and "Failed_"
                // files, so each file is processed at most once and a failure leaves only its
                // audit record.
                try {
                    scannedXml.delete();
                }catch(Exception e) {
                    e.printStackTrace();
                }
            // Clears the helpdesk details loaded for this file, so the next file, or later use of
            // this thread, starts without them.
            MDHThreadLocal.remove();
        }
      }
      }
      try {
    	  if(checkScanXML){
          	// Polls every 3 seconds and gives up after 200 checks, about 10 minutes, then removes
          	// the running-scan detail anyway.
          	int retryCount = 0;
            while(CommonAssetUtil.getInstance().isOtherChildThreadRunning("XML")) {
            	Thread.sleep(3000L);
            	logger.log(Level.INFO, "Scanned XML task is waiting for other child threads to complete.");
            	retryCount++;
            	if(retryCount == 200) {
            		break;
            	}
            }
          	logger.log(Level.INFO, "In Scanned XML Thread Completed");
          	CommonAssetUtil.getInstance().removeRunningScanDetail("ScannedXML");
      	}else{
      		CommonAssetUtil.getInstance().removeRunningScanDetail("ScannedXML");
      	}
	} catch (Exception e) {
		logger.log(Level.INFO, "Exception during removeScanDetail In Scanned XML", e);

	 }
       logger.log(Level.INFO, "=================ALL SCANNED XML DATA PROCESSED=============");
      }
      /**
       * Records a failed audit for the workstation named by the XML file name. Names of the form
       * "name#__#servicetag#__#macs.xml" resolve through the name, service tag and MAC list, and
       * any other name is looked up by the text before ".xml". Every exception is printed and
       * swallowed, so the caller's loop continues.
       */
      private void updateScanFails(File xmlFile, String errorMessage) {
        try {
            String fileName = xmlFile.getName();
            // For example "WS1#__#TAG9#__#00__1A###00__2B.xml" gives params[2]
            // "00__1A###00__2B.xml"; stripping ".xml" and splitting on "###" gives "00__1A" and
            // "00__2B", which become "00:1A" and "00:2B".
            String[] params = fileName.split("#__#");
            if (params != null) {
                Long wsId = null;
                if(params.length == 3) {
                    int extIndex = params[2].toLowerCase().lastIndexOf(".xml");
                    String macs = extIndex >= 0 ? params[2].substring(0, extIndex) : params[2];
                    String[] tmp = macs.split("###");
                    int i = 0;
                    for (String mac : tmp) {
                        tmp[i] = tmp[i].replaceAll("__",":");
                        i++;
                    }
                    HashMap map = new LinkedHashMap();
                    map.put("SERVICETAG", params[1]);
                    map.put("WSNAME", params[0]);
                    map.put("MACADDRESS", new ArrayList(Arrays.asList(tmp)));
                    wsId = AssetUtil.getInstance().getWorkstationIdToUpdate(map);
                } else {
                    // For example "WS1.xml" is looked up as workstation "WS1".
                    wsId = AssetUtil.getInstance().getWorkstationId(fileName.substring(0,fileName.toLowerCase().indexOf(".xml")));
                }
                logger.log(Level.INFO, "WorkstationId to update the error :" + wsId);
                // When no workstation matches, nothing is recorded.
                if (wsId != null) {
                    DataObject dObject = DataAccessUtil.getInstance().constructDataObject();
                    Row audit = new Row("AuditHistory");
                    audit.set("WORKSTATIONID", wsId);
                    audit.set("AUDITTIME", Long.valueOf(System.currentTimeMillis()));
                    audit.set("AUDITSTATUS", "FAILED");
                    // params[0] is the whole file name when the name has no "#__#", so the comment
                    // holds either the name part or the full file name.
                    audit.set("COMMENTS","/"+params[0]+" : [XML Parser error] : "+errorMessage);
                    dObject.addRow(audit);
                    Row auditFail = new Row("AuditFailureInfo");
                    // The failure row is linked to the audit row through AUDITID, and both rows
                    // are stored by the one add call; the stored id is then read back from the
                    // returned DataObject.
                    auditFail.set("AUDITID", audit.get("AUDITID"));
                    auditFail.set("ERRORCODE", Integer.valueOf(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_PARSING_SCANNED_XML")));
                    dObject.addRow(auditFail);
                    dObject = ResourcesUtil.getInstance().add(dObject);
                    Long auditId =(Long)dObject.getFirstRow("AuditHistory").get("AUDITID");
                    // Keeps one LastAuditInfo row per workstation: an existing row gets its
                    // LAST_AUDITID replaced, otherwise a new row is added.
                    dObject = DataAccessUtil.getInstance().get("LastAuditInfo",new Criteria(Column.getColumn("LastAuditInfo", "WORKSTATIONID"), wsId, 0));
                    if(dObject.containsTable("LastAuditInfo")){
                        Row row = dObject.getFirstRow("LastAuditInfo");
                        row.set("LAST_AUDITID", auditId);
                        dObject.updateRow(row);
                        ResourcesUtil.getInstance().update(dObject);
                    }
                    else{
                        Row row = new Row("LastAuditInfo");
                        row.set("WORKSTATIONID", wsId);
                        row.set("LAST_AUDITID", auditId);
                        dObject.addRow(row);
                        ResourcesUtil.getInstance().add(dObject);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Has no body, so nothing in this class reacts to a stop request.
     */
    public void stopTask()
    {
       
    }
}
