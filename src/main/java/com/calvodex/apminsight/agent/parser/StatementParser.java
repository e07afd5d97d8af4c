/*
 * Uses reflection on a JDBC statement object to get the database catalog name and the server
 * address. getAddress(Object) walks statement, connection, metadata and URL, and hands the trimmed
 * URL to getAddress(String), which tries three regular expressions. Both public methods log and
 * return null on any failure.
 */
package com.calvodex.apminsight.agent.parser;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatementParser {
	private static final Pattern JDBC_URL_PATTERN = Pattern.compile(".+:(//|@)(.+:\\d+|.+)(:|/|;).+");
	/**
	 * Matches lowercase descriptor forms: "(description=(address=(host=db1)(port=1521)))" yields
	 * "db1:1521".
	 */
	private static final Pattern JDBC_URL_PATTERN2 = Pattern.compile(".*[(]host=(.*?)[)].*?[(]port=(\\d+)[)].*");
	/**
	 * Handles "jdbc:sybase:Tds:srv:5000/db", giving "srv:5000", which the generic pattern misses
	 * for lack of "//" or "@".
	 */
	private static final Pattern JDBC_URL_PATTERN_SYBASE = Pattern.compile("jdbc:sybase:Tds:([^:/]+):(\\d+).*");

	public static String getDatabaseName(Object stmt){
		String databaseName=null;
		try{
			Method m=stmt.getClass().getMethod("getConnection");
			// setAccessible lets invoke succeed when the implementing class is not public.
			m.setAccessible(true);
			Object conn=m.invoke(stmt);
			m=conn.getClass().getMethod("getCatalog");
			m.setAccessible(true);
			databaseName=(String)m.invoke(conn);
		}catch(Exception sqlEx){JavaAgent.logger.warn("Exception occured. Returning databaseName as null",sqlEx);}
		return databaseName;
	}

	public static String getAddress(Object stmt) {
		String address = null;
		String jdbcUrl = null;
		try {
			Method m = stmt.getClass().getMethod("getConnection");
			m.setAccessible(true);
			Object obj = m.invoke(stmt);
			// For statements whose class name contains "informix", getURL is called on the
			// connection itself rather than on its metadata.
			if (!stmt.getClass().getName().contains("informix")) {
				m = obj.getClass().getMethod("getMetaData");
				m.setAccessible(true);
				obj = m.invoke(obj);
			}
			m = obj.getClass().getMethod("getURL");
			m.setAccessible(true);
			jdbcUrl = (String) m.invoke(obj);
			// Trimmed because the patterns use matches(), which must cover the whole string.
			address = getAddress(jdbcUrl.trim());
		} catch (Exception ex) {
			JavaAgent.logger.warn("Server address extraction from connection object failed. Exception: " + ex.getMessage());
			JavaAgent.logger.debug("Connection URL: " + jdbcUrl);
		}
		return address;
	}

	private static String getAddress(String jdbcUrl) {
		String address = null;
		Matcher m = JDBC_URL_PATTERN2.matcher(jdbcUrl);
		// Descriptor form is tried first, then Sybase, then the generic pattern.
		if (m.matches()) {
			address = m.group(1) + ":" + m.group(2);
		} else if (jdbcUrl.startsWith("jdbc:sybase")) {
			m = JDBC_URL_PATTERN_SYBASE.matcher(jdbcUrl);
			if (m.matches()) {
				address = m.group(1) + ":" + m.group(2);
			}
		} else {
			m = JDBC_URL_PATTERN.matcher(jdbcUrl);
			if (m.matches()) {
				address = m.group(2).split(",")[0];
			}
		}
		if (StringUtils.isEmptyString(address)) {
			// Logs the second colon-separated field, such as "mysql" for a "jdbc:mysql:" URL.
			JavaAgent.logger.debug("[StatementParser] Unable to parse server address from jdbc url for db: " + jdbcUrl.split(":")[1]);
		}
		return address;
	}
}
