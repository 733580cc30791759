/*
 * Supplies a fresh c3p0 ComboPooledDataSource, built with its no-argument constructor, from the
 * overridden newInstance hook.
 */
package com.meizu.datasource.v2.creator;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import javax.sql.DataSource;

public class C3p0DataSourceCreator extends AbstractDataSourceCreator {

	@Override
	public DataSource newInstance() {
		return new ComboPooledDataSource();
	}
}
