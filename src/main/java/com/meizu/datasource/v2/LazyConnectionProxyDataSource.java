package com.meizu.datasource.v2;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.LazyConnectionDataSourceProxy;

/**
 * Hands out connections that are {@link ConnectionProxy} over a target data source such as
 * {@link RoutingDataSource}, so that RoutingPlugin can route a MyBatis statement before its
 * connection is opened. A connection takes its target from the wrapped data source on
 * getTargetConnection() or on the first call that needs one. Until then it keeps the autoCommit
 * (true, as for a new JDBC connection) and transaction isolation it is given and applies them to
 * the target when it takes it; commit and rollback have nothing to do, and close closes only what
 * was opened.
 */
public class LazyConnectionProxyDataSource extends LazyConnectionDataSourceProxy {

	public LazyConnectionProxyDataSource(DataSource targetDataSource) {
		setTargetDataSource(targetDataSource);
		setDefaultAutoCommit(true);
	}

	@Override
	public Connection getConnection() throws SQLException {
		return proxy(super.getConnection());
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		return proxy(super.getConnection(username, password));
	}

	private Connection proxy(final Connection lazy) {
		return (Connection) Proxy.newProxyInstance(ConnectionProxy.class.getClassLoader(),
				new Class<?>[] {ConnectionProxy.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if ("getTargetConnection".equals(method.getName())) {
							return ((org.springframework.jdbc.datasource.ConnectionProxy) lazy).getTargetConnection();
						}
						try {
							return method.invoke(lazy, args);
						} catch (InvocationTargetException ex) {
							throw ex.getTargetException();
						}
					}
				});
	}
}
