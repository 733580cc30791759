/*
 * Test fixture over the local MariaDB. It builds JDBC URLs and data sources from the db.*
 * settings, runs single statements and the schema script against a named database, and seeds the
 * router tables once per JVM. loader() and routingDataSource(...) build the v2 routing beans over
 * those rows, so every test that calls them gets environment "test" and the same fixed ids.
 */
package com.meizu;

import com.meizu.datasource.v2.RoutingDataSource;
import com.meizu.datasource.v2.creator.RawConnDataSourceCreator;
import com.meizu.datasource.v2.depository.DefaultDataSourceDepository;
import com.meizu.datasource.v2.fun.ExactMatchFunction;
import com.meizu.datasource.v2.router.AbstractRoutingStrategy;
import com.meizu.datasource.v2.support.RoutingResourceLoader;
import com.meizu.yard.spring.Env;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Scanner;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The local MariaDB that scripts/start-mariadb.sh starts, and the router rows of the tests.
 * Settings: the system properties db.host, db.user and db.password.
 */
public final class TestDb {

	public static final String HOST = System.getProperty("db.host", "127.0.0.1:3306");
	public static final String USER = System.getProperty("db.user", "meizu");
	public static final String PASSWORD = System.getProperty("db.password", "meizu_test");
	public static final String ROUTER_DB = "ds_router";
	/**
	 * Set after the first full seeding; later routerRows() calls only set the environment property
	 * again.
	 */
	private static boolean routerRowsLoaded = false;

	private TestDb(){}

	public static String url(String hosts, String db) {
		return "jdbc:mysql://" + hosts + "/" + db + "?useSSL=false";
	}

	public static DriverManagerDataSource dataSource(String db) {
		DriverManagerDataSource ds = new DriverManagerDataSource(url(HOST, db), USER, PASSWORD);
		ds.setDriverClassName("com.mysql.jdbc.Driver");
		return ds;
	}

	/**
	 * The caller owns the pool and must close it, as the checker test does in a finally block.
	 */
	public static ComboPooledDataSource c3p0Pool(String db) {
		ComboPooledDataSource pool = new ComboPooledDataSource();
		pool.setJdbcUrl(url(HOST, db));
		pool.setUser(USER);
		pool.setPassword(PASSWORD);
		return pool;
	}

	/** Answers SELECT DATABASE() on conn, then closes it. */
	public static String currentDatabase(Connection conn) throws SQLException {
		try {
			ResultSet rs = conn.prepareStatement("SELECT DATABASE()").executeQuery();
			rs.next();
			return rs.getString(1);
		} finally {
			conn.close();
		}
	}

	public static void update(String db, String sql, Object... params) throws SQLException {
		// Opens a fresh connection per statement in JDBC's default auto-commit mode, so each
		// statement commits on its own and is seen by later connections.
		Connection conn = dataSource(db).getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			stmt.executeUpdate();
		} finally {
			conn.close();
		}
	}

	public static void loadSchema(String db) throws SQLException {
		InputStream in = TestDb.class.getResourceAsStream("/com/meizu/datasource/schema.sql");
		// Reads the whole script and drops whole-line -- comments; each non-blank piece between
		// semicolons then runs as its own statement.
		String schema = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "");
		for (String sql : schema.split(";")) {
			if (!sql.trim().isEmpty()) {
				update(db, sql);
			}
		}
	}

	/**
	 * Environment "test": server 1 (URL database ds_shard1) holds ds_shard1 (1) and ds_shard2 (2,
	 * catalog switched), server 3 holds ds_read (3). Server 2 of environment "prod" holds ds_write
	 * (4). Users: 1002 pinned to 3, 1004 to 2; devices: "note" pinned to 2.
	 */
	public static synchronized void routerRows() throws SQLException {
		// Set before the loaded check, so every call selects environment "test" for the loader,
		// not only the first call.
		System.setProperty(Env.ENV_PROPERTY, "test");
		if (routerRowsLoaded) {
			return;
		}
		// Creates the tables, then empties the six router tables so that rows from other runs or
		// from the example do not remain.
		loadSchema(ROUTER_DB);
		for (String table : new String[] {"T_ROUTER_ENVIRONMENT", "T_ROUTER_SERVER_MAPPING", "T_ROUTER_DATABASE",
				"T_ROUTER_SHARD_USER", "T_ROUTER_SHARD_DEVICE", "T_ROUTER_SHARD_EXPRESSION"}) {
			update(ROUTER_DB, "DELETE FROM " + table);
		}
		// Server 2 belongs to "prod", so a loader for "test" sees databases 1, 2 and 3 but not
		// ds_write (4).
		server(1, "test", "ds_shard1");
		server(2, "prod", "ds_write");
		server(3, "test", "ds_read");
		database(1, "ds_shard1", 1, false);
		database(2, "ds_shard2", 1, true);
		database(3, "ds_read", 3, false);
		database(4, "ds_write", 2, false);
		String shardUser = "INSERT INTO T_ROUTER_SHARD_USER(FUSERID, FDATABASEID, FSTATUS) VALUES (?, ?, ?)";
		// The tests expect the status-1 rows (user 1006, device "mx") to be left out, so the
		// counts are two users and one device. Rows with status 0 and 2 still match.
		update(ROUTER_DB, shardUser, 1002, 3, 0);
		update(ROUTER_DB, shardUser, 1004, 2, 2);
		update(ROUTER_DB, shardUser, 1006, 3, 1);
		String shardDevice = "INSERT INTO T_ROUTER_SHARD_DEVICE(FDEVICE, FDATABASEID, FSTATUS) VALUES (?, ?, ?)";
		update(ROUTER_DB, shardDevice, "note", 2, 0);
		update(ROUTER_DB, shardDevice, "mx", 3, 1);
		// Groups 0, 1 and 2 hold the userId, device and deviceId rules. Category 0 rows are
		// conditions naming database 3 at priority 10; category 1 rows compute the id. For
		// example, user 201 gives 201 % 2 + 1 = 2, and deviceId 6 gives null because 6 % 3 == 0.
		expression(0, 0, "userId < 100", 3, 10);
		expression(0, 1, "userId % 2 + 1", 0, 1);
		expression(1, 0, "device == 'pro7'", 3, 10);
		expression(1, 1, "device.length() % 2 + 1", 0, 1);
		expression(2, 0, "deviceId > 1000000", 3, 10);
		expression(2, 1, "deviceId % 3 == 0 ? null : deviceId % 3", 0, 1);
		routerRowsLoaded = true;
	}

	private static void server(int id, String environment, String db) throws SQLException {
		// Each server gets one environment row and a mapping row whose server and environment ids
		// both equal id. The properties text makes db the URL's default catalog.
		String properties = "url=" + url(HOST, db) + "\nusername=" + USER + "\npassword=" + PASSWORD
				+ "\ndriverClassName=com.mysql.jdbc.Driver\n";
		update(ROUTER_DB, "INSERT INTO T_ROUTER_ENVIRONMENT(FID, FNAME, FENVIRONMENT, FPROPERTIES) VALUES (?, ?, ?, ?)",
				id, "server" + id, environment, properties);
		update(ROUTER_DB, "INSERT INTO T_ROUTER_SERVER_MAPPING(FSERVERID, FENVIRONMENTID) VALUES (?, ?)", id, id);
	}

	private static void database(int id, String name, int serverId, boolean needUseDB) throws SQLException {
		update(ROUTER_DB, "INSERT INTO T_ROUTER_DATABASE(FID, FNAME, FSERVERID, FNEED_USEDB) VALUES (?, ?, ?, ?)",
				id, name, serverId, needUseDB);
	}

	private static void expression(int group, int category, String expression, int databaseId, int priority)
			throws SQLException {
		update(ROUTER_DB, "INSERT INTO T_ROUTER_SHARD_EXPRESSION(FGROUP, FCATEGORY, FEXPRESSION, FDATABASEID, FPRIORITY)"
				+ " VALUES (?, ?, ?, ?, ?)", group, category, expression, databaseId, priority);
	}

	public static RoutingResourceLoader loader() throws Exception {
		// Seeds first, so the rows and the environment property are in place before
		// afterPropertiesSet loads them.
		routerRows();
		RoutingResourceLoader loader = new RoutingResourceLoader();
		loader.setDbUrl(url(HOST, ROUTER_DB));
		loader.setDbUsername(USER);
		loader.setDbPassword(PASSWORD);
		loader.afterPropertiesSet();
		return loader;
	}

	/**
	 * A v2 RoutingDataSource wired as a caller wires it: the strategy with the loader and the exact
	 * match function, a depository of RawConn data sources, and ds_default as the default.
	 */
	public static RoutingDataSource routingDataSource(AbstractRoutingStrategy strategy) throws Exception {
		RoutingResourceLoader loader = loader();
		ExactMatchFunction exactMatch = new ExactMatchFunction();
		exactMatch.setRoutingResourceLoader(loader);
		exactMatch.afterPropertiesSet();
		strategy.setRoutingResourceLoader(loader);
		strategy.setFunctions(Collections.<String, Object>singletonMap("exactMatch", exactMatch));
		DefaultDataSourceDepository depository = new DefaultDataSourceDepository();
		depository.setRoutingResourceLoader(loader);
		depository.setDataSourceCreator(new RawConnDataSourceCreator());
		depository.afterPropertiesSet();
		RoutingDataSource rds = new RoutingDataSource();
		rds.setRoutingStrategies(strategy);
		rds.setDataSourceDepository(depository);
		// ds_default serves connections that the DEFAULT_DATASOURCE marker sends to the default.
		rds.setDefaultDataSource(dataSource("ds_default"));
		return rds;
	}
}
