// Stand-in for the query framework's UpdateQuery: an UPDATE of one table with constant values and a criteria.
package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * UPDATE table SET column = value, ... WHERE criteria. UpdateQueryImpl is the implementation.
 */
public interface UpdateQuery extends Serializable
{
	void setUpdateColumn(String columnName, Object value);

	void setCriteria(Criteria criteria);
}
