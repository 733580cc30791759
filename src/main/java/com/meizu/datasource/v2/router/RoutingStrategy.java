package com.meizu.datasource.v2.router;

import com.meizu.datasource.v2.support.RoutingException;

/**
 * 路由策略
 * 
 */
public interface RoutingStrategy<R,F> {

	/**
	 * 路由
	 * @param f 路由因子
	 * @return R
	 * @throws RoutingException
	 */
	public R doRoute(F f)throws RoutingException;
	
}
