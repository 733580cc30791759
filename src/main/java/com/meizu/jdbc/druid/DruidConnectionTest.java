/*
 * Reports a connection as okay or invalid by running SELECT 1 through Druid's
 * MySqlValidConnectionChecker with a query timeout of 3.
 */
package com.meizu.jdbc.druid;

import com.alibaba.druid.pool.vendor.MySqlValidConnectionChecker;
import com.meizu.jdbc.ConnectionPing;

import java.sql.Connection;

public class DruidConnectionTest implements ConnectionPing{
	private MySqlValidConnectionChecker checker = new MySqlValidConnectionChecker(); 

	@Override
	public int ping(Connection con) {
		return checker.isValidConnection(con, "SELECT 1", 3) ? CONNECTION_IS_OKAY : CONNECTION_IS_INVALID;
	}
}
