/*
 * Records one call on a MongoDB collection object that exposes getName and getDB. The constructor
 * turns the raw arguments into a criteria string. quit reflectively reads the collection name and
 * the database name, plus the server address when the agent configuration allows host capture, and
 * then builds the query string. generateMetric records component data and delegates to
 * generateDBMetric for three response-time metrics: all operations, this operation, and this
 * operation on this collection. getTrackerSignature names the call by its intercepted method and
 * server. getNormalizedSignature names it by database and collection, without address or error.
 */
package com.calvodex.apminsight.agent.trackers.mongodb;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.MetricData;
import com.calvodex.apminsight.agent.metrics.MetricName;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.apminsight.agent.metrics.store.MetricStore;
import com.calvodex.apminsight.agent.metrics.store.MetricStoreController;
import com.calvodex.apminsight.agent.sequence.SequenceHeader;
import com.calvodex.apminsight.agent.trackers.db.AbstractDBTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MongoDBTracker extends AbstractDBTracker {
	/**
	 * These fields are filled by getQueryInfo during quit; before that they are null.
	 */
	private Object dcObj;
	private String dbName;
	private String collectionName;
	private String criteria;
	private String operation;

	public MongoDBTracker(PointcutProperties pointcut, Object thiz, Object[] args, String operation) {
		super(pointcut, thiz, args);
		isLeafTracker = true;
		this.dcObj = thiz;
		this.operation = operation;

		// If the first argument is a List, its elements are rendered, so a list of a and b gives
		// "[a, b]". Otherwise, when the intercepted method is "update" and the second argument is
		// non-null, that argument is used. In all other cases the first argument's text is used,
		// or null.
		if (args.length > 0) {
			criteria = args[0] != null && args[0] instanceof List ? Arrays.deepToString(((List) args[0]).toArray()) : pointcut.getInterceptedMethodName().equals("update") && args[1] != null
				? args[1].toString() : args[0] != null ? args[0].toString() : null;
		}
	}

	@Override
	protected void quit() {
		super.quit();

		// dcObj is still needed by getQueryInfo, so it is cleared last.
		getQueryInfo();
		queries = new String[] { constructQuery() };
		dcObj = null;
	}

	private void getQueryInfo() {
		try {
			// The chain runs collection.getName, then collection.getDB().getName. A failure
			// partway keeps the fields set so far; for example, an error in getDB leaves
			// collectionName set and dbName null.
			Method method = dcObj.getClass().getMethod("getName");
			collectionName = method.invoke(dcObj).toString();

			method = dcObj.getClass().getMethod("getDB");
			Object obj = method.invoke(dcObj);

			method = obj.getClass().getMethod("getName");
			dbName = method.invoke(obj).toString();

			// When host capture is off, serverAddress keeps whatever value the superclass holds.
			if (JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
				method = obj.getClass().getMethod("getMongo");
				obj = method.invoke(obj);

				method = obj.getClass().getMethod("getAddress");
				serverAddress = method.invoke(obj).toString();
			}
		} catch (Throwable th) {
			JavaAgent.logger.warn("[MongoDB] Error occurred while capturing additional info. Exception:" + th.getMessage());
		}
	}

	/**
	 * Method for server details and metrics
	 */
	@Override
	public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
		// Component data uses exclusive time, duration minus childDuration.
		serverAddress = InetAddressUtil.standardizeServerAddress(serverAddress);
		((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), serverAddress, duration - childDuration, isErroneous());
		generateDBMetric(seqHeader);
		return true;
	}

	/**
	 * The same three metrics are built as in the 4.x tracker. The first, overall metric is
	 * recorded outside the try block, so it is kept even if the per-operation metrics fail.
	 */
	private void generateDBMetric(SequenceHeader seqHeader) {
		String contextName = seqHeader.getContextName();
		String seqNameSpace = seqHeader.getRootTracker().getSequenceNameSpace();

		String metricName = "";

		MetricStore metricStore = MetricStoreController.getMetricStore();

		metricName = "db/all/all/dummy-db";
		// Overriding getNameSpace with the context name keys this metric by context alone.
		ResponseTimeMetric metric = (ResponseTimeMetric) metricStore.getMetric(new MetricName(contextName, "", metricName) {
			@Override
			public String getNameSpace() {
				return getContextName();
			}
		}, MetricType.RESPONSETIME, false).getMetricData();
		metric.setContextName(contextName);

		if (isErroneous()) {
			metric.recordErroneousData(duration);
		} else {
			metric.recordData(duration);
		}

		try {
			String metricName1 = "";
			metricName = "db/" + operation.toLowerCase(Locale.ENGLISH)
					+ "/" + "all" + "/" + "dummy-db";
			// For operation "insert" and collection "users", the names are
			// "db/insert/all/dummy-db" and "db/INSERT/users/dummy-db".
			metricName1 = "db/" + operation.toUpperCase(Locale.ENGLISH) + "/" + collectionName + "/" + "dummy-db";

			metric = (ResponseTimeMetric) metricStore
					.getMetric(new MetricName(contextName, "", metricName) {
						@Override
						public String getNameSpace() {
							return getContextName();
						}
					}, MetricType.RESPONSETIME, false)
					.getMetricData();
			metric.setContextName(contextName);
			ResponseTimeMetric metric1 = (ResponseTimeMetric) metricStore
						.getMetric(contextName, seqNameSpace, metricName1, MetricType.RESPONSETIME, false)
						.getMetricData();
			metric1.setContextName(contextName);

			if (isErroneous()) {
				metric.recordErroneousData(duration);
				metric1.recordErroneousData(duration);
			} else {
				metric.recordData(duration);
				metric1.recordData(duration);
			}
		} catch (Exception e) {
			// Errors are logged with the operation and sequence namespace, and are not propagated
			// to generateMetric.
			String error = MessageFormat.format("Exception while generating metric for query: {0} Sequence: {1}", operation, seqNameSpace);
			JavaAgent.logger.log(Level.WARN, error, e);
		}
	}

	/**
	 * Gives "db.collection.operation(criteria)", for example "shop.users.insert([a, b])".
	 */
	private String constructQuery() {
		StringBuilder query = new StringBuilder();
		query.append(dbName);
		query.append('.');
		query.append(collectionName);
		query.append('.');
		query.append(operation);

		query.append('(');
		query.append(!StringUtils.isEmptyString(criteria) ? criteria : "");
		query.append(')');

		return query.toString();
	}

	@Override
	public Map<String, Object> getMoreData(Map<String, Object> addInfo) {
		// Nothing is added if quit has not yet set queries.
		if (queries != null && queries.length > 0) {
			addInfo.put("query", queries[0]);
		}
		return addInfo;
	}

	@Override
	public String getTrackerSignature() {
		StringBuilder signature = new StringBuilder();
		signature.append(pointcutProperties.getComponent().toString());
		signature.append(" - ");
		// This uses the intercepted method name, not the operation field, and includes no database
		// or collection.
		signature.append(pointcutProperties.getInterceptedMethodName().toUpperCase());

		if (!StringUtils.isEmptyString(serverAddress)) {
			signature.append(" - ");
			try {
				// The part after the first "/" is used, and the full address when there is no
				// slash.
				signature.append(serverAddress.split("/")[1]);
			} catch (Exception e) {
				signature.append(serverAddress);
			}
		}

		if (isErroneous()) {
			signature.append(" Error: ");
			// Only the simple class name of the error is added.
			signature.append(error.getClass().getSimpleName());
		}

		return signature.toString();
	}

	@Override
	public String getServerAddress() {
		return this.serverAddress;
	}

	@Override
	public String getNormalizedSignature() {
		StringBuilder signature = new StringBuilder();
		signature.append(pointcutProperties.getComponent().toString());
		signature.append(" - ");
		signature.append(pointcutProperties.getInterceptedMethodName().toUpperCase());
		signature.append(" - ");
		signature.append(dbName);
		signature.append(".");
		signature.append(collectionName);
		return signature.toString();
	}

}
