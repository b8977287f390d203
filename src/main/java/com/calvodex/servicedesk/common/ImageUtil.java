package com.calvodex.servicedesk.common;

/**
 * Images uploaded for the product's entities.
 */
public class ImageUtil
{
	/**
	 * What an uploaded image or file belongs to; name is how logs and folders call it.
	 */
	public enum UploadEntity
	{
		QUESTION_OPTION("question_option");

		public final String name;

		UploadEntity(String name)
		{
			this.name = name;
		}
	}
}
