// Stand-in for the maker's web security library: a file uploaded with a multipart request, stored in a temporary file.
package com.adventnet.iam.security;

import java.io.File;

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

	public UploadedFileItem(String fileName, File uploadedFile, UploadException exception)
	{
		this.fileName = fileName;
		this.uploadedFile = uploadedFile;
		this.exception = exception;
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
	 * The error of an upload that was not stored, or null.
	 */
	public UploadException getException()
	{
		return exception;
	}
}
