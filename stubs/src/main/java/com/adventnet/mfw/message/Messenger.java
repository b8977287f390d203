// Stand-in for the service container's Messenger: topics whose messages go to their subscribed listeners on the publishing thread.
package com.adventnet.mfw.message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Messages between the parts of the server, by topic. The server publishes "startupNotification"
 * once every service has started.
 */
public class Messenger
{
	private static Logger logger = Logger.getLogger(Messenger.class.getName());

	private static final Map<String, List<MessageListener>> LISTENERS = new ConcurrentHashMap<>();

	/**
	 * @param durable unused: subscriptions live as long as the server
	 * @param filter unused: every message of the topic is delivered
	 */
	public static void subscribe(String topic, MessageListener listener, boolean durable, Object filter)
	{
		LISTENERS.computeIfAbsent(topic, t -> new CopyOnWriteArrayList<>()).add(listener);
	}

	/**
	 * Hands the message to each listener of the topic; a listener's failure is logged.
	 */
	public static void publish(String topic, Object message)
	{
		for(MessageListener listener : LISTENERS.getOrDefault(topic, List.of()))
		{
			try
			{
				listener.onMessage(message);
			}
			catch(RuntimeException ex)
			{
				logger.log(Level.SEVERE, "Listener of " + topic + " failed", ex);
			}
		}
	}
}
