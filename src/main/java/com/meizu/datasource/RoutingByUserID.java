package com.meizu.datasource;

import com.opensymphony.oscache.base.Cache;
import com.opensymphony.oscache.base.NeedsRefreshException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Data source routing strategy by user id and round-robin way.
 */
public class RoutingByUserID implements RoutingStrategy {

	private static final Logger logger = Logger.getLogger(RoutingByUserID.class);
	// Jdbc driver class name.
	private static final String DRIVER_CLASS_NAME = "com.mysql.jdbc.Driver";
	// Sql string to search the routing key -> data source name map
	private static final String SQL_QUERY_DS_NAME = "select FSERVER_NAME from %s where FUSERID=? and FSERVICE=?";
	// Sql string to add routing key -> data source name map
	private static final String SQL_ADD_DS_NAME = "insert into %s(FUSERID, FSERVICE, FSERVER_NAME)values(?,?,?)";
	// Database access related
	private final String sqlQueryDsName;
	private final String sqlAddDsName;
	private final Cache dsNameCache;
	private String dbUsername = null;
	private String dbPassword = null;
	private String dbUrl = null;
	// Global database access data source
	private DataSource dataSource = null;
	// Data source name operation lock, prevent the reset db and cache are mutex
	private Object dsNameOpLock = new Object();
	// Round-robin controlling
	private String candidateDsNames = null; // 用于设置候选DataSource名称以及对应的权重参数
	private List<String> dsNames = new ArrayList<>(); // 候选DataSource名称，由候选DataSource名称和对应的权重参数计算得到
	private List<Integer> dsWeights = new ArrayList<>(); // 候选DataSource对应的权重，由候选DataSource名称和对应的权重参数计算得到
	private int lastDsIdx = -1; // 最后从服务器列表中选择服务器的下标
	private int currWeight = 0; // 当前服务器的权重，由多个servers中的最大权重值和最小权重值以及最大公约数计算得到
	private int weightMax = 0; // 服务器列表中最大的服务权重值
	private int weightGcd = 0; // 服务器列表中所有服务权重值配置数据的最大公约数
	private String serviceName = "FLYME_SYNC";
	
	static {
		try {
			Class.forName(DRIVER_CLASS_NAME);
		} catch (Exception e) {
			logger.error("Load db driver class error.", e);
		}
	}
	
	/**
	 * Construction.
	 */
	public RoutingByUserID() {
		this(100000, "T_SYNC_SHARDING");
	}
	
	/**
	 * Construction.
	 * @param cacheCapacity Capacity of cache store mapping of user id and data source.
	 * @param shardingTableName Sharding table name in database.
	 */
	public RoutingByUserID(int cacheCapacity, String shardingTableName) {
		if (0 > cacheCapacity || StringUtils.isEmpty(shardingTableName)) {
			throw new RuntimeException("Miss cacheCapacity or shardingTableName parameter");
		}
		this.sqlQueryDsName = String.format(SQL_QUERY_DS_NAME, shardingTableName);
		this.sqlAddDsName = String.format(SQL_ADD_DS_NAME, shardingTableName);
		this.dsNameCache = new Cache(true, false, false, false, null, cacheCapacity);
	}
	
	@Override
	public String doRoute(String routingKey) {
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Begin search data source name by userID[%s].", routingKey));
		}
		// Null, "null" and "0" (trimmed, any case) are rejected with a null result. Other keys are
		// used untrimmed, both as the cache key and in SQL.
		if (null == routingKey || "null".equalsIgnoreCase(routingKey.trim()) || "0".equalsIgnoreCase(routingKey.trim())) {
			logger.error(String.format("Invalid routing key[%s] found when search data source name.", routingKey));
			return null;
		}
		Connection conn = null;
		// The lock covers the cache check, DB lookup, insert and round-robin state. Two calls for
		// the same key in this instance cannot both insert a mapping, but all lookups here run one
		// at a time.
		try {
			// Multi-thread lock
			synchronized (this.dsNameOpLock) {
				/*
				 * Check cache first, check DB if NO cache item be found.
				 */
				String cachedDSName = null;
				try {
					// A refresh period of -1 means a cached entry never expires. A miss throws
					// NeedsRefreshException, and cancelUpdate must follow it to release the
					// per-key update lock other threads would wait on.
					cachedDSName = (String) this.dsNameCache.getFromCache(routingKey, -1);
				} catch (NeedsRefreshException ex) {
					this.dsNameCache.cancelUpdate(routingKey);
				}
				// 从缓存中获取到数据源名称
				if (null != cachedDSName) {
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Search data source name[%s] by userID[%s] from cache successful.", cachedDSName, routingKey));
					}
					return cachedDSName;
				}
				// 缓存中无缓存值，检查数据库
				conn = this.getConnection();
				// Init data source weight parameters on first call.
				if (0 == this.dsNames.size()) {
					// The candidate list is parsed only on the first DB lookup, so later changes
					// to candidateDsNames have no effect. An empty list makes every uncached
					// lookup return null.
					if (StringUtils.isEmpty(this.candidateDsNames)) {
						logger.error(String.format("No candidate data source found when search data source name by userID[%s].", routingKey));
						return null;
					}
					// e.g. order(32):2,shopping:4,user(512):1
					String[] dsNamePair = this.candidateDsNames.split("\\,");
					String[] items = null;
					for (String pair : dsNamePair) {
						// Each comma-separated item is name or name:weight.
						// "order(32):2,shopping:4,user(512):1" gives names order(32), shopping,
						// user(512) and weights 2, 4, 1. A missing weight becomes 0, and that name
						// is never chosen for new users. A non-numeric weight throws and this call
						// returns null.
						items = pair.split("\\:");
						this.dsNames.add(items[0]);
						if (1 == items.length) {
							this.dsWeights.add(0); // 该DataSource的权重未配置，默认权重为0，默认不累加到候选权重中
						} else {
							this.dsWeights.add(Integer.valueOf(items[1]));
						}
					}
					List<Integer> weights = new ArrayList<>();
					weights.addAll(this.dsWeights);
					Collections.sort(weights); // 升序排序
					// Weights 2, 4, 1 give gcd 1 and max 4.
					this.weightGcd = this.getWeightsGcd(weights);
					this.weightMax = weights.get(weights.size() - 1); // 最大权重，权重值可能为0
					if (logger.isInfoEnabled()) {
						logger.info(String.format("Parse candidate data sources name[%s] successful.", this.candidateDsNames));
					}
				}
				String dsName = this.getDSName(routingKey, conn);
				if (null == dsName) { // DB查询DS map数据为空，则生成新的routing key mapping
					// With no stored mapping, a name is chosen by weighted round-robin and
					// inserted. From then on the DB row decides the user's data source.
					dsName = this.saveDSName(routingKey, conn);
					if (logger.isDebugEnabled()) {
						logger.debug(String.format("Save data source name mapping[%s:%s] into db successful.", routingKey, dsName));					
					}
				}
				if (logger.isDebugEnabled()) {
					logger.debug(String.format("Search data source name[%s] by userID[%s] from db successful.", dsName, routingKey));
				}
				// 更新缓存
				this.dsNameCache.putInCache(routingKey, dsName);
				return dsName;
			}
		} catch (Throwable e) {
			logger.error(String.format("Search data source name by userID[%s] error.", routingKey), e);
			return null;
		} finally {
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.error(String.format("Close connection while search data source name by userID[%s] error.", routingKey), e);
				}
			}
		}
	}
	
	/**
	 * Obtain a connection from the configured data source, or from the db url with user name and password if no data source is set.
	 * @return 
	 * @throws SQLException
	 */
	private Connection getConnection() throws SQLException {
		Connection conn = null;
		if (null == this.dataSource) {
			// Without a DataSource, dbUrl, dbUsername and dbPassword must be set.
			conn = DriverManager.getConnection(this.dbUrl, this.dbUsername, this.dbPassword);
		} else {
			conn = this.dataSource.getConnection();
		}
		return conn;
	}
	
	/**
	 * Search data source name by routing key.
	 * @param routingKey
	 * @return
	 * @throws SQLException
	 */
	private String getDSName(String routingKey, Connection conn) throws SQLException {
		String dsName = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(this.sqlQueryDsName);
			stmt.setString(1, routingKey);
			stmt.setString(2, this.serviceName);
			rs = stmt.executeQuery();
			if (rs.next()) {
				dsName = rs.getString("FSERVER_NAME"); // FSERVER_NAME字段存储数据源名称
			}
		} finally {
			if (null != rs) {
				rs.close();
			}
			if (null != stmt) {
				stmt.close();
			}
		}
		return dsName;
	}
	
	/**
	 * Generate and save mapping of routing key and data source name into db.
	 * @param routingKey
	 * @return
	 * @throws SQLException
	 */
	private String saveDSName(String routingKey, Connection conn) throws SQLException {
		PreparedStatement stmt = null;
		String dsName = null;
		try {
			stmt = conn.prepareStatement(this.sqlAddDsName);
			stmt.setString(1, routingKey);
			stmt.setString(2, this.serviceName);
			// The round-robin position advances here even if the insert below then fails.
			dsName = this.getNextDsName();
			if (null == dsName) { // 数据源不可用，中止操作，在外层方法捕捉到该异常之后应记录日志
				throw new SQLException("No available data source name be found.");
			}
			stmt.setString(3, dsName);
			stmt.execute();
		} finally {
			if (null != stmt) {
				stmt.close();
			}
		}
		return dsName;
	}
	
	/**
	 * Get next available data source name, or null if no data source has a weight.
	 */
	private String getNextDsName() {
		// Weighted round-robin. currWeight steps down by weightGcd each time the index wraps to 0,
		// and only names whose weight is at least currWeight are picked. Weights 2, 4, 1 (gcd 1,
		// max 4) give shopping, shopping, order(32), shopping, order(32), shopping, user(512),
		// then repeat, which is 4:2:1.
		int weight = 0;
		do {
			this.lastDsIdx = (this.lastDsIdx + 1) % this.dsWeights.size();
			if (0 == this.lastDsIdx) {
				this.currWeight -= this.weightGcd;
				if (0 >= this.currWeight) { // 候选权重基础数值降为零时重置回最大值
					this.currWeight = this.weightMax;
					// All weights zero means the loop could never stop, so null is returned
					// instead.
					if (0 == this.currWeight) { // 若最大权重为0说明当前无候选数据源，直接返回避免程序一直Hold在当前循环步骤中
						return null;
					}
				}
			}
			weight = this.dsWeights.get(this.lastDsIdx);
		} while (0 == weight || weight < this.currWeight); // 循环设置条件：当前数据源权重太小或者为零
		return this.dsNames.get(this.lastDsIdx);
	}
	
	/**
	 * Get the greatest common factor of all weight config parameter. 
	 * @param weights The ascending sorted weight list that maybe contains repeat elements.
	 * @return The greatest common factor of all non-zero weights, return 1 if there is no non-zero weight.
	 */
	private int getWeightsGcd(List<Integer> weights) {
		// Zero weights are skipped. [4, 6] gives 2, [0, 4, 6] gives 2, [5] gives 5, and an empty
		// or all-zero list gives 1.
		List<Integer> realWeights = new ArrayList<>();
		for (Integer weight : weights) {
			if (0 != weight.intValue()) { // 权重设置为0的数据源将被忽略
				realWeights.add(weight);
			}
		}
		int ret = 1;
		if (0 == realWeights.size()) {
			// Default return gcd 1.
		} else if (1 == realWeights.size()) { // Only one weight value in weights list.
			ret = realWeights.get(0).intValue();
		} else { // Multi weight value in weights list.
			// This relies on the ascending sort, so the first non-zero entry is the smallest. It
			// bounds the trial divisors from 2 up to that value.
			int min = realWeights.get(0).intValue(); // 最小数字(最大公约数的上限)
			for (int idx = 2; idx < min + 1; idx++) { // 从2到最小值逐一尝试，找出能整除所有权重的最大数值
				boolean exist = true;
				for (Integer weight : realWeights) {
					if (0 != weight % idx) {
						exist = false;
						break;
					}
				}
				if (exist) {
					ret = idx;
				}
			}
		}
		return ret;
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

	public String getDbUrl() {
		return dbUrl;
	}

	public void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public String getCandidateDsNames() {
		return candidateDsNames;
	}

	/**
	 * This only takes effect if set before the first lookup that reaches the DB.
	 */
	public void setCandidateDsNames(String candidateDsNames) {
		this.candidateDsNames = candidateDsNames;
	}
}
