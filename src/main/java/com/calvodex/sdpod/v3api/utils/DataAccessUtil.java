package com.calvodex.sdpod.v3api.utils;

import java.util.logging.Logger;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Reads and writes of the v3 API, through the persistence layer.
 */
public class DataAccessUtil
{
	private static Logger logger = Logger.getLogger(DataAccessUtil.class.getName());

	private static DataAccessUtil dataAccessUtil = new DataAccessUtil();

	public static DataAccessUtil getInstance()
	{
		return dataAccessUtil;
	}

	public DataObject get(SelectQuery query) throws DataAccessException
	{
		return DataAccess.get(query);
	}

	/**
	 * The rows of the table matching the criteria; a null criteria reads the whole table.
	 */
	public DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		return DataAccess.get(tableName, criteria);
	}

	/**
	 * Writes the rows added, changed and deleted in the DataObject.
	 */
	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		return DataAccess.update(dataObject);
	}

	/**
	 * Returns the number of rows updated.
	 */
	public int update(UpdateQuery updateQuery) throws DataAccessException
	{
		return DataAccess.update(updateQuery);
	}

	public DataObject constructDataObject()
	{
		return DataAccess.constructDataObject();
	}

	/**
	 * Deletes the rows of the criteria's table that match it; returns their number.
	 */
	public int delete(Criteria criteria) throws DataAccessException
	{
		return DataAccess.delete(criteria);
	}

	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		return DataAccess.add(dataObject);
	}

	/**
	 * Puts the generated key values into the DataObject's new rows without writing them.
	 */
	public DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException
	{
		return DataAccess.fillGeneratedValues(dataObject);
	}
}
