// Stand-in for the persistence framework's Do2XmlConverter: writes a DataObject as XML, one element per row named after its table with the row's values as attributes.
package com.adventnet.persistence.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The layout written is
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;data&gt;&lt;SoftwareManufacturer SWMANUFACTURERID="5" NAME="Acme"/&gt;...&lt;/data&gt;
 * </pre>
 * with the root element named by the caller, the rows of each table in order, and only the
 * columns that hold a value. The flags and the fifth argument are not used.
 */
public class Do2XmlConverter
{
	public static void transform(DataObject dataObject, OutputStream out, String rootName, boolean flag) throws IOException
	{
		transform(dataObject, out, rootName, flag, null, false, null);
	}

	public static void transform(DataObject dataObject, OutputStream out, String rootName, boolean flag, Object unused, boolean flag2, String encoding) throws IOException
	{
		Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
		Writer w = new OutputStreamWriter(out, charset);
		w.write("<?xml version=\"1.0\" encoding=\"" + charset.name() + "\"?>\n");
		w.write("<" + rootName + ">\n");
		for(String table : dataObject.getTableNames())
		{
			Iterator<Row> it = dataObject.getRows(table);
			while(it.hasNext())
			{
				Row row = it.next();
				w.write("<" + table);
				for(String col : row.getColumns())
				{
					Object value = row.get(col);
					if(value != null)
					{
						w.write(" " + col + "=\"" + escape(value.toString()) + "\"");
					}
				}
				w.write("/>\n");
			}
		}
		w.write("</" + rootName + ">\n");
		w.flush();
	}

	private static String escape(String text)
	{
		StringBuilder sb = new StringBuilder();
		for(char c : text.toCharArray())
		{
			switch(c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default:
					if(c < 0x20 && c != '\t' && c != '\n' && c != '\r')
					{
						sb.append(' ');
					}
					else
					{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}
