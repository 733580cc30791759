package com.meizu.datasource.v2.creator;

import com.meizu.datasource.v2.util.BeansUtils;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * Makes a new data source of the subclass's kind and writes each property that names one of its
 * bean properties onto it.
 */
public abstract class AbstractDataSourceCreator implements DataSourceCreator {

	@Override
	public DataSource create(Properties props) {
		DataSource ds = newInstance();
		BeansUtils.overwriteAccessibleProperties(props, ds);
		return ds;
	}

	protected abstract DataSource newInstance();
}
