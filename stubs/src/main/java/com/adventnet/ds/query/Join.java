// Stand-in for the query framework's Join: a LEFT (1) or INNER (2) join on column pairs or on a Criteria, with optional aliases.
package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * A join from a base table (or alias) to a referenced table (or alias). Without aliases the alias
 * is the table name.
 */
public class Join implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final int LEFT_JOIN = 1;

	public static final int INNER_JOIN = 2;

	final String baseTableName;
	final String referencedTableName;
	final String[] baseTableColumns;
	final String[] referencedTableColumns;
	final String baseTableAlias;
	final String referencedTableAlias;
	final int joinType;
	final Criteria joinCriteria;
	Criteria additionalCriteria;

	public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, int joinType)
	{
		this(baseTableName, referencedTableName, baseTableColumns, referencedTableColumns, baseTableName, referencedTableName, joinType);
	}

	public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, String baseTableAlias, String referencedTableAlias, int joinType)
	{
		this.baseTableName = baseTableName;
		this.referencedTableName = referencedTableName;
		this.baseTableColumns = baseTableColumns;
		this.referencedTableColumns = referencedTableColumns;
		this.baseTableAlias = baseTableAlias == null ? baseTableName : baseTableAlias;
		this.referencedTableAlias = referencedTableAlias == null ? referencedTableName : referencedTableAlias;
		this.joinType = joinType;
		this.joinCriteria = null;
	}

	public Join(String baseTableName, String referencedTableName, Criteria joinCriteria, int joinType)
	{
		this.baseTableName = baseTableName;
		this.referencedTableName = referencedTableName;
		this.baseTableColumns = new String[0];
		this.referencedTableColumns = new String[0];
		this.baseTableAlias = baseTableName;
		this.referencedTableAlias = referencedTableName;
		this.joinType = joinType;
		this.joinCriteria = joinCriteria;
	}

	/**
	 * An extra ON condition, ANDed to the column pairs.
	 */
	public void setCriteria(Criteria criteria)
	{
		this.additionalCriteria = criteria;
	}

	public String getBaseTableName()
	{
		return baseTableName;
	}

	public String getBaseTableAlias()
	{
		return baseTableAlias;
	}

	public String getReferencedTableName()
	{
		return referencedTableName;
	}

	public String getReferencedTableAlias()
	{
		return referencedTableAlias;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ");
		sb.append(referencedTableName);
		if(!referencedTableAlias.equals(referencedTableName))
		{
			sb.append(' ').append(referencedTableAlias);
		}
		sb.append(" ON ");
		if(joinCriteria != null)
		{
			sb.append(joinCriteria);
		}
		for(int i = 0; i < baseTableColumns.length; i++)
		{
			sb.append(i > 0 ? " AND " : "").append(baseTableAlias).append('.').append(baseTableColumns[i]).append('=').append(referencedTableAlias).append('.').append(referencedTableColumns[i]);
		}
		if(additionalCriteria != null)
		{
			sb.append(" AND ").append(additionalCriteria);
		}
		return sb.toString();
	}
}
