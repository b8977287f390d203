// Stand-in for the persistence framework's PersistenceLite: adds and updates DataObjects through DataAccess.
package com.adventnet.persistence;

/**
 * Writes DataObjects as DataAccess does.
 */
public class PersistenceLite
{
	public DataObject add(DataObject dataObject) throws DataAccessException
	{
		return DataAccess.add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException
	{
		return DataAccess.update(dataObject);
	}
}
