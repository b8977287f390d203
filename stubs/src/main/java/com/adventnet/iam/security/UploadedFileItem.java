// Stand-in for the maker's web security library: a file uploaded with a multipart request, stored in a temporary file.
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * One uploaded file: the name the client gave it and the temporary file holding its content,
 * or the error that kept it from being stored.
 */
public class UploadedFileItem
{
	/**
	 * Why an upload could not be stored.
	 */
	public static class UploadException extends Exception
	{
		private final String errorCode;

		public UploadException(String errorCode, Throwable cause)
		{
			super(errorCode, cause);
			this.errorCode = errorCode;
		}

		public String getErrorCode()
		{
			return errorCode;
		}
	}

	private final String fileName;

	private final File uploadedFile;

	private final UploadException exception;

	private String requestContentType;

	public UploadedFileItem(String fileName, File uploadedFile, UploadException exception)
	{
		this.fileName = fileName;
		this.uploadedFile = uploadedFile;
		this.exception = exception;
	}

	/**
	 * The files of a multipart request, each stored in a temporary file (added to files too);
	 * none for another request.
	 */
	public static List<UploadedFileItem> getUploadedFiles(HttpServletRequest request, List<UploadedFileItem> files) throws IOException, ServletException
	{
		String contentType = request.getContentType();
		if(contentType == null || !contentType.startsWith("multipart/form-data"))
		{
			return files;
		}
		for(Part part : request.getParts())
		{
			if(part.getSubmittedFileName() != null)
			{
				File file = File.createTempFile("upload", null);
				UploadedFileItem item;
				try
				{
					Files.copy(part.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					item = new UploadedFileItem(part.getSubmittedFileName(), file, null);
				}
				catch(IOException ex)
				{
					file.delete();
					item = new UploadedFileItem(part.getSubmittedFileName(), null, new UploadException("upload_failed", ex));
				}
				item.requestContentType = part.getContentType();
				files.add(item);
			}
		}
		return files;
	}

	public String getFileName()
	{
		return fileName;
	}

	public File getUploadedFile()
	{
		return uploadedFile;
	}

	/**
	 * The content type the client gave the file (e.g. image/png), or null.
	 */
	public String getRequestContentType()
	{
		return requestContentType;
	}

	/**
	 * The error of an upload that was not stored, or null.
	 */
	public UploadException getException()
	{
		return exception;
	}
}
