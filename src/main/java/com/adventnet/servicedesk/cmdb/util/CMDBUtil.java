package com.adventnet.servicedesk.cmdb.util;

import java.util.Iterator;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The configuration management database: configuration items (CI) of the assets.
 */
public class CMDBUtil
{
	private static CMDBUtil cmdbUtil = new CMDBUtil();

	public static CMDBUtil getInstance()
	{
		return cmdbUtil;
	}

	/**
	 * Adds a CI row of the form's name and type to the DataObject, and links the DataObject's
	 * asset (Resources row) to it; both are written when the DataObject is. Returns the
	 * DataObject.
	 */
	public DataObject handleAddCI(AddCIForm form, DataObject dataObject)
	{
		Row ciRow = new Row("CI");
		ciRow.set("CINAME", form.getCiName());
		ciRow.set("CITYPEID", form.getCiTypeId() == null ? null : Long.valueOf(form.getCiTypeId()));
		dataObject.addRow(ciRow);
		if(dataObject.containsTable("Resources"))
		{
			Row resourceRow = dataObject.getFirstRow("Resources");
			resourceRow.set("CIID", ciRow.get("CIID"));
			dataObject.updateRow(resourceRow);
		}
		return dataObject;
	}

	// Web UI look-ups (AJaxServlet)

	/**
	 * The CIs of the assets assigned to the user (ResourceOwner): CI id to the asset's name.
	 */
	public JSONObject getAssetCIsByUserAsJSON(Long userId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		query.addJoin(new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2));
		query.addSelectColumn(Column.getColumn("Resources", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, 0).and(new Criteria(Column.getColumn("Resources", "CIID"), null, 1)));
		JSONObject assets = new JSONObject();
		Iterator<Row> it = DataAccessUtil.getInstance().get(query).getRows("Resources");
		while(it.hasNext())
		{
			Row row = it.next();
			assets.put(String.valueOf(row.get("CIID")), row.get("RESOURCENAME"));
		}
		return assets;
	}
}
