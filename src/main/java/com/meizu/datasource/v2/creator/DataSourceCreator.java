/*
 * Contract for building a DataSource from a set of Properties.
 */
package com.meizu.datasource.v2.creator;

import java.util.Properties;

import javax.sql.DataSource;

public interface DataSourceCreator {

	public DataSource create(Properties props);
}
