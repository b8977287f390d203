package com.calvodex.servicedesk.util;

import java.util.ArrayList;

import jxl.Sheet;

/**
 * Reads the rows of an XLS sheet for the import screens.
 */
public class XLSParser
{
	/**
	 * The number of rows of the sheet, the header row included.
	 */
	public int getCurrentSheetRowCount(Sheet sheet)
	{
		return sheet.getRows();
	}

	/**
	 * The text of each cell of the row (0-based), one entry per column of the sheet; empty cells
	 * give "".
	 */
	public ArrayList<String> getRowFromSheet(Sheet sheet, int row)
	{
		ArrayList<String> cells = new ArrayList<String>();
		for(int column = 0; column < sheet.getColumns(); column++)
		{
			cells.add(sheet.getCell(column, row).getContents());
		}
		return cells;
	}
}
