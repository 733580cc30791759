/*
 * Lets callers set the current thread's routing condition by hand. Each method wraps its key in a
 * RoutingCondition and stores it under ROUTEING_CONDITION in ThreadLocalMap.
 */
package com.meizu.datasource.v2.support;

import com.meizu.datasource.v2.constants.ThreadAttributeKey;
import com.meizu.datasource.v2.router.RoutingCondition;
import com.meizu.datasource.v2.util.ThreadLocalMap;

import java.util.HashMap;
import java.util.Map;

/**
 * 路由辅助<br>
 * 当手动去指定DB路由条件时，需要调用此类中的方法
 * 
 */
public class RoutingHelper {

	/**
	 * 根据用户指定数据库
	 * @param userId
	 */
	public static void executeByUser(int userId){
		RoutingCondition rc=new RoutingCondition();
		// A one-entry map keyed "userId", so routing-key expressions can read the id by that name;
		// the other helpers use "device" and "deviceId" the same way.
		Map<String,Integer> rk=new HashMap<String,Integer>(1);
		rk.put("userId", userId);
		rc.setRoutingKey(rk);
		ThreadLocalMap.put(ThreadAttributeKey.ROUTEING_CONDITION, rc);
	}
	
	/**
	 * 根据手机机型指定数据库
	 * @param device
	 */
	public static void executeByDevice(String device){
		RoutingCondition rc=new RoutingCondition();
		Map<String,String> rk=new HashMap<String,String>(1);
		rk.put("device", device);
		rc.setRoutingKey(rk);
		ThreadLocalMap.put(ThreadAttributeKey.ROUTEING_CONDITION, rc);
	}
	
	/**
	 * 根据设备ID指定数据库
	 * @param deviceId
	 */
	public static void executeByDeviceId(long deviceId){
		RoutingCondition rc=new RoutingCondition();
		Map<String,Long> rk=new HashMap<String,Long>(1);
		rk.put("deviceId", deviceId);
		rc.setRoutingKey(rk);
		ThreadLocalMap.put(ThreadAttributeKey.ROUTEING_CONDITION, rc);
	}
	
	/**
	 * 根据复合条件指定数据库
	 * @param rk
	 */
	public static void executeByCondition(Object rk){
		// Any object is accepted; the strategies' MVEL expressions decide how its fields are read.
		RoutingCondition rc=new RoutingCondition();
		rc.setRoutingKey(rk);
		ThreadLocalMap.put(ThreadAttributeKey.ROUTEING_CONDITION, rc);
	}
	
}
