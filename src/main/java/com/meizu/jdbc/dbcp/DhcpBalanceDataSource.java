package com.meizu.jdbc.dbcp;

import com.meizu.jdbc.MDataSource;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

/**
 * Commons DBCP pools under the URL key "url", pinged with a plain SELECT 1. Credentials and other
 * pool settings reach each pool through setProperties.
 */
public class DhcpBalanceDataSource extends MDataSource{

	@Override
	protected String getConnectionTestClass() {
		return "com.meizu.jdbc.tester.SqlConnectionTest";
	}

	@Override
	protected String getDataSourceClass() {
		return "org.apache.commons.dbcp.BasicDataSource";
	}

	@Override
	protected String getJdbcUrlPropertyName() {
		return "url";
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
