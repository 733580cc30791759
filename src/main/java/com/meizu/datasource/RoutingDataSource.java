package com.meizu.datasource;

import com.meizu.datasource.v2.depository.DataSourceDepository;
import com.meizu.datasource.v2.support.DataSourceHolder;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Routing data source, depend on {@link Router#setRoutingKey(String, String)} to choose one data source as current working data source,
 * if no routing strategy was be set, then use {@link RoutingDataSource#defaultDataSource} as current working data source.
 */
public class RoutingDataSource implements DataSource {

	private static final Logger logger = Logger.getLogger(RoutingDataSource.class);
	// Default data source.
	private DataSource defaultDataSource;
	// Candidate data sources.
	private Map<String, DataSource> candidateDataSources = new HashMap<String, DataSource>(); 
	// Routing strategies, maybe contain route by user id, shop id, etc.
	private Map<String, RoutingStrategy> routingStrategies = new HashMap<String, RoutingStrategy>(2);
	// 数据源存放器
	private DataSourceDepository<String> dataSourceDepository;
	
	/**
	 * Lookup the current data source object.
	 * @return The current data source.
	 * @throws SQLException
	 */
	private DataSourceHolder getTargetDataSource() throws SQLException {
		// With no strategies, the default data source is always returned and any thread routing
		// key is left in place.
		if (logger.isDebugEnabled()) {
			logger.debug("Begin search current data source.");
		}
		// Use default data source.
		if (0 == this.routingStrategies.size()) {
			if (logger.isDebugEnabled()) {
				logger.debug("Miss routing strategy, use default data source.");
			}
			return new DataSourceHolder(-1, this.defaultDataSource, "");
		}
		// Route by routing key's type.
		RoutingKey routingKey = Router.getRoutingKey();
		if (null == routingKey) {
			throw new SQLException("No routing key specified.");
		}
		// The key is consumed before routing, even when routing then fails. Every lookup,
		// including the CommonDataSource and Wrapper methods below, needs a fresh setRoutingKey on
		// this thread.
		Router.delRoutingKey(); // Delete current routing key in every call to lookup the target data source.
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Search current data source by routing key[%s:%s].", routingKey.getType(), routingKey.getKey()));						
		}
		RoutingStrategy rs = this.routingStrategies.get(routingKey.getType());
		if (null == rs) {
			throw new SQLException(String.format("Unable to find the target routing strategy by [%s]", routingKey.getType()));
		}
		String dataSourceKey = rs.doRoute(routingKey.getKey());
		if (null == dataSourceKey) {
			throw new SQLException(String.format("Unable to find the target data source name by routing key[%s]", routingKey.getKey()));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Current data source name[%s] be found by routing key[%s].", dataSourceKey, routingKey.getKey()));
		}
		DataSourceHolder dsh = null;
		if (null != this.dataSourceDepository) {
			// When a depository is set, it alone resolves the name and candidateDataSources is
			// never consulted.
			dsh = this.dataSourceDepository.getDataSources().get(dataSourceKey);
		} else {
			DataSource ds = this.candidateDataSources.get(dataSourceKey);
			if (null != ds) {
				// 构造DataSourceHolder，直接使用路由到DataSource的主库
				dsh = new DataSourceHolder(-1, ds, "");
			}
		}
		if (null == dsh) {
			throw new SQLException(String.format("Unable to find the target data source by data source name[%s]", dataSourceKey));
		}
		return dsh;
	}

	/**
	 * Obtain a connection from data source config by user name and password.
	 * @param username User name config in data source
	 * @param password password config in data source
	 * @return 
	 * @throws SQLException
	 */
	protected Connection getInnerConnection(String username, String password) throws SQLException {
		DataSourceHolder dsh = this.getTargetDataSource();
		DataSource ds = dsh.getDataSource();
		if (null != ds) {
			// A null username selects the no-argument getConnection, and the password is then
			// ignored.
			Connection conn = null != username ? ds.getConnection(username, password) : ds.getConnection();
			try {
				if (dsh.isNeedUseDB()) {
					if (StringUtils.isEmpty(dsh.getDbName())) {
						throw new SQLException("No database name specified");
					}
					// The catalog is switched only when the holder asks for it, and an empty
					// database name is rejected.
					conn.setCatalog(dsh.getDbName()); // 切换操作的DataBase
				}
			} catch (SQLException e) {
				// The connection is closed when the switch fails.
				conn.close();
				throw e;
			}
			return conn;
		}
		// Null is returned only when the resolved holder carries no DataSource.
		return null;
	}
	
	/**
	 * Get routed connection by routing key.
	 * @param routingKey
	 * @return
	 * @throws SQLException
	 */
	public Connection getRoutedConnection(String routingKey) throws SQLException {
		// A null type keeps the thread's current type, or USERID for a new key, so this routes by
		// that type's strategy.
		Router.setRoutingKey(null, routingKey);
		return this.getInnerConnection(null, null);
	}
	
	/* (non-Javadoc)
	 * @see javax.sql.CommonDataSource#getLogWriter()
	 */
	@Override
	public PrintWriter getLogWriter() throws SQLException {
		// This routes like getConnection and consumes the thread's routing key. Calling it before
		// getConnection leaves that call with no key.
		DataSource ds = this.getTargetDataSource().getDataSource();
		if (null != ds) {
			return ds.getLogWriter();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.sql.CommonDataSource#setLogWriter(java.io.PrintWriter)
	 */
	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		DataSource ds = this.getTargetDataSource().getDataSource();
		if (null != ds) {
			ds.setLogWriter(out);
		}
	}

	/* (non-Javadoc)
	 * @see javax.sql.CommonDataSource#setLoginTimeout(int)
	 */
	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		DataSource ds = this.getTargetDataSource().getDataSource();
		if (null != ds) {
			ds.setLoginTimeout(seconds);
		}
	}

	/* (non-Javadoc)
	 * @see javax.sql.CommonDataSource#getLoginTimeout()
	 */
	@Override
	public int getLoginTimeout() throws SQLException {
		DataSource ds = this.getTargetDataSource().getDataSource();
		if (null != ds) {
			return ds.getLoginTimeout();
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see javax.sql.CommonDataSource#getParentLogger()
	 */
	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/* (non-Javadoc)
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		DataSource ds = this.getTargetDataSource().getDataSource();
		if (null != ds) {
			return ds.unwrap(iface);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		DataSource ds = this.getTargetDataSource().getDataSource();
		if (null != ds) {
			return ds.isWrapperFor(iface);
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.sql.DataSource#getConnection()
	 */
	@Override
	public Connection getConnection() throws SQLException {
		return this.getInnerConnection(null, null);
	}

	/* (non-Javadoc)
	 * @see javax.sql.DataSource#getConnection(java.lang.String, java.lang.String)
	 */
	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return this.getInnerConnection(username, password);
	}
	
	/**
	 * @Desc Getter method for property defaultDataSource
	 * @return the defaultDataSource
	 */
	public DataSource getDefaultDataSource() {
		return defaultDataSource;
	}

	/**
	 * @Desc Setter method for property defaultDataSource
	 * @param defaultDataSource the defaultDataSource to set
	 */
	public void setDefaultDataSource(DataSource defaultDataSource) {
		this.defaultDataSource = defaultDataSource;
	}

	/**
	 * @Desc Getter method for property candidateDataSources
	 * @return the candidateDataSources
	 */
	public Map<String, DataSource> getCandidateDataSources() {
		// This returns the live internal map, so changes to it affect routing.
		return candidateDataSources;
	}

	/**
	 * @Desc Setter method for property candidateDataSources
	 * @param candidateDataSources the candidateDataSources to set
	 */
	public void setCandidateDataSources(Map<String, DataSource> candidateDataSources) {
		// Entries are copied into the internal map, so the caller's map is not kept, and later
		// changes to it are not seen.
		this.candidateDataSources.clear();
		this.candidateDataSources.putAll(candidateDataSources);
	}
	
	/**
	 * @Desc Getter method for property routingStrategies
	 * @return the routingStrategies
	 */
	public Map<String, RoutingStrategy> getRoutingStrategies() {
		return routingStrategies;
	}

	/**
	 * @Desc Setter method for property routingStrategies
	 * @param routingStrategies the routingStrategies to set
	 */
	public void setRoutingStrategies(Map<String, RoutingStrategy> routingStrategies) {
		// Entries are copied into the internal map. Passing an empty map brings back
		// default-data-source mode.
		this.routingStrategies.clear();
		this.routingStrategies.putAll(routingStrategies);
	}

	/**
	 * @Desc Getter method for property dataSourceDepository
	 * @return the dataSourceDepository
	 */
	public DataSourceDepository<String> getDataSourceDepository() {
		return dataSourceDepository;
	}

	/**
	 * @Desc Setter method for property dataSourceDepository
	 * @param dataSourceDepository the dataSourceDepository to set
	 */
	public void setDataSourceDepository(DataSourceDepository<String> dataSourceDepository) {
		this.dataSourceDepository = dataSourceDepository;
	}
}
