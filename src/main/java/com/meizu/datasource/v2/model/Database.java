package com.meizu.datasource.v2.model;

/**
 * A shard database, the server it lives on and whether a connection must switch its catalog to it.
 */
public class Database {

	private int id;
	private String name;
	private Server server;
	private boolean needUseDB;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}

	public boolean isNeedUseDB() {
		return needUseDB;
	}

	public void setNeedUseDB(boolean needUseDB) {
		this.needUseDB = needUseDB;
	}

}
