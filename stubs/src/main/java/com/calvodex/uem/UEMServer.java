// Stand-in for the UEM (endpoint management) server the asset integration talks to: answers its JSON and XML calls from the state it keeps.
package com.calvodex.uem;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An HTTP server on 127.0.0.1 that plays the UEM server: its product meta (product code and the
 * build number it was started with), the integration API key, the users the service desk syncs
 * to it (each with its role and its own API key), agent, NAT, remote-control, prompt and security
 * settings, inventory schedules, a list of computers that the tools (chat, remote control, system
 * manager, shutdown, wake on LAN) act on, and agent zips built from the agent settings. A build
 * older than the latest is told of a security update, one older than 112000000 also of its end
 * of support; strict HTTPS (security settings) enforces HTTPS.
 * A call with a key it does not know gets {"errorCode":"IAM0002"}. Nothing reaches real machines.
 * Run it with: java ... com.calvodex.uem.UEMServer [port [apiKey [buildNumber]]] (port 0: a free port).
 */
public class UEMServer
{
	/** The newest build: an older one is told of a security update to it. */
	private static final int LATEST_BUILD = 113240105;

	/** Builds before this one are past their end of support. */
	private static final int END_OF_SUPPORT_BUILD = 112000000;

	private final HttpServer server;

	private ServerSocket httpsSocket;

	private final String apiKey;

	private final int buildNumber;

	/** Synced users by "domain\name": {userID, userName, userDomain, role, sdpRole, email, apiKey}. */
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();

	/** Computers by resource id: {resource_id, name, domain, ip, os, live, users{name: id}}. */
	private final Map<Long, JSONObject> computers = new LinkedHashMap<Long, JSONObject>();

	private final JSONObject agentSettings = new JSONObject().put("serverIPAddress", "127.0.0.1").put("autoSaveIPChange", true).put("hideAgentUninstall", false).put("hideAgentServiceStop", false);

	private final JSONObject linuxSettings = new JSONObject().put("isLinuxSettingsConfigured", false).put("linuxAgentSettings", new JSONObject());

	private final JSONObject natSettings = new JSONObject().put("natAddress", "").put("isNATConfigured", false).put("chatPort", 8027).put("serverAddress", "127.0.0.1").put("rdsPort", 8443).put("nsPort", 8027).put("httpsPort", 8383).put("fileTransferPort", 8028);

	private final JSONObject promptSettings = new JSONObject().put("isPromptEnabled", 1).put("isAlwaysPrompt", 0).put("osPlatformListSize", 1).put("isMacEnabled", false).put("osIdList", new JSONArray()).put("isLinuxEnabled", false).put("osPlatformList", new JSONArray());

	private final JSONObject remoteSettings = new JSONObject().put("showAgentWindow", 100).put("endUserDisconnect", 1).put("isIdleSessionTimeout", 0).put("idleTimeout", 30).put("timeoutAction", 1);

	private final JSONObject securitySettings = new JSONObject().put("isClientCertAuthEnabled", false).put("isStrictHttpsCommEnabled", false);

	/** Inventory schedules by task id: the schedule JSON with "enabled". */
	private final Map<Long, JSONObject> schedules = new LinkedHashMap<Long, JSONObject>();

	/** Remote-control sessions by connection id: {computer_name, start_time}. */
	private final Map<Long, JSONObject> connections = new LinkedHashMap<Long, JSONObject>();

	private long nextId = 1001;

	public UEMServer(int port, String apiKey, int buildNumber) throws IOException
	{
		this.apiKey = apiKey;
		this.buildNumber = buildNumber;
		addComputer("WS-LIVE", "WORKGROUP", "127.0.0.2", "Windows 10", true, "jdoe");
		addComputer("WS-OFF", "WORKGROUP", "127.0.0.3", "Ubuntu 22.04", false, null);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
		IOUtils.closeQuietly(httpsSocket);
	}

	/**
	 * The port of HTTPS once strict HTTPS is on. This server speaks no TLS: the port takes each
	 * connection and closes it, so a TLS handshake there fails at once.
	 */
	private int httpsPort() throws IOException
	{
		if(httpsSocket == null)
		{
			httpsSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			Thread refuser = new Thread(() -> {
				while(!httpsSocket.isClosed())
				{
					try
					{
						httpsSocket.accept().close();
					}
					catch(IOException ex)
					{
						// closed with the server
					}
				}
			}, "uem-https-" + getPort());
			refuser.setDaemon(true);
			refuser.start();
		}
		return httpsSocket.getLocalPort();
	}

	/** The synced users: {"domain\name": {userID, userName, userDomain, role, sdpRole, email, apiKey}}. */
	public synchronized JSONObject getUsers()
	{
		return new JSONObject(users);
	}

	public synchronized JSONObject getAgentSettings()
	{
		return new JSONObject(agentSettings.toString());
	}

	private synchronized void addComputer(String name, String domain, String ip, String os, boolean live, String user)
	{
		long id = nextId++;
		JSONObject loggedOn = new JSONObject();
		if(user != null)
		{
			loggedOn.put(user, nextId++);
		}
		computers.put(id, new JSONObject().put("resource_id", id).put("name", name).put("domain", domain).put("ip", ip).put("os", os).put("live", live).put("users", loggedOn));
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		if(exchange.getRequestHeaders().getFirst("Content-Type") != null && exchange.getRequestHeaders().getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"))
		{
			params.putAll(parse(body));
		}
		String key = exchange.getRequestHeaders().getFirst("Authorization");
		if(key == null)
		{
			key = params.get("apiKey");
		}
		try
		{
			synchronized(this)
			{
				if(path.equals("/DCRequestServlet") || path.startsWith("/servlets/"))
				{
					xml(exchange, servlet(path, params, key, body));
				}
				else if(path.equals("/dcapi/som/agents/download"))
				{
					if(user(key) == null)
					{
						json(exchange, 401, error("IAM0002", "Invalid API key"));
						return;
					}
					byte[] zip = agentZip(params.containsKey("linuxAgent") ? "linux" : params.containsKey("macAgent") ? "mac" : "windows");
					exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
					exchange.sendResponseHeaders(200, zip.length);
					try(OutputStream out = exchange.getResponseBody())
					{
						out.write(zip);
					}
				}
				else if(user(key) == null)
				{
					json(exchange, 401, error("IAM0002", "Invalid API key"));
				}
				else
				{
					json(exchange, 200, api(exchange.getRequestMethod(), path, params, body, user(key)));
				}
			}
		}
		catch(Exception ex)
		{
			json(exchange, 500, error("IAM0500", String.valueOf(ex)));
		}
	}

	/** The user the key belongs to: "integration" for the integration key, else the synced user. */
	private JSONObject user(String key)
	{
		if(apiKey.equals(key))
		{
			return new JSONObject().put("userName", "integration").put("role", "DCAdmin");
		}
		for(JSONObject user : users.values())
		{
			if(user.getString("apiKey").equals(key))
			{
				return user;
			}
		}
		return null;
	}

	private String servlet(String path, Map<String, String> params, String key, String body)
	{
		String action = params.containsKey("action") ? params.get("action") : params.get("operation");
		if("isServerRunning".equals(action))
		{
			return "<Response><ServerStatus status=\"running\"/></Response>";
		}
		if("validateAPIkey".equals(action))
		{
			return "<Response><APIStatus status=\"" + (apiKey.equals(key) ? "Success" : "Failed") + "\"/></Response>";
		}
		if(!apiKey.equals(key))
		{
			return "<Response><DCStatus status=\"failure\" errorcode=\"1001\"/><ServerStatus status=\"failure\"/></Response>";
		}
		// Both actions answer success whatever their parameters hold, and neither keeps any of
		// them, so no later call can read back what was sent.
		if("addConfig".equals(action) || "updateSDPDetails".equals(action))
		{
			return "<Response><ServerStatus status=\"success\"/></Response>";
		}
		if("addPlugInUser".equals(action))
		{
			String domain = params.getOrDefault("userDomain", "-");
			String name = params.get("userName");
			String operation = params.get("operation");
			if("Save".equalsIgnoreCase(operation))
			{
				JSONObject user = users.containsKey(domain + "\\" + name) ? users.get(domain + "\\" + name) : new JSONObject().put("apiKey", UUID.randomUUID().toString());
				String role = params.get("role") == null || params.get("role").isEmpty() ? params.get("sdpRole") : params.get("role");
				users.put(domain + "\\" + name, user.put("userID", params.get("userID")).put("userName", name).put("userDomain", domain).put("role", role).put("sdpRole", params.get("sdpRole")).put("email", params.get("email")));
			}
			else
			{
				users.remove(domain + "\\" + name);
			}
			System.out.println("Users after " + operation + " of " + domain + "\\" + name + ": " + users.keySet().stream().map(id -> id + " (" + users.get(id).optString("role") + ")").collect(java.util.stream.Collectors.joining(", ")));
			return "<Response><DCStatus status=\"sucess\"/></Response>";
		}
		if("applyLicense".equals(action))
		{
			return "<operation><operationstatus>Failed</operationstatus><message>The licence file was not accepted</message></operation>";
		}
		return "<Response><ServerStatus status=\"failure\"/></Response>";
	}

	private Object api(String method, String path, Map<String, String> params, String body, JSONObject caller) throws Exception
	{
		boolean write = !"GET".equals(method);
		JSONObject in = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
		Matcher m;
		if(path.equals("/dcapi/productMeta"))
		{
			return new JSONObject().put("productCode", "DCEE").put("buildNumber", String.valueOf(buildNumber)).put("productEdition", "Enterprise").put("isDefaultCredActive", false);
		}
		if(path.equals("/dcapi/uac/userMeta"))
		{
			String role = caller.optString("role");
			JSONArray roles = new JSONArray();
			if("DCAdmin".equals(role))
			{
				roles.put("Integ_Asset").put("Integ_Full").put("Integ_RMC");
			}
			else
			{
				roles.put("DCRMC".equals(role) ? "Integ_RMC" : "Integ_Asset");
			}
			return new JSONObject().put("userName", caller.getString("userName")).put("allRoles", roles);
		}
		if((m = match("/api/[0-9.]+/userManagement/users/getAPIKeyForSDPUser", path)) != null)
		{
			String domain = params.get("domain") == null ? "-" : params.get("domain");
			JSONObject user = users.get(domain + "\\" + params.get("user"));
			JSONObject found = user == null ? new JSONObject().put("MESSAGE", "Requested user is not in UEM Product") : new JSONObject().put("APIKEY", Base64.getEncoder().encodeToString(user.getString("apiKey").getBytes(StandardCharsets.UTF_8)));
			return success(new JSONObject().put("users", found));
		}
		if(path.equals("/dcapi/som/agents/settings"))
		{
			return write ? status(merge(agentSettings, in)) : agentSettings;
		}
		if(path.equals("/dcapi/som/agents/macSettings"))
		{
			return write ? status(true) : new JSONObject().put("isMacSettingsConfigured", false);
		}
		if(path.equals("/dcapi/som/agents/linuxSettings"))
		{
			if(write)
			{
				linuxSettings.put("isLinuxSettingsConfigured", in.optBoolean("isLinuxEnabled")).put("linuxAgentSettings", new JSONObject().put("linuxDomainName", in.optString("linuxDomainName")));
				return status(true);
			}
			return linuxSettings;
		}
		if(path.equals("/emsapi/nat/details") || path.equals("/dcapi/nat/settings"))
		{
			if(write)
			{
				in.remove("isUpdateSafe");
				natSettings.put("isNATConfigured", !in.optString("natAddress").isEmpty());
				return new JSONObject().put("status", merge(natSettings, in) ? "success" : "failure");
			}
			return natSettings;
		}
		if(path.equals("/dcapi/tools/remoteControl/rdsPromptSettings"))
		{
			return write && merge(promptSettings, in) ? new JSONObject().put("responseMessage", "Saved changes successfully!") : promptSettings;
		}
		if(path.equals("/dcapi/tools/remoteControl/rdsSettings"))
		{
			return write ? status(merge(remoteSettings, in)) : remoteSettings;
		}
		if(path.equals("/emsapi/security/settings/securityEnforceDetails"))
		{
			boolean enforced = Boolean.parseBoolean(String.valueOf(securitySettings.get("isStrictHttpsCommEnabled")));
			return enforced ? new JSONObject().put("isHTTPSEnforced", true).put("serverHTTPSPort", String.valueOf(httpsPort())) : new JSONObject().put("isHTTPSEnforced", false);
		}
		if(path.equals("/emsapi/security/settings") || path.equals("/dcapi/security/settings"))
		{
			return write ? status(merge(securitySettings, in)) : new JSONObject().put(path.startsWith("/emsapi") ? "advancedSecuritySettingsDetails" : "securitySettingsDetails", securitySettings);
		}
		if(path.equals("/dcapi/serverUpdates/check"))
		{
			boolean update = buildNumber < LATEST_BUILD;
			// No update can be fetched here. The url points back at this server, and a call to
			// /updates/... falls through api to the IAM0404 error.
			return new JSONObject().put("displayMsg", update ? "Security update: build " + LATEST_BUILD + " is available" : "").put("url", update ? "http://127.0.0.1:" + getPort() + "/updates/" + LATEST_BUILD : "");
		}
		if(path.equals("/dcapi/serverUpdates/eosVersion/details"))
		{
			boolean ended = buildNumber < END_OF_SUPPORT_BUILD;
			return new JSONObject().put("eosState", ended ? 1 : 0).put("eosVHMsgHtml", ended ? "<ul><li>Your build " + buildNumber + " has reached its end of support; upgrade to build " + LATEST_BUILD + ".</li></ul>" : "");
		}
		if(path.equals("/dcapi/inventory/scheduleScan"))
		{
			if(write)
			{
				long id = nextId++;
				schedules.put(id, in.put("enabled", true));
				return new JSONObject().put("status", "success").put("taskID", id);
			}
			return schedules.isEmpty() ? new JSONObject() : new JSONObject().put("taskID", schedules.keySet().iterator().next());
		}
		if((m = match("/dcapi/inventory/scheduleScan/jobID/([0-9]+)", path)) != null)
		{
			return new JSONObject().put("jobID", schedules.containsKey(Long.valueOf(m.group(1))) ? Long.valueOf(m.group(1)) : 0L);
		}
		if((m = match("/dcapi/inventory/scheduleScan/([0-9]+)/(disable|enable)", path)) != null)
		{
			JSONObject schedule = schedules.get(Long.valueOf(m.group(1)));
			return schedule == null ? error("IAM0404", "No such schedule") : status(schedule.put("enabled", "enable".equals(m.group(2))) != null);
		}
		if(path.equals("/emsapi/timezones") || path.equals("/dcapi/timezones"))
		{
			JSONArray zones = new JSONArray();
			for(String id : new String[] {"UTC", "Europe/London", "America/New_York", "Asia/Kolkata"})
			{
				zones.put(new JSONObject().put("id", id).put("displayName", TimeZone.getTimeZone(id).getDisplayName()));
			}
			return zones;
		}
		if(path.equals("/dcapi/customers"))
		{
			return new JSONArray().put(new JSONObject().put("customerName", "All Customer").put("customerID", 1));
		}
		if(path.equals("/dcapi/inventory/computers/scan"))
		{
			return new JSONObject().put("status", "success").put("scannedComputers", in.has("resourceIDs") ? in.getString("resourceIDs") : "all");
		}
		if((m = match("/dcapi/inventory/computers/([0-9]+)/scanComputer", path)) != null)
		{
			return computers.containsKey(Long.valueOf(m.group(1))) ? new JSONObject().put("status", "success") : error("IAM0404", "No such computer");
		}
		if(path.equals("/dcapi/devices"))
		{
			JSONArray ids = in.getJSONObject("workstation").getJSONArray("deviceIDs");
			for(int i = 0; i < ids.length(); i++)
			{
				computers.remove(ids.getLong(i));
			}
			return new JSONObject().put("workstationStatus", new JSONObject().put("status", true).put("retainedComputerIDs", new JSONArray()));
		}
		if(path.equals("/dcapi/som/computersInfo"))
		{
			JSONArray found = new JSONArray();
			String filter = in.getJSONArray("filterBy").toString();
			for(JSONObject computer : computers.values())
			{
				if(filter.contains("\"" + computer.getString("name") + "\"") || filter.contains("\"" + computer.getLong("resource_id") + "\"") || filter.contains("\"" + computer.getString("ip") + "\""))
				{
					found.put(somComputer(computer));
				}
			}
			return found;
		}
		if(path.equals("/dcapi/tools/ws/wsProperties"))
		{
			return new JSONObject().put("portDetails", new JSONObject().put("gwSecurePort", getPort()).put("gwNonSecurePort", getPort()));
		}
		if(path.equals("/dcapi/tools/chat/computerNames"))
		{
			JSONObject loggedIn = new JSONObject();
			long userResourceId = 0;
			for(JSONObject computer : computers.values())
			{
				if(computer.getBoolean("live") && computer.getJSONObject("users").has(params.get("loginName")))
				{
					loggedIn.put(computer.getString("name"), computer.getLong("resource_id"));
					userResourceId = computer.getJSONObject("users").getLong(params.get("loginName"));
				}
			}
			return new JSONObject().put("userResourceID", userResourceId).put("loggedInComputers", loggedIn);
		}
		if((m = match("/dcapi/tools/([0-9]+)/resourceUsers", path)) != null)
		{
			JSONObject computer = computers.get(Long.valueOf(m.group(1)));
			return new JSONObject().put("resourceUsers", computer == null ? new JSONObject() : computer.getJSONObject("users"));
		}
		if((m = match("/dcapi/tools/remoteControl/([0-9]+)/initiate", path)) != null)
		{
			JSONObject computer = computers.get(Long.valueOf(m.group(1)));
			if(computer == null || !computer.getBoolean("live"))
			{
				return new JSONObject().put("isSuccess", false).put("errorCode", "RC0001").put("errorMsg", "The computer is not live");
			}
			long connectionId = nextId++;
			connections.put(connectionId, new JSONObject().put("computer_name", computer.getString("name")).put("start_time", System.currentTimeMillis()));
			return new JSONObject().put("isSuccess", true).put("connectionDetails", new JSONObject().put("connectionId", connectionId));
		}
		if((m = match("/dcapi/tools/remoteControl/([0-9]+)/connect", path)) != null)
		{
			JSONObject computer = computers.get(Long.valueOf(m.group(1)));
			return new JSONObject().put("fileTransferSettings", new JSONObject().put("lanThreadCount", 4).put("isCompressionEnabled", true).put("wanCompressionType", 1).put("isChecksumEnabled", true).put("lanChunkSize", 1024))
				.put("clientIp", computer.getString("ip")).put("computerName", computer.getString("name")).put("meetingKey", UUID.randomUUID().toString()).put("clientId", computer.getLong("resource_id"))
				.put("isUserHasCallAccess", true).put("serverName", "127.0.0.1").put("email", caller.optString("email")).put("viewOnlyMode", false).put("showQuickLaunch", true).put("osName", computer.getString("os"))
				.put("isHideCursor", false).put("isDefaultBlankScreen", false).put("isDefaultBlockInput", false).put("showMultiMonitorMsg", false).put("serverLogLevel", "INFO").put("isRtcEnabled", false)
				.put("isFTDisabled", false).put("relayIp", "").put("loginID", caller.optString("userID")).put("wsSecurePort", getPort()).put("wsNonSecurePort", getPort()).put("wsSecurePortStatus", true)
				.put("wsNonSecurePortStatus", true).put("natPort", getPort()).put("useSSL", false).put("turnPortStatus", 0).put("ftpPort", natSettings.get("fileTransferPort")).put("ipAddress", computer.getString("ip"))
				.put("webserverport", getPort()).put("ticket", "").put("worklog", true);
		}
		if((m = match("/api/[0-9.]+/som/computers", path)) != null)
		{
			JSONArray found = new JSONArray();
			for(JSONObject computer : computers.values())
			{
				if((params.containsKey("residfilter") && params.get("residfilter").equals(String.valueOf(computer.getLong("resource_id"))))
						|| (params.containsKey("fqdnfilter") && params.get("fqdnfilter").equalsIgnoreCase(fqdn(computer)))
						|| (params.containsKey("computernamefilter") && params.get("computernamefilter").equalsIgnoreCase(computer.getString("name")) && Arrays.asList("-", computer.getString("domain").toLowerCase()).contains(params.getOrDefault("domainfilter", "-").toLowerCase()))
						|| (params.containsKey("searchcomputerfilter") && computer.getString("name").toLowerCase().contains(params.get("searchcomputerfilter").toLowerCase())))
				{
					found.put(somComputer(computer));
				}
			}
			return success(new JSONObject().put("computers", found));
		}
		if((m = match("/api/[0-9.]+/sysmanager/computers/connect", path)) != null)
		{
			JSONObject computer = computers.get(Long.valueOf(params.get("resource_id")));
			return computer == null ? failure("10001", "No such computer") : success(new JSONObject().put("computers", new JSONObject().put("system_manager_uri", "http://127.0.0.1:" + getPort() + "/sysmanager?resourceId=" + computer.getLong("resource_id"))));
		}
		if((m = match("/api/[0-9.]+/(remoteshutdown/computers/(lock|shutdown|restart|standby|hibernate)|wakeonlan/computers/wake)/?", path)) != null)
		{
			JSONObject computer = computers.get(in.getJSONArray("resource_ids").getLong(0));
			boolean wake = m.group(1).startsWith("wakeonlan");
			if(computer == null || !wake && !computer.getBoolean("live"))
			{
				return failure("10002", computer == null ? "No such computer" : "The computer is not live");
			}
			// Unlike real power actions, nothing is switched off or woken here; only the live flag
			// changes. Shutdown, standby and hibernate set it false, while wake, restart and lock
			// leave it true, so later tool calls such as remote control see the new state.
			computer.put("live", wake || "restart".equals(m.group(2)) || "lock".equals(m.group(2)));
			return new JSONObject().put("status", "success");
		}
		if((m = match("/api/[0-9.]+/remotecontrol/history", path)) != null)
		{
			JSONArray history = new JSONArray();
			JSONObject connection = connections.get(Long.valueOf(params.getOrDefault("connidfilter", "0")));
			if(connection != null)
			{
				long now = System.currentTimeMillis();
				// No session is recorded here. The file_path link leads back to this server, which
				// answers /recordings/... with the IAM0404 error, and end_time is simply the time
				// of the query.
				history.put(new JSONObject(connection.toString()).put("end_time", now).put("time_duration", now - connection.getLong("start_time")).put("file_path", "http://127.0.0.1:" + getPort() + "/recordings/" + params.get("connidfilter")));
			}
			return success(new JSONObject().put("history", history));
		}
		return error("IAM0404", "No such API: " + path);
	}

	private static JSONObject somComputer(JSONObject computer)
	{
		return new JSONObject().put("resource_id", computer.getLong("resource_id")).put("resource_name", computer.getString("name")).put("domain_netbios_name", computer.getString("domain"))
			.put("fqdn_name", fqdn(computer)).put("ip_address", computer.getString("ip")).put("os_platform_name", computer.getString("os").startsWith("Windows") ? "Windows" : "Linux")
			.put("computer_live_status", computer.getBoolean("live") ? 1L : 2L);
	}

	private static String fqdn(JSONObject computer)
	{
		return computer.getString("name").toLowerCase() + "." + computer.getString("domain").toLowerCase();
	}

	/** A zip holding the agent's install settings, as the settings stand now. */
	private byte[] agentZip(String platform) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			zip.putNextEntry(new ZipEntry("LocalOffice_" + platform + "/agent-settings.json"));
			zip.write(new JSONObject().put("platform", platform).put("server", agentSettings).put("nat", natSettings.getString("natAddress")).put("linux", linuxSettings).toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	private static boolean merge(JSONObject into, JSONObject values)
	{
		for(String key : values.keySet())
		{
			into.put(key, values.get(key));
		}
		return true;
	}

	private static Matcher match(String regex, String path)
	{
		Matcher m = Pattern.compile(regex).matcher(path);
		return m.matches() ? m : null;
	}

	private static JSONObject status(boolean ok)
	{
		return new JSONObject().put("status", ok);
	}

	private static JSONObject success(JSONObject messageResponse)
	{
		return new JSONObject().put("status", "success").put("message_response", messageResponse);
	}

	private static JSONObject failure(String code, String description)
	{
		return new JSONObject().put("status", "error").put("error_code", code).put("error_description", description);
	}

	private static JSONObject error(String code, String message)
	{
		return new JSONObject().put("errorCode", code).put("errorMsg", message);
	}

	private static Map<String, String> parse(String query)
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		if(query != null && !query.isEmpty())
		{
			for(String pair : query.split("&"))
			{
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void json(HttpExchange exchange, int status, Object answer) throws IOException
	{
		send(exchange, status, "application/json;charset=UTF-8", answer.toString());
	}

	private static void xml(HttpExchange exchange, String answer) throws IOException
	{
		send(exchange, 200, "text/xml;charset=UTF-8", answer);
	}

	private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try(OutputStream out = exchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException
	{
		String key = args.length > 1 ? args[1] : UUID.randomUUID().toString();
		UEMServer uemServer = new UEMServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, key, args.length > 2 ? Integer.parseInt(args[2]) : LATEST_BUILD);
		System.out.println("UEM server on http://127.0.0.1:" + uemServer.getPort() + "/ with API key " + key);
	}
}
