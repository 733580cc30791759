package com.meizu.datasource;

/**
 * Routing strategy interface.
 */
public interface RoutingStrategy {

	/**
	 * Use the specified routing strategy depend on routing key, and obtain current data source name.
	 * @param routingKey
	 * @return
	 */
	public String doRoute(String routingKey);
}
