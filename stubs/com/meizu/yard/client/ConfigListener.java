package com.meizu.yard.client;

import java.util.Properties;

/**
 * Stand-in for the maker's config service client, which no registry serves: what hears the
 * properties of a config.
 */
public interface ConfigListener {

	void receiveConfigKV(Properties properties);
}
