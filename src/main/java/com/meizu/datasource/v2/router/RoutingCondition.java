/*
 * Holds the routing key that RoutingPlugin and RoutingHelper place in ThreadLocalMap for the
 * current thread.
 */
package com.meizu.datasource.v2.router;

/**
 * 路由条件
 * 
 */
public class RoutingCondition {
	
	public static final String DEFAULT_DATASOURCE_IDENTITY="_R_default_data_source_identity";

	/**
	 * 路由key
	 */
	private Object routingKey;

	public Object getRoutingKey() {
		return routingKey;
	}

	public void setRoutingKey(Object routingKey) {
		this.routingKey = routingKey;
	}
	
}
