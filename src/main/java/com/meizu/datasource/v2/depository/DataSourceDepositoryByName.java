/*
 * Builds name-keyed lookups of database configurations and data source holders from the id-keyed
 * databases that the routing loader returns. Spring calls afterPropertiesSet once it has set the
 * loader and the creator, and both must be set by then. Databases whose servers have the same id
 * share one DataSource, which the creator builds from that server's properties text. The getters
 * hand out whatever maps were last published, and a successful load swaps in new unmodifiable maps
 * instead of editing the old ones.
 */
package com.meizu.datasource.v2.depository;

import com.meizu.datasource.v2.creator.DataSourceCreator;
import com.meizu.datasource.v2.model.Database;
import com.meizu.datasource.v2.model.Server;
import com.meizu.datasource.v2.support.DataSourceHolder;
import com.meizu.datasource.v2.support.RoutingResourceLoader;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class DataSourceDepositoryByName implements
		DataSourceDepository<String> , InitializingBean {

	private static final Logger logger = Logger
			.getLogger(DataSourceDepositoryByName.class);

	private RoutingResourceLoader routingResourceLoader;

	private DataSourceCreator dataSourceCreator;

	/**
	 * Starts as an empty unmodifiable map, so the getters return an empty map before loading or
	 * when the loader has no databases.
	 */
	private Map<String, Database> datasourceConfigs = Collections
			.unmodifiableMap(new HashMap<String, Database>(0));

	private Map<String, DataSourceHolder> datasources = Collections
			.unmodifiableMap(new HashMap<String, DataSourceHolder>(0));

	@Override
	public Map<String, Database> getDatasourceConfigs() {
		return datasourceConfigs;
	}

	@Override
	public Map<String, DataSourceHolder> getDataSources() {
		return datasources;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		Map<Integer, Database> datasourceConfigsById = getRoutingResourceLoader()
				.getRouterDatabases();

		synchronized (datasources) {
			// An empty loader result returns early and keeps whatever maps were published before.
			if (datasourceConfigsById.isEmpty())
				return;

			// This map lives only for one load. It stores one DataSource per server id, so a
			// second database on server 7 reuses the instance built for the first.
			Map<Integer, DataSource> dss = new HashMap<Integer, DataSource>();

			Map<String, DataSourceHolder> datasources = new HashMap<String, DataSourceHolder>(
					datasourceConfigsById.size());

			Map<String, Database> datasourceConfigs = new HashMap<String, Database>(
					datasourceConfigsById.size());

			for (Map.Entry<Integer, Database> en : datasourceConfigsById.entrySet()) {

				// The config is stored before its server is checked. A database whose server
				// properties fail to parse still appears here but gets no holder, and two
				// databases with the same name keep only the one met last.
				datasourceConfigs.put(en.getValue().getName(),
						en.getValue());

				Server s = en.getValue().getServer();

				DataSource ds = dss.get(s.getId());

				if (null == ds) {
					// On a parse failure nothing is cached for this server id, so the next
					// database on the same server parses the same text again.
					Properties p = convertProperties(s.getProperties());
					if (null == p)
						continue;

					ds = dataSourceCreator.create(p);

					dss.put(s.getId(), ds);
				}

				// The holder carries the numeric database id as well as the name it is keyed by
				// here.
				DataSourceHolder dsh = new DataSourceHolder(en.getKey(), ds,
						en.getValue().getName(), en.getValue().isNeedUseDB());
				datasources.put(en.getValue().getName(), dsh);
			}

			// Both maps are assigned only after the whole loop has finished, so a load that throws
			// partway leaves the earlier maps in place.
			this.datasourceConfigs = Collections
					.unmodifiableMap(datasourceConfigs);
			this.datasources = Collections.unmodifiableMap(datasources);
			
			logger.warn(String.format("Load datasource successful, total %d",
					this.datasources.size()));
		}
	}

	/**
	 * Reads the server's properties text as characters and returns null when loading throws
	 * IOException or meets a malformed escape.
	 */
	private Properties convertProperties(String properties) {
		try {
			Properties p = new Properties();
			p.load(new StringReader(properties));

			return p;
		} catch (final IOException | IllegalArgumentException ex) {
			logger.error("Convert datasource properties error: ", ex);
		}
		return null;
	}

	public RoutingResourceLoader getRoutingResourceLoader() {
		return routingResourceLoader;
	}

	public void setRoutingResourceLoader(
			RoutingResourceLoader routingResourceLoader) {
		this.routingResourceLoader = routingResourceLoader;
	}

	public DataSourceCreator getDataSourceCreator() {
		return dataSourceCreator;
	}

	public void setDataSourceCreator(DataSourceCreator dataSourceCreator) {
		this.dataSourceCreator = dataSourceCreator;
	}

}
