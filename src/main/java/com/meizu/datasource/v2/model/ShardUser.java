/*
 * Plain bean for one user pin: the user id, the id of the database it routes to, and a status
 * byte.
 */
package com.meizu.datasource.v2.model;

/**
 * A user id pinned to a database.
 */
public class ShardUser {

	private int userId;
	private int databaseId;
	private byte status;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseId(int databaseId) {
		this.databaseId = databaseId;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

}
