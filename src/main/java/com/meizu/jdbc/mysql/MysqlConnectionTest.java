/*
 * Checks that a MySQL connection is alive, preferring the driver's ping to a query. The
 * constructor looks up ConnectionImpl's private pingInternal reflectively; if that fails, every
 * ping runs SELECT 1 instead. A driver connection is pinged directly. Any other connection is
 * opened through its private field inner, and the wrapped ConnectionImpl gets pingInternal(true,
 * 3000).
 */
package com.meizu.jdbc.mysql;

import com.meizu.jdbc.ConnectionPing;
import com.mysql.jdbc.ConnectionImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MysqlConnectionTest implements ConnectionPing{
	private Method pingMethod;
	/**
	 * Looked up from the first wrapper's class and reused for all later calls.
	 */
	private Field c3p0ConnField;
	
	private static final Object[] NO_ARGS_ARRAY = new Object[0];
	public MysqlConnectionTest(){
		pingMethod = null;
		c3p0ConnField = null;
		try{
			pingMethod = ConnectionImpl.class.getDeclaredMethod("pingInternal", new Class<?>[]{boolean.class, int.class});
			pingMethod.setAccessible(true);
		}catch(Exception ex){}
	}

	/**
	 * Returns 0 on success and -1 on any exception. con is left open for the caller to close.
	 */
	@Override
	public int ping(Connection con) {
		try{
			if(pingMethod != null){
				if(con instanceof com.mysql.jdbc.Connection){
					((com.mysql.jdbc.Connection)con).ping();
				}else{
					// pooled c3p0 proxy: reach the wrapped physical connection
					if(c3p0ConnField == null){
						c3p0ConnField = con.getClass().getDeclaredField("inner");
						c3p0ConnField.setAccessible(true);
					}
					Object object = c3p0ConnField.get(con);
					if(object instanceof ConnectionImpl){
						pingMethod.invoke(object, true, 3000);
					}else{
						normalCheck(con);
					}
				}
			}else{
				normalCheck(con);
			}
		}catch(Exception ex){
			// Any failure, such as a missing inner field or a failed query, reports invalid.
			return CONNECTION_IS_INVALID;
		}
		return CONNECTION_IS_OKAY;
	}
	
	private void normalCheck(Connection con)  throws SQLException{
		PreparedStatement pingStatement = null;
		try{
			pingStatement = con.prepareStatement("SELECT 1");
			ResultSet rs = pingStatement.executeQuery();
			rs.close();
		}finally{
			if(pingStatement!=null){
				pingStatement.close();
			}
		}
	}
}
