package com.meizu.datasource;

/**
 * The router of data sources.
 */
public class Router {

	/*
	 * A redio button style guide, check one routing key each time.
	 */
	// Route routing key by user ID.
	public static final String ROUTING_TYPE_USERID = "USERID";
	public static final String ROUTING_KEY_DEFAULT = "-1";
	// Current routing key
	private static ThreadLocal<RoutingKey> currRoutingKey = new ThreadLocal<RoutingKey>();
	
	/**
	 * Set routing key info.
	 * @param routingType
	 * @param routingKey
	 */
	public static void setRoutingKey(String routingType, String routingKey) {
		// Only the key must be non-null. A null type leaves the thread's current type unchanged,
		// which is USERID for a fresh key.
		if (null == routingKey) {
			throw new IllegalArgumentException("RoutingKey key must not be null");
		}
		// One RoutingKey object is reused per thread and only mutated. delRoutingKey drops it, and
		// the next set creates a new one.
		RoutingKey rk = currRoutingKey.get();
		if (null == rk) {
			rk = new RoutingKey();
			currRoutingKey.set(rk);
		}
		rk.setType(routingType);
		rk.setKey(routingKey);
	}
	
	/**
	 * Get the current routing key info.
	 * @return
	 */
	public static RoutingKey getRoutingKey() {
		return currRoutingKey.get();
	}
	
	/**
	 * Delete routing key.
	 */
	public static void delRoutingKey() {
		currRoutingKey.remove();
	}
}
