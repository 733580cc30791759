/*
 * Routes by device model: on a cache miss it tries the exact-match device expression first and
 * falls back to the DEVICE shard expression group.
 */
package com.meizu.datasource.v2.router;

import com.meizu.datasource.v2.constants.ExpressionGroup;
import com.meizu.datasource.v2.constants.RoutingExpression;

/**
 * 路由策略-set.device
 * 
 */
public class DeviceRoutingStrategy extends AbstractRoutingStrategy {

	public DeviceRoutingStrategy(int capacity) {
		super(capacity);
	}

	@Override
	protected String getRoutingKeyExpression() {
		return RoutingExpression.ROUTING_KEY_DEVICE.getValue();
	}

	@Override
	protected String getExactMatchExpression() {
		return RoutingExpression.EXACT_MATCH_DEVICE.getValue();
	}

	@Override
	protected int getFuzzyMatchExpressionGroup() {
		return ExpressionGroup.DEVICE.getValue();
	}

}
