package com.meizu.jdbc;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Base for strategies that ping their data sources from a background thread so that checkBlackList
 * can steer picks away from failing ones.
 */
public abstract class AbstractStrategy implements LoadBalanceStrategy
{

	private static final Logger logger = Logger.getLogger(AbstractStrategy.class);
	/**
	 * Pause between checkBlackList rounds in ms; 60000 is one minute.
	 */
	protected int checkAliveInterval = 1000 * 60; // 单位毫秒
	private int connectionCheckTimeout = 5 *1000; // get connection and ping的超时时间
	protected List<DataSource> dataSourceList;
	protected List<String> dataSourceNameList;
	protected ConnectionPing ping;
	
	ExecutorService executor = null;
	Thread checkThread = null;
	
	public void setCheckAliveInterval(int checkAliveInterval)
	{
		this.checkAliveInterval = checkAliveInterval;
	}

	public int getCheckAliveInterval()
	{
		return checkAliveInterval;
	}

	public void setPing(ConnectionPing ping)
	{
		this.ping = ping;
	}

	public ConnectionPing getPing()
	{
		return ping;
	}
	
	public void setConnectionCheckTimeout(int connectionCheckTimeout)
	{
		this.connectionCheckTimeout = connectionCheckTimeout;
	}

	public int getConnectionCheckTimeout()
	{
		return this.connectionCheckTimeout;
	}

	/**
	 * Stops the checking thread and its executor, then closes each pool through a public no-arg
	 * close() found by reflection; a source without one, or whose close throws, is skipped so the
	 * rest still close.
	 */
	public void close()
	{
		if (executor != null) {
			executor.shutdownNow();
		}
		if (checkThread != null) {
			checkThread.interrupt();
		}
		for (int i = 0; dataSourceList != null && i < dataSourceList.size(); i++) {
			// 逐个关闭连接池
			try{
				DataSource ds = dataSourceList.get(i);
				Method method = ds.getClass().getMethod("close");
				method.invoke(ds);
			}catch(Exception e){
			}
		}
	}
	
	
	
	protected void startCheckDataSource()
	{
		// checkDataSource needs the executor, which is only created past this point.
		if (dataSourceList.size()  < 2){ //只有1个的时候没必要做什么黑名单检查了
			return;
		}
		if(executor == null){
			// One worker thread, so checks queue behind each other and never run in parallel.
			executor = Executors.newFixedThreadPool(1);
		}
		
		checkThread = 
				new Thread(
						new Runnable()
						{
							@Override
							public void run()
							{
								// Runs until close() shuts the executor down; an interrupt alone
								// only cuts the current sleep short. As a non-daemon thread it
								// keeps the JVM from exiting until then.
								while (!executor.isShutdown()){
									try
									{
										checkBlackList();
										Thread.sleep(checkAliveInterval );
									}catch (InterruptedException ie){
										//Do nothing
									}
								}
							}
						}, "DataSoure blackList checking");
		checkThread.setDaemon(false);
		checkThread.start();
	}

	/**
	 * Called every checkAliveInterval ms from the checking thread, alongside pickDataSource calls
	 * on other threads.
	 */
	protected abstract void checkBlackList();
	
	/**
	 * ping数据源，判断是否存活，判断方式：获取连接，并且执行一次ping操作
	 */
	protected int checkDataSource(final DataSource ds) {
		return checkDataSource(ds, getConnectionCheckTimeout(),null);
	}
	/**
	 * ping数据源，判断是否存活，判断方式：获取连接，并且执行一次ping操作
	 */
	protected int checkDataSource(final DataSource ds, String desc) {
		return checkDataSource(ds, getConnectionCheckTimeout(),desc);
	}

	/**
	 * ping数据源，判断是否存活，判断方式：获取连接，并且执行一次ping操作
	 * @param timeout 检查操作（建连接连接，执行一次sql）的最长耗时
	 */
	protected int checkDataSource(final DataSource ds, long timeout, final String dsDesc) {
		// Runs on the executor so the wait can be bounded by timeout; the connection is closed
		// even when ping throws.
		Future<Integer> future = executor.submit(new Callable<Integer>(){
			@Override
			public Integer call() throws Exception {
				Connection connection = ds.getConnection();
				try{
					return ping.ping(connection);
				}finally{
					connection.close();
				}
			}
		});
		
		try {
			return future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (ExecutionException e) {
			logger.error("DataSource check error: " + dsDesc, e);
		} catch (TimeoutException e) {
			logger.error("DataSource check error: " + dsDesc, e);
		} catch (InterruptedException e) {
			logger.error("DataSource check error: " + dsDesc,e);
		}

		// Reached only on error or timeout; cancel(true) interrupts a check still running.
		future.cancel(true);
		return ConnectionPing.CONNECTION_IS_INVALID;
	}

}
