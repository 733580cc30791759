/*
 * An AOP interceptor that records a route before each intercepted call. When the method's second
 * declared parameter is Object, the argument passed there becomes the routing key. Otherwise the
 * default marker is written, even if a routing condition is already stored.
 */
package com.meizu.datasource.v2.ibatis;

import com.meizu.datasource.v2.constants.ThreadAttributeKey;
import com.meizu.datasource.v2.router.RoutingCondition;
import com.meizu.datasource.v2.util.ThreadLocalMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class SqlMapClientTemplateInterceptor implements MethodInterceptor {

	@Override
	public Object invoke(MethodInvocation invocation) throws Throwable {
		Class<?>[] parameterTypes = invocation.getMethod().getParameterTypes();

		// The test looks at the declared type, not the value. queryForList(String, Object) routes
		// even when a null is passed, while queryForList(String, int, int) takes the default.
		if ((null != parameterTypes) && (1 < parameterTypes.length) && (Object.class == parameterTypes[1])) {
			RoutingCondition rc = new RoutingCondition();
			
			rc.setRoutingKey(invocation.getArguments()[1]);
			
			ThreadLocalMap.put(ThreadAttributeKey.ROUTEING_CONDITION, rc);
		} else {
			ThreadLocalMap.put(ThreadAttributeKey.DEFAULT_DATASOURCE,
					RoutingCondition.DEFAULT_DATASOURCE_IDENTITY);
		}

		return invocation.proceed();
	}
}
