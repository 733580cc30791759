package com.meizu.datasource.v2.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values kept per thread, such as the routing condition or the default data source marker
 * that RoutingDataSource reads for the next connection of the same thread.
 */
public final class ThreadLocalMap {

	private static final ThreadLocal<Map<String, Object>> values = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	private ThreadLocalMap(){}

	public static void put(String key, Object value) {
		values.get().put(key, value);
	}

	/**
	 * Returns null when nothing is kept under key on this thread, or when the value is not a type.
	 */
	public static <T> T get(String key, Class<T> type) {
		Object value = values.get().get(key);
		return type.isInstance(value) ? type.cast(value) : null;
	}

	public static void remove(String key) {
		values.get().remove(key);
	}
}
