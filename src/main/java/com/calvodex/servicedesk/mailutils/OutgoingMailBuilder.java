/*
 * Fills one OutgoingMail field by field through chained setters, each of which writes a
 * package-private field of the held instance and returns the builder; build hands that instance
 * out.
 */
package com.calvodex.servicedesk.mailutils;

import java.util.HashMap;
import java.util.List;

/**
 * Builds an OutgoingMail, one part at a time.
 */
public class OutgoingMailBuilder
{
	/**
	 * One mail per builder: build returns this same object, not a copy, so setter calls made after
	 * build still change the mail already handed out.
	 */
	private final OutgoingMail mail = new OutgoingMail();

	public OutgoingMailBuilder setToAddress(String toAddress)
	{
		mail.toAddress = toAddress;
		return this;
	}

	public OutgoingMailBuilder setCcAddress(String ccAddress)
	{
		mail.ccAddress = ccAddress;
		return this;
	}

	public OutgoingMailBuilder setTitle(String title)
	{
		mail.title = title;
		return this;
	}

	public OutgoingMailBuilder setDescription(String description)
	{
		mail.description = description;
		return this;
	}

	public OutgoingMailBuilder setContentType(String contentType)
	{
		mail.contentType = contentType;
		return this;
	}

	public OutgoingMailBuilder setAttachmentIds(List<Long> attachmentIds)
	{
		mail.attachmentIds = attachmentIds;
		return this;
	}

	public OutgoingMailBuilder setUserId(Long userId)
	{
		mail.userId = userId;
		return this;
	}

	public OutgoingMailBuilder setInlineAttachments(HashMap inlineAttachments)
	{
		mail.inlineAttachments = inlineAttachments;
		return this;
	}

	public OutgoingMail build()
	{
		return mail;
	}
}
