/*
 * Checks that the MySQL, Druid and SQL ConnectionPing implementations report CONNECTION_IS_OKAY on
 * an open connection and CONNECTION_IS_INVALID on a closed one. It also checks that the MySQL ping
 * works through a c3p0 pooled connection. The ping helper takes a connection, optionally closes it
 * first, and asserts that pinging does not change whether it is closed.
 */
package com.meizu.jdbc;

import static org.junit.Assert.assertEquals;

import com.meizu.TestDb;
import com.meizu.jdbc.druid.DruidConnectionTest;
import com.meizu.jdbc.mysql.MysqlConnectionTest;
import com.meizu.jdbc.tester.SqlConnectionTest;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;

import javax.sql.DataSource;

import org.junit.Test;

public class PingTest {

	private static int ping(ConnectionPing ping, DataSource ds, boolean closeFirst) throws Exception {
		Connection conn = ds.getConnection();
		if (closeFirst) {
			conn.close();
		}
		int result = ping.ping(conn);
		// A ping must neither close a live connection nor reopen a closed one.
		assertEquals("the ping leaves the connection as it found it", closeFirst, conn.isClosed());
		conn.close();
		return result;
	}

	@Test
	public void pingsAnswerZeroForALiveConnectionAndMinusOneForADeadOne() throws Exception {
		DataSource ds = TestDb.dataSource("ds_default");
		for (ConnectionPing ping : new ConnectionPing[] {new MysqlConnectionTest(), new DruidConnectionTest(),
				new SqlConnectionTest()}) {
			assertEquals(ping.getClass().getSimpleName(), ConnectionPing.CONNECTION_IS_OKAY, ping(ping, ds, false));
			assertEquals(ping.getClass().getSimpleName(), ConnectionPing.CONNECTION_IS_INVALID, ping(ping, ds, true));
		}
	}

	@Test
	public void mysqlPingReachesThroughAC3p0PooledConnection() throws Exception {
		ComboPooledDataSource pool = TestDb.c3p0Pool("ds_default");
		try {
			assertEquals(ConnectionPing.CONNECTION_IS_OKAY, ping(new MysqlConnectionTest(), pool, false));
			assertEquals(ConnectionPing.CONNECTION_IS_INVALID, ping(new MysqlConnectionTest(), pool, true));
		} finally {
			// The pool is closed even when an assertion fails.
			pool.close();
		}
	}
}
