// Stand-in for the custom-view framework's CustomViewRequest: the SelectQuery a view is read with.
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;

/**
 * A request for the rows of a query.
 */
public class CustomViewRequest
{
	final SelectQuery selectQuery;

	public CustomViewRequest(SelectQuery selectQuery)
	{
		this.selectQuery = selectQuery;
	}
}
