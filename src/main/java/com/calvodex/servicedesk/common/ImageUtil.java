package com.calvodex.servicedesk.common;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Image helpers: resized copies of uploaded images.
 */
public class ImageUtil
{
	private static ImageUtil imageUtil = new ImageUtil();

	public static ImageUtil getInstance()
	{
		return imageUtil;
	}

	/**
	 * One size an uploaded image is also kept in.
	 */
	public static class Dimension
	{
		public final int width;

		public final int height;

		public Dimension(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * The uploads (an entity's media field, named "entity_field") whose images are also kept
	 * resized, with their sizes (no field asks for it yet), and other uploads (QUESTION_OPTION:
	 * the Excel files of AJaxServlet's convertExcelToJson); name is how logs call the upload.
	 */
	public static enum UploadEntity
	{
		QUESTION_OPTION("question_option");

		public final String name;

		public Dimension[] dimensions;

		UploadEntity(String name)
		{
			this.name = name;
		}

		/**
		 * The upload of this name, or null.
		 */
		public static UploadEntity getModule(String name)
		{
			for (UploadEntity entity : values())
			{
				if (entity.name().equalsIgnoreCase(name))
				{
					return entity;
				}
			}
			return null;
		}
	}

	/**
	 * Writes the image scaled to the size, in the format of the path's extension.
	 */
	public void resizeAndWrite(BufferedImage image, int width, int height, String path) throws Exception
	{
		BufferedImage resized = new BufferedImage(width, height, image.getType() == 0 ? BufferedImage.TYPE_INT_ARGB : image.getType());
		Graphics2D graphics = resized.createGraphics();
		graphics.drawImage(image.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
		graphics.dispose();
		ImageIO.write(resized, path.substring(path.lastIndexOf('.') + 1), new File(path));
	}
}
