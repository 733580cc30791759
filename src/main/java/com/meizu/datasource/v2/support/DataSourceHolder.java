/*
 * Immutable pairing of a datasource identity with its DataSource, database name and the needUseDB
 * flag.
 */
package com.meizu.datasource.v2.support;

import javax.sql.DataSource;

public class DataSourceHolder {

	private final int dsIdentity;
	private final DataSource dataSource;
	private final String dbName;
	private final boolean needUseDB;

	/**
	 * needUseDB defaults to false.
	 */
	public DataSourceHolder(int dsIdentity, DataSource dataSource, String dbName) {
		this(dsIdentity, dataSource, dbName, false);
	}

	public DataSourceHolder(int dsIdentity, DataSource dataSource, String dbName, boolean needUseDB) {
		this.dsIdentity = dsIdentity;
		this.dataSource = dataSource;
		this.dbName = dbName;
		this.needUseDB = needUseDB;
	}

	public int getDsIdentity() {
		return dsIdentity;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public String getDbName() {
		return dbName;
	}

	public boolean isNeedUseDB() {
		return needUseDB;
	}

	/**
	 * dbName and needUseDB are left out of the text.
	 */
	@Override
	public String toString() {
		return "DataSourceHolder [" + dsIdentity + "/" + dataSource + "]";
	}

}
