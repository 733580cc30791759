/*
 * Holds routing key names and the expressions built from them; the exact-match entries embed an
 * earlier key name, giving for example exactMatch.matchUser(userId).
 */
package com.meizu.datasource.v2.constants;

public enum RoutingExpression {

	ROUTING_KEY_USER("userId"),
	
	ROUTING_KEY_DEVICE("device"),
	
	ROUTING_KEY_DEVICEID("deviceId"),
	
	EXACT_MATCH_USER(String.format("exactMatch.matchUser(%s)", ROUTING_KEY_USER.getValue())),
	
	EXACT_MATCH_DEVICE(String.format("exactMatch.matchDevice(%s)", ROUTING_KEY_DEVICE.getValue()))
	
	;
	
	private String value;
	RoutingExpression(String value){
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}

	
}
