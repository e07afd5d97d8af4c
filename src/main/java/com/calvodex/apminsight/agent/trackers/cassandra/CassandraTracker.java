/*
 * Database tracker for Cassandra driver calls whose statements are read through reflection. The
 * first argument is held as the statement until quit(), where its query strings, including each
 * batch entry, are extracted into queries and the reference is cleared. When host capture is
 * enabled, a successful call takes the queried host from the result's execution info, and a failed
 * call asks the exception for getHost.
 */
package com.calvodex.apminsight.agent.trackers.cassandra;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.db.AbstractDBTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Method;
import java.util.Collection;

public class CassandraTracker extends AbstractDBTracker {
	
	private Object statement;
	public CassandraTracker(PointcutProperties pointcutProperties, Object thizObj, Object[] args) {
		super(pointcutProperties, thizObj, args);
		this.statement = (args != null) && (args.length>0)?args[0]:null;
	}
	
	@Override
	public void quit(int opcode, Object returnValue){
		super.quit(opcode, returnValue);
		if(JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()){
			try{
				// Chains getExecutionInfo and then getQueriedHost. A null result or a missing
				// method ends in the catch, which logs and leaves serverAddress unchanged.
				Method method = returnValue.getClass().getMethod("getExecutionInfo");
				method.setAccessible(true);
				Object obj = method.invoke(returnValue);
				method = obj.getClass().getMethod("getQueriedHost");
				method.setAccessible(true);
				this.serverAddress = method.invoke(obj).toString();
			}
			catch (Throwable th){
				JavaAgent.logger.log(Level.WARN,"[CassandraTracker] Error while retrieving queried host. Exception: "+th.getMessage());
			}
		}
	}
	
	@Override
	public void quit(Throwable th){
		super.quit(th);
		if(JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()){
			try {
				// Only exceptions with a public getHost method supply an address. For any other
				// throwable the lookup fails quietly and the address stays as it was.
				Method m = th.getClass().getMethod("getHost");
				this.serverAddress = m.invoke(th).toString();
			} catch (Exception e) {
	
			}
		}
	}
	
	@Override
	protected void quit() {
		super.quit();
		queries = extractQuery(statement);
		standardizeQueries();//setting standardized query(optional)
		statement = null;
	}
	
	private String[] extractQuery(Object statement){
		if(statement == null) return null;
		Class<?> statementClz = statement.getClass();
		String clzName = statementClz.getSimpleName();
		try{
			// Class names are matched exactly, so a subclass with a different simple name falls
			// through to the getQueryString branch.
			if("BoundStatement".equals(clzName)){
				Method m = statementClz.getMethod("preparedStatement");
				Object prepStatement = m.invoke(statement);
				m = prepStatement.getClass().getMethod("getQueryString");
				return new String[]{m.invoke(prepStatement).toString()};
			}
			else if("BatchStatement".equals(clzName)){
				Method m = statement.getClass().getMethod("getStatements");
				Collection<?> batchStatements = (Collection<?>)m.invoke(statement);
				// A null statement collection skips to the final return null.
				if(batchStatements!=null){
					String[] queries = new String[batchStatements.size()];
					int i=0;
					for(Object batchStmt:batchStatements){
						// Each batch entry goes back through extractQuery, so nested bound and
						// batch statements are handled. Only the first query of a nested batch is
						// kept, and an entry that yields nothing becomes null at its index.
						String[] result = extractQuery(batchStmt);
						queries[i++] = (result!=null)&&(result.length>0)?result[0]:null;
					}
					return queries;
				}
			}
			else{
				Method m = statement.getClass().getMethod("getQueryString");
				return new String[]{(String)m.invoke(statement)};
			}
		
		}catch(Exception e){
			JavaAgent.logger.log(Level.WARN, "[CassandraTracker] Unable to fetch query from the statement object. Clz: {} Exception: {}",clzName,e.getMessage());
		}
		return null;
	}
}
