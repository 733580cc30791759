/*
 * Tests BestRespBasedWwrLoadBalance over one reachable and one unreachable source. The balance
 * helper waits until the checks started by construction settle the weights at 10 for the live
 * source and 2 for the dead one. Each test then sets the weights directly to check pick order, the
 * effect of a health check, and the fallback when every weight is zero.
 */
package com.meizu.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import com.meizu.TestDb;
import com.meizu.jdbc.tester.SqlConnectionTest;

import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;

public class BestRespBasedWwrLoadBalanceTest {

	private static final DataSource LIVE = TestDb.dataSource("ds_read");
	/**
	 * Same settings as LIVE but on port 1, where nothing listens, so every check of it fails.
	 */
	private static final DataSource DEAD = TestDb.dataSource("ds_read");
	static {
		((org.springframework.jdbc.datasource.DriverManagerDataSource) DEAD).setUrl(TestDb.url("127.0.0.1:1", "ds_read"));
	}

	/** Waits for the round of checks that the constructor starts, so that the test's own calls decide. */
	private static BestRespBasedWwrLoadBalance balance(List<DataSource> sources, int[] expectedAfterFirstCheck)
			throws Exception {
		BestRespBasedWwrLoadBalance balance = new BestRespBasedWwrLoadBalance(sources, null, new SqlConnectionTest(), "test");
		// Polls every 50 ms for about five seconds, since the first check runs on another thread.
		for (int i = 0; i < 100 && !Arrays.equals(expectedAfterFirstCheck, balance.getWeights()); i++) {
			Thread.sleep(50);
		}
		assertArrayEquals(expectedAfterFirstCheck, balance.getWeights());
		return balance;
	}

	@Test
	public void picksInSmoothWeightedOrder() throws Exception {
		BestRespBasedWwrLoadBalance balance = balance(Arrays.asList(LIVE, DEAD), new int[] {10, 2});
		// With weights 2 and 1, smooth weighted round robin has running totals of 2,1, then 1,2,
		// then 3,0, so it picks live, dead, live.
		balance.setWeights(new int[] {2, 1});
		assertSame(LIVE, balance.pickDataSource(null));
		assertSame(DEAD, balance.pickDataSource(null));
		assertSame(LIVE, balance.pickDataSource(null));
	}

	@Test
	public void checksDivideAFailingWeightByFiveAndRestoreAHealthyOne() throws Exception {
		BestRespBasedWwrLoadBalance balance = balance(Arrays.asList(LIVE, DEAD), new int[] {10, 2});
		balance.setWeights(new int[] {3, 2});
		// The failing weight 2 divided by five becomes 0 in integer arithmetic, and the healthy 3
		// goes back to 10.
		balance.checkBlackList();
		assertArrayEquals(new int[] {10, 0}, balance.getWeights());
	}

	@Test
	public void withEveryWeightAtZeroTheFirstSourceThatAnswersIsPicked() throws Exception {
		BestRespBasedWwrLoadBalance balance = balance(Arrays.asList(DEAD, LIVE), new int[] {2, 10});
		balance.setWeights(new int[] {0, 0});
		// With every weight at zero, the pick passes the dead first source, returns LIVE and
		// restores its weight to 10.
		assertSame(LIVE, balance.pickDataSource(null));
		assertArrayEquals(new int[] {0, 10}, balance.getWeights());
	}
}
