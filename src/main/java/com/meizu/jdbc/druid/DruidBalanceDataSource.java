/*
 * Configures a Druid DruidDataSource through the inherited MDataSource. Each public setter passes
 * one value to setProperty under the matching Druid property name. The overridden hooks supply the
 * pool class name, the url key for the JDBC URL and DruidConnectionTest as the connection tester
 * class name.
 */
package com.meizu.jdbc.druid;

import com.meizu.jdbc.MDataSource;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

public class DruidBalanceDataSource extends MDataSource{
	public void setMinIdle(int minIdle) {
		setProperty("minIdle", minIdle);
	}

	public void setConnectionErrorRetryAttempts(int connectionErrorRetryAttempts) {
		setProperty("connectionErrorRetryAttempts", connectionErrorRetryAttempts);
	}

	public void setBreakAfterAcquireFailure(boolean breakAfterAcquireFailure) {
		setProperty("breakAfterAcquireFailure", breakAfterAcquireFailure);
	}

	/**
	 * Druid reads this in milliseconds, as the period of its idle-eviction runs.
	 */
	public void setTimeBetweenEvictionRunsMillis(int timeBetweenEvictionRunsMillis) {
		setProperty("timeBetweenEvictionRunsMillis", timeBetweenEvictionRunsMillis);
	}

	public void setInitialSize(int initialSize) {
		setProperty("initialSize", initialSize);
	}

	public void setMinEvictableIdleTimeMillis(int minEvictableIdleTimeMillis) {
		setProperty("minEvictableIdleTimeMillis", minEvictableIdleTimeMillis);
	}

	public void setMaxActive(int maxActive) {
		setProperty("maxActive", maxActive);
	}

	public void setMaxPoolPreparedStatementPerConnectionSize(int maxPoolPreparedStatementPerConnectionSize) {
		setProperty("maxPoolPreparedStatementPerConnectionSize", maxPoolPreparedStatementPerConnectionSize);
	}

	public void setValidationQuery(String validationQuery) {
		setProperty("validationQuery", validationQuery);
	}

	/**
	 * Taken as a long, unlike the other numeric settings; Druid reads it as the milliseconds a
	 * borrow may wait.
	 */
	public void setMaxWait(long maxWait) {
		setProperty("maxWait", maxWait);
	}
	
	public void setTestWhileIdle(boolean testWhileIdle){
		setProperty("testWhileIdle", testWhileIdle);
	}
	
	public void setTestOnBorrow(boolean testOnBorrow){
		setProperty("testOnBorrow", testOnBorrow);
	}
	
	public void setTestOnReturn(boolean testOnReturn){
		setProperty("testOnReturn", testOnReturn);
	}
	
	/**
	 * A comma-separated list of Druid filter aliases, such as stat.
	 */
	public void setFilters(String filters){
		setProperty("filters", filters);
	}

	@Override
	protected String getConnectionTestClass() {
		// DruidConnectionTest checks connections with Druid's own MySQL checker rather than the
		// driver's ping.
		return "com.meizu.jdbc.druid.DruidConnectionTest";
	}

	@Override
	protected String getDataSourceClass() {
		return "com.alibaba.druid.pool.DruidDataSource";
	}

	/**
	 * Druid's names driverClassName and username differ from c3p0's driverClass and user.
	 */
	public void setDriverClassName(String driver){
		setProperty("driverClassName", driver);
	}
	
	public void setUsername(String user){
		setProperty("username", user);
	}
	
	public void setPassword(String password){
		setProperty("password", password);
	}
	
	@Override
	protected String getJdbcUrlPropertyName(){
		return "url";
	}
	
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
