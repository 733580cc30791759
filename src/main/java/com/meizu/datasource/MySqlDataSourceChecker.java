package com.meizu.datasource;

import com.mysql.jdbc.ConnectionImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data source checker class for mysql db.
 */
public class MySqlDataSourceChecker implements DataSourceChecker {

	// Default socket timeout millis
	private static final int SOCKET_SO_TIMEOUT = 3000;
	// Method object of ping
	private Method checkerMethod = null;
	// Reflect field object(for c3p0)
	private Field c3p0PhyConnField = null;
	
	/**
	 * If the driver has no pingInternal(boolean, int), checkerMethod stays null and every check
	 * falls back to normalCheck with a SELECT 1 query.
	 */
	public MySqlDataSourceChecker() {
		try {
			// pingInternal(boolean checkForClosedConnection, int timeoutMillis)
			this.checkerMethod = ConnectionImpl.class.getDeclaredMethod("pingInternal", new Class<?>[] {boolean.class, int.class});
			this.checkerMethod.setAccessible(true);
		} catch (Exception e) {
		}
	}
	
	/* (non-Javadoc)
	 * @see com.meizu.datasource.DataSourceChecker#checkDataSource(java.sql.Connection)
	 */
	@Override
	public int checkDataSource(Connection conn) {
		try {
			if (null != this.checkerMethod) {
				if (conn instanceof ConnectionImpl) { // 普通com.mysql.jdbc.ConnectionImpl对象
					// A failed ping surfaces here as an exception from invoke, which the catch
					// below turns into CONNECTION_IS_INVALID.
					this.checkerMethod.invoke(conn, true, SOCKET_SO_TIMEOUT);
				} else if (conn instanceof com.mysql.jdbc.Connection) { // e.g. a replication proxy
					this.normalCheck(conn);
				} else { // 非com.mysql.jdbc.ConnectionImpl对象，可能为c3p0的对象
					if (null == this.c3p0PhyConnField) { // 获取保存物理Connection的域对象
						// The "inner" field is looked up on the class of the first non-driver
						// connection seen and then reused for every later one. A missing field
						// throws, so the check reports invalid.
						this.c3p0PhyConnField = conn.getClass().getDeclaredField("inner");
						this.c3p0PhyConnField.setAccessible(true);
					}
					Object physicalConn = this.c3p0PhyConnField.get(conn);
					if (physicalConn instanceof ConnectionImpl) {
						this.checkerMethod.invoke(physicalConn, true, SOCKET_SO_TIMEOUT);
					} else { // Unknown connection object.
						this.normalCheck(conn);
					}
				}
			} else { // Checker method miss.
				this.normalCheck(conn);
			}
			return DataSourceChecker.CONNECTION_IS_OKAY;
		} catch (Exception e) {
			return DataSourceChecker.CONNECTION_IS_INVALID;
		} finally {
			// The connection is closed on every path, so callers must not use it after the check.
			// For a pooled connection this hands it back to the pool.
			try {
				if (null != conn) {
					conn.close(); // 归还连接到对应的链接池
				}
			} catch (SQLException sqlEx) {
				// Ignore.
			}
		}
	}

	/**
	 * Check Connection instance by send a SQL does nothing and check it's return value.
	 * @param conn
	 * @throws SQLException
	 */
	private void normalCheck(Connection conn) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT 1");
			rs = pstmt.executeQuery();
			// No exception be throw, we consider it's a valid data source.
		} finally {
			if (null != rs) {
				rs.close();
			}
			if (null != pstmt) {
				pstmt.close();
			}
		}
	}
}
