/*
 * Exercises the v1 routing classes against the router database. RoutingByUserID hands out weighted
 * round-robin names and stores them per user. RoutingDataSource turns a routing key into a
 * candidate or depository data source. The tests also cover the error message for each failed step
 * and the MySQL connection checker.
 */
package com.meizu.datasource;

import static com.meizu.TestDb.currentDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.meizu.TestDb;
import com.meizu.datasource.v2.creator.RawConnDataSourceCreator;
import com.meizu.datasource.v2.depository.DataSourceDepositoryByName;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;

public class RoutingV1Test {

	/**
	 * The name orders expected below assume that no user from an earlier test is still assigned in
	 * T_SYNC_SHARDING.
	 */
	@Before
	public void emptyShardingTable() throws Exception {
		TestDb.loadSchema(TestDb.ROUTER_DB);
		TestDb.update(TestDb.ROUTER_DB, "DELETE FROM T_SYNC_SHARDING");
	}

	private static RoutingByUserID byDbUrl(String candidates) {
		RoutingByUserID routing = new RoutingByUserID();
		routing.setDbUrl(TestDb.url(TestDb.HOST, TestDb.ROUTER_DB));
		routing.setDbUsername(TestDb.USER);
		routing.setDbPassword(TestDb.PASSWORD);
		routing.setCandidateDsNames(candidates);
		return routing;
	}

	@Test
	public void newUsersGetWeightedRoundRobinNamesThatAreStored() throws Exception {
		RoutingByUserID routing = byDbUrl("a:2,b:1");
		StringBuilder names = new StringBuilder();
		// With weights a:2 and b:1, each run of three new users gets a, a, b, so users 1 to 6 give
		// aabaab.
		for (int user = 1; user <= 6; user++) {
			names.append(routing.doRoute(String.valueOf(user)));
		}
		assertEquals("aabaab", names.toString());
		// User 3 was already given b; asking again returns that stored name, not the next one in
		// turn.
		assertEquals("b", routing.doRoute("3"));

		RoutingByUserID fresh = new RoutingByUserID();
		fresh.setDataSource(TestDb.dataSource(TestDb.ROUTER_DB));
		fresh.setCandidateDsNames("c:1");
		// A new instance with only c as candidate, reading through a DataSource instead of a URL,
		// still answers b for stored user 6 and c for new user 7.
		assertEquals("b", fresh.doRoute("6"));
		assertEquals("c", fresh.doRoute("7"));
	}

	@Test
	public void invalidKeysAndNoCandidatesGiveNull() {
		RoutingByUserID routing = byDbUrl("a:1");
		// The tests expect no name for null, for the text " NULL ", for key 0, for an empty
		// candidate list and for candidates without weights.
		assertNull(routing.doRoute(null));
		assertNull(routing.doRoute(" NULL "));
		assertNull(routing.doRoute("0"));
		assertNull(byDbUrl("").doRoute("8"));
		assertNull(byDbUrl("a,b").doRoute("9"));
	}

	private static RoutingDataSource routingDataSource(String candidates) {
		RoutingDataSource rds = new RoutingDataSource();
		rds.setDefaultDataSource(TestDb.dataSource("ds_default"));
		rds.setRoutingStrategies(Collections.<String, RoutingStrategy>singletonMap(Router.ROUTING_TYPE_USERID,
				byDbUrl(candidates)));
		return rds;
	}

	@Test
	public void routingDataSourceLandsInTheUsersDataSource() throws Exception {
		RoutingDataSource rds = routingDataSource("ds_shard1:1,ds_shard2:1");
		Map<String, DataSource> candidates = new HashMap<String, DataSource>();
		candidates.put("ds_shard1", TestDb.dataSource("ds_shard1"));
		candidates.put("ds_shard2", TestDb.dataSource("ds_shard2"));
		rds.setCandidateDataSources(candidates);
		Router.setRoutingKey(Router.ROUTING_TYPE_USERID, "11");
		// Users 11 and 12 are the first two new users under weights 1:1, so they get ds_shard1 and
		// ds_shard2. getRoutedConnection takes its key directly, not from Router.
		assertEquals("ds_shard1", currentDatabase(rds.getConnection()));
		assertEquals("ds_shard2", currentDatabase(rds.getRoutedConnection("12")));
		assertEquals("ds_shard1", currentDatabase(rds.getRoutedConnection("11")));

		// With no strategies left, the data source falls back to ds_default even though a key is
		// set.
		rds.setRoutingStrategies(new HashMap<String, RoutingStrategy>());
		Router.setRoutingKey(Router.ROUTING_TYPE_USERID, "12");
		assertEquals("ds_default", currentDatabase(rds.getConnection()));
		Router.delRoutingKey();
	}

	@Test
	public void aDepositoryByNameSwitchesTheCatalog() throws Exception {
		RoutingDataSource rds = routingDataSource("ds_shard1:1,ds_shard2:1");
		DataSourceDepositoryByName depository = new DataSourceDepositoryByName();
		depository.setRoutingResourceLoader(TestDb.loader());
		depository.setDataSourceCreator(new RawConnDataSourceCreator());
		depository.afterPropertiesSet();
		rds.setDataSourceDepository(depository);
		// ds_shard2 sits on server 1, whose URL names ds_shard1, so user 22 landing in ds_shard2
		// shows that the depository switched the catalog.
		assertEquals("ds_shard1", currentDatabase(rds.getRoutedConnection("21")));
		assertEquals("ds_shard2", currentDatabase(rds.getRoutedConnection("22")));
	}

	@Test
	public void routingErrors() throws Exception {
		RoutingDataSource rds = routingDataSource("ds_shard1:1");
		// Each step adds what the previous one lacked: first no key, then a key of an unknown
		// type, then a user key whose name has no candidate data source, then key 0, which yields
		// no name.
		expectError(rds, "No routing key specified.");
		Router.setRoutingKey("SHOPID", "31");
		expectError(rds, "Unable to find the target routing strategy by [SHOPID]");
		Router.setRoutingKey(Router.ROUTING_TYPE_USERID, "31");
		expectError(rds, "Unable to find the target data source by data source name[ds_shard1]");
		Router.setRoutingKey(Router.ROUTING_TYPE_USERID, "0");
		expectError(rds, "Unable to find the target data source name by routing key[0]");
	}

	private static void expectError(RoutingDataSource rds, String message) {
		try {
			rds.getConnection();
			fail(message);
		} catch (SQLException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void checkerAnswersOkayForLiveConnectionsAndInvalidForClosedOnes() throws Exception {
		MySqlDataSourceChecker checker = new MySqlDataSourceChecker();
		assertEquals(DataSourceChecker.CONNECTION_IS_OKAY, checker.checkDataSource(TestDb.dataSource("ds_default").getConnection()));
		Connection closed = TestDb.dataSource("ds_default").getConnection();
		closed.close();
		// A closed connection must report invalid, while both a plain connection and a c3p0-pooled
		// connection report okay.
		assertEquals(DataSourceChecker.CONNECTION_IS_INVALID, checker.checkDataSource(closed));
		ComboPooledDataSource pool = TestDb.c3p0Pool("ds_default");
		try {
			assertEquals(DataSourceChecker.CONNECTION_IS_OKAY, checker.checkDataSource(pool.getConnection()));
		} finally {
			pool.close();
		}
	}
}
