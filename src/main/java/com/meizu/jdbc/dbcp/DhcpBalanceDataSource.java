package com.meizu.jdbc.dbcp;

import com.meizu.jdbc.MDataSource;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

/**
 * Every hook returns null, so this subclass supplies no pool class, ping class or URL key.
 */
public class DhcpBalanceDataSource extends MDataSource{

	@Override
	protected String getConnectionTestClass() {
		return null;
	}

	@Override
	protected String getDataSourceClass() {
		return null;
	}

	@Override
	protected String getJdbcUrlPropertyName() {
		return null;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
