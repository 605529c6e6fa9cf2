/*
 * Holds an object's row key, which the SQL helpers set after inserting and use to update or delete
 * the row.
 */
package com.garlelor.android.forms.data.sql;

/**
 * Base of every object stored in a SQL row. A key of -1 means the object has no row yet.
 */
public abstract class SqlEntity
{
	private long sqlKey = -1;

	public boolean hasSqlKey()
	{
		return sqlKey != -1;
	}

	public long getSqlKey()
	{
		return sqlKey;
	}

	public void setSqlKey(long sqlKey)
	{
		this.sqlKey = sqlKey;
	}
}
