/*
 * Routes each SQL string to a data source by hashing it and taking the hash modulo the size of a
 * white list of live source indices. The constructor copies the map entries, in iteration order,
 * into parallel source and name lists and starts with every index white. The inherited checking
 * thread calls checkBlackList, which pings every source and swaps in a rebuilt white list when one
 * fails or recovers. pickDataSource reads whichever list is current. getHash selects among four
 * hash functions by hashingAlg and falls back to String.hashCode.
 */
package com.meizu.jdbc;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * 对数据源个数取模，剔除数据以后像rotation一样。
 * 
 */
public class HashModDistributeStrategy extends AbstractStrategy
{

	private static final Logger logger = Logger.getLogger(HashModDistributeStrategy.class);
	public static final int NATIVE_HASH = 0;
	public static final int COMPAT_HASH = 2;
	public static final int CONSISTENT_HASH = 3;
	public static final int FNV_HASH = 4;
	private int hashingAlg = NATIVE_HASH;
	/**
	 * Ascending indices into dataSourceList of the sources taken as live; volatile, so callers see
	 * a list replaced by the checking thread.
	 */
	private volatile int[] whiteList;
	private final String description;
	
	public HashModDistributeStrategy(Map<String, DataSource> ds, ConnectionPing p, String description)
	{
		dataSourceList = new ArrayList<DataSource>(ds.size());
		dataSourceNameList = new ArrayList<String>(ds.size());
		Iterator<Map.Entry<String, DataSource>> it = ds.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, DataSource> next = it.next();
			dataSourceList.add(next.getValue());
			dataSourceNameList.add(next.getKey());
		}
		
		// The trailing space lets a source name be appended directly in log text.
		this.description = description + " ";
		ping = p;
		whiteList = new int[dataSourceList.size()];
		for(int i=0; i<dataSourceList.size(); i++){
			whiteList[i] = i;
		}

		// 启动一个线程，定期检查数据源是否存活
		startCheckDataSource();
	}
	
	@Override
	public DataSource pickDataSource(String sql)
	{
		if(dataSourceList.size() < 2 ){
			return dataSourceList.get(0);
		}
		
		// A null SQL hashes to 0 and so always lands on the first white-listed source; with three
		// sources and source 1 down, the white list is [0,2], and a hash of 5 gives 5 % 2 = 1,
		// picking source 2.
		long l = getHash(sql);
		
		// Hash modulo the number of live sources, so dropping one remaps keys over the rest. A
		// negative remainder is made positive, e.g. -7 % 3 = -1 gives 1. The list is read once, as
		// the checking thread may swap in a shorter one.
		int[] white = whiteList;
		int idx =(int) (l % white.length);
		if (idx < 0){
			idx = idx * -1;
		}
		return dataSourceList.get(white[idx]);
	}
	
	private long getHash(String sql) {
		if(sql == null){
			return 0;
		}
		switch(hashingAlg){
		case NATIVE_HASH:
			return sql.hashCode();
		case COMPAT_HASH:
			return newCompatHashingAlg(sql);
		case CONSISTENT_HASH:
			return md5HashingAlg(sql);
		case FNV_HASH:
			return FNVHash1(sql);			
		default:
			// An unknown setting is reset to the native hash for later calls.
			hashingAlg = NATIVE_HASH;
			return sql.hashCode();
		}
	}
	
	/**
	 * Compute the FNV hash for the given key.
	 */
	public static int FNVHash1(String s) {
		// Uses the 32-bit FNV prime and offset basis, XORing in each sign-extended byte before
		// multiplying, then shifts and adds mix the bits; bytes use the platform default charset,
		// so non-ASCII text may hash differently across platforms.
		final int p = 16777619;

		byte[] keyBytes = s.getBytes();
		int hash = (int) 2166136261L;
		for (byte b : keyBytes)
			hash = (hash ^ b) * p;
		hash += hash << 13;
		hash ^= hash >> 7;
		hash += hash << 3;
		hash ^= hash >> 17;
		hash += hash << 5;
		return hash;
	}

	private static final long newCompatHashingAlg(String key) {
		CRC32 checksum = new CRC32();
		checksum.update(key.getBytes());
		long crc = checksum.getValue();
		// Keeps bits 16 to 30 of the CRC, giving a value from 0 to 32767.
		return (crc >> 16) & 0x7fff;
	}
	
	private static long md5HashingAlg(String key) {
		MessageDigest md5 = MD5.get();
		md5.reset();
		md5.update(key.getBytes());
		byte[] bKey = md5.digest();
		// Packs the first four digest bytes little-endian into a non-negative value from 0 to 2^32
		// - 1.
		long res = ((long) (bKey[3] & 0xFF) << 24) | ((long) (bKey[2] & 0xFF) << 16)
				| ((long) (bKey[1] & 0xFF) << 8) | (long) (bKey[0] & 0xFF);

		return res;
	}

	/**
	 * A MessageDigest holds state, so each thread gets its own, and reset clears anything left
	 * from an earlier call.
	 */
	private static ThreadLocal<MessageDigest> MD5 = new ThreadLocal<MessageDigest>() {
		@Override
		protected MessageDigest initialValue() {
			try {
				return MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException("no md5 algorythm found");
			}
		}
	};


	@Override
	protected void checkBlackList()
	{
		// 逐个ping数据源，如果ping不通，加入黑名单
		// 如果ping得通，则将该数据源从黑名单中删除
		List<Integer> black = null;
		boolean whiteListUpdated = false;
		for (int i = 0; i < dataSourceList.size(); i++) {
			DataSource ds = dataSourceList.get(i);
			String name = dataSourceNameList.get(i);
			try{
				int pingresult = checkDataSource(ds,description+name);
				if (pingresult == ConnectionPing.CONNECTION_IS_OKAY) {
						// 说明数据源可以ping通，跳至下一个数据源
					if (Arrays.binarySearch(whiteList, i)<0) {
						// 在白名单中没有发现这个值，将其加入到白名单中
						whiteListUpdated = true;
					}
				} else {
					// 说明数据源不可用
					if(black == null){
						black = new ArrayList<Integer>(dataSourceList.size());
					}
					black.add(i);
					logger.info(description+", datasource "+i+" enter the blacklist");
				}
			}
			catch (Exception e) {
			}
		} // end for (int i=0; i<dataSourceList.size(); i++){
		
		// A source whose check throws is neither blacklisted nor flagged, so a rebuild counts it
		// as live.
		if (black != null || whiteListUpdated) {
			int blackCount = (black == null ? 0 : black.size());
			// If every source failed, the old list stays, so pickDataSource never gets an empty
			// array and a modulo by zero.
			if (dataSourceList.size() == blackCount) {
				// 目前所有数据源都挂了，保留原白名单
			
			} else {
				// 更新whiteList
				int[] white = new int[dataSourceList.size() - blackCount];
				int x = 0;
				for (int i = 0; i < dataSourceList.size(); i++) {
					if (black ==null || !black.contains(i)) {
						white[x++] = i;
					}
				}
				synchronized (this) {
					whiteList = white;
				}
			}
		}
	}
}
