/*
 * Immutable wrapper for the argument that routing expressions are evaluated against.
 */
package com.meizu.datasource.v2.router;

/**
 * 路由因子
 * 
 */
public class RoutingFactor{

	private final Object argument;

	public RoutingFactor(Object argument) {
		this.argument = argument;
	}

	public Object getArgument() {
		return argument;
	}
	
}
