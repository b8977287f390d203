/*
 * Keeps process-wide static state about the connected UEM server: whether it is configured,
 * reachable and compatible, its build numbers, and its product name and editions.
 * notifyUEMServiceUp and notifyUEMServiceDown move the reachable flag between states, run a
 * start-up sync or a connection test through DCBundlingUtil, and record each transition through
 * AssetUtil.addErrorLog. setIsConfigured(false) puts the server identification back to its initial
 * values. The other members read or write single fields, and setUEMCompatibility(true) also marks
 * the bundled component as installed.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UEMMetaDataUtil {

    private static Logger logger = Logger.getLogger(UEMMetaDataUtil.class.getName());
    /**
     * Set true by setIsConfigured(true) or by any call to notifyUEMServiceUp.
     */
    private static boolean isConfigured = false;
    private static boolean isReachable = false;
    /**
     * Starts true, so the server counts as compatible until setUEMCompatibility(false) is called.
     */
    private static boolean isCompatible = true;
    private static int buildNumber = 0;
    private static int compatibleBuildNumber = 0;
    private static String productName = "UEM Product";
    /**
     * These three fields are public and can be written directly, bypassing the setters.
     */
    public static String  productEdition = null;
    public static String  licenseEdition = null;
    public static boolean isToolsAddonAvailable = false;

    public static boolean getIsReachable() {
        return isReachable;
    }

    public static void setIsConfigured(final boolean isConfigured) {
        UEMMetaDataUtil.isConfigured = isConfigured;
        // Unconfiguring resets reachability, build number, product name and both editions;
        // compatibleBuildNumber, isCompatible and isToolsAddonAvailable keep their values.
        if(!isConfigured) {
            UEMMetaDataUtil.isReachable = false;
            UEMMetaDataUtil.buildNumber = 0;
            UEMMetaDataUtil.productName  = "UEM Product";
            UEMMetaDataUtil.productEdition = null;
            UEMMetaDataUtil.licenseEdition = null;
        }
    }

    public static int getCompatibleBuildNumber() {
        return UEMMetaDataUtil.compatibleBuildNumber;
    }

    public static void setCompatibleBuildNumber(final int number) {
        UEMMetaDataUtil.compatibleBuildNumber = number;
    }

    public static int getBuildNumber() {
        return UEMMetaDataUtil.buildNumber;
    }

    public static void setBuildNumber(final int buildNumber) {
        UEMMetaDataUtil.buildNumber = buildNumber;
    }

    public static void setUEMCompatibility(final boolean isCompatible) {
        UEMMetaDataUtil.isCompatible = isCompatible;
        // Only true pushes the installed status; false changes the local flag and leaves the DC
        // status alone.
        if (isCompatible) {
            DCBundlingUtil.getInstance().setDCStatus(DCBundlingUtil.DC_STATUS_INSTALLED);
        }
    }

    public static boolean isUEMCompatible() {
        return UEMMetaDataUtil.isCompatible;
    }

    public static void setProductEdition(String productEdition) {
        UEMMetaDataUtil.productEdition = productEdition;
    }

    public static String getProductName() {
        return UEMMetaDataUtil.productName;
    }

    public static void setProductName(final String productName) {
        // Only seven fixed names are accepted, the last being the initial default; any other
        // string is silently ignored and the previous name stays, and a null argument throws
        // NullPointerException from equals.
        if (productName.equals("Endpoint Central")
            || productName.equals("Patch Manager Plus")
            || productName.equals("Remote Access Plus")
            || productName.equals("Application Control Plus")
            || productName.equals("Vulnerability Manager Plus")
            || productName.equals("Device Control Plus")
            || productName.equals("UEM Product")) {
            UEMMetaDataUtil.productName = productName;
        }
    }
    
    public static void notifyUEMServiceDown(boolean checkAgain) {
        // When checkAgain is true and the server is currently reachable, a fresh connection test
        // decides: if it returns normally, the down report is dropped. Example: checkAgain=true
        // with isReachable=false skips the test and goes straight to marking the server down.
        if(checkAgain && UEMMetaDataUtil.isReachable) {
        	try {
        		DCBundlingUtil.getInstance().testDCConnection();
                return;
        	}
        	catch(Exception e) {
        		logger.log(Level.INFO,"Exception while testing connection : "+e.getMessage());
        	}
        }
        // Reached on every down report that the connection test did not cancel, so repeated calls
        // each add a log entry even when already down.
        UEMMetaDataUtil.isReachable = false;
        try {
            AssetUtil.getInstance().addErrorLog(productName+" serve is down", "Inventory", "");
        }
        catch(Exception e) {
        	logger.log(Level.INFO, "Error in updating dc server up to systemlog");
        }
    }

    public static void notifyUEMServiceUp() {
        // Marked configured even if the sync below fails.
        UEMMetaDataUtil.isConfigured = true;
        // Only the unreachable-to-reachable transition runs the sync and writes the log; repeated
        // up calls while reachable do nothing else.
        if (!UEMMetaDataUtil.isReachable) {
            // Set before the sync runs; the catch below puts it back to false if the sync throws,
            // so the next up call retries the sync.
            UEMMetaDataUtil.isReachable = true;
            try {
                DCBundlingUtil.getInstance().handleDCSyncForStartUp();
            }
            catch(Exception e) {
                UEMMetaDataUtil.isReachable = false;
                logger.log(Level.WARNING, "Error in startup sync with " + productName, e);
                // Returning here skips the "up" log entry for a failed sync.
                return;
            }
            try {
                AssetUtil.getInstance().addErrorLog(productName+" serve is up", "Inventory", "");
            }
            catch(Exception e) {
            	logger.log(Level.INFO, "Error in updating dc server up to systemlog");
            }
        }
    }

    public static boolean getIsConfigured() {
        return isConfigured;
    }

}
