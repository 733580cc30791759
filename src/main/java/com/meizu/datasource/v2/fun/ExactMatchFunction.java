/*
 * Caches exact routing matches at startup: user id to database id, and device string to database
 * id. Both are paged in from the routing loader 2000 rows at a time, after Spring sets the loader.
 * matchUser and matchDevice only read these maps and return null for keys that are not present.
 * destroy empties both maps.
 */
package com.meizu.datasource.v2.fun;

import com.meizu.datasource.v2.model.ShardDevice;
import com.meizu.datasource.v2.model.ShardUser;
import com.meizu.datasource.v2.support.RoutingResourceLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class ExactMatchFunction implements InitializingBean, DisposableBean {

	private static final Logger logger = Logger
			.getLogger(ExactMatchFunction.class);

	private RoutingResourceLoader routingResourceLoader;

	/**
	 * Stays empty until a positive shard user count is loaded.
	 */
	private Map<Integer, Integer> shardUserCache = new HashMap<Integer, Integer>(
			0);

	private Map<String, Integer> shardDeviceCache = new HashMap<String, Integer>(
			0);

	/**
	 * The int is boxed for the lookup. A user with no entry gives null, not zero.
	 */
	public Integer matchUser(int userId) {
		return shardUserCache.get(userId);
	}

	public Integer matchDevice(String device) {
		return shardDeviceCache.get(device);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		final int batch = 2000;
		int shardUserCount = getRoutingResourceLoader().getShardUserCount();

		// A count of zero or less skips loading and keeps the current cache.
		if (0 < shardUserCount) {
			shardUserCache.clear();
			// Sized to the reported count plus 10, so that loading the reported rows needs less
			// rehashing.
			shardUserCache = new HashMap<Integer, Integer>(shardUserCount + 10);

			// Page count rounded up: 4001 users gives (4000 / 2000) + 1 = 3 pages, at offsets 0,
			// 2000 and 4000.
			int c = ((shardUserCount - 1) / batch) + 1;

			for (int idx = 0; idx < c; ++idx) {
				List<ShardUser> shardUsers = getRoutingResourceLoader()
						.loadShardUser(idx * batch, batch);

				// An empty page ends the loop early when the table holds fewer rows than the count
				// said.
				if (shardUsers.isEmpty())
					break;

				for (ShardUser shardUser : shardUsers) {
					// A user id that appears twice keeps the database id from the later row.
					shardUserCache.put(shardUser.getUserId(),
							shardUser.getDatabaseId());
				}
				shardUsers.clear();
			}
			logger.warn(String.format("Load shard user successful, total %d",
					shardUserCache.size()));
		}

		{
			int shardDeviceCount = getRoutingResourceLoader()
					.getShardDeviceCount();

			if (0 < shardDeviceCount) {
				shardDeviceCache.clear();
				shardDeviceCache = new HashMap<String, Integer>(
						shardDeviceCount + 10);

				// The same rounding as for users: 2000 devices gives (1999 / 2000) + 1 = 1 page.
				int c = ((shardDeviceCount - 1) / batch) + 1;

				for (int idx = 0; idx < c; ++idx) {
					List<ShardDevice> shardDevices = getRoutingResourceLoader()
							.loadShardDevice(idx * batch, batch);

					if (shardDevices.isEmpty())
						break;

					for (ShardDevice shardDevice : shardDevices) {
						shardDeviceCache.put(shardDevice.getDevice(),
								shardDevice.getDatabaseId());
					}
					shardDevices.clear();
				}
				logger.warn(String.format(
						"Load shard device successful, total %d",
						shardDeviceCache.size()));
			}
		}

	}

	public void destroy() throws Exception {
		shardUserCache.clear();
		shardDeviceCache.clear();
	}

	public RoutingResourceLoader getRoutingResourceLoader() {
		return routingResourceLoader;
	}

	public void setRoutingResourceLoader(
			RoutingResourceLoader routingResourceLoader) {
		this.routingResourceLoader = routingResourceLoader;
	}

}
