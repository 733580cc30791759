package com.meizu.datasource;

/**
 * routing key.
 */
public class RoutingKey {

	// Routing key type.
	private String type = Router.ROUTING_TYPE_USERID;
	// Routing key of current route calling.
	private String key;
	
	/**
	 * Construction.
	 */
	public RoutingKey() {

	}
	
	/**
	 * @Desc Getter method for property type
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @Desc Setter method for property type
	 * @param type the type to set
	 */
	public void setType(String type) {
		// A null or equal value is ignored, so once set, type cannot be cleared back to null. It
		// starts as USERID.
		if (null != type && !type.equals(this.type)) {
			this.type = type;
		}
	}

	/**
	 * @Desc Getter method for property key
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @Desc Setter method for property key
	 * @param key the key to set
	 */
	public void setKey(String key) {
		// A null is ignored, so a key once set stays until the RoutingKey object is dropped.
		if (null != key && !key.equals(this.key)) {
			this.key = key;
		}
	}
}
