/*
 * Maps a routing argument to a database id using MVEL expressions and caches the outcome per
 * routing key. doRoute first evaluates the subclass's routing-key expression. On a cache miss it
 * tries the subclass's exact-match expression, and failing that walks the shard expressions of the
 * subclass's group, read from the RoutingResourceLoader. Subclasses supply only those three
 * values; functions and the loader are set from outside and must be in place before the first
 * miss.
 */
package com.meizu.datasource.v2.router;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.meizu.datasource.v2.constants.ExpressionCategory;
import com.meizu.datasource.v2.model.ShardExpression;
import com.meizu.datasource.v2.support.RoutingException;
import com.meizu.datasource.v2.support.RoutingResourceLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.mvel2.MVEL;
import org.mvel2.integration.VariableResolverFactory;
import org.mvel2.integration.impl.MapVariableResolverFactory;

/**
 * 抽像路由策略
 * 
 */
public abstract class AbstractRoutingStrategy implements RoutingStrategy<RoutingResult<Integer>,RoutingFactor> {

	private final static Logger logger = Logger.getLogger(AbstractRoutingStrategy.class);
	
	/**
	 * Named values merged into every MVEL evaluation as variables, alongside $ROOT.
	 */
	private Map<String,Object> functions=new HashMap<String,Object>();
	private RoutingResourceLoader routingResourceLoader;
	private int expireTime=600;
	private final int capacity;
	private Cache<String, RoutingResult<Integer>> databaseIdsCache;
	
	/**
	 * Results are cached by routing key, up to capacity entries, each dropped expireTime seconds
	 * after it was written. setExpireTime builds the cache again, empty, with the new expireTime.
	 */
	public AbstractRoutingStrategy(int capacity){
		this.capacity=capacity;
		// capacity must be assigned first because setExpireTime builds the cache from it.
		setExpireTime(expireTime);
	}
	
	@Override
	public RoutingResult<Integer> doRoute(final RoutingFactor routingFactor) throws RoutingException {
		Map<String,Object> vrs=new HashMap<String,Object>(3);
		vrs.putAll(getFunctions());
		// Put after the functions, so $ROOT wins over a function of the same name.
		vrs.put("$ROOT", routingFactor.getArgument());
		final VariableResolverFactory vrfactory = new MapVariableResolverFactory(vrs);
		
		Object rk = MVEL.eval(getRoutingKeyExpression(), routingFactor.getArgument(),vrfactory);
		if(null == rk) throw new RoutingException("No routing key specified");
		// Keys are compared as strings, so a key of Integer 42 and one of String "42" share a
		// cache entry.
		String cacheKey=String.valueOf(rk);
		RoutingResult<Integer> routingResult=null;
		try {
			// Guava runs the loader only when the key is absent or expired; exceptions it throws
			// come back wrapped, and the catch below unwraps them.
			routingResult=databaseIdsCache.get(cacheKey, new Callable<RoutingResult<Integer>>(){
				@Override
				public RoutingResult<Integer> call() throws Exception {
					logger.debug("Datasource not found in local cache. Trying compute");
					Integer databaseId=null;
					String exactMatchExpression=getExactMatchExpression();
					if(null != exactMatchExpression){
						databaseId=(Integer)MVEL.eval(exactMatchExpression, routingFactor.getArgument(),vrfactory);
					}
					if(null != databaseId){
						if(logger.isDebugEnabled()){
							logger.debug(String.format("Exact match datasource %s|%s successful",databaseId,exactMatchExpression));
						}
					}else{
						List<ShardExpression> ses=getRoutingResourceLoader().getShardExpressions().get(getFuzzyMatchExpressionGroup());
						if(null == ses || ses.isEmpty()){
							throw new RoutingException("No shard expression specified");
						}else{
							// Expressions are tried in list order and the first hit decides. A
							// BOOLEAN one that yields true gives its own database id, and a false
							// one passes to the next. An ARITHMETIC one always decides by its
							// value: a value of 3 routes to database 3.
							for(ShardExpression se : ses){
								Object value = MVEL.eval(se.getExpression(), routingFactor.getArgument(),vrfactory);
								String msg="Fuzzy match datasource %s|%s successful";
								if(null == value){
									throw new RoutingException("No datasource specified");
								}else
								if(ExpressionCategory.BOOLEAN.getValue() == se.getCategory()
										&& (Boolean)value){
									databaseId=se.getDatabaseId();
									if(logger.isDebugEnabled()){
										logger.debug(String.format(msg,databaseId,se.getExpression()));
									}
									break;
								}else
								if(ExpressionCategory.BOOLEAN.getValue() == se.getCategory()){
									// boolean expression did not match, try the next one
									continue;
								}else
								if(ExpressionCategory.ARITHMETIC.getValue() == se.getCategory()){
									databaseId=Integer.valueOf(value.toString());
									if(logger.isDebugEnabled()){
										logger.debug(String.format(msg,databaseId,se.getExpression()));
									}
									break;
								}else{
									throw new RoutingException("Invalid shard expression category");
								}
							}
						}
					}
					// Reached with null only when every expression was a BOOLEAN one that yielded
					// false.
					if(null == databaseId) throw new RoutingException("No datasource specified");
					return new RoutingResult<Integer>(databaseId);
				}});
		} catch (Exception ex) {
			// A RoutingException thrown in the loader is rethrown as is. Any other failure, such
			// as a non-integer ARITHMETIC result or a failed cast, is logged and reported as no
			// datasource.
			if(null != ex.getCause()
					&& ex.getCause() instanceof RoutingException){
				throw (RoutingException)ex.getCause();
			}
			logger.error("Computing datasource error",ex);
			throw new RoutingException("No datasource specified");
		}
		return routingResult;
	}
	
	protected abstract String getRoutingKeyExpression();
	protected abstract String getExactMatchExpression();
	protected abstract int getFuzzyMatchExpressionGroup();

	public Map<String, Object> getFunctions() {
		return functions;
	}

	public void setFunctions(Map<String, Object> functions) {
		this.functions = functions;
	}

	public RoutingResourceLoader getRoutingResourceLoader() {
		return routingResourceLoader;
	}

	public void setRoutingResourceLoader(RoutingResourceLoader routingResourceLoader) {
		this.routingResourceLoader = routingResourceLoader;
	}

	/**
	 * Replaces the cache with a new empty one, so every routing key is computed again after this
	 * call.
	 */
	public void setExpireTime(int expireTime) {
		this.expireTime = expireTime;
		databaseIdsCache=CacheBuilder.newBuilder()
			.maximumSize(capacity)
			.expireAfterWrite(expireTime, TimeUnit.SECONDS)
			.build();
	}

}
