/*
 * Supplies a new DruidBalanceDataSource through the newInstance hook inherited from
 * AbstractDataSourceCreator.
 */
package com.meizu.datasource.v2.creator;

import com.meizu.jdbc.druid.DruidBalanceDataSource;

import javax.sql.DataSource;

public class DruidBalanceDataSourceCreator extends AbstractDataSourceCreator{

	@Override
	public DataSource newInstance() {
		return new DruidBalanceDataSource();
	}

}
