package com.calvodex.sdpod.v3api.listener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a listener method taking an EntityEvent that is called once a whole request of the
 * given operation has completed successfully.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ListenerEvent
{
	EventType eventType();

	PolicyType policyType() default PolicyType.ALL;
}
