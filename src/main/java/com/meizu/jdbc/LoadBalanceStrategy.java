/*
 * Contract for picking a DataSource per SQL string and closing strategies.
 */
package com.meizu.jdbc;

import javax.sql.DataSource;

public interface LoadBalanceStrategy
{
    /**
     * 根据指定的sql从可用的数据源列表选择一个数据源返回
     * 
     * @return DataSource 
     */
    DataSource pickDataSource(String sql);
    
    void close();

}
