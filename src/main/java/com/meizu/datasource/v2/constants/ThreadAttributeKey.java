/*
 * Key names under which the routing state of the current thread is stored in ThreadLocalMap.
 */
package com.meizu.datasource.v2.constants;

public interface ThreadAttributeKey {
	
	/**
	 * 路由键信息
	 */
	public static final String ROUTEING_CONDITION = "ROUTEING_CONDITION";
	
	/**
	 * 默认数据源
	 */
	public static final String DEFAULT_DATASOURCE = "DEFAULT_DATASOURCE";

}
