package com.meizu.yard.client;

/**
 * Stand-in for the maker's config service client, which no registry serves: a listener that takes
 * a config as key-value properties.
 */
public abstract class AbstractConfigKVListener implements ConfigListener {
}
