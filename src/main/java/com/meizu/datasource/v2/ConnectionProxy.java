/*
 * Connection that also exposes the underlying connection it wraps through getTargetConnection.
 */
package com.meizu.datasource.v2;

import java.sql.Connection;

public interface ConnectionProxy extends Connection {
	
	Connection getTargetConnection();
}
