/*
 * Names the routing groups user, device and device id, each with its integer code.
 */
package com.meizu.datasource.v2.constants;

/***分库/分表规则分组*/
public enum ExpressionGroup {
	USER(0),
	DEVICE(1),
	DEVICEID(2);
	
	private int value;
	ExpressionGroup(int value){
		this.value = value;
	}
	public int getValue() {
		return value;
	}

}
