package com.calvodex.servicedesk.util;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import jxl.Sheet;
import jxl.Workbook;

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

	/**
	 * The sheets of an XLS workbook: [{"name", "rows": [[cell text, ...], ...]}], in order.
	 */
	public static JSONArray parseXLSToJSON(File file) throws Exception
	{
		XLSParser parser = new XLSParser();
		JSONArray sheets = new JSONArray();
		Workbook workbook = Workbook.getWorkbook(file);
		try
		{
			for(Sheet sheet : workbook.getSheets())
			{
				JSONArray rows = new JSONArray();
				for(int row = 0; row < parser.getCurrentSheetRowCount(sheet); row++)
				{
					rows.put(new JSONArray(parser.getRowFromSheet(sheet, row)));
				}
				sheets.put(new JSONObject().put("name", sheet.getName()).put("rows", rows));
			}
		}
		finally
		{
			workbook.close();
		}
		return sheets;
	}
}
