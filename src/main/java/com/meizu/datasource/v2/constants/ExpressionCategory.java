/*
 * Labels an expression as boolean or arithmetic, each with a fixed integer code.
 */
package com.meizu.datasource.v2.constants;

/**
 * 表达式类别
 */
public enum ExpressionCategory {
	
	BOOLEAN(0),
	
	ARITHMETIC(1);
	
	private int value;
	ExpressionCategory(int value){
		this.value = value;
	}
	public int getValue() {
		return value;
	}

}
