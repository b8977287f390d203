// Stand-in for the query framework's QueryUtil: keeps SelectQueries in the table SELECTQUERY (QUERYID, QUERYDATA holding the serialised query) and reads them back.
package com.adventnet.ds.query.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Stored queries. A query is stored as one SELECTQUERY row; its QUERYID is a generated key.
 */
public class QueryUtil
{
	/**
	 * The stored query of that id, or null when there is none.
	 */
	public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException
	{
		DataObject dobj = DataAccess.get("SelectQuery", new Criteria(Column.getColumn("SelectQuery", "QUERYID"), queryId, 0));
		String data = (String) dobj.getFirstValue("SelectQuery", "QUERYDATA");
		if(data == null)
		{
			return null;
		}
		try(ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data))))
		{
			return (SelectQuery) in.readObject();
		}
		catch(IOException | ClassNotFoundException e)
		{
			throw new DataAccessException("Cannot read stored query " + queryId, e);
		}
	}

	/**
	 * Adds the query as a new SELECTQUERY row to the DataObject and returns the row; its QUERYID
	 * is a placeholder until the DataObject is written.
	 */
	public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dataObject) throws DataAccessException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try(ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(query);
		}
		catch(IOException e)
		{
			throw new DataAccessException("Cannot store query " + query, e);
		}
		Row row = new Row("SelectQuery");
		row.set("QUERYDATA", Base64.getEncoder().encodeToString(bytes.toByteArray()));
		dataObject.addRow(row);
		return row;
	}
}
