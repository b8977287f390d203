package com.calvodex.sdpod.v3api.listener;

/**
 * Called around the database writes of an entity's add, update and delete. Methods annotated
 * with {@link ListenerEvent} are also called once when a whole request (a bulk one too) has
 * completed.
 */
public interface EntityListener
{
	/**
	 * Before the rows are written; an exception stops the operation.
	 */
	void beforeDBEvent(EntityEvent event) throws Exception;

	/**
	 * After the rows are written; event.new_beanobj holds the stored bean (null after a delete).
	 */
	void afterDBEvent(EntityEvent event) throws Exception;

	/**
	 * Whether a failed delete is to be reported in the log at SEVERE rather than INFO.
	 */
	boolean isNotificationNeededForDeleteFailure();
}
