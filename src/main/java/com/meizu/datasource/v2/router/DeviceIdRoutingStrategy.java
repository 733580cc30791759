/*
 * Routes by device id using the DEVICEID expression group; with no exact-match expression, every
 * cache miss goes straight to the fuzzy shard expressions.
 */
package com.meizu.datasource.v2.router;

import com.meizu.datasource.v2.constants.ExpressionGroup;
import com.meizu.datasource.v2.constants.RoutingExpression;

/**
 * 路由策略-set.deviceId
 * 
 */
public class DeviceIdRoutingStrategy extends AbstractRoutingStrategy {

	public DeviceIdRoutingStrategy(int capacity) {
		super(capacity);
	}

	@Override
	protected String getRoutingKeyExpression() {
		return RoutingExpression.ROUTING_KEY_DEVICEID.getValue();
	}

	@Override
	protected String getExactMatchExpression() {
		return null;
	}

	@Override
	protected int getFuzzyMatchExpressionGroup() {
		return ExpressionGroup.DEVICEID.getValue();
	}

}
