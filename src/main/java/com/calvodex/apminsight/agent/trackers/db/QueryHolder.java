/*
 * Keeps the SQL text that belongs to JDBC statement objects so a tracker can recover it when the
 * statement runs. A per-instance map gathers, in order, the SQL strings added to a plain
 * statement's batch until removeBatchQueries hands them over and drops the entry. A single static
 * store, shared by all instances, maps each prepared statement to its query.
 */
package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.logging.AgentLogger;
import com.calvodex.apminsight.agent.util.ConcurrentWeakDictionary;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryHolder {
	private static final ConcurrentWeakDictionary<Object, String> PREPARED_QUERY_STORE = new ConcurrentWeakDictionary<>(30, 0.75F, 3);
	/**
	 * Keys are the statement objects themselves, matched by their equals and hashCode;
	 * LinkedHashMap keeps insertion order and adds no locking.
	 */
	private Map<Object, List<String>> stmtVsBatchQueries = new LinkedHashMap<>();
	private static AgentLogger logger = JavaAgent.logger;

	public void addBatchQuery(Object statement, String batchQuery) {
		// The list is created on the first add; identical SQL is appended again, so three addBatch
		// calls with the same text give a list of three.
		List<String> batchQueries = stmtVsBatchQueries.get(statement);
		if (batchQueries == null) {
			batchQueries = new ArrayList<String>();
			batchQueries.add(batchQuery);
			stmtVsBatchQueries.put(statement, batchQueries);
		} else {
			batchQueries.add(batchQuery);
		}
		if (logger.isLoggable(Level.DEBUG)) {
			logger.debug("batchQuery: {} added to the statement: {} Total queries: {} Total Statements in cache: {}",batchQuery,System.identityHashCode(statement),batchQueries.size(),stmtVsBatchQueries.size());
		}
	}

	/**
	 * Returns null when nothing was added for the statement; otherwise the entry leaves the map,
	 * so a second call returns null.
	 */
	public List<String> removeBatchQueries(Object statement) {
		List<String> batchQueries = stmtVsBatchQueries.remove(statement);
		if (batchQueries != null && logger.isLoggable(Level.DEBUG)) {
			logger.debug("Statement: {} with batchQueries: {} removed. Total Statements in cache: {}",System.identityHashCode(statement),batchQueries.size(),stmtVsBatchQueries.size());
		}
		return batchQueries;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller show up in later calls.
	 */
	public List<String> getBatchQueries(Object statement) {
		return stmtVsBatchQueries.get(statement);
	}

	public static void setPreparedQuery(Object prepStatement, String prepQuery) {
		PREPARED_QUERY_STORE.putIfNotExists(prepStatement, prepQuery);
	}

	public static String getPreparedQuery(Object prepStatement) {
		return PREPARED_QUERY_STORE.get(prepStatement);
	}

	public static String removePreparedQuery(Object prepStatement) {
		return PREPARED_QUERY_STORE.remove(prepStatement);
	}

	public static int getOccupiedSize(){
		return PREPARED_QUERY_STORE.size();
	}
	
}
