package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * Helpers for files attached or uploaded to the service desk.
 */
public class AttachmentUtil
{
	private static AttachmentUtil attachmentUtil = new AttachmentUtil();

	public static AttachmentUtil getInstance()
	{
		return attachmentUtil;
	}

	/**
	 * The name under which the file can be stored in the directory without replacing another:
	 * the name itself when it is free, else the name with "_1", "_2" ... before its extension.
	 */
	public String checkAndUpdateFileName(String directory, String fileName)
	{
		int dot = fileName.lastIndexOf('.');
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		String extension = dot > 0 ? fileName.substring(dot) : "";
		String name = fileName;
		for (int i = 1; new File(directory, name).exists(); i++)
		{
			name = base + "_" + i + extension;
		}
		return name;
	}

	/**
	 * The message telling the user that an upload failed with the error code.
	 *
	 * @param isHTML whether the message is shown in HTML (it holds no markup either way)
	 */
	public String getErrorMessage(String errorCode, boolean isHTML)
	{
		return MessageFormat.format(new SDResourceBundle(Locale.getDefault()).getString("sdp.attachment.upload.failed"), errorCode);
	}

	public String getErrorMessage(String errorCode)
	{
		return getErrorMessage(errorCode, false);
	}

	/**
	 * The Content-Disposition value that offers the file for download under its name.
	 */
	public String getFileName(String fileName, String userAgent)
	{
		return "attachment; filename=\"" + fileName + "\"";
	}
}
