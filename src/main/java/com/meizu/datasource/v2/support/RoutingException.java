/*
 * Unchecked, so routing failures propagate without throws clauses; AbstractRoutingStrategy unwraps
 * it from cache-loader failures.
 */
package com.meizu.datasource.v2.support;

/**
 * 路由异常
 * 
 */
public class RoutingException extends RuntimeException {

	private static final long serialVersionUID = -6648338926401815298L;

	public RoutingException(String msg) {
		super(msg);
	}

	public RoutingException(String msg, Throwable t) {
		super(msg, t);
	}

}
