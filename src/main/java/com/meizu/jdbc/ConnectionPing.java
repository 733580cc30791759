package com.meizu.jdbc;

import java.sql.Connection;

/**
 * 复杂的检查探测，判断数据源是否存活。<br>
 * 用户可以实现自己的ping实现。一般地，建议在连接中执行一次简单查询，如select 1
 */
public interface ConnectionPing
{
	/**
	 * 0 means alive; any other value, not only -1, counts as failing.
	 */
	public static final int CONNECTION_IS_OKAY = 0;
	public static final int CONNECTION_IS_INVALID = -1;
	
	/**
	 * 检测数据源是否存活
	 * @param conn 数据源对应的连接
	 * @return 如果返回为0，则认为数据源正常<br>
	 *  返回-1等非0值，则认为数据源不正常
	 */
	int ping(Connection conn);
}
