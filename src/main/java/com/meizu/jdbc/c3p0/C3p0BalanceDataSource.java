/*
 * Configures a c3p0 ComboPooledDataSource through the inherited MDataSource. Each public setter
 * passes one value to setProperty under the matching c3p0 property name. The overridden hooks
 * supply the pool class name, the jdbcUrl key for the URL and MysqlConnectionTest as the
 * connection tester class name.
 */
package com.meizu.jdbc.c3p0;

import com.meizu.jdbc.MDataSource;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

public class C3p0BalanceDataSource extends MDataSource{
	public void setMinPoolSize(int minPoolSize) {
		setProperty("minPoolSize", minPoolSize);
	}
	/**
	 * c3p0 reads maxConnectionAge in seconds; 0 means connections are not retired by age.
	 */
	public void setMaxConnectionAge(int maxConnectionAge) {
		setProperty("maxConnectionAge", maxConnectionAge);
	}

	public void setAcquireIncrement(int acquireIncrement) {
		setProperty("acquireIncrement", acquireIncrement);
	}

	public void setAcquireRetryAttempts(int acquireRetryAttempts) {
		setProperty("acquireRetryAttempts", acquireRetryAttempts);
	}
	/**
	 * c3p0 reads this in milliseconds, as the wait between failed acquisition attempts.
	 */
	public void setAcquireRetryDelay(int acquireRetryDelay) {
		setProperty("acquireRetryDelay", acquireRetryDelay);
	}

	public void setAutoCommitOnClose(boolean autoCommitOnClose) {
		setProperty("autoCommitOnClose", autoCommitOnClose);
	}

	public void setAutomaticTestTable(String automaticTestTable) {
		setProperty("automaticTestTable", automaticTestTable);
	}

	/**
	 * In c3p0, true marks the pool broken once all acquireRetryAttempts fail, instead of retrying
	 * on later checkouts.
	 */
	public void setBreakAfterAcquireFailure(boolean breakAfterAcquireFailure) {
		setProperty("breakAfterAcquireFailure", breakAfterAcquireFailure);
	}

	/**
	 * Milliseconds a checkout waits for a connection in c3p0; 0 waits indefinitely.
	 */
	public void setCheckoutTimeout(int checkoutTimeout) {
		setProperty("checkoutTimeout", checkoutTimeout);
	}
	public void setConnectionTesterClassName(String connectionTesterClassName) {
		setProperty("connectionTesterClassName", connectionTesterClassName);
	}
	public void setFactoryClassLocation(String factoryClassLocation) {
		setProperty("factoryClassLocation", factoryClassLocation);
	}
	public void setForceIgnoreUnresolvedTransactions(boolean forceIgnoreUnresolvedTransactions) {
		setProperty("forceIgnoreUnresolvedTransactions", forceIgnoreUnresolvedTransactions);
	}

	/**
	 * Seconds between c3p0's tests of idle connections; 0 disables them.
	 */
	public void setIdleConnectionTestPeriod(int idleConnectionTestPeriod) {
		setProperty("idleConnectionTestPeriod", idleConnectionTestPeriod);
	}
	public void setInitialPoolSize(int initialPoolSize) {
		setProperty("initialPoolSize", initialPoolSize);
	}
	/**
	 * Seconds an unused pooled connection may sit idle in c3p0; 0 keeps it indefinitely.
	 */
	public void setMaxIdleTime(int maxIdleTime) {
		setProperty("maxIdleTime", maxIdleTime);
	}
	public void setMaxPoolSize(int maxPoolSize) {
		setProperty("maxPoolSize", maxPoolSize);
	}
	public void setMaxStatements(int maxStatements) {
		setProperty("maxStatements", maxStatements);
	}
	public void setMaxStatementsPerConnection(int maxStatementsPerConnection) {
		setProperty("maxStatementsPerConnection", maxStatementsPerConnection);
	}
	public void setNumHelperThreads(int numHelperThreads) {
		setProperty("numHelperThreads", numHelperThreads);
	}
	public void setOverrideDefaultUser(String overrideDefaultUser) {
		setProperty("overrideDefaultUser", overrideDefaultUser);
	}
	public void setOverrideDefaultPassword(String overrideDefaultPassword) {
		setProperty("overrideDefaultPassword", overrideDefaultPassword);
	}
	public void setPreferredTestQuery(String preferredTestQuery) {
		setProperty("preferredTestQuery", preferredTestQuery);
	}
	public void setPropertyCycle(int propertyCycle) {
		setProperty("propertyCycle", propertyCycle);
	}

	public void setTestConnectionOnCheckout(boolean testConnectionOnCheckout) {
		setProperty("testConnectionOnCheckout", testConnectionOnCheckout);
	}

	public void setTestConnectionOnCheckin(boolean testConnectionOnCheckin) {
		setProperty("testConnectionOnCheckin", testConnectionOnCheckin);
	}

	/**
	 * MysqlConnectionTest uses the MySQL driver's ping and reaches through the proxy's field inner
	 * when the connection is wrapped.
	 */
	@Override
	protected String getConnectionTestClass() {
		return "com.meizu.jdbc.mysql.MysqlConnectionTest";
	}

	@Override
	protected String getDataSourceClass() {
		return "com.mchange.v2.c3p0.ComboPooledDataSource";
	}
	
	/**
	 * c3p0's names driverClass and user differ from Druid's driverClassName and username, so each
	 * subclass keeps its own setters.
	 */
	public void setDriverClass(String driver){
		setProperty("driverClass", driver);
	}
	
	public void setUser(String user){
		setProperty("user", user);
	}
	
	public void setPassword(String password){
		setProperty("password", password);
	}
	
	/**
	 * c3p0 names the URL property jdbcUrl, while the DBCP and Druid subclasses use url.
	 */
	@Override
	protected String getJdbcUrlPropertyName(){
		return "jdbcUrl";
	}

	/**
	 * Always throws, so no java.util.logging parent logger is offered.
	 */
	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
