package com.meizu.datasource.v2.model;

/**
 * An MVEL expression of a routing group that picks a database, as a condition (BOOLEAN) or as the database id itself (ARITHMETIC).
 */
public class ShardExpression {

	private String expression;
	private int databaseId;
	private int category;
	private byte status;

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public int getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(int databaseId) {
		this.databaseId = databaseId;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

}
