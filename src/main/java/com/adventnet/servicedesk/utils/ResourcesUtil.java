package com.adventnet.servicedesk.utils;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceLite;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.UserTransaction;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.tools.prevalent.Wield;

/**
 * Shared resources of the service desk. Data access: the reads and writes of DataAccessUtil,
 * the thread's user transaction, and the custom-view manager.
 */
public class ResourcesUtil extends DataAccessUtil
{
	private static Logger logger = Logger.getLogger(ResourcesUtil.class.getName());

	private static ResourcesUtil resourcesUtil = new ResourcesUtil();

	private final UserTransaction userTransaction = new UserTransaction();

	private final PersistenceLite persistenceLite = new PersistenceLite();

	private final CustomViewManager customViewManager = new CustomViewManager();

	public static ResourcesUtil getInstance()
	{
		return resourcesUtil;
	}

	/**
	 * The transaction of the calling thread: DataAccess calls between begin() and commit() share
	 * one connection.
	 */
	public UserTransaction getUserTransaction()
	{
		return userTransaction;
	}

	public PersistenceLite getPersistenceLite()
	{
		return persistenceLite;
	}

	public CustomViewManager getCustomViewManager()
	{
		return customViewManager;
	}

	/**
	 * The task engine, which runs Task classes on its threads.
	 */
	public Scheduler getTaskEngine()
	{
		return Scheduler.getInstance();
	}

	/**
	 * The Task class a task template runs (TaskEngine_Task CLASS_NAME of TASK_NAME), or null.
	 */
	public String getTaskClassName(String templateName) throws DataAccessException
	{
		DataObject dobj = DataAccess.get("TaskEngine_Task", new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), templateName, 0));
		return dobj.containsTable("TaskEngine_Task") ? (String) dobj.getFirstRow("TaskEngine_Task").get("CLASS_NAME") : null;
	}

	/**
	 * The language of the user: users keep no language of their own, so the server's.
	 */
	public Locale getLocale(Long userId)
	{
		return Locale.getDefault();
	}

	/**
	 * The language the request asks for.
	 */
	public Locale getLocale(HttpServletRequest request)
	{
		return request.getLocale();
	}

	/**
	 * The texts shown to users (ApplicationResources) in the language.
	 */
	public ResourceBundle getResourceBundle(Locale locale)
	{
		return ResourceBundle.getBundle("ApplicationResources", locale == null ? Locale.getDefault() : locale);
	}

	public ResourceBundle getResourceBundle(HttpServletRequest request)
	{
		return getResourceBundle(getLocale(request));
	}

	// Startup service and header

	/**
	 * The folder the server runs from: bin of the server home (files beside it are reached as
	 * ../conf, ../fixes ...).
	 */
	public static String getUserDir()
	{
		return SDDataManager.getInstance().getRootDir() + "bin";
	}

	/**
	 * Whether the last restore of a backup finished: unless bin/restorestatus.txt of the server
	 * home is there and does not say "Completed".
	 */
	public static boolean isRestoreComplete()
	{
		File status = new File(getUserDir(), "restorestatus.txt");
		try
		{
			return !status.exists() || "Completed".equalsIgnoreCase(Files.readString(status.toPath()).trim());
		}
		catch(java.io.IOException ex)
		{
			logger.log(java.util.logging.Level.SEVERE, "Cannot read " + status, ex);
			return false;
		}
	}

	/**
	 * The licence of the installation.
	 */
	public Wield getWield()
	{
		return Wield.getInstance();
	}

	/**
	 * The user's profile row (SDUserProfile: MEDIAID, the profile picture), or null.
	 */
	public Row getSDUserProfileRow(Long userId) throws DataAccessException
	{
		return get("SDUserProfile", new Criteria(Column.getColumn("SDUserProfile", "USERID"), userId, 0)).getFirstRow("SDUserProfile");
	}
}
