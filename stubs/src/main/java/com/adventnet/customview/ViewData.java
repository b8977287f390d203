// Stand-in for the custom-view framework's ViewData: carries the table model of a view's rows.
package com.adventnet.customview;

import com.adventnet.model.table.CVTableModel;

/**
 * The result of CustomViewManager.getData.
 */
public class ViewData
{
	private final CVTableModel model;

	ViewData(CVTableModel model)
	{
		this.model = model;
	}

	/**
	 * A CVTableModel.
	 */
	public Object getModel()
	{
		return model;
	}

	public String toString()
	{
		return "ViewData[" + model + "]";
	}
}
