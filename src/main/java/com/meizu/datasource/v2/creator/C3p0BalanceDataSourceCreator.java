/*
 * Supplies a new C3p0BalanceDataSource from newInstance, the hook this AbstractDataSourceCreator
 * subclass overrides.
 */
package com.meizu.datasource.v2.creator;

import com.meizu.jdbc.c3p0.C3p0BalanceDataSource;

import javax.sql.DataSource;

public class C3p0BalanceDataSourceCreator extends AbstractDataSourceCreator{

	@Override
	public DataSource newInstance() {
		return new C3p0BalanceDataSource();
	}

}
