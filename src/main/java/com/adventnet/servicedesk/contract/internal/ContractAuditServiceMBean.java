package com.adventnet.servicedesk.contract.internal;

/**
 * The management operations of the startup service.
 */
public interface ContractAuditServiceMBean
{
	void start();

	void stop();

	void destory();
}
