/*
 * Builds data source holders keyed by database id from the databases that the routing loader
 * returns, once Spring has set the loader and the creator. Databases whose servers have the same
 * id share one DataSource, which the creator builds from the server's properties text. The holders
 * map is swapped for a new unmodifiable map, while the configs map is the loader's own map.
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

public class DefaultDataSourceDepository implements DataSourceDepository<Integer> , InitializingBean {

	private static final Logger logger = Logger
			.getLogger(DefaultDataSourceDepository.class);

	private RoutingResourceLoader routingResourceLoader;

	private DataSourceCreator dataSourceCreator;

	/**
	 * Empty until afterPropertiesSet loads at least one database.
	 */
	private Map<Integer, Database> datasourceConfigs = Collections
			.unmodifiableMap(new HashMap<Integer, Database>(0));

	private Map<Integer, DataSourceHolder> datasources = Collections
			.unmodifiableMap(new HashMap<Integer, DataSourceHolder>(0));

	@Override
	public Map<Integer, Database> getDatasourceConfigs() {
		return datasourceConfigs;
	}

	@Override
	public Map<Integer, DataSourceHolder> getDataSources() {
		return datasources;
	}

	@Override
	public void afterPropertiesSet() throws Exception {

		Map<Integer, Database> datasourceConfigsById = getRoutingResourceLoader()
				.getRouterDatabases();

		synchronized (datasources) {
			// An empty loader result leaves the earlier maps untouched.
			if (datasourceConfigsById.isEmpty())
				return;

			Map<Integer, DataSource> dss = new HashMap<Integer, DataSource>();

			Map<Integer, DataSourceHolder> datasources = new HashMap<Integer, DataSourceHolder>(
					datasourceConfigsById.size());

			for (Map.Entry<Integer, Database> en : datasourceConfigsById.entrySet()) {
				Server s = en.getValue().getServer();

				// If an earlier database already built this server's DataSource, it is reused, so
				// each server id gets one create call per load.
				DataSource ds = dss.get(s.getId());

				if (null == ds) {
					Properties p = convertProperties(s.getProperties());
					// A database with unparsable server properties gets no holder. Nothing is
					// cached, so the next database on that server tries again.
					if (null == p)
						continue;

					ds = dataSourceCreator.create(p);

					dss.put(s.getId(), ds);
				}

				DataSourceHolder dsh = new DataSourceHolder(en.getKey(), ds,
						en.getValue().getName(), en.getValue().isNeedUseDB());
				// Keyed by the loader's database id, which is why a duplicate name cannot
				// overwrite an entry here.
				datasources.put(en.getKey(), dsh);
			}

			// The loader's map is stored as it is, with no unmodifiable wrapper. It keeps
			// databases that were skipped above, so a config can exist with no matching holder.
			this.datasourceConfigs = datasourceConfigsById;
			this.datasources = Collections.unmodifiableMap(datasources);
			
			logger.warn(String.format("Load datasource successful, total %d",
					this.datasources.size()));
		}
	}

	/**
	 * Parses the text with Properties.load through a StringReader. An IOException or a malformed
	 * escape is logged and gives null.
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
