package com.meizu.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meizu.TestDb;
import com.meizu.jdbc.c3p0.C3p0BalanceDataSource;
import com.meizu.jdbc.dbcp.DhcpBalanceDataSource;
import com.meizu.jdbc.druid.DruidBalanceDataSource;
import com.meizu.jdbc.tester.SqlConnectionTest;
import com.meizu.yard.client.YardConfigManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class BalanceDataSourceTest {

	/**
	 * Two spellings of the same local server, so the split gives two pools that reach one
	 * database.
	 */
	private static final String TWO_HOSTS = "127.0.0.1:3306,localhost:3306";

	@BeforeClass
	public static void logTables() throws Exception {
		for (String db : new String[] {"ds_read", "ds_write", "ds_backup"}) {
			TestDb.update(db, "CREATE TABLE IF NOT EXISTS T_LOG (FID INT AUTO_INCREMENT PRIMARY KEY, FTEXT VARCHAR(64))");
			// T_LOG is emptied once before the class, so the row counts in
			// assertReadsAndWritesSplit start at zero.
			TestDb.update(db, "DELETE FROM T_LOG");
		}
	}

	/**
	 * Generic, so each variant's own credential setters can be called on the returned value
	 * without a cast.
	 */
	private static <T extends MDataSource> T hosts(T ds) {
		ds.setReadJdbcUrl(TestDb.url(TWO_HOSTS, "ds_read"));
		ds.setWriteJdbcUrl(TestDb.url(TWO_HOSTS, "ds_write"));
		return ds;
	}

	private static String database(Connection conn, String sql) throws Exception {
		ResultSet rs = conn.prepareStatement(sql).executeQuery();
		rs.next();
		return rs.getString(1);
	}

	private static int logRows(String db, String text) throws Exception {
		Connection conn = TestDb.dataSource(db).getConnection();
		try {
			ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(1) FROM T_LOG WHERE FTEXT='" + text + "'");
			rs.next();
			return rs.getInt(1);
		} finally {
			conn.close();
		}
	}

	/** Reads go to the read pools, the write hint and an insert to the write pools. */
	private static void assertReadsAndWritesSplit(MDataSource ds) throws Exception {
		// The simple class name labels each failure and is also the inserted row text, so each
		// variant's insert is counted apart from the others.
		String name = ds.getClass().getSimpleName();
		Connection conn = ds.getConnection();
		try {
			// Both a prepared statement and a plain Statement must go to the read side.
			assertEquals(name, "ds_read", database(conn, "SELECT DATABASE()"));
			ResultSet rs = conn.createStatement().executeQuery("SELECT DATABASE()");
			rs.next();
			assertEquals(name, "ds_read", rs.getString(1));
			assertEquals(name, "ds_write", database(conn, "/*write*/SELECT DATABASE()"));
			conn.createStatement().executeUpdate("INSERT INTO T_LOG(FTEXT) VALUES ('" + name + "')");
			conn.createStatement().close();
		} finally {
			conn.close();
		}
		// One row in the write database and none in the read one shows the insert went only to the
		// write side.
		assertEquals(name, 1, logRows("ds_write", name));
		assertEquals(name, 0, logRows("ds_read", name));
	}

	@Test
	public void balanceDataSourcesSplitReadsAndWritesOverTheirPools() throws Exception {
		C3p0BalanceDataSource c3p0 = hosts(new C3p0BalanceDataSource());
		c3p0.setUser(TestDb.USER);
		c3p0.setPassword(TestDb.PASSWORD);
		assertReadsAndWritesSplit(c3p0);

		DruidBalanceDataSource druid = hosts(new DruidBalanceDataSource());
		druid.setUsername(TestDb.USER);
		druid.setPassword(TestDb.PASSWORD);
		assertReadsAndWritesSplit(druid);

		RawDataSource raw = hosts(new RawDataSource());
		raw.setDataSourceClass(DriverManagerDataSource.class.getName());
		raw.setUsername(TestDb.USER);
		raw.setPassword(TestDb.PASSWORD);
		assertReadsAndWritesSplit(raw);

		DhcpBalanceDataSource dbcp = hosts(new DhcpBalanceDataSource());
		Map<String, Object> credentials = new HashMap<String, Object>();
		credentials.put("username", TestDb.USER);
		credentials.put("password", TestDb.PASSWORD);
		// DBCP takes its credentials through a property map, not through dedicated setters.
		dbcp.setProperties(credentials);
		assertReadsAndWritesSplit(dbcp);
	}

	@Test
	public void hostsAreSplitIntoOneUrlEachWithTheNextPortAsDefault() throws Exception {
		RawDataSource raw = new RawDataSource();
		// A host without a port takes the next explicit port to its right, and a trailing one
		// falls back to the driver default. Here h1 takes 3307 from h2, and h3 gets 3306.
		raw.setReadJdbcUrl("jdbc:mysql://h1,h2:3307,h3/db?a=b");
		// jTDS hosts default to port 1433, and both ';' parameters and a '/' path are kept after
		// the port.
		raw.setWriteJdbcUrl("jdbc:jtds:sqlserver://h1,h2;databaseName=db");
		raw.setWriteBackupJdbcUrl("jdbc:jtds:sqlserver://h1,h2:1434/db");
		// The split URL arrays are private, so they are read by reflection.
		Field read = MDataSource.class.getDeclaredField("readJdbcUrl");
		Field write = MDataSource.class.getDeclaredField("writeJdbcUrl");
		Field backup = MDataSource.class.getDeclaredField("writeBackupJdbcUrl");
		read.setAccessible(true);
		write.setAccessible(true);
		backup.setAccessible(true);
		assertArrayEquals(new String[] {"jdbc:mysql://h1:3307/db?a=b", "jdbc:mysql://h2:3307/db?a=b",
				"jdbc:mysql://h3:3306/db?a=b"}, (String[]) read.get(raw));
		assertArrayEquals(new String[] {"jdbc:jtds:sqlserver://h1:1433;databaseName=db",
				"jdbc:jtds:sqlserver://h2:1433;databaseName=db"}, (String[]) write.get(raw));
		assertArrayEquals(new String[] {"jdbc:jtds:sqlserver://h1:1434/db", "jdbc:jtds:sqlserver://h2:1434/db"},
				(String[]) backup.get(raw));
	}

	@Test
	public void hashPickSkipsBlacklistedSourcesUntilTheyAnswerAgain() throws Exception {
		DriverManagerDataSource live = TestDb.dataSource("ds_read");
		DriverManagerDataSource dead = TestDb.dataSource("ds_read");
		// Nothing listens on port 1, so this source fails every check.
		dead.setUrl(TestDb.url("127.0.0.1:1", "ds_read"));
		Map<String, DataSource> sources = new LinkedHashMap<String, DataSource>();
		sources.put("live", live);
		sources.put("dead", dead);
		HashModDistributeStrategy strategy = new HashModDistributeStrategy(sources, new SqlConnectionTest(), "test");
		// A null statement is expected to pick the first source in map order, which is why a
		// LinkedHashMap holds them.
		assertSame(live, strategy.pickDataSource(null));
		// The pick depends on the statement text, so the same text maps to the same source each
		// time.
		assertSame(strategy.pickDataSource("select 1"), strategy.pickDataSource("select 1"));
		// One check finds the dead source failing. After that, all 20 different texts land on the
		// live source.
		strategy.checkBlackList();
		for (int i = 0; i < 20; i++) {
			assertSame(live, strategy.pickDataSource("select " + i));
		}
		// Pointing the dead source at the real host lets the next check take it off the blacklist,
		// and "a" then maps to it.
		dead.setUrl(TestDb.url(TestDb.HOST, "ds_read"));
		strategy.checkBlackList();
		assertSame(dead, strategy.pickDataSource("a"));
		// close must stop the check thread and shut down the executor. The join waits up to five
		// seconds for the thread to end.
		strategy.close();
		strategy.checkThread.join(5000);
		assertFalse(strategy.checkThread.isAlive());
		assertTrue(strategy.executor.isShutdown());
	}

	@Test
	public void writeBackupSwitchFromTheConfigServiceMovesWrites() throws Exception {
		File dir = Files.createTempDirectory("yard").toFile();
		// YardConfigManager reads configs from files under this folder, so the test can flip
		// settings by writing a file.
		System.setProperty(YardConfigManager.DIR_PROPERTY, dir.getPath());
		// The file's path mirrors the service, module and version in the config URL set below.
		File config = new File(dir, "svc/datasource/1.0.properties");
		config.getParentFile().mkdirs();
		RawDataSource raw = hosts(new RawDataSource());
		raw.setDataSourceClass(BasicDataSource.class.getName());
		raw.setUsername(TestDb.USER);
		raw.setPassword(TestDb.PASSWORD);
		raw.setWriteBackupJdbcUrl(TestDb.url(TestDb.HOST, "ds_backup"));
		raw.setYardConfigUrl("http://config.example/conf/svc/datasource/1.0");
		assertEquals("ds_write", writeDatabase(raw, "ds_write"));
		// Turning write_backup_switch on must move new write connections to ds_backup. The file is
		// picked up by a poll, so writeDatabase retries until the change shows.
		Files.write(config.toPath(), "write_backup_switch=on\n".getBytes("UTF-8"));
		assertEquals("ds_backup", writeDatabase(raw, "ds_backup"));
		Files.write(config.toPath(), "write_backup_switch=off\n".getBytes("UTF-8"));
		assertEquals("ds_write", writeDatabase(raw, "ds_write"));
		// close must also close the backup pool, checked through the private writeBackupDataSource
		// field.
		raw.close();
		Field backup = MDataSource.class.getDeclaredField("writeBackupDataSource");
		backup.setAccessible(true);
		assertTrue(((BasicDataSource) ((LoadBalanceStrategy) backup.get(raw)).pickDataSource(null)).isClosed());
	}

	/** The write database of new connections, once it is expected or after five seconds. */
	private static String writeDatabase(MDataSource ds, String expected) throws Exception {
		String db = null;
		// Up to 50 tries 100 ms apart, the first without waiting, stopping once the expected name
		// is read. The last name read is returned, so a mismatch shows in the caller's assertion.
		for (int i = 0; i < 50 && !expected.equals(db); i++) {
			Thread.sleep(i == 0 ? 0 : 100);
			Connection conn = ds.getConnection();
			try {
				db = database(conn, "/*write*/SELECT DATABASE()");
			} finally {
				conn.close();
			}
		}
		return db;
	}
}
