/*
 * Spreads picks across data sources by weight using a smooth weighted rotation, while a background
 * checker shrinks the weight of any source whose ping fails. pickDataSource adds each live weight
 * to a per-source urgency counter, takes the most urgent source and lowers its counter, so sources
 * alternate instead of being picked in bursts. checkBlackList runs on the inherited checking
 * thread, which starts only with at least two sources; it resets healthy sources to 10 and divides
 * failing ones by 5. Once every weight is 0, pickAliveSource probes the sources one by one.
 */
package com.meizu.jdbc;

import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 按照权重分配的平滑负载均衡算法，定期检查数据源，不可用的数据源权重逐次调小，直至为0。<br>
 * 所有数据源权重都为0时，重新检查所有数据源并选择一个可用的。
 * 
 */
public class BestRespBasedWwrLoadBalance extends AbstractStrategy
{

	private static final Logger logger = Logger.getLogger(BestRespBasedWwrLoadBalance.class);

	/**
	 * Weights are parallel to dataSourceList by index, and 0 keeps a source out of rotation; the
	 * array passed in, or given to setWeights, is held without copying and changed in place.
	 */
	private int[] weights;
	private int[] revise_weight;
	private int[] urgencyCounters;
	/**
	 * The latest ping time in nanoseconds, or Long.MAX_VALUE after a failure; it is only written
	 * to the debug log.
	 */
	private long[] responseTimes;

	private final String description;//数据源描述信息，打印日志使用

	public BestRespBasedWwrLoadBalance(List<DataSource> ds, int[] weight, ConnectionPing p, String description)
			throws SQLException
	{
		this.dataSourceList = ds;
		this.description = description;

		// With no weights given, every source starts at 10, the same value a healthy check
		// restores.
		if (weight == null){
			weights = new int[ds.size()];
		
			for (int i = 0; i < weights.length; i++) {
				weights[i] = 10;
			}
		}else{
			weights = weight;
			if (ds.size() != weight.length)
				throw new SQLException("负载均衡初始化不正确"+description);
		}
		ping = p;
		urgencyCounters = new int[ds.size()];
		responseTimes = new long[ds.size()];
		revise_weight = new int[ds.size()];

		// 启动一个线程，定期检查数据源是否存活
		startCheckDataSource();
	}

	/**
	 * Example with two weights of 10: the counters 0,0 become 10,10, index 0 wins the tie and
	 * drops to 10-20=-10; the next call gives 0,20, index 1 wins and drops to 0, so the two
	 * alternate.
	 */
	public synchronized DataSource pickDataSource(String sql)
	{
		if (dataSourceList.size() < 2){
			return dataSourceList.get(0);
		}
		if (weights.length == 1){
			return dataSourceList.get(0);
		}

		boolean existsActive = false;
		// 1.为每个数据源加上权重
		for (int j = 0; j < weights.length; j++) {
			if (weights[j] > 0) {
				urgencyCounters[j] += weights[j];
				existsActive = true;
			}
		}
		
		if (!existsActive) {
			//如果所有的数据源都死了，重新检查并选择一个可用的数据源
			if (logger.isDebugEnabled()){
				logger.debug("所有数据源都死了，重新检查一遍数据源。"+description);
			}
			// This runs inside the synchronized method, so other callers wait while each source is
			// probed, for up to the check timeout each.
			return pickAliveSource();
		}
		// 2.选出最迫切的数据源
		int maxIdx = max(urgencyCounters);

		// 3.扣减该数据源的迫切度
		urgencyCounters[maxIdx] = urgencyCounters[maxIdx] - sum(urgencyCounters);

		// 4.选中某个数据源
		return dataSourceList.get(maxIdx);
	}
	

	/**
	 * 所有的数据源都死了，重新检查所有数据源，选择一个可用的返回
	 * 
	 * @return 正常的数据源，都不可用时返回第一个数据源
	 */
	private DataSource pickAliveSource()
	{
		// The first source that pings OK gets weight 10 back so rotation resumes; if none answers,
		// index 0 is returned anyway.
		for(int j=0;j<weights.length;j++) {
			try {
				DataSource ds = dataSourceList.get(j);
				int pingresult = checkDataSource(ds);
				if(pingresult == ConnectionPing.CONNECTION_IS_OKAY){
					weights[j] = 10;
					return ds;
				}
			} catch (Throwable e) {
			}
		}
		return dataSourceList.get(0);
	}

	@Override
	protected void checkBlackList()
	{
		if(logger.isDebugEnabled()){
			logger.debug("数据源权重("+description+")："+intToString(weights));
		}
		for (int i = 0; i < weights.length; i++) {
			DataSource ds = dataSourceList.get(i);
			try{
				long start = System.nanoTime(); 
				int pingresult = checkDataSource(ds);
				long time = System.nanoTime()-start;
				if (pingresult == ConnectionPing.CONNECTION_IS_OKAY) {
					// 数据源正常，恢复权重并记录响应时间
					revise_weight[i] = 10;
					responseTimes[i] = time;
					
				}else {
					// 说明数据源返回不正确或错误的值
					// 将数据源的权重调小
					responseTimes[i] = Long.MAX_VALUE;
					// Integer division cuts a failing weight from 10 to 2, then to 0 on the next
					// failure, so a source leaves rotation after two failed rounds and returns to
					// 10 after one good round.
					revise_weight[i] = weights[i] / 5;
				}
			}catch(Exception e){
				logger.info("黑名单检测线程出现异常("+description+ ")",e);
				revise_weight[i] = weights[i] / 5;
				responseTimes[i] = Long.MAX_VALUE;
			}
		}

		// New weights are staged and copied only after every source is checked, so each reduction
		// is computed from the previous round's weights.
		for (int x = 0; x < revise_weight.length; x++) {
			weights[x] = revise_weight[x];
		}
		if(logger.isDebugEnabled()){
			logger.debug("数据源权重(调整后)("+description+"):" + intToString(weights));
			logger.debug("数据源响应时间("+description+"):" + longToString(responseTimes));
		}
	}

	/**
	 * Comma-joined text for the debug log, e.g. 10,2,0.
	 */
	private String intToString(int[] array) {
		StringBuffer s = new StringBuffer();
		for(int i=0;i<array.length;i++){
			if(i>0){
				s.append(',');
			}
			s.append(array[i]);
		}
		return s.toString();
	}
	
	private String longToString(long[] array) {
		StringBuffer s = new StringBuffer();
		for(int i=0;i<array.length;i++){
			if(i>0){
				s.append(',');
			}
			s.append(array[i]);
		}
		return s.toString();
	}
	
	/**
	 * Returns the lowest index holding the largest positive counter among sources with nonzero
	 * weight, or 0 when no such counter is positive.
	 */
	private int max(int[] v)
	{
		int m = 0;
		int idx = 0;
		for (int j = 0; j < v.length; j++) {
			if (weights[j] != 0) {
				int x = Math.max(v[j], m);
				if (x != m) {
					m = x;
					idx = j;
				}
			}
		}
		return idx;
	}

	/**
	 * Sums counters of nonzero-weight sources only, the same sources max can choose.
	 */
	private int sum(int[] v)
	{
		int m = 0;
		for (int j = 0; j < v.length; j++) {
			if (weights[j] != 0) {
				m = m + v[j];
			}
		}
		return m;
	}

	public void setWeights(int[] weights)
	{
		this.weights = weights;
	}

	public int[] getWeights()
	{
		return weights;
	}
}
