package com.meizu.datasource.v2.model;

/**
 * A database server of the current environment, with the properties text its data source is made from.
 */
public class Server {

	private int id;
	private String name;
	private String properties;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

}
