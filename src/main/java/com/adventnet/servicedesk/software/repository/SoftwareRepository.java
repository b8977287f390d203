package com.adventnet.servicedesk.software.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads software installations.
 */
public class SoftwareRepository
{
	/**
	 * True when the suite is already recorded as installed on the workstation.
	 */
	public boolean isSuiteAlreadyDiscovered(Long suiteSoftwareId, Long workstationId) throws Exception
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement("select count(*) from SoftwareInfo where SOFTWAREID = ? and WORKSTATIONID = ?");
			stmt.setLong(1, suiteSoftwareId);
			stmt.setLong(2, workstationId);
			rs = stmt.executeQuery();
			return rs.next() && rs.getLong(1) > 0;
		}
		finally
		{
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
	}

	/**
	 * The workstations on which at least ruleValue different component software of the suite
	 * (SuiteSoftwares) are installed.
	 */
	public List<Long> getMatchedSuiteInstallations(Long suiteSoftwareId, Long ruleValue) throws Exception
	{
		List<Long> workstations = new ArrayList<Long>();
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.prepareStatement("select si.WORKSTATIONID from SoftwareInfo si INNER JOIN SuiteSoftwares ss ON si.SOFTWAREID = ss.SOFTWAREID"
					+ " where ss.SUITESOFTWAREID = ? group by si.WORKSTATIONID having count(distinct si.SOFTWAREID) >= ?");
			stmt.setLong(1, suiteSoftwareId);
			stmt.setLong(2, ruleValue);
			rs = stmt.executeQuery();
			while(rs.next())
			{
				workstations.add(rs.getLong(1));
			}
		}
		finally
		{
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		return workstations;
	}

	/**
	 * The software (SoftwareList) with the products that install it (ComponentDefinitionSoftware,
	 * ComponentDefinition).
	 */
	public DataObject getComponentDetails(Long softwareId) throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareList"));
		query.addJoin(new Join("SoftwareList", "ComponentDefinitionSoftware", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, 1));
		query.addJoin(new Join("ComponentDefinitionSoftware", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1));
		query.addSelectColumn(Column.getColumn("SoftwareList", "*"));
		query.addSelectColumn(Column.getColumn("ComponentDefinitionSoftware", "*"));
		query.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), softwareId, 0));
		return DataAccessUtil.getInstance().get(query);
	}
}
