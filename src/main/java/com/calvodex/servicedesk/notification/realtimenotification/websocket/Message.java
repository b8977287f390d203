package com.calvodex.servicedesk.notification.realtimenotification.websocket;

/**
 * A chat message held in memory for a user until it is delivered.
 */
public class Message
{
}
