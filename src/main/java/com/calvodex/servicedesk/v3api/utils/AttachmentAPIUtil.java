package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;

/**
 * Attachments of entities: the file is kept under fileAttachments/&lt;entity&gt;/ in the server
 * home (FileInfo) and recorded as an attachment (SDeskAttachment).
 */
public class AttachmentAPIUtil
{
	private static AttachmentAPIUtil attachmentAPIUtil = new AttachmentAPIUtil();

	public static AttachmentAPIUtil getInstance()
	{
		return attachmentAPIUtil;
	}

	/**
	 * A new temporary file of the name holding the text (UTF-8).
	 */
	public File createTempFile(String content, String fileName) throws Exception
	{
		File file = new File(Files.createTempDirectory("sdp").toFile(), fileName);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Moves the file into the attachments of the entity, added by the user, and answers with the
	 * new attachment's id (as the entity id of the first messages). The other arguments are not
	 * used here.
	 */
	public EntityOrRelationshipResponse handleAttachments(File file, Object input, Long entityId, Entity entity, Object parent, Field field, Long userId, Object transientValues) throws Exception
	{
		String relative = "fileAttachments" + File.separator + entity.getName() + File.separator + System.currentTimeMillis() + File.separator + file.getName();
		File stored = new File(SDDataManager.getInstance().getRootDir() + relative);
		stored.getParentFile().mkdirs();
		Files.move(file.toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row fileRow = new Row("FileInfo");
		fileRow.set("NAME", stored.getName());
		fileRow.set("PATH", relative);
		fileRow.set("SIZE", stored.length());
		fileRow.set("TYPE", Files.probeContentType(stored.toPath()));
		dobj.addRow(fileRow);
		Row attachment = new Row("SDeskAttachment");
		attachment.set("FILEID", fileRow.get("FILEID"));
		attachment.set("ENTITYNAME", entity.getName());
		attachment.set("ADDEDBY", userId);
		attachment.set("ADDEDON", System.currentTimeMillis());
		dobj.addRow(attachment);
		dobj = DataAccessUtil.getInstance().add(dobj);
		EntityMessages messages = new EntityMessages();
		messages.setEntityId((Long) dobj.getFirstValue("SDeskAttachment", "ATTACHMENTID"));
		EntityOrRelationshipResponse response = new EntityOrRelationshipResponse("attachment");
		response.addMessages(messages);
		return response;
	}
}
