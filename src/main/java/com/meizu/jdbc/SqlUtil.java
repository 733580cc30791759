package com.meizu.jdbc;

import org.apache.log4j.Logger;

public class SqlUtil {
	private static Logger logger = Logger.getLogger(SqlUtil.class.getName());
	/**
	 * Paired by position, so each letter may be in either case, e.g. "SeLeCt" matches.
	 */
	private static final char[] select ={'s','e','l','e','c','t'};
	private static final char[] SELECT ={'S','E','L','E','C','T'};
	private static final String WRITE = "/*write*/";
	
	public static void main(String[] args) {
		String sql = "/*Write*/select ..";
		System.out.println(sql + " = " + SqlUtil.isReadRequest(sql));

		sql="select ..";
		System.out.println(sql + " = " + SqlUtil.isReadRequest(sql));

		sql="update into ..";
		System.out.println(sql + " = " + SqlUtil.isReadRequest(sql));

		sql="insert into ..";
		System.out.println(sql + " = " + SqlUtil.isReadRequest(sql));

		sql=" /*Write*/ select ..";
		System.out.println(sql + " = " + SqlUtil.isReadRequest(sql));

		sql="/* r e*ad */ select ..";
		System.out.println(sql + " = " + SqlUtil.isReadRequest(sql));

		sql=" update into .. ";
		System.out.println(sql + " = " + SqlUtil.isReadRequest(sql));

		sql="     \tinsert into ..";
		System.out.println(sql + " = " + SqlUtil.isReadRequest(sql));
	}

	static final boolean isReadRequest(String sql){
		boolean isRead = isInternalReadRequest(sql);
		if(logger.isDebugEnabled()){
			logger.debug(" ===" + (isRead?"====read sql":"write sql") + " ====>" + sql);
		}
		return isRead;
	}
	/**
	 * Empty or all-whitespace input leaves i at the length, so the keyword check returns false.
	 */
	private static final boolean isInternalReadRequest(String sql){
		int i = 0;
		char c = 0;
		for(; i<sql.length(); i++){
			c = sql.charAt(i);
			if(!Character.isWhitespace(c)){
				break;
			}
		}
		if(c == '/'){
			// a leading /*write*/ hint forces the statement to be treated as a write
			int stop = comment(sql, i);
			if(stop < 0){
				return false;
			}
			if(stop == i+WRITE.length()){
				String cmt = sql.substring(i, stop);
				if(cmt.equalsIgnoreCase(WRITE)){
					return false;
				}
			}
			return isReadRequest(sql, stop);
		}else {
			return isReadRequest(sql, i);
		}
	}
	
	/**
	 * Compares only a six-letter prefix, so "selected" also counts. A second comment before the
	 * keyword gives false, because '/' is not 's'.
	 */
	static final boolean isReadRequest(String sql, int pos){
		int i=pos;
		for(; i<sql.length(); ){
			char c = sql.charAt(i);
			if(Character.isWhitespace(c)){
				i++;
				continue;
			}
			
			int j=0;
			for(j=0; j<6 && i<sql.length(); j++, i++){
				c = sql.charAt(i);
				if(c != select[j] && c != SELECT[j]){
					return false;
				}
			}
			
			if(j == 6){
				return true;
			}else{
				return false;
			}
		}
		return false;
	}
	
	// returns the index just past the closing "*/", or -1 if no comment starts at i
	private static int comment(String sql, int i){
		if(sql.charAt(i++) == '/'){
			if(sql.charAt(i++) == '*'){
				while(true){
					char c = sql.charAt(i++);
					if(c != '*')
						continue;
					if(sql.charAt(i) == '/')
						break;
				}
				return i+1;
			}
		}
		return -1;
	}
}
