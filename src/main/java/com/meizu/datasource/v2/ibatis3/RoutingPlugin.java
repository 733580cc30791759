/*
 * Runs inside MyBatis before each StatementHandler.prepare call and records, for the current
 * thread, how the statement should be routed. It first unwraps the connection from MyBatis's
 * logging proxy when one is present. Only for a ConnectionProxy does it then store routing data in
 * ThreadLocalMap: either a default-datasource marker or a RoutingCondition built from the
 * statement's parameter object. It then asks the proxy for its target connection before prepare
 * continues.
 */
package com.meizu.datasource.v2.ibatis3;

import com.meizu.datasource.v2.ConnectionProxy;
import com.meizu.datasource.v2.constants.ThreadAttributeKey;
import com.meizu.datasource.v2.router.RoutingCondition;
import com.meizu.datasource.v2.util.ThreadLocalMap;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Properties;

import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.logging.jdbc.ConnectionLogger;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;

@Intercepts({
		@Signature(type=StatementHandler.class,method="prepare",args=Connection.class)
})
public class RoutingPlugin implements Interceptor {

	@Override
	public Object intercept(Invocation invocation) throws Throwable {
		Connection conn=null;
		Object firstArg=invocation.getArgs()[0];
		// With statement logging on, MyBatis passes a dynamic proxy whose handler is a
		// ConnectionLogger, so the wrapped connection is taken from that handler.
		if(Proxy.isProxyClass(firstArg.getClass())){
			Object target=Proxy.getInvocationHandler(firstArg);
			if(target instanceof ConnectionLogger){
				conn=((ConnectionLogger)target).getConnection();
			}
		}
		if(null==conn){
			conn=(Connection)firstArg;
		}
		// Plain connections skip routing and go straight to prepare.
		if(conn instanceof ConnectionProxy){
			StatementHandler sh = (StatementHandler)invocation.getTarget();
			Object parameterObject = sh.getBoundSql().getParameterObject();
			if(null == parameterObject){
				ThreadLocalMap.put(ThreadAttributeKey.DEFAULT_DATASOURCE,RoutingCondition.DEFAULT_DATASOURCE_IDENTITY);
			}else{
				RoutingCondition rc=new RoutingCondition();
				rc.setRoutingKey(parameterObject);
				ThreadLocalMap.put(ThreadAttributeKey.ROUTEING_CONDITION, rc);
			}
			((ConnectionProxy)conn).getTargetConnection();
		}
		return invocation.proceed();
	}

	@Override
	public Object plugin(Object target) {
		return Plugin.wrap(target, this);
	}

	@Override
	public void setProperties(Properties properties) {}

}
