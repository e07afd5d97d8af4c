/*
 * Records one JDBC execute call on a statement and works out the SQL it ran and how many rows it
 * touched. For executeBatch, the SQL is collected when the tracker is built, from QueryHolder or
 * by reflection on driver-specific batch fields. For other calls, quit() reads it afterwards from
 * the prepared statement or from the first call argument. quit(opcode, rv) derives the row count
 * from the return value and then clears the statement and argument references; both paths end by
 * standardising the collected queries.
 */
package com.calvodex.apminsight.agent.trackers.db;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.parser.StatementParser;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.RootTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class StatementTracker extends AbstractDBTracker {
	protected Object[] args;
	protected Object statement;
	protected boolean isPreparedStatement;

	public StatementTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args, boolean isPreparedStatement) {
		super(pointcutProperties, thiz, args);
		this.isLeafTracker = false;
		this.args = args;
		this.isPreparedStatement = isPreparedStatement;
		// Batch SQL is read during construction, and the start time is reset afterwards, so the
		// lookup and reflection work is left out of the measured duration.
		if ("executeBatch".equals(pointcutProperties.getInterceptedMethodName())) {
			queries = getBatchAddedSQLs(thiz, isPreparedStatement);
			this.startTime = System.currentTimeMillis();
		}
		this.statement = thiz;
		// The host is looked up only when the agent configuration allows host details for external
		// calls.
		if(JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()){
			this.serverAddress = StatementParser.getAddress(thiz);	
		}
		
	}
	
	@Override
	public void quit(int opcode, Object rv) {
		super.quit(opcode, rv);
		// An Integer return value, as from executeUpdate, is the row count itself.
		if( rv instanceof Integer ) {
			this.rowsCount =(int) rv;
		}  else if(rv instanceof Boolean){
			// A false result from execute means the outcome is an update count or nothing, so the
			// count is read through the statement's getUpdateCount; a true result leaves the count
			// unchanged.
			if(!(Boolean)rv && (statement!=null)) {
				try {  
					Method m = statement.getClass().getMethod("getUpdateCount");
					Object updateCount = m.invoke(statement);
				 	if(updateCount instanceof Integer) {
				 		this.rowsCount = (int)updateCount;
				 	} else if(updateCount instanceof Long) {
				 		this.rowsCount = ((Long)updateCount).intValue(); 
				 	}
				}
				catch(Exception e) {
					JavaAgent.logger.debug("Unable to get update count for " + pointcutProperties.getInterceptedMethodName()+"(): "+e.getMessage());
				}
		 	}
		} else if(rowsCount == -1) {
			this.rowsCount = getRowsFetched(rv);
		}
		// quit() reads both of these fields, so it finds no query if it runs after they are
		// cleared here.
		statement = null;
		args = null;
	}

	/**
	 * Picks the driver by a substring of the result object's class name. It returns -1 for
	 * unlisted drivers, for a null result, or when reflection fails. In the mysql branch, an
	 * update count of -1 is reported as 1.
	 */
	private int getRowsFetched(Object rv) {
		int rowsFetched = -1;
		try {
			Class<?> clz = rv.getClass();
			String clzName = clz.getName();
			if( clzName.contains("mysql") ) { 
				Method m = clz.getMethod("getUpdateCount");
				rowsFetched = Integer.parseInt(m.invoke(rv).toString());
				rowsFetched = rowsFetched==-1?1:rowsFetched;
			} else if ( clzName.contains("microsoft") ) {
				Field f = clz.getDeclaredField("numFetchedRows");
				f.setAccessible(true);
				rowsFetched = (int)f.get(rv);
			} else if( clzName.contains("yugabyte") ) {
				Field f = clz.getDeclaredField("rows");
				f.setAccessible(true);
				rowsFetched = ((List<List<Object>>)f.get(rv)).size();
			}
		}
		catch(Exception e) {
			JavaAgent.logger.debug("Unable to get rows fetched for "+pointcutProperties.getInterceptedMethodName()+"(): "+e.getMessage());
		}		
		return rowsFetched;
	}
	
	@Override
	protected void quit() {
		super.quit();
		// For executeBatch, queries was already filled in the constructor, so only other calls
		// resolve their SQL here; every path still runs standardizeQueries.
		if (!"executeBatch".equals(pointcutProperties.getInterceptedMethodName())) { // if not getting the sqls from batch interceptors
			if (isPreparedStatement && statement != null) {
				try {
					String className = statement.getClass().getName();
					String sql = null;
					if(className.contains("mysql")) {
						sql = statement.toString();
						// The mysql toString puts a prefix before the SQL, so "Prefix: select 1"
						// splits into two parts and "select 1" is kept; with no separator, the
						// whole text is used.
						String s[] = sql.split(": |] - ");
						sql = (s.length > 1) ? s[1] : s[0];
					} else if( className.contains("postgresql") || className.contains("yugabyte") ) {
						sql = statement.toString();
					} else {
						sql = getPreparedQuery(statement);
					}
					
					if (sql != null) {
						queries = new String[] { sql };
					}
				} catch (Exception e) {
					JavaAgent.logger.log(Level.WARN,"Unable to fetch query for pointcut: " + pointcutProperties.toString(),e);
				}
			} else if (args != null && args[0] != null) {
				queries = new String[] { (String) args[0] };
			} else {
				JavaAgent.logger.warn("args holds no query in call " + pointcutProperties.getInterceptedClassName() + "." + pointcutProperties.getInterceptedMethodName()+ "()");
			}
		}
		standardizeQueries();
	}

	/**
	 * For a prepared statement, the query is taken out of the shared store, with getPreparedQuery
	 * as a fallback; one query is returned, and batchQueriesCount is set to the number of batched
	 * parameter sets. For a plain statement, the SQL recorded in this sequence's QueryHolder is
	 * taken out; only if none was recorded and reflection is allowed are the driver's batch items
	 * read instead. An empty recorded list, or no query found, gives null.
	 */
	protected String[] getBatchAddedSQLs(Object statement, boolean isPreparedStatement) {
		if (isPreparedStatement) {
			String query = QueryHolder.removePreparedQuery(statement);
			if (query == null) {
				query = getPreparedQuery(statement);
			}
			if (query != null) {
				List<?> batchedItems = getBatchedItemListbyReflection(statement);
				if (batchedItems != null) {
					this.batchQueriesCount = batchedItems.size();
				}
				return new String[] { query };
			} else {
				return null;
			}
		} else {
			List<String> batchQueries = SequenceSpace.SEQUENCE_BOOK.get().getQueryHolder().removeBatchQueries(statement);
			if (batchQueries == null && JavaAgent.getInstance().agentConfig.canCaptureSqlByReflection()) {
				JavaAgent.logger.debug("Attempt to get batchQueries from cache failed. Attempting reflection.");
				List<?> batchedItems = getBatchedItemListbyReflection(statement);
				if (batchedItems != null) {
					this.batchQueriesCount = batchedItems.size();
				}
				return getBatchAddedSQLs(statement, isPreparedStatement, batchedItems);
			}
			if( batchQueries != null && !batchQueries.isEmpty() ) {
				this.batchQueriesCount = batchQueries.size();
				return batchQueries.toArray(new String[this.batchQueriesCount]);
			}
		}
		return null;
	}

	/**
	 * Converts each non-null batched item with toString and shrinks the array to the filled
	 * length, so [a, null, b] gives ["a", "b"]. With no item list, postgresql and yugabyte
	 * statements fall back to the statement's own toString; other drivers log a warning with the
	 * current transaction name and return null.
	 */
	protected String[] getBatchAddedSQLs(Object statement, boolean isPreparedStatement, List<?> batchedArgs) {
		if (batchedArgs != null) {
			String[] batchedSQLs = new String[batchedArgs.size()];
			int i = 0;
			for (Object batchedQuery : batchedArgs) {
				if (batchedQuery != null) {
					batchedSQLs[i++] = batchedQuery.toString();
				}
			}
			if (batchedArgs.size() != i) {
				String[] batchdSQLs = new String[i];
				System.arraycopy(batchedSQLs, 0, batchdSQLs, 0, i);
				batchedSQLs = batchdSQLs;
			}
			return batchedSQLs;
		} else {
			if(statement.getClass().getName().contains("postgresql") || statement.getClass().getName().contains("yugabyte")) {
				String[] q = new String[1];
				q[0] = statement.toString();
				return q;
			}
			RootTracker rt = SequenceSpace.SEQUENCE_BOOK.get().getRootTracker();
			JavaAgent.logger.log(Level.WARN,"Attempt to extract batch queries failed for Statement: {} Web-Transaction: {}",statement.getClass().getName(),
				rt != null ? rt.getSequenceNameSpace() : " rootTracker is null");
			return null;
		}
	}

	private List<?> getBatchedItemListbyReflection(Object statement) {
		Class<?> clz = statement.getClass();
		String className = clz.getName();
		String fieldStr = null;
		// mysql.cj statements expose their batch through a getBatchedArgs method, so they take a
		// separate path.
		if (className.contains("mysql.cj")) {
			return getMysqlCjBatchedItemListbyReflection(statement);
		}
		List<?> batchedArgs = null;
		Field field = null;
		try {
			// The field name comes from the first matching class-name substring, in this order,
			// with batchedArgs for any driver not listed; the checks are case-sensitive.
			fieldStr = "batchedArgs";
			if (className.contains("mysql")) {
				fieldStr = "batchedArgs";
			} else if (className.contains("postgresql") || className.contains("yugabyte")) {
				fieldStr = "batchStatements";
			} else if (className.contains("jtds")) {
				fieldStr = "batchValues";
			} else if (className.contains("oracle")) {
				fieldStr = "m_batchItems";
			} else if (className.contains("ibm")) {
				fieldStr = "batchValues";
			} else if (className.contains("SQLServer")) {
				fieldStr = "batchParamValues";
			} else if (className.contains("org.h2") || className.contains("mariadb")) {
				fieldStr = "batchParameters";
			}

			// look for the field in the class, then in up to two superclasses
			try {
				field = clz.getDeclaredField(fieldStr);
			} catch (NoSuchFieldException n) {
				try {
					field = clz.getSuperclass().getDeclaredField(fieldStr);
				} catch (NoSuchFieldException n1) {
					field = clz.getSuperclass().getSuperclass().getDeclaredField(fieldStr);
				}
			}
			// getDeclaredField can return non-public fields, and setAccessible allows reading
			// them.
			field.setAccessible(true);
			batchedArgs = (List<List<Object>>) field.get(statement);
		} catch (Exception e) {
			JavaAgent.logger.warn("Unable to get batchedItemsList for statementObj of class : "+ statement.getClass().getName());
		}
		return batchedArgs;
	}

	private List<?> getMysqlCjBatchedItemListbyReflection(Object statement) {
		try {
			Method getBatchedArgsMethod = statement.getClass().getMethod("getBatchedArgs");
			getBatchedArgsMethod.setAccessible(true);
			return (List<?>) getBatchedArgsMethod.invoke(statement);
		} catch (Throwable e) {
			JavaAgent.logger.warn("Unable to get batchedItemsList for mysql-cj statementObj of class : "
					+ statement.getClass().getName() + ". Error: "+ e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the stored query first; reflection through PreparedQueryExtractor is tried only when
	 * the agent config allows it, and otherwise a missing store entry gives null.
	 */
	private String getPreparedQuery(Object prepStmt) {
		String query = QueryHolder.getPreparedQuery(prepStmt);
		if (query == null) {
			boolean attemptByReflection = JavaAgent.getInstance().agentConfig.canCaptureSqlByReflection();
			JavaAgent.logger.debug("PreparedQuery not found in PreparedQueryStore. Attempt by reflection: "+ attemptByReflection);
			if (attemptByReflection) {
				query = PreparedQueryExtractor.getPreparedQueryByReflection(prepStmt);
			}		
		}
		return query;
	}
	
	/**
	 * Lets callers set the count directly; once the count is no longer -1, quit(opcode, rv) skips
	 * inspecting a non-numeric return value, though an Integer or Boolean return still sets it.
	 */
	public void setRowsFetchedCount(int n) {
		rowsCount = n;
	}
}
