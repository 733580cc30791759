/*
 * Lets the caller name the pool class and the bean property that receives each JDBC URL. Username,
 * password and driver class name go into the shared property map, which MDataSource applies by
 * bean property name to every pool instance. Liveness checks use MysqlConnectionTest.
 */
package com.meizu.jdbc;

import com.meizu.jdbc.mysql.MysqlConnectionTest;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

/**
 * <p>交给调用者来指定底层的DataSource以及初始化参数</p>
 */
public class RawDataSource extends MDataSource{
	private String dataSourceClazz;
	/**
	 * Bean property that receives each expanded URL unless changed.
	 */
	private String jdbcUrlPropertyName = "url";
	
	@Override
	protected String getConnectionTestClass() {
		return MysqlConnectionTest.class.getName();
	}
	
	@Override
	protected String getDataSourceClass() {
		// Must be set before the first getConnection, because initDataSource loads this name with
		// Class.forName.
		return dataSourceClazz;
	}
	
	/**
	 * set classname of dataSource
	 */
	public void setDataSourceClass(String ds) {
		this.dataSourceClazz = ds;
	}
	
	/**
	 * set jdbc driver class name
	 */
	public void setDriverClassName(String driver) {
		this.setProperty("driverClassName", driver);
	}
	
	@Override
	protected String getJdbcUrlPropertyName() {
		return jdbcUrlPropertyName;
	}
	
	public void setUsername(String user) {
		this.setProperty("username", user);
	}
	
	public void setPassword(String password) {
		this.setProperty("password", password);
	}
	
	/**
	 * set jdbcUrl property name
	 */
	public void setJdbcUrlPropertyName(String jdbcUrlPropertyName) {
		this.jdbcUrlPropertyName = jdbcUrlPropertyName;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

}
