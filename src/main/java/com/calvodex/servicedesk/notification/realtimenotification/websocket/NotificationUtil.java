package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chat messages held in memory per user (by user id) until they are delivered.
 */
public class NotificationUtil
{
	private static NotificationUtil notificationUtil = new NotificationUtil();

	private final Map<String, List<Message>> chatMessages = new ConcurrentHashMap<String, List<Message>>();

	public static NotificationUtil getInstance()
	{
		return notificationUtil;
	}

	public List<Message> getUserChatMemoryMessages(String userId)
	{
		return chatMessages.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<Message>());
	}
}
