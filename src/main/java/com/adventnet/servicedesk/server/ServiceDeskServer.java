package com.adventnet.servicedesk.server;

import java.io.File;
import java.util.Collections;
import java.util.logging.Logger;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.message.Messenger;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.contract.internal.ContractAuditService;
import com.adventnet.taskengine.Scheduler;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the service desk: sets server.home, opens the database, then serves src/main/webapp (web.xml, the Struts
 * ActionServlet on *.do and JSPs) on embedded Jetty at the port of sdp.port (8080 by default). The startup service
 * (ContractAuditService) is created before the web server starts and started once it runs, after the task engine
 * has planned the scheduled tasks again; then the startup message is sent. Stopping stops and destroys the service,
 * then the web server.
 */
public class ServiceDeskServer
{
	private static Logger logger = Logger.getLogger(ServiceDeskServer.class.getName());

	private Server server;

	private Service startupService;

	public void start(int port) throws Exception
	{
		if(System.getProperty("server.home") == null)
		{
			System.setProperty("server.home", new File("server").getAbsolutePath());
		}
		// opens the database; an empty one is created from conf/schema.sql and conf/seed.sql
		RelationalAPI.getInstance().getConnection().close();
		startupService = new ContractAuditService();
		startupService.create(DataAccess.constructDataObject());
		server = new Server(port);
		WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		context.setResourceBase(System.getProperty("sdp.webapp", "src/main/webapp"));
		context.setParentLoaderPriority(true);
		context.setAttribute("org.eclipse.jetty.containerInitializers",
				Collections.singletonList(new ContainerInitializer(new JettyJasperInitializer(), null)));
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		context.addBean(new ServletContainerInitializersStarter(context), true);
		server.setHandler(context);
		server.start();
		Scheduler.getInstance().resumeTasks();
		startupService.start();
		Messenger.publish("startupNotification", null);
		logger.info("Service desk started on port " + getPort() + ", server home " + System.getProperty("server.home"));
	}

	public int getPort()
	{
		return ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public void stop() throws Exception
	{
		startupService.stop();
		startupService.destroy();
		server.stop();
	}

	public static void main(String[] args) throws Exception
	{
		ServiceDeskServer sds = new ServiceDeskServer();
		sds.start(Integer.getInteger("sdp.port", 8080));
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try
			{
				sds.stop();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}));
		sds.server.join();
	}
}
