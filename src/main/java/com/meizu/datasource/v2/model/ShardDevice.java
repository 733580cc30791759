/*
 * Plain bean for one device pin: the device string, the id of the database it routes to, and a
 * status byte.
 */
package com.meizu.datasource.v2.model;

/**
 * A device pinned to a database.
 */
public class ShardDevice {

	private String device;
	private int databaseId;
	private byte status;

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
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
