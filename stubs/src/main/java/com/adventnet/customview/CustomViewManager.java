// Stand-in for the custom-view framework's CustomViewManager: runs a view's SelectQuery on H2 into a table model.
package com.adventnet.customview;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.TableInfo;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SQLGenerator;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;

/**
 * Reads views. A view is the rows of its query, one model column per select column ("*"
 * expanded); COUNT columns read as Integer.
 */
public class CustomViewManager
{
	public ViewData getData(CustomViewRequest request) throws DataAccessException
	{
		SQLGenerator.Built built;
		try
		{
			built = SQLGenerator.select(request.selectQuery, false);
		}
		catch(IllegalArgumentException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
		int n = built.items.size();
		List<Column> columns = new ArrayList<Column>();
		TableInfo[] infos = new TableInfo[n];
		for(int i = 0; i < n; i++)
		{
			SQLGenerator.Item item = built.items.get(i);
			columns.add(item.column);
			infos[i] = item.aggregate ? null : TableInfo.get(item.table);
		}
		List<Object[]> rows = new ArrayList<Object[]>();
		try(Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(built.sql))
		{
			for(int i = 0; i < built.params.size(); i++)
			{
				ps.setObject(i + 1, built.params.get(i));
			}
			try(ResultSet rs = ps.executeQuery())
			{
				while(rs.next())
				{
					Object[] row = new Object[n];
					for(int i = 0; i < n; i++)
					{
						SQLGenerator.Item item = built.items.get(i);
						Object v = infos[i] == null ? TableInfo.readAny(rs, i + 1) : infos[i].read(rs, i + 1, item.key);
						if(item.count && v instanceof Number)
						{
							v = Integer.valueOf(((Number) v).intValue());
						}
						row[i] = v;
					}
					rows.add(row);
				}
			}
		}
		catch(SQLException e)
		{
			throw new DataAccessException(e.getMessage(), e);
		}
		return new ViewData(new CVTableModel(columns, rows));
	}
}
