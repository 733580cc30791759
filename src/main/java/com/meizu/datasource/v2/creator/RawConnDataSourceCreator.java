/*
 * Supplies Spring's DriverManagerDataSource, which opens a new driver connection for each request
 * instead of pooling, via newInstance.
 */
package com.meizu.datasource.v2.creator;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class RawConnDataSourceCreator extends AbstractDataSourceCreator{

	@Override
	public DataSource newInstance() {
		return new DriverManagerDataSource();
	}
}
