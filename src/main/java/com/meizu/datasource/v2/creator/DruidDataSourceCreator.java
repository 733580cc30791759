/*
 * Supplies a new Druid connection pool, DruidDataSource, through the overridden newInstance hook.
 */
package com.meizu.datasource.v2.creator;

import com.alibaba.druid.pool.DruidDataSource;

import javax.sql.DataSource;

public class DruidDataSourceCreator extends AbstractDataSourceCreator{

	@Override
	public DataSource newInstance() {
		return new DruidDataSource();
	}

}
