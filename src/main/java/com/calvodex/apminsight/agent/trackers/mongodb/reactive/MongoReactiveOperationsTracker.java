/*
 * Times one reactive MongoDB operation as a leaf, asynchronous database tracker. The constructor
 * derives an upper-case operation name from the intercepted class name and reads the database and
 * collection names from the operation's namespace object by reflection.
 * MongoReactiveExecutionTracker later supplies the callback object and the server address. At
 * metric time, response and component data are recorded on the given MetricData, and three
 * response-time metrics are recorded in the MetricStore at database, operation and
 * operation-plus-collection level. The same operation and collection also label the signature and
 * the "db_opn" extra data.
 */
package com.calvodex.apminsight.agent.trackers.mongodb.reactive;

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
import com.calvodex.apminsight.agent.trackers.db.AbstractAsyncDBTracker;
import com.calvodex.apminsight.agent.util.InetAddressUtil;
import com.calvodex.apminsight.agent.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MongoReactiveOperationsTracker extends AbstractAsyncDBTracker{  //No I18N

    private String dbName;
    private String collectionName;
    /**
     * Upper-case operation name such as "FIND", or "Unknown" when it cannot be parsed.
     */
    private String operation;
    private static final String UNKNOWN = "Unknown"; // No I18N


    public MongoReactiveOperationsTracker(PointcutProperties pointcutProps, Object thiz, Object[] args) {
        super(pointcutProps, thiz, args);
        isLeafTracker = true;
        
        try {
            getOperation();
            Object nsObj = null;
            // Uses the public getNamespace() method when one exists. Otherwise it reads a declared
            // "namespace" field, which must be declared on the runtime class itself.
            try {
                Method method = thiz.getClass().getMethod("getNamespace");  //No I18N
                method.setAccessible(true);
                nsObj = method.invoke(thiz);
            } catch (NoSuchMethodException e) {
                Field field = thiz.getClass().getDeclaredField("namespace");  //No I18N
                field.setAccessible(true);
                nsObj = field.get(thiz);
            }
            
            Method method = nsObj.getClass().getMethod("getDatabaseName");  //No I18N
            method.setAccessible(true);
            dbName = method.invoke(nsObj).toString();
            
            method = nsObj.getClass().getMethod("getCollectionName");  //No I18N
            method.setAccessible(true);
            collectionName = method.invoke(nsObj).toString();
            // hasMetric is set only after the database and collection names both resolve, so the
            // store metrics and db_opn data are skipped when the namespace lookup fails.
            hasMetric = true;
        } catch (Throwable th) {
            JavaAgent.logger.warn("[MongoReactiveOperationsTracker] Unable to get namespace object. Exception: "+th.getLocalizedMessage()+" "+th.getClass().getSimpleName()); //No I18N
            collectionName = UNKNOWN;
            dbName = UNKNOWN;
        }
    }

    /**
     * Takes the text after the last '/' of the intercepted class name and cuts it before
     * "Operation". For example, "x/y/FindOperation" gives "FindOperation", then "Find", then
     * "FIND". A name without "Operation" makes indexOf return -1, so substring throws and the name
     * becomes "Unknown".
     */
    private void getOperation(){

        try {
            int index = pointcutProperties.getInterceptedClassName().lastIndexOf("/"); //No I18N
            operation = pointcutProperties.getInterceptedClassName().substring(index+1);
            operation = operation.substring(0,operation.indexOf("Operation")).toUpperCase(Locale.ENGLISH);
        } catch (Exception e) {
            JavaAgent.logger.warn("[MongoReactiveOperationsTracker] Unable to get operation name. Exception: "+e.getLocalizedMessage()+" "+e.getClass().getSimpleName()); //No I18N
            operation = UNKNOWN;
        }
    }

    /**
     * Normalises the raw address through InetAddressUtil; a null from the execution tracker's
     * lookup is passed through to it unchanged.
     */
    public void setServerAddress(String address){
        serverAddress = InetAddressUtil.standardizeServerAddress(address);
    }

    @Override
    protected void quit() {
        super.quit();
        // An operation whose execution call never supplied a callback is marked rogue when it
        // quits.
        if (getCallbackObj() == null) {
            markRogue();
        }
    }

    @Override
    public boolean generateMetric(SequenceHeader seqHeader, int childDuration, MetricData metricData) {
        // Overall response time goes on the shared metric data only when this tracker is itself
        // the root of the sequence.
        if (seqHeader.getRootTracker() == this) {
            if (isErroneous()) {
                ((ResponseTimeMetric) metricData).recordErroneousData(getDuration());
            } else {
                ((ResponseTimeMetric) metricData).recordData(getDuration());
            }
        }
        ((ComponentMetric) metricData).recordComponentData(pointcutProperties.getComponent(), serverAddress, duration, isErroneous());
        if (hasMetric) {
            String contextName = seqHeader.getContextName();
            String seqNameSpace = seqHeader.getRootTracker().getSequenceNameSpace();
            MetricStore metricStore = MetricStoreController.getMetricStore();
            // Worked example: a FIND on collection "users" gives "db/all/all/dummy-db",
            // "db/find/all/dummy-db" and "db/FIND/users/dummy-db". Only the last name differs in
            // case.
            String metricName_db_level = "db/all/all/dummy-db"; //No i18n
            String metricName_opn_level = "db/" + operation.toLowerCase(Locale.ENGLISH) + "/" + "all" + "/" + "dummy-db"; // No i18n
            String metricName_opn_table_level = "db/" + operation.toUpperCase(Locale.ENGLISH) + "/" + collectionName + "/" + "dummy-db"; // No i18n
            // The anonymous MetricName returns the context name as its namespace, so the two
            // aggregate metrics are keyed per context. The collection-level metric is keyed by the
            // root tracker's sequence namespace.
            ResponseTimeMetric metric_db_level = (ResponseTimeMetric) metricStore.getMetric(new MetricName(contextName, "", metricName_db_level) {   //No I18N
                @Override
                public String getNameSpace() {
                    return getContextName();
                }
            }, MetricType.RESPONSETIME, false).getMetricData(); //No I18N
            ResponseTimeMetric metric_opn_level = (ResponseTimeMetric) metricStore.getMetric(new MetricName(contextName, "", metricName_opn_level) {   //No I18N
                @Override
                public String getNameSpace() {
                    return getContextName();
                }
            }, MetricType.RESPONSETIME, false).getMetricData(); //No I18N
            ResponseTimeMetric metric_opn_table_level = (ResponseTimeMetric) metricStore.getMetric(contextName, seqNameSpace, metricName_opn_table_level, MetricType.RESPONSETIME, false).getMetricData();     //No I18N

            metric_db_level.setContextName(contextName);
            metric_opn_level.setContextName(contextName);
            metric_opn_table_level.setContextName(contextName);
            if (isErroneous()) {
                metric_db_level.recordErroneousData(duration);
                metric_opn_level.recordErroneousData(duration);
                metric_opn_table_level.recordErroneousData(duration);
            } else {
                metric_db_level.recordData(duration);
                metric_opn_level.recordData(duration);
                metric_opn_table_level.recordData(duration);
            }
        }
        return true;
    }

    @Override
    public String getTrackerSignature() {
        // Builds a string of the form "<prefix> FIND - db.users - <host part>", with " Error:
        // <exception class>" appended for erroneous operations.
        StringBuilder sb = new StringBuilder();
        sb.append(getTrackerSignaturePrefix());
        sb.append(' ');
        sb.append(operation+" - "+dbName+'.'+collectionName);
        if(!StringUtils.isEmptyString(serverAddress)) {
            sb.append(" - ");
            try {
                // Keeps only the segment after the first '/'. For example, "alpha/beta:27017"
                // yields "beta:27017". An address without '/' throws on index 1, and the whole
                // address is appended instead.
                sb.append(serverAddress.split("/")[1]);
            } catch (Exception e) {
                sb.append(serverAddress);
            }
        }
        if (isErroneous()) {
            sb.append(" Error: ");
            sb.append(error.getClass().getSimpleName());
        }
        return sb.toString();
    }

    @Override
    public Map<String, Object> getMoreData(Map<String, Object> addInfo){
        if (hasMetric) {
            // The set always holds exactly one entry, for example "FIND/users", so the emptiness
            // check always passes.
            Set<String> dbOperations = new HashSet<>();
            dbOperations.add(operation.toUpperCase(Locale.ENGLISH) + "/" + collectionName);
            if (!dbOperations.isEmpty()) {
                addInfo.put("db_opn", dbOperations);
            }
        }
        return addInfo;
    }
}
