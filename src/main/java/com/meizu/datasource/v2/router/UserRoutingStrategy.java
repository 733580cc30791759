/*
 * Routes by user: on a cache miss the exact-match user expression is tried first, then the USER
 * shard expression group in list order.
 */
package com.meizu.datasource.v2.router;

import com.meizu.datasource.v2.constants.ExpressionGroup;
import com.meizu.datasource.v2.constants.RoutingExpression;

/**
 * 路由策略-set.user
 * 
 */
public class UserRoutingStrategy extends AbstractRoutingStrategy {

	public UserRoutingStrategy(int capacity) {
		super(capacity);
	}

	@Override
	protected String getRoutingKeyExpression() {
		return RoutingExpression.ROUTING_KEY_USER.getValue();
	}

	@Override
	protected String getExactMatchExpression() {
		return RoutingExpression.EXACT_MATCH_USER.getValue();
	}

	@Override
	protected int getFuzzyMatchExpressionGroup() {
		return ExpressionGroup.USER.getValue();
	}

}
