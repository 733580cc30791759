/*
 * Checks that each of six data source creators yields a data source whose connection lands in
 * ds_shard1. All six get one shared set of properties, with the password encrypted under a key
 * taken from system properties.
 */
package com.meizu.datasource.v2.creator;

import static org.junit.Assert.assertEquals;

import com.meizu.TestDb;
import com.meizu.datasource.v2.util.BeansUtilsTest;

import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class DataSourceCreatorsTest {

	/**
	 * Clears the encryption settings so they do not reach other tests in the same JVM.
	 */
	@After
	public void encryptionOff() {
		System.clearProperty("com.meizu.properties.encrypt");
		System.clearProperty("com.meizu.properties.key");
	}

	@Test
	public void eachCreatorMakesAWorkingDataSourceFromProperties() throws Exception {
		System.setProperty("com.meizu.properties.encrypt", "true");
		System.setProperty("com.meizu.properties.key", "creators-key");
		String url = TestDb.url(TestDb.HOST, "ds_shard1");
		Properties p = new Properties();
		// One set of properties serves all: each creator takes only the names its data source has.
		p.setProperty("url", url);
		p.setProperty("jdbcUrl", url);
		p.setProperty("readJdbcUrl", url);
		p.setProperty("writeJdbcUrl", url);
		p.setProperty("user", TestDb.USER);
		p.setProperty("username", TestDb.USER);
		// Only ciphertext is given, so a successful connection shows that the creator decrypted it
		// with the key set above.
		p.setProperty("password", BeansUtilsTest.encrypt(TestDb.PASSWORD, "creators-key"));
		p.setProperty("driverClass", "com.mysql.jdbc.Driver");
		p.setProperty("driverClassName", "com.mysql.jdbc.Driver");
		p.setProperty("dataSourceClass", "org.springframework.jdbc.datasource.DriverManagerDataSource");
		DataSourceCreator[] creators = {new C3p0DataSourceCreator(), new C3p0BalanceDataSourceCreator(),
				new DruidDataSourceCreator(), new DruidBalanceDataSourceCreator(), new RawConnDataSourceCreator(),
				new RawDataSourceCreator()};
		for (DataSourceCreator creator : creators) {
			// The creator's class name is the assertion message, naming the creator that failed.
			assertEquals(creator.getClass().getSimpleName(), "ds_shard1",
					TestDb.currentDatabase(creator.create(p).getConnection()));
		}
	}
}
