/*
 * Implements a JDBC DataSource that keeps separate read and write groups of underlying pools. Each
 * group is wrapped in a HashModDistributeStrategy, which is given the SQL text when picking a pool
 * and is set up with a liveness-check interval and timeout. Setters store comma-separated host
 * lists, which are expanded into one URL per host. The first getConnection call then builds every
 * pool by reflection, reusing a write pool for any read URL that matches. When a backup write URL
 * is set, a YardConfigManager listener swaps the active and backup write groups as a switch key
 * turns on or off.
 */
package com.meizu.jdbc;

import com.meizu.yard.client.AbstractConfigKVListener;
import com.meizu.yard.client.ConfigListener;
import com.meizu.yard.client.YardConfigManager;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * <p>MIS对java原生的{@link DataSource}的封装,在原生功能基础上,封装了一些读写池化,自动探活以及负载均衡等特性<p>
 */
public abstract class MDataSource implements DataSource{
	private static final Logger logger = Logger.getLogger(MDataSource.class);
	private static final String DRUID_LOADBALANCE_URL_PREFIX = "jdbc:wrap-jdbc";
	private static final String MYSQL_LOADBALANCE_URL_PREFIX = "jdbc:mysql://";
	private static final String SQL_SERVER_LOADBALANCE_URL_PREFIX = "jdbc:jtds:sqlserver://";
	/**读数据源*/
	private LoadBalanceStrategy readDataSource;
	/**写数据源;当备份写数据源切换的时候,此处的引用将会发生变化*/
	private volatile LoadBalanceStrategy writeDataSource;
	/**写备份数据源;当此处的引用为null时,表明未启用写备份功能*/
	private volatile LoadBalanceStrategy writeBackupDataSource;
	private PrintWriter logWriter;
	private int loginTimeout;
	/**读连接URL*/
	private String[] readJdbcUrl;
	/**写连接URL*/
	private String[] writeJdbcUrl;
	/**备份写连接URL*/
	private String[] writeBackupJdbcUrl;
	private String yardConfigUrl;
	
	public String getYardConfigUrl() {
		return yardConfigUrl;
	}

	/*
	 * format: http://{host}/conf/{serviceName}/{module}/{version}
	 */
	private String[] parseYardConfigUrl(String url) {
		// Group 1 (host) and group 2 (the segment before the service name) are dropped, and groups
		// 3 to 5 become the three arguments passed to YardConfigManager.create. One trailing slash
		// is allowed, but any further segment makes matches fail and the method throw.
		Matcher m = Pattern.compile("http:\\/\\/([^\\/]+)\\/([^\\/]+)\\/([^\\/]+)\\/([^\\/]+)\\/([^\\/]+)/?").matcher(url);
		
		String[] parsed = null;
		if (m.matches()) {
			parsed = new String[3];
			parsed[0] = m.group(3);
			parsed[1] = m.group(4);
			parsed[2] = m.group(5);
			return parsed;
		}
		throw new IllegalArgumentException("YardConfigUrl should be formatted as "
				+ "http://config.example/conf/{serviceName}/{module}/{version}");
	}

	/**两次连接存活性探测的间隔*/
	private int checkAliveInterval = 30000;
	/**连接存活性探测的超时*/
	private int connectionCheckTimeout = 5000;
	/**传递给底层DataSource的一些属性*/
	private Map<String, Object> properties = new HashMap<String, Object>();
	
	/**
	 * Set only after every pool and the listener are built, so a failed initialisation leaves it
	 * false and the next getConnection retries the whole build.
	 */
	private volatile boolean inited = false;
	
	/**
	 * <p>从此DataSource中获取一个连接</p>
	 */
	@Override
	public Connection getConnection() throws SQLException {
		// Builds the pools on the first call; the read and write strategies used by
		// getReadConnection and getWriteConnection stay null until this has run.
		initAllDataSources();
		
		return new MConnection(this);
	}

	@Override
	public Connection getConnection(String username, String password)
			throws SQLException {
		initAllDataSources();
		
		return new MConnection(this, username, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return this.logWriter;
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return this.loginTimeout;
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		this.logWriter = out;
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		this.loginTimeout = seconds;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}
	
	/**
	 * <p>查询时调用</p>
	 */
	protected Connection getReadConnection() throws SQLException {
		return getReadConnection(null, null, null);
	}
	
	protected Connection getReadConnection(String username, String password, String sql) throws SQLException {
		// Passes sql, which is null when called from the no-argument overload, to the strategy's
		// pickDataSource.
		DataSource ds  = readDataSource.pickDataSource(sql);
		prepareDataSource(ds);
		
		// A null username selects the no-argument getConnection, and password is then ignored.
		if (username == null) {
			return ds.getConnection();
		} else {
			return ds.getConnection(username, password);
		}
	}
	
	/**
	 * 由子类重载此方法以提供不同的底层实现
	 */
	protected abstract String getDataSourceClass();
	
	protected abstract String getConnectionTestClass();
	
	/**
	 * 由子类重载此方法以提供不同的底层实现
	 */
	protected abstract String getJdbcUrlPropertyName();
	
	/**
	 * <p>完成连接的初始化工作</p>
	 * @throws SQLException
	 */
	private synchronized void initAllDataSources() throws SQLException {
		if (inited) {
			return;
		}
		
		try {
			// One tester instance, created by reflection from the subclass's class name, is shared
			// by every strategy built here.
			String clazz = this.getConnectionTestClass();
			ConnectionPing tester = (ConnectionPing) Class.forName(clazz).newInstance();
			
			// Writes are built first so that the read build can reuse the same DataSource object
			// for an identical URL string instead of opening a second pool to that server.
			Map<String, DataSource> writes = initDataSource(this.writeJdbcUrl, "write pool", null);
			Map<String, DataSource> reads = initDataSource(this.readJdbcUrl, "read pool", writes);
			HashModDistributeStrategy rd = new HashModDistributeStrategy(reads, tester, "Read DataSource");
			rd.setCheckAliveInterval(checkAliveInterval);
			rd.setConnectionCheckTimeout(connectionCheckTimeout);
			this.readDataSource = rd;
			
			HashModDistributeStrategy wd = new HashModDistributeStrategy(writes, tester, "Write DataSource");
			wd.setCheckAliveInterval(checkAliveInterval);
			wd.setConnectionCheckTimeout(connectionCheckTimeout);
			this.writeDataSource = wd;
			
			// 初始化writeBackupDataSource
			if (this.writeBackupJdbcUrl != null) {
				// Backup pools get no sharing map, so a backup URL equal to a primary URL still
				// gets its own instance.
				Map<String, DataSource> backupWrites = initDataSource(this.writeBackupJdbcUrl, "write pool", null);
				HashModDistributeStrategy wdBackup = new HashModDistributeStrategy(backupWrites, tester, "Write backup DataSource");
				wdBackup.setCheckAliveInterval(checkAliveInterval);
				wdBackup.setConnectionCheckTimeout(connectionCheckTimeout);
				this.writeBackupDataSource = wdBackup;
				
				// yardConfigUrl must be set whenever a backup URL is; a malformed value throws
				// here and reaches the caller wrapped in a RuntimeException.
				String[] parsedArgs = parseYardConfigUrl(yardConfigUrl);
				YardConfigManager.create(parsedArgs[0], parsedArgs[1], parsedArgs[2], new ConfigListener[]{new AbstractConfigKVListener() {
					
					@Override
					public void receiveConfigKV(Properties properties) {
						// Values are compared case-insensitively; anything other than on or off,
						// including a missing key, is only logged at debug level.
						String backup_switch = properties.getProperty(writeBackupSwitchKey);
						if ("on".equalsIgnoreCase(backup_switch)) {
							writeBackupOn();
						} else if ("off".equalsIgnoreCase(backup_switch)) {
							writeBackupOff();
						} else {
							if (logger.isDebugEnabled()) {
								logger.debug("不能识别的开关值," + writeBackupSwitchKey + ":" + backup_switch);
							}
						}
						
					}
				}});
			}
			
			inited = true;
		} catch (SQLException e) {
			// SQLExceptions pass through unchanged, while reflection and other checked failures
			// are wrapped in RuntimeException.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * Records whether the two write references are currently swapped, so a repeated on or off
	 * notification does not swap them back.
	 */
	private boolean backupOn = false;
	
	private void writeBackupOn() {
		if (!this.backupOn) {
			// 切换写数据源与写备份数据源
			LoadBalanceStrategy tmp = this.writeDataSource;
			// After a swap, writeBackupDataSource holds the former primary group, so close still
			// reaches both groups.
			this.writeDataSource = this.writeBackupDataSource;
			this.writeBackupDataSource = tmp;
			this.backupOn = true;
			
			logger.warn("Write datasource for backup was ON!");
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("监听到备份开关值为ON,但当前状态为ON,因此忽略!");
			}
		}
	}
	
	private void writeBackupOff() {
		if (this.backupOn) {
			// 切换写数据源与写备份数据源
			LoadBalanceStrategy tmp = this.writeDataSource;
			this.writeDataSource = this.writeBackupDataSource;
			this.writeBackupDataSource = tmp;
			this.backupOn = false;
			
			logger.warn("Write datasource for backup was OFF!");
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("监听到备份开关值为OFF,但当前状态为OFF,因此忽略!");
			}
		}
	}
	
	/**
	 * Returns a map from each URL to its pool; a URL listed twice in urls ends up as a single
	 * entry.
	 */
	private Map<String, DataSource> initDataSource(String[] urls, String description, Map<String, DataSource> sharedDs) throws SQLException, Exception {
		String dataSourceClass = this.getDataSourceClass();
		Class<?> clazz = Class.forName(dataSourceClass);
		BeanInfo beanInfo = Introspector.getBeanInfo(clazz);
		PropertyDescriptor[] pds = beanInfo.getPropertyDescriptors();
		Map<String, DataSource> ds = new HashMap<String, DataSource>(3);
		for (int i = 0; i < urls.length; i++) {
			String url = urls[i];
			if (sharedDs != null && sharedDs.containsKey(url)) {
				ds.put(url, sharedDs.get(url));
				continue;
			}
			DataSource myds = (DataSource)clazz.newInstance();
			for (PropertyDescriptor pd : pds) {
				// The URL property receives the URL and nothing else, even if properties holds a
				// value under that name.
				if (this.getJdbcUrlPropertyName().equals(pd.getName())) {
					pd.getWriteMethod().invoke(myds, url);
				} else {
					// The description property is set first and then overwritten if properties
					// also has a description entry; properties with no entry keep the class
					// defaults.
					if ("description".equals(pd.getName())) {
						pd.getWriteMethod().invoke(myds, description);
					}
					// Values are passed as stored, so each must already match the setter's
					// parameter type or invoke throws.
					Object param = properties.get(pd.getName());
					if (param != null) {
						pd.getWriteMethod().invoke(myds, param);
					}
				}
			}
			ds.put(url, myds);
		}
		
		return ds;
	}
	
	/**
	 * <p>写操作时获取连接</p>
	 */
	protected Connection getWriteConnection(String username, String password, String sql) throws SQLException {
		// Uses whichever group writeDataSource points to at this moment, since the backup listener
		// may swap it at any time.
		DataSource ds = writeDataSource.pickDataSource(sql);
		prepareDataSource(ds);
		
		if (username == null) {
			return ds.getConnection();
		} else {
			return ds.getConnection(username, password);
		}
	}

	/**
	 * Runs on every read or write connection request, pushing the current logWriter and
	 * loginTimeout onto the chosen pool.
	 */
	private void prepareDataSource(DataSource ds) throws SQLException {
		if (logWriter != null) {
			ds.setLogWriter(logWriter);
		}
		// Zero is treated as unset, so the underlying pool keeps its own login timeout.
		if (loginTimeout != 0) {
			ds.setLoginTimeout(loginTimeout);
		}
	}
	
	public void setReadJdbcUrl(String readJdbcUrl) {
		this.readJdbcUrl = parseUrl(readJdbcUrl);
	}

	public void setWriteJdbcUrl(String writeJdbcUrl) {
		this.writeJdbcUrl = parseUrl(writeJdbcUrl);
	}
	
	public void setWriteBackupJdbcUrl(String writeBackupJdbcUrl) {
		// Null turns the backup feature off; an empty string is rejected rather than treated as
		// off.
		if (writeBackupJdbcUrl != null && writeBackupJdbcUrl.length() == 0) {
			throw new IllegalArgumentException("writeBackupJdbcUrl could not be empty String.");
		}
		this.writeBackupJdbcUrl = writeBackupJdbcUrl == null ? null : parseUrl(writeBackupJdbcUrl);
	}
	
	private static String[] parseUrl(String url) {
		if (url.substring(0, DRUID_LOADBALANCE_URL_PREFIX.length()).equalsIgnoreCase(DRUID_LOADBALANCE_URL_PREFIX)) {
			int index = url.lastIndexOf("jdbc:");
			String prefix = url.substring(0, index);
			String[] urls = splitHosts(url.substring(index));
			if (urls != null && urls.length > 0) {
				for (int i = 0; i < urls.length; i++) {
					urls[i] = prefix + urls[i];
				}
			}
			return urls;
		} else {
			return splitHosts(url);
		}
	}
	
	/**
	 * <p>对jdbc url进行拆分</p>
	 */
	private static String[] splitHosts(String url) {
		// type 1 is MySQL and type 2 is jTDS SQL Server; any other scheme returns null.
		int type = 0;
		if (url.substring(0, MYSQL_LOADBALANCE_URL_PREFIX.length()).equalsIgnoreCase(MYSQL_LOADBALANCE_URL_PREFIX)) {
			type = 1;
		} else if (url.substring(0, SQL_SERVER_LOADBALANCE_URL_PREFIX.length()).equalsIgnoreCase(SQL_SERVER_LOADBALANCE_URL_PREFIX)) {
			type = 2;
		} else {
			return null;
		}

		int beginningOfSlashes = url.indexOf("//");
		url = url.substring(beginningOfSlashes + 2);
		int slashColon = -1;
		if (type == 1) {
			// mysql
			slashColon = url.indexOf('/');
		} else {
			// For SQL Server the host list ends at the first slash or semicolon.
			slashColon = StringUtils.indexOfAny(url, "/;");
		}
		if (slashColon < 0) {
			slashColon = url.length();
		}
		// The tail starts at the first '/' for MySQL or the first '/' or ';' for SQL Server, and
		// is empty when there is none. It is appended unchanged to every expanded host.
		String urlTail = url.substring(slashColon);
		String host_string = url.substring(0, slashColon);
		String[] hosts = host_string.split("\\,");
		String[] urls = new String[hosts.length];
		// Defaults to 3306 for MySQL and 1433 for SQL Server.
		String defaultPort = String.valueOf(type == 1? 3306:1433);
		for (int i = hosts.length - 1; i >= 0; i --) {
			String host = hosts[i];
			int colonIdx  = host.indexOf(':');
			if (colonIdx < 0) {
				host += (":" + defaultPort);
			} else {
				defaultPort = host.substring(colonIdx + 1);
			}
			// The scheme is rebuilt from the constant, so its letter case becomes the constant's
			// even though the match was case-insensitive.
			urls[i] = (type == 1? MYSQL_LOADBALANCE_URL_PREFIX : SQL_SERVER_LOADBALANCE_URL_PREFIX) + host + urlTail;
		}
		
		return urls;
	}
	
	
	/**
	 * Stores a value that initAllDataSources applies by bean property name to each pool it builds;
	 * a later call with the same name replaces the earlier value.
	 */
	protected void setProperty(String name, Object property) {
		properties.put(name, property);
	}
	
	public void setProperties(Map<String, Object> properties) {
		if (null != properties && !properties.isEmpty()) {
			// Merges into the existing map, so entries set through setProperty stay unless the
			// same key is given.
			this.properties.putAll(properties);
		}
	}
	
	/**
	 * <p>设置连接健康检测的间隔时间</p>
	 * @param checkAliveInterval
	 */
	public void setCheckAliveInterval(int checkAliveInterval) {
		// Read only when the strategies are built, so changes after the first getConnection do not
		// reach them.
		this.checkAliveInterval = checkAliveInterval;
	}
	
	public int getCheckAliveInterval() {
		return checkAliveInterval;
	}

	/**
	 * 设置连接健康检测超时
	 */
	public void setConnectionCheckTimeout(int connectionCheckTimeout) {
		// Like the interval, this is copied into each strategy only at initialisation.
		this.connectionCheckTimeout = connectionCheckTimeout;
	}
	
	public int getConnectionCheckTimeout() {
		return connectionCheckTimeout;
	}
	
	/**
	 * 此DataSource不可用之后,释放资源操作
	 */
	public void close() {
		// Each check is needed because the strategies exist only after initialisation, and the
		// backup group only when a backup URL was set.
		if (readDataSource != null) {
			readDataSource.close();
		}
		if (writeDataSource != null) {
			writeDataSource.close();
		}
		if (writeBackupDataSource != null) {
			writeBackupDataSource.close();
		}
	}

	/**
	 * The listener reads this key from each configuration update.
	 */
	private String writeBackupSwitchKey = "write_backup_switch";
	
	public void setWriteBackupSwitchKey(String writeBackupSwitchKey) {
		this.writeBackupSwitchKey = writeBackupSwitchKey;
	}

	public void setYardConfigUrl(String yardConfigUrl) {
		this.yardConfigUrl = yardConfigUrl;
	}
}
