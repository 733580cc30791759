/*
 * Presents one JDBC connection backed by up to two underlying connections from MDataSource: one
 * for reads and one for writes, each opened only when first needed. Prepared statements are routed
 * by SqlUtil.isReadRequest. Transaction, savepoint and LOB calls go to the write side. Once a
 * write connection exists, reads are also served by it, so later statements share its session. A
 * catalog set on this object is pushed to each underlying connection once, on its next
 * acquisition, tracked by per-side flags. Several optional JDBC features simply throw.
 */
package com.meizu.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class MConnection implements Connection {

	/**
	 * Supplies the underlying connections; each lazy open passes this object's username, password
	 * and the SQL that triggered it (null when no SQL is at hand).
	 */
	private final MDataSource datasource;

	/**
	 * Opened by getReadConnection only while no write connection exists; set back to null by
	 * close.
	 */
	private Connection readConn;

	/**
	 * Once non-null, getReadConnection returns this too, so reads after any write-side call run on
	 * the same physical connection.
	 */
	private Connection writeConn;

	/**
	 * Catalog requested through setCatalog; null means none is applied to the underlying
	 * connections.
	 */
	private String database = null;

	/**
	 * True once database has been applied to that side's connection; cleared by setCatalog when
	 * the catalog changes, so the new value is pushed on the next acquisition.
	 */
	private boolean readConnUsed = false;
	private boolean writeConnUsed = false;

	private final String username;

	private final String password;

	/**
	 * Tracked locally so getAutoCommit can answer without opening a connection.
	 */
	private boolean autoCommit = true;

	// connection是否被关闭
	private boolean closed = false;

	public MConnection(MDataSource ds) {
		this(ds, null, null);
	}

	public MConnection(MDataSource mDataSource, String username, String password) {
		this.datasource = mDataSource;
		this.username = username;
		this.password = password;
	}

	@Override
	public void clearWarnings() throws SQLException {
		// The finally block ensures the write connection's warnings are still cleared when the
		// read side throws.
		try {
			if (readConn != null) {
				readConn.clearWarnings();
			}
		} finally {
			if (writeConn != null) {
				writeConn.clearWarnings();
			}
		}
	}

	@Override
	public void close() throws SQLException {
		try {
			// Marked closed first, so isClosed reports true even if an underlying close throws.
			closed = true;
			if (readConn != null) {
				readConn.close();
			}
		} finally {
			// Both references are dropped whether or not close succeeds. If the read close and the
			// write close both throw, the write exception replaces the read one.
			try {
				readConn = null;
				if (writeConn != null) {
					writeConn.close();
					writeConn = null;
				}
			} catch (SQLException e) {
				writeConn = null;
				throw e;
			}
		}

	}

	@Override
	public void commit() throws SQLException {
		// Does not open a write connection: with none open there is nothing to commit, so it
		// throws instead.
		if (writeConn != null) {
			this.getWriteConnection().commit();
		} else {
			throw new SQLException("不存在写链接");
		}
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		// Opening the write connection here as a side effect also makes every later read use it.
		return getWriteConnection().createArrayOf(typeName, elements);
	}

	@Override
	public Blob createBlob() throws SQLException {
		return getWriteConnection().createBlob();
	}

	@Override
	public Clob createClob() throws SQLException {
		return getWriteConnection().createClob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return getWriteConnection().createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return getWriteConnection().createSQLXML();
	}

	@Override
	public Statement createStatement() throws SQLException {
		return new MStatement(this);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return new MStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return new MStatement(this, resultSetType, resultSetConcurrency);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return getWriteConnection().createStruct(typeName, attributes);
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		// The value is this object's flag, not the underlying connection's, so it is correct even
		// before any connection is opened.
		checkClosed();
		return autoCommit;
	}

	@Override
	public String getCatalog() throws SQLException {
		return database;
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		throw new SQLException("not supported");
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		throw new SQLException("not supported");
	}

	@Override
	public int getHoldability() throws SQLException {
		return this.getReadConnection().getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return getReadConnection().getMetaData();
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return getWriteConnection().getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw new SQLException("not supported");
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		// The read connection's warnings take precedence; the write connection's are returned only
		// when no read connection exists.
		if (closed) {
			throw new SQLException("链接已经关闭");
		} else if (readConn != null) {
			return readConn.getWarnings();
		} else if (writeConn != null) {
			return writeConn.getWarnings();
		} else {
			return null;
		}
	}

	@Override
	public boolean isClosed() throws SQLException {
		return this.closed;
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return false;
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		throw new SQLException("not supported");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		throw new SQLException("not supported");
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return this.getWriteConnection(sql).nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return this.getWriteConnection(sql).prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return this.getWriteConnection(sql).prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return this.getWriteConnection(sql).prepareCall(sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		// Each prepareStatement overload uses the same routing: SQL judged a read goes through
		// getReadConnection, which still returns the write connection if one is open; anything
		// else opens or reuses the write connection.
		if (SqlUtil.isReadRequest(sql)) {
			return this.getReadConnection(sql).prepareStatement(sql, resultSetType, resultSetConcurrency,
					resultSetHoldability);
		} else {
			return this.getWriteConnection(sql).prepareStatement(sql, resultSetType, resultSetConcurrency,
					resultSetHoldability);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		if (SqlUtil.isReadRequest(sql)) {
			return this.getReadConnection(sql).prepareStatement(sql, resultSetType, resultSetConcurrency);
		} else {
			return this.getWriteConnection(sql).prepareStatement(sql, resultSetType, resultSetConcurrency);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		if (SqlUtil.isReadRequest(sql)) {
			return this.getReadConnection(sql).prepareStatement(sql, autoGeneratedKeys);
		} else {
			return this.getWriteConnection(sql).prepareStatement(sql, autoGeneratedKeys);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		if (SqlUtil.isReadRequest(sql)) {
			return this.getReadConnection(sql).prepareStatement(sql, columnIndexes);
		} else {
			return this.getWriteConnection(sql).prepareStatement(sql, columnIndexes);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		if (SqlUtil.isReadRequest(sql)) {
			return this.getReadConnection(sql).prepareStatement(sql, columnNames);
		} else {
			return this.getWriteConnection(sql).prepareStatement(sql, columnNames);
		}
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		if (SqlUtil.isReadRequest(sql)) {
			return this.getReadConnection(sql).prepareStatement(sql);
		} else {
			return this.getWriteConnection(sql).prepareStatement(sql);
		}
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		// Like rollback, this requires an already open write connection rather than opening one,
		// since a fresh connection holds no savepoint.
		this.checkWriteConn();
		this.getWriteConnection().releaseSavepoint(savepoint);
	}

	private void checkWriteConn() throws SQLException {
		if (writeConn == null) {
			throw new SQLException("不存在写链接");
		}
	}

	@Override
	public void rollback() throws SQLException {
		this.checkWriteConn();
		this.getWriteConnection().rollback();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		checkWriteConn();
		this.getWriteConnection().rollback(savepoint);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		this.checkClosed();

		// Calling with the current value is a no-op and opens no connection.
		if (this.autoCommit == autoCommit) {
			return;
		}
		this.autoCommit = autoCommit;
		// Changing the mode always opens the write connection. For example, with the default true,
		// setAutoCommit(false) opens it and switches it to manual commit, so all later reads and
		// writes share that transaction.
		Connection wc = this.getWriteConnection();
		if (autoCommit != wc.getAutoCommit()) {
			wc.setAutoCommit(autoCommit);
		}
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		// Flags are reset only when an earlier non-null catalog differs. On the first call from
		// null they are already false, because they are set only while database is non-null. For
		// example, "a" then "b" clears both flags, and the next acquisition of each side calls
		// setCatalog("b").
		if (null != database && !database.equals(catalog)) {
			this.readConnUsed = false;
			this.writeConnUsed = false;
		}
		this.database = catalog;
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		throw new SQLClientInfoException();
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		throw new SQLClientInfoException();
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		// Goes through getReadConnection, so it applies to the write connection when one is open.
		this.getReadConnection().setHoldability(holdability);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		this.getWriteConnection().setReadOnly(readOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		// Unlike rollback, this opens the write connection if needed.
		return this.getWriteConnection().setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return this.getWriteConnection().setSavepoint(name);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		this.getWriteConnection().setTransactionIsolation(level);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		throw new SQLException("not supported");
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Unwraps only the write connection, opening it if needed; the read connection is never
		// unwrapped.
		return getWriteConnection().unwrap(iface);
	}

	/**
	 * Checks the write connection first: if one is open, it is returned, after the catalog is
	 * applied to it once. Otherwise the read connection is opened on first use with the given SQL,
	 * and database is applied to it once when set.
	 */
	Connection getReadConnection(String sql) throws SQLException {
		if (null != writeConn) {
			if (!this.writeConnUsed && this.database != null) {
				this.writeConn.setCatalog(database);
				this.writeConnUsed = true;
			}
			return this.writeConn;
		}
		if (null == this.readConn) {
			this.readConn = datasource.getReadConnection(username, password, sql);
		}
		// The null check covers a data source that returned no connection; in that case null is
		// returned to the caller.
		if (!this.readConnUsed && null != this.readConn && this.database != null) {
			this.readConn.setCatalog(database);
			this.readConnUsed = true;
		}
		return this.readConn;
	}

	/**
	 * Used by calls without SQL text, which passes null to the data source.
	 */
	Connection getReadConnection() throws SQLException {
		return this.getReadConnection(null);
	}

	/**
	 * Opens the write connection on first use and applies the pending catalog once. It does not
	 * consult closed, so a call after close opens a new connection.
	 */
	Connection getWriteConnection(String sql) throws SQLException {
		if (null == this.writeConn) {
			this.writeConn = datasource.getWriteConnection(username, password, sql);
		}
		if (!this.writeConnUsed && null != this.writeConn && this.database != null) {
			this.writeConn.setCatalog(database);
			this.writeConnUsed = true;
		}
		return this.writeConn;
	}

	Connection getWriteConnection() throws SQLException {
		return this.getWriteConnection(null);
	}

	String getUsername() {
		return username;
	}

	String getPassword() {
		return password;
	}

	/**
	 * Only getAutoCommit and setAutoCommit consult this check; getWarnings has its own closed
	 * test.
	 */
	private void checkClosed() throws SQLException {
		if (closed) {
			throw new SQLException("No operations allowed after connection closed.");
		}
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public String getSchema() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void abort(Executor executor) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		throw new SQLFeatureNotSupportedException();
	}

}
