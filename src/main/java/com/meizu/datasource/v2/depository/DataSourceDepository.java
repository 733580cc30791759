/*
 * Exposes two maps keyed by K: database configurations and the data source holders built from
 * them.
 */
package com.meizu.datasource.v2.depository;

import com.meizu.datasource.v2.model.Database;
import com.meizu.datasource.v2.support.DataSourceHolder;

import java.util.Map;

public interface DataSourceDepository<K>
{
	public Map<K, Database> getDatasourceConfigs();

	public Map<K, DataSourceHolder> getDataSources();
}
