package com.meizu.yard.spring;

/**
 * Stand-in for the maker's runtime, which no registry serves: the name of the environment this
 * process runs in, taken from the system property "yard.env".
 */
public final class Env {

	public static final String ENV_PROPERTY = "yard.env";

	private Env(){}

	public static String getEnvironmental() {
		return System.getProperty(ENV_PROPERTY);
	}
}
