/*
 * Runs the UEM sync task the way the task engine would, by looking its class up by template name
 * and calling executeTask. It then checks the global settings and DC parameters the task writes.
 * UEM servers are configured in process through UEMIntegrationTest.configure; no HTTP server is
 * started here. The first test moves from an older build, through a stopped server, to the newest
 * build. The second turns on strict HTTPS at the server before the task runs.
 */
package com.calvodex.servicedesk.asset.task;

import static com.calvodex.servicedesk.asset.util.UEMIntegrationTest.configure;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.asset.dc.DCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.uem.UEMServer;

/**
 * The UEM sync as the task engine runs its template, against UEM server stand-ins of older and
 * newer builds.
 */
public class SynchDCConfigurationTaskTest
{
	private static final String KEY = "synch-test-key";

	private static void runTask() throws Exception
	{
		// The class name comes from ResourcesUtil and is instantiated through its no-argument
		// constructor. It then runs with an empty TaskContext.
		Task task = (Task) Class.forName(ResourcesUtil.getInstance().getTaskClassName("SynchDCConfigurationTask")).getDeclaredConstructor().newInstance();
		task.executeTask(new TaskContext());
	}

	private static String config(String parameter) throws Exception
	{
		// All values read here sit in the DESKTOPCENTRAL category.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "DESKTOPCENTRAL");
	}

	@Test
	public void bannersScheduleAndCredentialFlagFollowTheServer() throws Exception
	{
		UEMServer old = new UEMServer(0, KEY, 111500000);
		try
		{
			configure(old, KEY);
			// Creates a schedule on the UEM server. After the task runs, its taskID must come back
			// as both the stored schedule task id and the stored job id.
			Long taskId = DCAPIChannel.getInstance().createUEMSchedule(new JSONObject().put("scheduleName", "Weekly inventory")).getLong("taskID");
			runTask();
			// Against build 111500000, the task turns the security banner on and points the patch
			// URL at /updates/113240105 on that same server. It also stores an end-of-support text
			// naming both builds.
			assertEquals("true", config("SHOW_DC_SECURITY_UPDATE_MSG"));
			assertEquals("http://127.0.0.1:" + old.getPort() + "/updates/113240105", config("DC_PATCH_URL"));
			assertEquals(" Endpoint Central build 111500000 has reached its end of support; upgrade to build 113240105.", config("DC_EOS_MSG"));
			assertEquals(String.valueOf(taskId), DCBundlingUtil.getInstance().getDCParameter("UEM_SCHEDULE_TASK_ID"));
			assertEquals(String.valueOf(taskId), DCBundlingUtil.getInstance().getDCParameter("UEM_SCHEDULE_JOB_ID"));
			assertEquals("false", DCBundlingUtil.getInstance().getDCParameter("SHOW_PWD_RESET_MSG"));
		}
		finally
		{
			old.stop();
		}
		// a server that is down shows neither banner
		runTask();
		// With the server stopped, the banner turns off and the EOS message is reset to the string
		// 0, not emptied.
		assertEquals("false", config("SHOW_DC_SECURITY_UPDATE_MSG"));
		assertEquals("0", config("DC_EOS_MSG"));

		UEMServer latest = new UEMServer(0, KEY, 113240105);
		try
		{
			configure(latest, KEY);
			// The banner is forced on first, to show that the task clears it for the newest build
			// rather than merely leaving it off.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SHOW_DC_SECURITY_UPDATE_MSG", "DESKTOPCENTRAL", "true");
			runTask();
			assertEquals("false", config("SHOW_DC_SECURITY_UPDATE_MSG"));
			assertEquals("0", config("DC_EOS_MSG"));
		}
		finally
		{
			latest.stop();
		}
	}

	@Test
	public void aServerEnforcingHttpsIsCalledOverHttps() throws Exception
	{
		UEMServer uem = new UEMServer(0, KEY, 113240105);
		try
		{
			configure(uem, KEY);
			// Strict HTTPS is turned on at the UEM server and CALL_HTTPS_API is set. The task then
			// moves the stored connection to https on another port, raises the HTTPS banner and
			// clears the flag.
			DCAPIChannel.getInstance().updateSecuritySettings(new JSONObject().put("isClientCertAuthEnabled", false).put("isStrictHttpsCommEnabled", true), KEY);
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("CALL_HTTPS_API", "DESKTOPCENTRAL", "true");
			runTask();
			JSONObject server = IntegrationUtil.getInstance().getIntegrationServiceConfiguration("UEM Products");
			assertEquals("https", server.getString("protocol"));
			assertNotEquals(String.valueOf(uem.getPort()), String.valueOf(server.get("port")));
			assertEquals("true", config("SHOW_HTTPS_ENFORCED_MSG"));
			assertEquals("false", config("CALL_HTTPS_API"));
		}
		finally
		{
			uem.stop();
			// The HTTPS banner is reset in finally so it stays off for later tests, even when an
			// assertion failed.
			GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SHOW_HTTPS_ENFORCED_MSG", "DESKTOPCENTRAL", "false");
		}
	}
}
