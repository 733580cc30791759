/*
 * Reads routing metadata from a configuration database: servers selected by environment, the
 * databases on them, and the shard expressions of each expression group, plus paged shard user and
 * shard device rows. Spring triggers the main load once through afterPropertiesSet. After that,
 * getRouterDatabases and getShardExpressions return read-only maps that a strategy reads on each
 * cache miss. Each query opens its own connection, from the DataSource if set and otherwise from
 * DriverManager. Failures are logged rather than thrown, leaving the previous maps or empty
 * results.
 */
package com.meizu.datasource.v2.support;

import com.meizu.datasource.v2.constants.ExpressionGroup;
import com.meizu.datasource.v2.constants.RoutingResouceSQL;
import com.meizu.datasource.v2.model.Database;
import com.meizu.datasource.v2.model.Server;
import com.meizu.datasource.v2.model.ShardDevice;
import com.meizu.datasource.v2.model.ShardExpression;
import com.meizu.datasource.v2.model.ShardUser;
import com.meizu.yard.spring.Env;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * 路由资源加载器
 * 
 */
public class RoutingResourceLoader implements InitializingBean {

	private final static Logger logger = Logger.getLogger(RoutingResourceLoader.class);
	
	/**
	 * Start empty and read-only; a successful load swaps in a whole new map rather than editing
	 * this one.
	 */
	private Map<Integer,Database> routerDatabases = Collections.unmodifiableMap(new HashMap<Integer,Database>(0));
	private Map<Integer,List<ShardExpression>> shardExpressions = Collections.unmodifiableMap(new HashMap<Integer,List<ShardExpression>>(0));
	private String dbUrl,dbUsername,dbPassword;
	private DataSource dataSource;
	private String env;
	
	static{
		try {
			// Registers the MySQL JDBC driver for the DriverManager path; a failure here is only
			// logged.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (Exception ex) {
			logger.error("Load db driver class error.",ex);
		}
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// env must be read before loading, because loadServer binds it as the query parameter.
		env=Env.getEnvironmental();
		loadRouterResource();
	}

	/**
	 * 获取SHARD_USER总数
	 * @return
	 */
	public int getShardUserCount(){
		// Stays 0 when the query fails or returns no row.
		int count=0;
		Connection conn=null;
		ResultSet rs=null;
		PreparedStatement stmt=null;
		try {
			conn=getConnection();
			stmt=conn.prepareStatement(RoutingResouceSQL.SEL_SHARD_USER_COUNT.getValue());
			rs=stmt.executeQuery();
			if(rs.next()) {
				count=rs.getInt(1);
			}
		} catch (Throwable ex) {
			logger.error("Load shard user count error.",ex);
		}finally{
			close(conn,stmt,rs);
		}
		return count;
	}
	
	/**
	 * SHARD_USER分页查询
	 * @param start 开始位置
	 * @param limit 分页
	 * @return
	 */
	public List<ShardUser> loadShardUser(int start,int limit){
		// On a failure mid-read, the rows read so far are still returned.
		List<ShardUser> shardUsers=new ArrayList<ShardUser>();
		Connection conn=null;
		ResultSet rs=null;
		PreparedStatement stmt=null;
		try {
			conn=getConnection();
			stmt=conn.prepareStatement(RoutingResouceSQL.SEL_SHARD_USER.getValue());
			// start and limit fill the first two placeholders of the paged query.
			stmt.setInt(1, start);
			stmt.setInt(2, limit);
			rs=stmt.executeQuery();
			while(rs.next()){
				ShardUser su=new ShardUser();
				// Column values map straight onto a ShardUser, with FSTATUS read as a byte.
				su.setUserId(rs.getInt("FUSERID"));
				su.setDatabaseId(rs.getInt("FDATABASEID"));
				su.setStatus(rs.getByte("FSTATUS"));
				shardUsers.add(su);
			}
		} catch (Throwable ex) {
			logger.error("Load shard user error.",ex);
		}finally{
			close(conn,stmt,rs);
		}
		return shardUsers;
	}
	
	/**
	 * 获取SHARD_DEVICE总数
	 * @return
	 */
	public int getShardDeviceCount(){
		int count=0;
		Connection conn=null;
		ResultSet rs=null;
		PreparedStatement stmt=null;
		try {
			conn=getConnection();
			stmt=conn.prepareStatement(RoutingResouceSQL.SEL_SHARD_DEVICE_COUNT.getValue());
			rs=stmt.executeQuery();
			if(rs.next()) {
				count=rs.getInt(1);
			}
		} catch (Throwable ex) {
			logger.error("Load shard device count error.",ex);
		}finally{
			close(conn,stmt,rs);
		}
		return count;
	}
	
	/**
	 * SHARD_DEVICE分页查询
	 * @param start 开始位置
	 * @param limit 分页
	 * @return
	 */
	public List<ShardDevice> loadShardDevice(int start,int limit){
		List<ShardDevice> shardDevices=new ArrayList<ShardDevice>();
		Connection conn=null;
		ResultSet rs=null;
		PreparedStatement stmt=null;
		try {
			conn=getConnection();
			stmt=conn.prepareStatement(RoutingResouceSQL.SEL_SHARD_DEVICE.getValue());
			stmt.setInt(1, start);
			stmt.setInt(2, limit);
			rs=stmt.executeQuery();
			while(rs.next()){
				ShardDevice sd=new ShardDevice();
				sd.setDevice(rs.getString("FDEVICE"));
				sd.setDatabaseId(rs.getInt("FDATABASEID"));
				sd.setStatus(rs.getByte("FSTATUS"));
				shardDevices.add(sd);
			}
		} catch (Throwable ex) {
			logger.error("Load shard device error.",ex);
		}finally{
			close(conn,stmt,rs);
		}
		return shardDevices;
	}
	
	/**
	 * A configured DataSource takes precedence; the URL and credentials are used only when it is
	 * null.
	 */
	private Connection getConnection()throws SQLException{
		Connection conn=null;
		if(null == dataSource){
			conn=DriverManager.getConnection(dbUrl, dbUsername, dbPassword);
		}else{
			conn=dataSource.getConnection();
		}
		return conn;
	}
	
	/**
	 * Both loads share one connection, databases first; an error in the first skips the
	 * expressions, and the old maps remain.
	 */
	private void loadRouterResource(){
		Connection conn=null;
		try {
			conn=getConnection();
			loadDatabase(conn);
			loadShardExpression(conn);
		}catch (Throwable ex) {
			logger.error("Load router resource error.",ex);
		}finally{
			close(conn,null,null);
		}
	}
	
	/**
	 * Returns servers selected with env as the query parameter, keyed by FID; a repeated id keeps
	 * the last row.
	 */
	private Map<Integer,Server> loadServer(Connection conn)throws SQLException{
		Map<Integer,Server> routerServers=new HashMap<Integer,Server>();
		ResultSet rs=null;
		PreparedStatement stmt=null;
		try {
			stmt=conn.prepareStatement(RoutingResouceSQL.SEL_ROUTER_ENVIRONMENT.getValue());
			stmt.setString(1, env);
			rs=stmt.executeQuery();
			while(rs.next()){
				Server s=new Server();
				s.setId(rs.getInt("FID"));
				s.setName(rs.getString("FNAME"));
				s.setProperties(rs.getString("FPROPERTIES"));
				routerServers.put(s.getId(), s);
			}
			logger.warn(String.format("Load server successful, total %d", routerServers.size()));
		}finally{
			close(null,stmt,rs);
		}
		return routerServers;
	}
	
	private void loadDatabase(Connection conn)throws SQLException{
		Map<Integer,Database> routerDatabases=new HashMap<Integer,Database>();
		Map<Integer,Server> routerServers=loadServer(conn);
		// With no servers loaded, the database map is left as it was.
		if(!routerServers.isEmpty()){
			ResultSet rs=null;
			PreparedStatement stmt=null;
			try {
				stmt=conn.prepareStatement(RoutingResouceSQL.SEL_ROUTER_DATABASE.getValue());
				rs=stmt.executeQuery();
				while(rs.next()){
					Database d=new Database();
					d.setId(rs.getInt("FID"));
					d.setName(rs.getString("FNAME"));
					// Databases whose FSERVERID is not among the servers loaded for env are
					// skipped.
					Server s=routerServers.get(rs.getInt("FSERVERID"));
					if(null == s) continue;
					d.setServer(s);
					d.setNeedUseDB(rs.getBoolean("FNEED_USEDB"));
					routerDatabases.put(d.getId(), d);
				}
				logger.warn(String.format("Load database successful, total %d", routerDatabases.size()));
			}finally{
				close(null,stmt,rs);
			}
			// Locks the old map object and replaces the field with a read-only wrapper of the new
			// one.
			synchronized(this.routerDatabases){
				this.routerDatabases=Collections.unmodifiableMap(routerDatabases);
			}
		}
	}
	
	private void loadShardExpression(Connection conn)throws SQLException{
		Map<Integer,List<ShardExpression>> shardExpressions=new HashMap<Integer,List<ShardExpression>>();
		ResultSet rs=null;
		PreparedStatement stmt=null;
		// Runs one query per ExpressionGroup value, so each group gets an entry, possibly an empty
		// list. A SQL error stops the loop, and the old map is kept.
		for(ExpressionGroup exp : ExpressionGroup.values()){
			try {
				List<ShardExpression> ses=new ArrayList<ShardExpression>();
				// stmt and rs are reused across iterations and closed in finally each time.
				stmt=conn.prepareStatement(RoutingResouceSQL.SEL_SHARD_EXPRESSION.getValue());
				stmt.setInt(1, exp.getValue());
				rs=stmt.executeQuery();
				while(rs.next()){
					ShardExpression se=new ShardExpression();
					se.setExpression(rs.getString("FEXPRESSION"));
					se.setDatabaseId(rs.getInt("FDATABASEID"));
					se.setCategory(rs.getInt("FCATEGORY"));
					se.setStatus(rs.getByte("FSTATUS"));
					ses.add(se);
				}
				shardExpressions.put(exp.getValue(), ses);
				logger.warn(String.format("Load shard expression successful, group %d, total %d",
						exp.getValue(),ses.size()));
			}finally{
				close(null,stmt,rs);
			}
		}
		synchronized(this.shardExpressions){
			this.shardExpressions=Collections.unmodifiableMap(shardExpressions);
		}
	}
	
	/**
	 * Closes the result set, the statement, then the connection, each in its own try so one
	 * failure does not leave the rest open; null arguments are skipped.
	 */
	private void close(Connection conn, Statement statement, ResultSet resultSet){
		try{
			if(null != resultSet){ resultSet.close(); }
		}catch(Exception ex){
			logger.error("Close resultset while error.",ex);
		}
		try{
			if(null != statement){ statement.close(); }
		}catch(Exception ex){
			logger.error("Close statement while error.",ex);
		}
		try{
			if(null != conn){ conn.close(); }
		}catch(Exception ex){
			logger.error("Close connection while error.",ex);
		}
	}

	/**
	 * Returns the current read-only map; a later load replaces the field but does not change a map
	 * already returned.
	 */
	public Map<Integer, Database> getRouterDatabases() {
		return routerDatabases;
	}

	public Map<Integer, List<ShardExpression>> getShardExpressions() {
		return shardExpressions;
	}

	public String getDbUrl() {
		return dbUrl;
	}
	
	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	public String getDbUsername() {
		return dbUsername;
	}

	public void setDbUsername(String dbUsername) {
		this.dbUsername = dbUsername;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * When set, all queries use this instead of dbUrl, dbUsername and dbPassword.
	 */
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
}
