// Stand-in for the table-model framework's CVTableModel: the rows of a view, read by row and column index or as a map keyed by Column.
package com.adventnet.model.table;

import java.util.HashMap;
import java.util.List;

import com.adventnet.ds.query.Column;

/**
 * Rows and columns of a view (built by CustomViewManager). COUNT values are Integers.
 */
public class CVTableModel
{
	private final List<Column> columns;
	private final List<Object[]> rows;

	public CVTableModel(List<Column> columns, List<Object[]> rows)
	{
		this.columns = columns;
		this.rows = rows;
	}

	public int getRowCount()
	{
		return rows.size();
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return rows.get(rowIndex)[columnIndex];
	}

	/**
	 * The row's values keyed by their select Column.
	 */
	public HashMap<Column, Object> getRow(int rowIndex)
	{
		HashMap<Column, Object> map = new HashMap<Column, Object>();
		Object[] row = rows.get(rowIndex);
		for(int i = 0; i < columns.size(); i++)
		{
			map.put(columns.get(i), row[i]);
		}
		return map;
	}

	public String toString()
	{
		return "CVTableModel" + columns + " rows=" + rows.size();
	}
}
