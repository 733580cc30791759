/*
 * Exercises the v2 routing beans over TestDb's router rows. It covers what RoutingResourceLoader
 * reads for environment "test", how the two depositories key and share data sources, and the exact
 * match function's pins. It also covers the order in which strategies consult pins and
 * expressions, their errors and result cache, and RoutingDataSource following the per-thread
 * conditions set by RoutingHelper and ThreadLocalMap.
 */
package com.meizu.datasource.v2;

import static com.meizu.TestDb.currentDatabase;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.meizu.TestDb;
import com.meizu.datasource.v2.depository.DataSourceDepositoryByName;
import com.meizu.datasource.v2.depository.DefaultDataSourceDepository;
import com.meizu.datasource.v2.creator.RawConnDataSourceCreator;
import com.meizu.datasource.v2.fun.ExactMatchFunction;
import com.meizu.datasource.v2.model.ShardExpression;
import com.meizu.datasource.v2.router.AbstractRoutingStrategy;
import com.meizu.datasource.v2.router.DeviceIdRoutingStrategy;
import com.meizu.datasource.v2.router.DeviceRoutingStrategy;
import com.meizu.datasource.v2.router.RoutingFactor;
import com.meizu.datasource.v2.router.RoutingResult;
import com.meizu.datasource.v2.router.UserRoutingStrategy;
import com.meizu.datasource.v2.support.RoutingException;
import com.meizu.datasource.v2.support.RoutingHelper;
import com.meizu.datasource.v2.support.RoutingResourceLoader;
import com.meizu.datasource.v2.util.ThreadLocalMap;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RoutingV2Test {

	private static Map<String, Object> key(String name, Object value) {
		return Collections.<String, Object>singletonMap(name, value);
	}

	/**
	 * Returns the database id that the strategy chose for the given condition map.
	 */
	private static Integer route(AbstractRoutingStrategy strategy, Object key) {
		return strategy.doRoute(new RoutingFactor(key)).getDsIdentity();
	}

	@Test
	public void loaderReadsTheCurrentEnvironmentAndPagesShards() throws Exception {
		RoutingResourceLoader loader = TestDb.loader();
		// Database 4 belongs to server 2 of environment "prod", so only databases 1, 2 and 3 are
		// loaded.
		assertEquals("[1, 2, 3]", loader.getRouterDatabases().keySet().toString());
		assertTrue(loader.getRouterDatabases().get(2).isNeedUseDB());
		List<ShardExpression> users = loader.getShardExpressions().get(0);
		assertEquals("userId < 100", users.get(0).getExpression());
		assertEquals("userId % 2 + 1", users.get(1).getExpression());
		// Expressions are grouped by FGROUP into three lists. The counts of two users and one
		// device leave out the status-1 rows for 1006 and "mx".
		assertEquals(3, loader.getShardExpressions().size());
		assertEquals(2, loader.getShardUserCount());
		assertEquals(1, loader.getShardDeviceCount());
		assertEquals(1, loader.loadShardUser(1, 5).size());
		assertEquals("note", loader.loadShardDevice(0, 5).get(0).getDevice());
	}

	@Test
	public void depositoriesMakeOneDataSourcePerServer() throws Exception {
		RoutingResourceLoader loader = TestDb.loader();
		DefaultDataSourceDepository byId = new DefaultDataSourceDepository();
		byId.setRoutingResourceLoader(loader);
		byId.setDataSourceCreator(new RawConnDataSourceCreator());
		byId.afterPropertiesSet();
		// Databases 1 and 2 share server 1, so the by-id depository hands both the same data
		// source instance.
		assertSame(byId.getDataSources().get(1).getDataSource(), byId.getDataSources().get(2).getDataSource());
		assertEquals("ds_read", currentDatabase(byId.getDataSources().get(3).getDataSource().getConnection()));

		DataSourceDepositoryByName byName = new DataSourceDepositoryByName();
		byName.setRoutingResourceLoader(loader);
		byName.setDataSourceCreator(new RawConnDataSourceCreator());
		byName.afterPropertiesSet();
		// The by-name depository keys by database name but keeps each database's id and
		// catalog-switch flag, and it still shares server 1's data source.
		assertEquals(2, byName.getDataSources().get("ds_shard2").getDsIdentity());
		assertTrue(byName.getDataSources().get("ds_shard2").isNeedUseDB());
		assertSame(byName.getDataSources().get("ds_shard1").getDataSource(),
				byName.getDataSources().get("ds_shard2").getDataSource());
		assertEquals(3, byName.getDatasourceConfigs().size());
	}

	@Test
	public void exactMatchFunctionLoadsUsersAndDevices() throws Exception {
		ExactMatchFunction exactMatch = new ExactMatchFunction();
		exactMatch.setRoutingResourceLoader(TestDb.loader());
		exactMatch.afterPropertiesSet();
		assertEquals(Integer.valueOf(3), exactMatch.matchUser(1002));
		assertEquals(Integer.valueOf(2), exactMatch.matchUser(1004));
		assertNull(exactMatch.matchUser(1006));
		assertEquals(Integer.valueOf(2), exactMatch.matchDevice("note"));
		assertNull(exactMatch.matchDevice("mx"));
		exactMatch.destroy();
		assertNull(exactMatch.matchUser(1002));
		assertNull(exactMatch.matchDevice("note"));
	}

	@Test
	public void strategiesDecideByExactMatchThenExpressions() throws Exception {
		UserRoutingStrategy user = new UserRoutingStrategy(100);
		// Called only to wire the strategy with the loader and the exact match function; the
		// returned data source is not needed.
		TestDb.routingDataSource(user);
		// Pins come first: 1002 goes to 3 by its pin, 50 goes to 3 by userId < 100, and 201 goes
		// to 201 % 2 + 1 = 2.
		assertEquals(Integer.valueOf(3), route(user, key("userId", 1002)));
		assertEquals(Integer.valueOf(3), route(user, key("userId", 50)));
		assertEquals(Integer.valueOf(2), route(user, key("userId", 201)));

		DeviceRoutingStrategy device = new DeviceRoutingStrategy(100);
		TestDb.routingDataSource(device);
		// "note" goes by its pin, "pro7" by the equality rule, and "m3x" by its length: 3 % 2 + 1
		// = 2.
		assertEquals(Integer.valueOf(2), route(device, key("device", "note")));
		assertEquals(Integer.valueOf(3), route(device, key("device", "pro7")));
		assertEquals(Integer.valueOf(2), route(device, key("device", "m3x")));

		DeviceIdRoutingStrategy deviceId = new DeviceIdRoutingStrategy(100);
		TestDb.routingDataSource(deviceId);
		// 2000000 exceeds 1000000 and goes to 3; 5 gives 5 % 3 = 2.
		assertEquals(Integer.valueOf(3), route(deviceId, key("deviceId", 2000000L)));
		assertEquals(Integer.valueOf(2), route(deviceId, key("deviceId", 5L)));
	}

	@Test
	public void strategyErrorsAndCache() throws Exception {
		UserRoutingStrategy user = new UserRoutingStrategy(100);
		TestDb.routingDataSource(user);
		expectRoutingException(user, key("userId", null), "No routing key specified");
		DeviceIdRoutingStrategy deviceId = new DeviceIdRoutingStrategy(100);
		TestDb.routingDataSource(deviceId);
		// 6 % 3 == 0 makes the arithmetic rule yield null, which is reported as no datasource.
		expectRoutingException(deviceId, key("deviceId", 6L), "No datasource specified");

		// The second call for a key comes from the cache: an emptied loader no longer decides it.
		RoutingResult<Integer> first = user.doRoute(new RoutingFactor(key("userId", 301)));
		// A loader with no settings supplies no expressions, so only a cached result can still
		// answer.
		user.setRoutingResourceLoader(new RoutingResourceLoader());
		assertSame(first, user.doRoute(new RoutingFactor(key("userId", 301))));
		expectRoutingException(user, key("userId", 303), "No shard expression specified");

		// A set expire time is the one the cache uses.
		user = new UserRoutingStrategy(100);
		TestDb.routingDataSource(user);
		user.setExpireTime(1);
		route(user, key("userId", 301));
		user.setRoutingResourceLoader(new RoutingResourceLoader());
		// Sleeping 1100 ms is expected to outlast an expire time of 1, so 301 is routed again and
		// meets the empty loader.
		Thread.sleep(1100);
		expectRoutingException(user, key("userId", 301), "No shard expression specified");
	}

	private static void expectRoutingException(AbstractRoutingStrategy strategy, Object key, String message) {
		try {
			route(strategy, key);
			fail("routed " + key);
		} catch (RoutingException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void routingDataSourceFollowsRoutingHelper() throws Exception {
		RoutingDataSource rds = TestDb.routingDataSource(new UserRoutingStrategy(100));
		RoutingHelper.executeByUser(1002);
		// Each RoutingHelper call sets the condition for this thread's next connection: 1002 lands
		// in ds_read by its pin, and 201 lands in ds_shard2 because 201 % 2 + 1 = 2.
		assertEquals("ds_read", currentDatabase(rds.getConnection()));
		RoutingHelper.executeByUser(201);
		assertEquals("ds_shard2", currentDatabase(rds.getConnection()));
		RoutingHelper.executeByCondition(key("userId", 200));
		// 200 % 2 + 1 = 1, which is ds_shard1.
		assertEquals("ds_shard1", currentDatabase(rds.getConnection()));
		ThreadLocalMap.put("DEFAULT_DATASOURCE", "_R_default_data_source_identity");
		assertEquals("ds_default", currentDatabase(rds.getConnection()));
		try {
			// The condition and the marker have each served one connection, so nothing is left to
			// route by.
			rds.getConnection();
			fail("no routing key");
		} catch (SQLException e) {
			assertEquals("No routing key specified.", e.getMessage());
		}

		// Borrows the strategies of another wired data source, so this one routes by device and
		// then by device id.
		rds.setRoutingStrategies(TestDb.routingDataSource(new DeviceRoutingStrategy(100)).getRoutingStrategies());
		RoutingHelper.executeByDevice("note");
		assertEquals("ds_shard2", currentDatabase(rds.getConnection()));
		rds.setRoutingStrategies(TestDb.routingDataSource(new DeviceIdRoutingStrategy(100)).getRoutingStrategies());
		RoutingHelper.executeByDeviceId(2000000L);
		assertEquals("ds_read", currentDatabase(rds.getConnection()));
	}
}
