// Stand-in for the query framework's Criteria: a WHERE condition tree, rendered to bound SQL and evaluated in memory on Rows.
package com.adventnet.ds.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

/**
 * A condition: a leaf (column, value, comparator) or two criteria joined by AND / OR.
 * <p>
 * Comparators: 0 equal (IS NULL for a null value), 1 not equal (IS NOT NULL), 2 LIKE and 3 NOT LIKE
 * with '*' as the wildcard (always case-insensitive), 4 greater or equal, 5 greater, 6 less,
 * 7 less or equal, 8 IN and 9 NOT IN (array, Collection or DerivedColumn sub-query; an empty
 * list matches nothing for IN and everything for NOT IN), 10 starts with, 12 contains (no
 * wildcards). The value may be a Column for a column-to-column comparison. caseSensitive=false
 * compares strings ignoring case.
 * <p>
 * and/or return a new node and leave the receiver unchanged; and(null)/or(null) return the
 * receiver.
 */
public class Criteria implements Serializable
{
	private static final long serialVersionUID = 1L;

	Column column;
	Object value;
	int comparator;
	boolean caseSensitive = true;

	Criteria leftCriteria;
	Criteria rightCriteria;
	String operator;

	public Criteria(Column column, Object value, int comparator)
	{
		this.column = column;
		this.value = value;
		this.comparator = comparator;
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
	{
		this(column, value, comparator);
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, Criteria right, String operator)
	{
		this.leftCriteria = left;
		this.rightCriteria = right;
		this.operator = operator;
	}

	public Criteria and(Criteria criteria)
	{
		return criteria == null ? this : new Criteria(this, criteria, " AND ");
	}

	public Criteria and(Column column, Object value, int comparator)
	{
		return and(new Criteria(column, value, comparator));
	}

	public Criteria and(Column column, Object value, int comparator, boolean caseSensitive)
	{
		return and(new Criteria(column, value, comparator, caseSensitive));
	}

	public Criteria or(Criteria criteria)
	{
		return criteria == null ? this : new Criteria(this, criteria, " OR ");
	}

	public Criteria getLeftCriteria()
	{
		return leftCriteria;
	}

	public Criteria getRightCriteria()
	{
		return rightCriteria;
	}

	/**
	 * " AND " or " OR " for a node, null for a leaf.
	 */
	public String getOperator()
	{
		return operator;
	}

	public Column getColumn()
	{
		return column;
	}

	public Object getValue()
	{
		return value;
	}

	boolean isLeaf()
	{
		return operator == null;
	}

	/**
	 * Leaves read like {@code AaaUser.USER_ID IN ('1','2')}, values single-quoted; nodes like
	 * {@code (left) AND (right)}.
	 */
	public String toString()
	{
		if(!isLeaf())
		{
			return "(" + leftCriteria + ")" + operator + "(" + rightCriteria + ")";
		}
		StringBuilder sb = new StringBuilder(String.valueOf(column));
		if(value == null && (comparator == 0 || comparator == 1))
		{
			return sb.append(comparator == 0 ? " IS NULL" : " IS NOT NULL").toString();
		}
		sb.append(operatorText(comparator));
		if(value instanceof Column)
		{
			sb.append(value);
		}
		else if(value != null && (value.getClass().isArray() || value instanceof Collection))
		{
			sb.append('(');
			Iterator<Object> it = values(value).iterator();
			while(it.hasNext())
			{
				sb.append('\'').append(it.next()).append('\'');
				if(it.hasNext())
				{
					sb.append(',');
				}
			}
			sb.append(')');
		}
		else
		{
			sb.append('\'').append(value).append('\'');
		}
		return sb.toString();
	}

	static String operatorText(int comparator)
	{
		switch(comparator)
		{
			case 0: return " = ";
			case 1: return " != ";
			case 2: return " LIKE ";
			case 3: return " NOT LIKE ";
			case 4: return " >= ";
			case 5: return " > ";
			case 6: return " < ";
			case 7: return " <= ";
			case 8: return " IN ";
			case 9: return " NOT IN ";
			case 10: return " STARTS WITH ";
			case 12: return " CONTAINS ";
			default: throw new IllegalArgumentException("Unsupported comparator " + comparator);
		}
	}

	/**
	 * The elements of an array (also a primitive one) or a Collection, or the value itself.
	 */
	static java.util.List<Object> values(Object value)
	{
		java.util.List<Object> list = new java.util.ArrayList<Object>();
		if(value == null)
		{
			return list;
		}
		if(value.getClass().isArray())
		{
			int n = Array.getLength(value);
			for(int i = 0; i < n; i++)
			{
				list.add(Array.get(value, i));
			}
		}
		else if(value instanceof Collection)
		{
			list.addAll((Collection<?>) value);
		}
		else
		{
			list.add(value);
		}
		return list;
	}
}
