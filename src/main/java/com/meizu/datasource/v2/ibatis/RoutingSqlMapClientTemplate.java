/*
 * Wraps Spring's iBATIS SqlMapClientTemplate so that each overridden operation first writes a
 * routing hint into the thread-local map and then delegates to the superclass. An operation with a
 * parameter object stores it as the routing key under ROUTEING_CONDITION. An operation without one
 * stores the default marker under DEFAULT_DATASOURCE. The superclass runs its statements through
 * execute, which this class also overrides, so router is called once in the outer operation and
 * again in execute. Nothing here removes these entries after the call.
 */
package com.meizu.datasource.v2.ibatis;

import com.ibatis.sqlmap.client.event.RowHandler;
import com.meizu.datasource.v2.constants.ThreadAttributeKey;
import com.meizu.datasource.v2.router.RoutingCondition;
import com.meizu.datasource.v2.util.ThreadLocalMap;

import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.orm.ibatis.SqlMapClientCallback;
import org.springframework.orm.ibatis.SqlMapClientTemplate;

public class RoutingSqlMapClientTemplate extends SqlMapClientTemplate {

	/**
	 * Routes on the parameter object before the superclass runs the delete and checks the number
	 * of affected rows against requiredRowsAffected.
	 */
	@Override
	public void delete(String statementName, Object parameterObject,
			int requiredRowsAffected) throws DataAccessException {
		router(parameterObject);

		super.delete(statementName, parameterObject, requiredRowsAffected);
	}

	@Override
	public int delete(String statementName, Object parameterObject)
			throws DataAccessException {
		router(parameterObject);

		return super.delete(statementName, parameterObject);
	}

	/**
	 * There is no parameter object, so this takes the default route unless a routing key is
	 * already present for the thread.
	 */
	@Override
	public int delete(String statementName) throws DataAccessException {
		router(null);

		return super.delete(statementName);
	}

	@Override
	public <T> T execute(SqlMapClientCallback<T> action)
			throws DataAccessException {
		// Callbacks carry no parameter object, so statements run inside them take the default
		// route, unless a call with a parameter object has just routed and runs through here.
		router(null);

		return super.execute(action);
	}

	/**
	 * Overrides the list and map callback variants as well, so each callback entry point records a
	 * route before running.
	 */
	@Override
	public List executeWithListResult(SqlMapClientCallback<List> action)
			throws DataAccessException {
		router(null);

		return super.executeWithListResult(action);
	}

	@Override
	public Map executeWithMapResult(SqlMapClientCallback<Map> action)
			throws DataAccessException {
		router(null);

		return super.executeWithMapResult(action);
	}

	/**
	 * The parameter object itself becomes the routing key, even for an insert whose key is
	 * generated later.
	 */
	@Override
	public Object insert(String statementName, Object parameterObject)
			throws DataAccessException {
		router(parameterObject);

		return super.insert(statementName, parameterObject);
	}

	@Override
	public Object insert(String statementName) throws DataAccessException {
		router(null);

		return super.insert(statementName);
	}

	/**
	 * skipResults and maxResults only page the result. They play no part in routing, so this takes
	 * the default route.
	 */
	@Override
	public List queryForList(String statementName, int skipResults,
			int maxResults) throws DataAccessException {
		router(null);

		return super.queryForList(statementName, skipResults, maxResults);
	}

	@Override
	public List queryForList(String statementName, Object parameterObject,
			int skipResults, int maxResults) throws DataAccessException {
		router(parameterObject);

		return super.queryForList(statementName, parameterObject, skipResults,
				maxResults);
	}

	@Override
	public List queryForList(String statementName, Object parameterObject)
			throws DataAccessException {
		router(parameterObject);

		return super.queryForList(statementName, parameterObject);
	}

	@Override
	public List queryForList(String statementName) throws DataAccessException {
		router(null);

		return super.queryForList(statementName);
	}

	/**
	 * keyProperty and valueProperty only shape the returned map. Routing uses the parameter object
	 * alone.
	 */
	@Override
	public Map queryForMap(String statementName, Object parameterObject,
			String keyProperty, String valueProperty)
			throws DataAccessException {
		router(parameterObject);

		return super.queryForMap(statementName, parameterObject, keyProperty,
				valueProperty);
	}

	@Override
	public Map queryForMap(String statementName, Object parameterObject,
			String keyProperty) throws DataAccessException {
		router(parameterObject);

		return super.queryForMap(statementName, parameterObject, keyProperty);
	}

	/**
	 * resultObject is the object to fill, not a routing input.
	 */
	@Override
	public Object queryForObject(String statementName, Object parameterObject,
			Object resultObject) throws DataAccessException {
		router(parameterObject);

		return super.queryForObject(statementName, parameterObject,
				resultObject);
	}

	@Override
	public Object queryForObject(String statementName, Object parameterObject)
			throws DataAccessException {
		router(parameterObject);

		return super.queryForObject(statementName, parameterObject);
	}

	@Override
	public Object queryForObject(String statementName)
			throws DataAccessException {
		router(null);

		return super.queryForObject(statementName);
	}

	/**
	 * The row handler gets rows from whichever data source the parameter object routes to.
	 */
	@Override
	public void queryWithRowHandler(String statementName,
			Object parameterObject, RowHandler rowHandler)
			throws DataAccessException {
		router(parameterObject);

		super.queryWithRowHandler(statementName, parameterObject, rowHandler);
	}

	@Override
	public void queryWithRowHandler(String statementName, RowHandler rowHandler)
			throws DataAccessException {
		router(null);

		super.queryWithRowHandler(statementName, rowHandler);
	}

	@Override
	public void update(String statementName, Object parameterObject,
			int requiredRowsAffected) throws DataAccessException {
		router(parameterObject);

		super.update(statementName, parameterObject, requiredRowsAffected);
	}

	@Override
	public int update(String statementName, Object parameterObject)
			throws DataAccessException {
		router(parameterObject);

		return super.update(statementName, parameterObject);
	}

	@Override
	public int update(String statementName) throws DataAccessException {
		router(null);

		return super.update(statementName);
	}

	/**
	 * A non-null parameter is stored as the routing key under ROUTEING_CONDITION. A null one stores
	 * the default marker under DEFAULT_DATASOURCE, unless a routing key is already waiting, as when
	 * the template's own execute runs inside a call that has a parameter object.
	 */
	private void router(Object parameterObject) {
		if (null != parameterObject) {
			// A new condition is created for each call and replaces any earlier one for this
			// thread.
			RoutingCondition rc = new RoutingCondition();

			rc.setRoutingKey(parameterObject);

			ThreadLocalMap.put(ThreadAttributeKey.ROUTEING_CONDITION, rc);
		} else if (null == ThreadLocalMap.get(ThreadAttributeKey.ROUTEING_CONDITION, RoutingCondition.class)) {
			ThreadLocalMap.put(ThreadAttributeKey.DEFAULT_DATASOURCE,
					RoutingCondition.DEFAULT_DATASOURCE_IDENTITY);
		}
	}
}
