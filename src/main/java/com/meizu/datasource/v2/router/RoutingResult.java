/*
 * Immutable holder for the datasource identity a routing strategy picked.
 */
package com.meizu.datasource.v2.router;

/**
 * 路由结果
 * 
 */
public class RoutingResult<T> {

	private final T dsIdentity;

	public RoutingResult(T dsIdentity) {
		this.dsIdentity = dsIdentity;
	}

	public T getDsIdentity() {
		return dsIdentity;
	}
	
}
