/*
 * Supplies a new RawDataSource from newInstance; unlike its sibling creators, this override is
 * protected.
 */
package com.meizu.datasource.v2.creator;

import com.meizu.jdbc.RawDataSource;

import javax.sql.DataSource;

public class RawDataSourceCreator extends AbstractDataSourceCreator{

	@Override
	protected DataSource newInstance() {
		return new RawDataSource();
	}
}
