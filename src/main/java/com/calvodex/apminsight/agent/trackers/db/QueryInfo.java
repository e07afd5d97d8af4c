package com.calvodex.apminsight.agent.trackers.db;

/**
 * What QueryParser reads from a SQL statement: the operation (e.g. "select") and the object it
 * works on (e.g. the table).
 */
public class QueryInfo {

    private final String operation;
    private final String table;

    public QueryInfo(String query, String operation, String table) {
        this.operation = operation;
        this.table = table;
    }

    public String getOperation() {
        return operation;
    }

    public String getTable() {
        return table;
    }
}
