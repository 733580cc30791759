/*
 * Checks that queries reach the database chosen from their parameter object along three paths: a
 * routing subclass of Spring's iBATIS template, an AOP interceptor on a plain template proxy, and
 * a MyBatis plugin. Each test builds a TestDb routing data source with a UserRoutingStrategy of
 * 100 and asserts the database name the statement reports. A userId of 201 is expected on
 * ds_shard2, and a call with no parameter falls back to ds_default. Both iBATIS paths get their
 * client from sqlMapClient, which loads the statement map from the classpath.
 */
package com.meizu.datasource.v2.ibatis;

import static org.junit.Assert.assertEquals;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.meizu.TestDb;
import com.meizu.datasource.v2.LazyConnectionProxyDataSource;
import com.meizu.datasource.v2.RoutingDataSource;
import com.meizu.datasource.v2.ibatis3.RoutingPlugin;
import com.meizu.datasource.v2.router.UserRoutingStrategy;

import java.util.Collections;
import java.util.Map;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.junit.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.orm.ibatis.SqlMapClientFactoryBean;
import org.springframework.orm.ibatis.SqlMapClientOperations;
import org.springframework.orm.ibatis.SqlMapClientTemplate;

public class IbatisRoutingTest {

	/**
	 * Both statements ask the server for its current database. They differ only in whether a
	 * parameter object is passed, and that object is what the plugin routes by.
	 */
	public interface DatabaseMapper {
		@Select("SELECT DATABASE()")
		String currentFor(Map<String, Object> key);

		@Select("SELECT DATABASE()")
		String current();
	}

	/**
	 * Parameter map whose userId of 201 every test expects to route to ds_shard2.
	 */
	private static final Map<String, Object> USER_201 = Collections.<String, Object>singletonMap("userId", 201);

	private static SqlMapClient sqlMapClient(RoutingDataSource rds) throws Exception {
		SqlMapClientFactoryBean factory = new SqlMapClientFactoryBean();
		factory.setConfigLocation(new ClassPathResource("com/meizu/datasource/v2/ibatis/sql-map-config.xml"));
		factory.setDataSource(rds);
		// A Spring factory bean builds its object in afterPropertiesSet, so this call must come
		// before getObject.
		factory.afterPropertiesSet();
		return factory.getObject();
	}

	@Test
	public void routingTemplateRoutesByTheParameterObject() throws Exception {
		RoutingSqlMapClientTemplate template = new RoutingSqlMapClientTemplate();
		template.setSqlMapClient(sqlMapClient(TestDb.routingDataSource(new UserRoutingStrategy(100))));
		// Runs the template's own Spring initialisation after the client is set, as a container
		// would.
		template.afterPropertiesSet();
		assertEquals("ds_shard2", template.queryForObject("current", USER_201));
		// With no parameter object there is nothing to route by, so the default source answers.
		assertEquals("ds_default", template.queryForObject("current"));
		assertEquals("[ds_shard2]", template.queryForList("current", USER_201).toString());
		assertEquals("[ds_default]", template.queryForList("current").toString());
	}

	@Test
	public void interceptorRoutesAnAopProxiedTemplateBySecondArgument() throws Exception {
		ProxyFactory proxyFactory = new ProxyFactory(new SqlMapClientTemplate(
				sqlMapClient(TestDb.routingDataSource(new UserRoutingStrategy(100)))));
		// The interceptor sees each call made on the proxy and is expected to route by the call's
		// second argument, the parameter object.
		proxyFactory.addAdvice(new SqlMapClientTemplateInterceptor());
		SqlMapClientOperations template = (SqlMapClientOperations) proxyFactory.getProxy();
		assertEquals("ds_shard2", template.queryForObject("current", USER_201));
		assertEquals("ds_default", template.queryForObject("current"));
	}

	@Test
	public void mybatisPluginRoutesEachStatementByItsParameterObject() throws Exception {
		Configuration configuration = new Configuration(new Environment("test", new JdbcTransactionFactory(),
				new LazyConnectionProxyDataSource(TestDb.routingDataSource(new UserRoutingStrategy(100)))));
		configuration.addMapper(DatabaseMapper.class);
		configuration.addInterceptor(new RoutingPlugin());
		SqlSession session = new SqlSessionFactoryBuilder().build(configuration).openSession();
		try {
			assertEquals("ds_shard2", session.getMapper(DatabaseMapper.class).currentFor(USER_201));
		} finally {
			session.close();
		}
		// A new session is opened so the unparameterised statement is checked on its own, not on
		// the first session's connection.
		session = new SqlSessionFactoryBuilder().build(configuration).openSession();
		try {
			assertEquals("ds_default", session.getMapper(DatabaseMapper.class).current());
		} finally {
			session.close();
		}
	}
}
