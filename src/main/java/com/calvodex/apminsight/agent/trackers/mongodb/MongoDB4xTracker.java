/*
 * Records one call on a MongoDB collection as a leaf database tracker. The constructor keeps the
 * collection object, the method name and the argument text, which arrives already rendered as a
 * string. quit reads the collection's namespace by reflection, builds a single query string such
 * as "shop.orders.find({a:1})" and then drops the collection reference. generateMetric,
 * getMoreData and getTrackerSignature read the names filled in by quit. The server address is not
 * looked up here; it is supplied from outside through setServerAddress.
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
import java.util.Locale;
import java.util.Map;

public class MongoDB4xTracker extends AbstractDBTracker {

	/**
	 * Held only until quit reads its namespace, then set to null so the finished tracker no longer
	 * references the collection.
	 */
	private Object dcObj; // Refers to the collection object
	private String operation; // Refers to query operation performed like find, insert, remove, update etc..

	private String dbName; // Refers to the database used
	private String collectionName; // Refers to the collections operated upon
	private String fullName; // Combining database and collection name with '.'

	private String criteria; // Refers to the query

	/**
	 * The superclass gets null arguments because the arguments are passed in only as the criteria
	 * string.
	 */
	public MongoDB4xTracker(PointcutProperties pointcut, Object thiz, String args, String methodName) {
		super(pointcut, thiz, null);

		isLeafTracker = true;

		dcObj = thiz;
		operation = methodName;
		criteria = args;
	}

	@Override
	protected void quit() {
		super.quit();

		// getQueryInfo needs dcObj, so dcObj is cleared only after the namespace has been read and
		// the query has been built.
		getQueryInfo();
		queries = new String[] { constructQuery() };
		dcObj = null;
	}

	private void getQueryInfo() {
		try {
			// The method is looked up by name, so any collection class with a public no-arg
			// getNamespace works. Any failure is caught and logged, which leaves the names null.
			Method method = dcObj.getClass().getMethod("getNamespace");
			method.setAccessible(true);
			Object temp = method.invoke(dcObj);
			fullName = temp.toString();
			// The namespace is "<db>.<collection>"; the collection name itself may contain dots
			String[] DBdotCollectionName = fullName.split("\\.", 2);
			// With limit 2, "shop.orders.archive" gives dbName "shop" and collectionName
			// "orders.archive". A namespace with no dot sets dbName, but index 1 then throws and
			// collectionName stays null.
			dbName = DBdotCollectionName[0];
			collectionName = DBdotCollectionName[1];
		} catch (Throwable th) {
			JavaAgent.logger.warn("[MongoDB] Error occurred while capturing additional info. Exception:" + th.getMessage());
		}
	}

	/**
	 * Method for server details and metrics
	 */
	@Override
	public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
		// Component data gets exclusive time (duration minus childDuration), while the
		// response-time metrics below use the full duration.
		serverAddress = InetAddressUtil.standardizeServerAddress(serverAddress);
		((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), serverAddress, duration - childDuration, isErroneous());
		String contextName = seqHeader.getContextName();
		String seqNameSpace = seqHeader.getRootTracker().getSequenceNameSpace();
		String metricName;
		MetricStore metricStore = MetricStoreController.getMetricStore();

		metricName = "db/all/all/dummy-db";
		// The anonymous MetricName overrides getNameSpace to return the context name, so this
		// overall metric is keyed by context rather than by sequence.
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
			// For operation "find" and collection "orders", the names are "db/find/all/dummy-db"
			// and "db/FIND/orders/dummy-db". Only the second is fetched with the sequence
			// namespace.
			metricName = "db/" + operation.toLowerCase(Locale.ENGLISH)
					+ "/" + "all" + "/" + "dummy-db";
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
			// Failures are logged and not rethrown, so the method still returns true and the
			// overall metric above is already recorded.
			String error = MessageFormat.format("Exception while generating metric for query: {0} Sequence: {1}", operation, seqNameSpace);
			JavaAgent.logger.log(Level.WARN, error, e);
		}

		return true;
	}

	/**
	 * With dbName "shop", collectionName "orders", operation "find" and empty criteria, the result
	 * is "shop.orders.find()". Null names append as "null".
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
		// queries is filled in quit; before that, addInfo is returned unchanged.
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
		signature.append(operation.toUpperCase());
		signature.append(" - ");
		// fullName is the raw namespace, for example "<component> - FIND - shop.orders".
		signature.append(fullName);

		if (!StringUtils.isEmptyString(serverAddress)) {
			signature.append(" - ");
			try {
				// Keeps the text after the first "/", so "a/b" gives "b". Without a slash, index 1
				// throws and the whole address is appended instead.
				signature.append(serverAddress.split("/")[1]);
			} catch (Exception e) {
				signature.append(serverAddress);
			}
		}

		if (isErroneous()) {
			signature.append(" Error: ");
			// Only the simple class name of the recorded error is added, such as " Error:
			// MongoException".
			signature.append(error.getClass().getSimpleName());
		}

		return signature.toString();
	}

	public void setServerAddress(String extractedAddress) {
		this.serverAddress = extractedAddress;
	}

	@Override
	public String getServerAddress() {
		return this.serverAddress;
	}

}
