package com.calvodex.sdpod.v3api;

/**
 * A result that is a file: the servlet sends the file at the path under the given name.
 */
public class FileResponse
{
	private final String entityName;

	private String fileName;

	private String filePath;

	public FileResponse(String entityName)
	{
		this.entityName = entityName;
	}

	public String getEntityName()
	{
		return entityName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getFilePath()
	{
		return filePath;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}
}
