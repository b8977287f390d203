package com.calvodex.servicedesk.mailutils;

import java.util.List;
import java.util.Map;

/**
 * A mail to send (see NotificationFactory.sendMail), made by OutgoingMailBuilder.
 */
public class OutgoingMail
{
	String toAddress;

	String ccAddress;

	String title;

	String description;

	String contentType;

	List<Long> attachmentIds;

	Long userId;

	Map inlineAttachments;

	public String getToAddress() { return toAddress; }

	public String getCcAddress() { return ccAddress; }

	public String getTitle() { return title; }

	public String getDescription() { return description; }

	public String getContentType() { return contentType; }

	/** The attachments (SDeskAttachment ids). */
	public List<Long> getAttachmentIds() { return attachmentIds; }

	/** The user the mail is sent from, or null for the sender of the mail settings. */
	public Long getUserId() { return userId; }

	/** The inline images: content id to file path. */
	public Map getInlineAttachments() { return inlineAttachments; }
}
