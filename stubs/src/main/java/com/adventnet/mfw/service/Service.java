// Stand-in for the service container's Service: the life cycle the program's start class runs on its startup service.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

/**
 * A service of the server: created, started once the database and the web application are up,
 * stopped and destroyed on shutdown.
 */
public interface Service
{
	/**
	 * @param serviceDO the service's configuration rows
	 */
	void create(DataObject serviceDO);

	void start();

	void stop();

	void destroy() throws Exception;
}
