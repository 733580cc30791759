package com.meizu.datasource;

import java.sql.Connection;

/**
 * Data source(Connection object) checker.
 */
public interface DataSourceChecker {

	// Check result code: Connection is okay, can use it.
	public static final int CONNECTION_IS_OKAY = 0x00;
	// Check result code: Connection is invalid, must NOT use it.
	public static final int CONNECTION_IS_INVALID = -1;
	
	/**
	 * Check the input data source(Connection object) is still can use or not.
	 * @param ds Connection object will be check
	 * @return CONNECTION_IS_OKAY if can use it, otherwise return CONNECTION_IS_INVALID.
	 */
	public int checkDataSource(Connection ds);
}
