/*
 * Picks, for each request, one of several data sources and hands out its connections, so callers
 * see a single DataSource. Routing input comes from per-thread attributes in ThreadLocalMap: a
 * default-datasource marker forces the default source; otherwise a RoutingCondition's key becomes
 * a RoutingFactor. That factor is passed to the routing strategy, and the resulting integer
 * identity is looked up in the depository's map of DataSourceHolders. Each attribute is removed
 * when it decides the route, so it must be set again before the next lookup. Every DataSource
 * method except getParentLogger resolves the target this way.
 */
package com.meizu.datasource.v2;

import com.meizu.datasource.v2.constants.ThreadAttributeKey;
import com.meizu.datasource.v2.depository.DataSourceDepository;
import com.meizu.datasource.v2.router.RoutingCondition;
import com.meizu.datasource.v2.router.RoutingFactor;
import com.meizu.datasource.v2.router.RoutingResult;
import com.meizu.datasource.v2.router.RoutingStrategy;
import com.meizu.datasource.v2.support.DataSourceHolder;
import com.meizu.datasource.v2.util.ThreadLocalMap;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 
 * 功能描述:
 * 分库切换数据库源处理
 */
public class RoutingDataSource implements DataSource{
private static final Logger logger = Logger.getLogger(RoutingDataSource.class);
	
	/*** 默认数据源(未走分库/分表规则情况下)*/
	private DataSource defaultDataSource;
	
	/*** 所有路由策略*/
	private RoutingStrategy<RoutingResult<Integer>,RoutingFactor> routingStrategies; 
	
	/***所有数据源*/
	private DataSourceDepository<Integer> dataSourceDepository;
	
	/**
	 * <pre>
	 * 描述:获取数据源(根据路由配置获取数据源)
	 * 返回值:DataSourceHolder
	 * </pre>
	 */
	protected DataSourceHolder getTargetDataSource() throws SQLException{	
		if(logger.isDebugEnabled()){
			logger.debug("Begin search target data source.");
		}
		// Without a strategy or depository no routing is possible, so the default source is
		// returned with identity -1 and an empty database name, and the thread attributes are left
		// untouched.
		if(null == getRoutingStrategies() || null == getDataSourceDepository()){
			logger.warn("Miss routing strategy, use default data source.");
			return new DataSourceHolder(-1,defaultDataSource,"");
		}
		// A thread flagged with the default-datasource marker bypasses routing; the flag is
		// cleared here, so it applies to one lookup only.
		String defaultDs = ThreadLocalMap.get(ThreadAttributeKey.DEFAULT_DATASOURCE, String.class);
		if(RoutingCondition.DEFAULT_DATASOURCE_IDENTITY.equals(defaultDs)){
			logger.warn("Miss routing key, use default data source.");
			ThreadLocalMap.remove(ThreadAttributeKey.DEFAULT_DATASOURCE);
			return new DataSourceHolder(-1,defaultDataSource,"");
		}
		// The condition is consumed only when it carries a key; a condition with a null key stays
		// set and the call fails at the end.
		RoutingCondition rc = ThreadLocalMap.get(ThreadAttributeKey.ROUTEING_CONDITION,RoutingCondition.class);
		if(null != rc && null != rc.getRoutingKey()){
			ThreadLocalMap.remove(ThreadAttributeKey.ROUTEING_CONDITION);
			RoutingFactor factor = new RoutingFactor(rc.getRoutingKey());
			// The strategy maps the key to an integer identity; for example, a key routed to 2
			// selects the depository entry stored under 2. A null result or a missing entry raises
			// SQLException instead of falling back to the default source.
			RoutingResult<Integer> dataSourceKey = getRoutingStrategies().doRoute(factor);
			if(null == dataSourceKey){
				throw new SQLException("Miss data source identity");
			}
			if(logger.isDebugEnabled()){
				logger.debug(String.format("Capture data source identity[%d].", dataSourceKey.getDsIdentity()));
			}
			DataSourceHolder dsh = getDataSourceDepository().getDataSources().get(dataSourceKey.getDsIdentity());
			if(null == dsh){
				throw new SQLException(String.format("Miss data source by identity[%d]", dataSourceKey.getDsIdentity()));
			}
			return dsh;
		}
		// Reached when neither the marker nor a keyed condition is set; unlike missing
		// configuration, this case does not fall back to the default source.
		throw new SQLException("No routing key specified."); 
	}
	
	/**
	 * Shared by both getConnection overloads: a null username selects the target's no-argument
	 * getConnection, otherwise username and password are passed on. Returns null when the holder
	 * has no DataSource.
	 */
	protected Connection getInnerConnection(String username,String password)throws SQLException{
		DataSourceHolder dsh = getTargetDataSource();
		DataSource ds = dsh.getDataSource();
		if(null != ds){
			Connection conn = null != username ? ds.getConnection(username, password) : ds.getConnection();
			// When the holder requires it, the catalog is switched to its database name. An empty
			// name fails, and the connection is then closed.
			try{
				if(dsh.isNeedUseDB()){
					if(StringUtils.isEmpty(dsh.getDbName())){
						throw new SQLException("No database name specified");
					}else{
						conn.setCatalog(dsh.getDbName());
					}
				}
			}catch(SQLException e){
				conn.close();
				throw e;
			}
			return conn;
		}
		return null;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return getInnerConnection(null,null);
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		return getInnerConnection(username,password);
	}

	/**
	 * This and the other property and wrapper methods go through getTargetDataSource, so they need
	 * the same thread routing state as getConnection and consume it; with routing configured and
	 * no key set they throw.
	 */
	@Override
	public PrintWriter getLogWriter() throws SQLException {
		DataSource ds = getTargetDataSource().getDataSource();
		if(null != ds){
			return ds.getLogWriter();
		}
		return null;
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		DataSource ds = getTargetDataSource().getDataSource();
		if(null != ds){
			ds.setLogWriter(out);
		}
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		DataSource ds = getTargetDataSource().getDataSource();
		if(null != ds){
			ds.setLoginTimeout(seconds);
		}
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		DataSource ds = getTargetDataSource().getDataSource();
		if(null != ds){
			return ds.getLoginTimeout();
		}
		// 0 is returned only when the routed holder carries no DataSource.
		return 0;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		DataSource ds = getTargetDataSource().getDataSource();
		if(null != ds){
			return ds.unwrap(iface);
		}else{
			return null;
		}
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		DataSource ds = getTargetDataSource().getDataSource();
		if(null != ds){
			return ds.isWrapperFor(iface);
		}
		return false;
	}

	public DataSource getDefaultDataSource() {
		return defaultDataSource;
	}

	public void setDefaultDataSource(DataSource defaultDataSource) {
		this.defaultDataSource = defaultDataSource;
	}

	public RoutingStrategy<RoutingResult<Integer>, RoutingFactor> getRoutingStrategies() {
		return routingStrategies;
	}

	/**
	 * Leaving this or the depository unset makes every lookup return the default source.
	 */
	public void setRoutingStrategies(
			RoutingStrategy<RoutingResult<Integer>, RoutingFactor> routingStrategies) {
		this.routingStrategies = routingStrategies;
	}

	public DataSourceDepository<Integer> getDataSourceDepository() {
		return dataSourceDepository;
	}

	public void setDataSourceDepository(
			DataSourceDepository<Integer> dataSourceDepository) {
		this.dataSourceDepository = dataSourceDepository;
	}

	/**
	 * Always throws, regardless of which source would be routed to.
	 */
	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
