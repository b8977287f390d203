package com.calvodex.sdpod.v3api.workflow.config;

import java.util.Optional;
import java.util.logging.Logger;

/**
 * The workflow configuration of an entity. This program configures no workflow for any entity,
 * so there is none to give.
 */
public class WorkFlowConfig
{
	/**
	 * The kinds of workflow.
	 */
	public static enum WorkFlowType
	{
		CUSTOM_TRIGGER
	}

	private static Logger logger = Logger.getLogger(WorkFlowConfig.class.getName());

	private final String parentEntity;

	/**
	 * Reads the entities' workflow configuration from the configuration folder: the program
	 * ships none, so none is configured.
	 */
	public static void initialize(String confDir)
	{
		logger.info("No workflow configured in " + confDir);
	}

	private WorkFlowConfig(String parentEntity)
	{
		this.parentEntity = parentEntity;
	}

	/**
	 * Whether a workflow of this type is configured for the entity: none is.
	 */
	public static boolean isWorkFlowConfigured(String entityName, WorkFlowType type)
	{
		return false;
	}

	/**
	 * The default workflow configuration of the entity: none is configured.
	 */
	public static Optional<WorkFlowConfig> getEntityDefaultConf(String entityName)
	{
		return Optional.empty();
	}

	/**
	 * The entity whose workflow covers this one, or null.
	 */
	public String getParentEntity()
	{
		return parentEntity;
	}
}
