/*
 * Checks how InstanceMetricConstructor builds per-context and global aggregates from the
 * transaction metrics in a store, and the JSON payload those metrics serialize to. The first two
 * tests use a private DefaultMetricStore. The payload test takes the controller's current store,
 * swaps it out with changeMetricStore, constructs and serializes it, then cleans it. The agent is
 * started once before all tests, so its configuration and default context exist before any store
 * is built.
 */
package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.metrics.ApdexMetric;
import com.calvodex.apminsight.agent.metrics.AppParamMetric;
import com.calvodex.apminsight.agent.metrics.ComponentMetric;
import com.calvodex.apminsight.agent.metrics.GlobalMetrics;
import com.calvodex.apminsight.agent.metrics.InProcessAgent;
import com.calvodex.apminsight.agent.metrics.Metric;
import com.calvodex.apminsight.agent.metrics.MetricType;
import com.calvodex.apminsight.agent.metrics.ResponseTimeMetric;
import com.calvodex.org.json.simple.JSONValue;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The instance aggregates and the data payload, from metrics recorded the way SequenceProcessor
 * and the trackers record them.
 */
class InstanceMetricConstructorTest {

    @BeforeAll
    static void startAgent() throws Exception {
        InProcessAgent.start();
    }

    /**
     * Fetches the namespace's APDEX metric under the context, creating it within the type limit,
     * names its context, and records one MYSQL call of dbTime and one response of responseTime.
     * With 500 as the second argument, the first test puts 100 in the first apdex bucket and 1000
     * in the second.
     */
    private static ApdexMetric webTransaction(MetricStore store, String context, String nameSpace, int responseTime, int dbTime) {
        ApdexMetric apdex = (ApdexMetric) store.getMetric(context, nameSpace, MetricType.APDEX.getDisplayName(), MetricType.APDEX, false).getMetricData();
        apdex.setContextName(context);
        apdex.recordComponentData(Component.MYSQL, "db/127.0.0.1:3306", dbTime, false);
        apdex.recordData(responseTime, 500f, 0f);
        return apdex;
    }

    /**
     * Each payload entry is a list of namespace, name and data. This returns the data map of the
     * first entry whose first two items match, or null if none does.
     */
    private static Map<?, ?> find(List<?> metrics, String nameSpace, String name) {
        for (Object metric : metrics) {
            List<?> entry = (List<?>) metric;
            if (nameSpace.equals(entry.get(0)) && name.equals(entry.get(1))) {
                return (Map<?, ?>) entry.get(2);
            }
        }
        return null;
    }

    @Test
    void twoTransactionsOfAContextMergeIntoItsApdexAggregateOnceAcrossRebuilds() {
        DefaultMetricStore store = new DefaultMetricStore("test");
        webTransaction(store, "/shop", "transaction/http/a", 100, 40).recordHttpRespCode(500);
        webTransaction(store, "/shop", "transaction/http/b", 1000, 60).recordResourceData(7, 2048);
        ComponentMetric job = (ComponentMetric) store.getMetric("", "transaction/bckgrnd/job", "bckgrnd", MetricType.BACKGROUND, false).getMetricData();
        job.recordData(300);

        // The store is constructed twice on purpose: the counts of 2 below show that a rebuild
        // does not add the two transactions again.
        InstanceMetricConstructor.construct(store);
        InstanceMetricConstructor.construct(store);

        Map<?, ?> aggregate = (Map<?, ?>) ((List<?>) JSONValue.parse(store.findApdexMetric("/shop").toString())).get(2);
        // Time merges both responses: total 100 + 1000 = 1100, minimum 100, maximum 1000, count 2,
        // with the fifth element left at 0.
        assertEquals(Arrays.asList(1100L, 100L, 1000L, 2L, 0L), aggregate.get("time"));
        assertEquals(Arrays.asList(1L, 1L, 0L), aggregate.get("apdex"));
        // Only transaction a recorded an HTTP 500, and only b recorded resource data, whose first
        // argument 7 shows up as cputime.
        assertEquals(Collections.singletonMap("500", 1L), aggregate.get("httpcode"));
        assertEquals(7L, aggregate.get("cputime"));
        Map<?, ?> mysql = (Map<?, ?>) ((List<?>) aggregate.get("components")).get(0);
        // The MYSQL component merges the calls of both transactions: 40 + 60 = 100 ms over 2
        // calls.
        assertEquals(100L, mysql.get("rt"));
        assertEquals(2L, mysql.get("ct"));

        // The background job is merged into a metric found by I_BCKGRND's namespace, which is a
        // separate object from the GlobalMetrics constant.
        Metric background = store.findBackgroundMetric(GlobalMetrics.I_BCKGRND.getMetricName().getNameSpace());
        assertNotSame(GlobalMetrics.I_BCKGRND, background);
        assertEquals(Arrays.asList(300L, 300L, 300L, 1L, 0L), ((Map<?, ?>) ((List<?>) JSONValue.parse(background.toString())).get(2)).get("time"));
    }

    @Test
    void overLimitRequestsShareTheContextOverflowMetricUnlessTheLimitIsIgnored() {
        DefaultMetricStore store = new DefaultMetricStore("test");
        // Fills the BACKGROUND type up to its limit with distinct namespaces, so the next new
        // namespace goes over it.
        int limit = store.getLimit(MetricType.BACKGROUND);
        for (int i = 0; i < limit; i++) {
            store.getMetric("", "transaction/bckgrnd/job" + i, "bckgrnd", MetricType.BACKGROUND, false);
        }
        Metric overflow = store.getMetric("", "transaction/bckgrnd/more", "bckgrnd", MetricType.BACKGROUND, false);
        assertEquals("transaction/bckgrnd/0verf10w", overflow.getMetricName().getNameSpace());
        // Every further new namespace past the limit gets the same overflow metric, not a new one.
        assertSame(overflow, store.getMetric("", "transaction/bckgrnd/evenmore", "bckgrnd", MetricType.BACKGROUND, false));
        // When the last argument is true the limit is ignored and "more" gets its own metric. The
        // store then holds limit jobs, the overflow and this one: limit + 2.
        assertEquals("transaction/bckgrnd/more", store.getMetric("", "transaction/bckgrnd/more", "bckgrnd", MetricType.BACKGROUND, true).getMetricName().getNameSpace());
        assertEquals(limit + 2, store.getBackgroundMetrics().size());
    }

    @Test
    void dataPayloadOfTheFilledStoreParsesBackWithItsKeysAndNumbers() throws Exception {
        MetricStore current = MetricStoreController.getMetricStore();
        webTransaction(current, "", "transaction/http/payload", 200, 30).recordBytesInOut(120, -1);
        ((ResponseTimeMetric) current.getMetric("", "", "db/select/payload/dummy-db", MetricType.RESPONSETIME, false).getMetricData()).recordData(30);
        ((AppParamMetric) current.getMetric("appparam", "average", MetricType.APP_PARAMS, false).getMetricData()).recordData("payload.queue", 4, "average");

        // changeMetricStore returns the store that was current and installs a new one, so the
        // metrics recorded above stay in the store serialized here.
        MetricStore filled = MetricStoreController.changeMetricStore();
        assertSame(current, filled);
        assertNotSame(filled, MetricStoreController.getMetricStore());
        InstanceMetricConstructor.construct(filled);
        StringWriter out = new StringWriter();
        // The payload is a list of two numbers followed by all metrics. Only the second number is
        // checked.
        JSONValue.writeJSONString(Arrays.asList(1000L, 2000L, filled.getAllMetrics()), out);
        // Cleaned only after its JSON is already in the writer as text.
        filled.cleanMetricStore();

        List<?> payload = (List<?>) JSONValue.parse(out.toString());
        assertEquals(2000L, payload.get(1));
        List<?> metrics = (List<?>) payload.get(2);
        Map<?, ?> web = find(metrics, "transaction/http/payload", "apdex");
        assertNotNull(web);
        // A single 200 ms response gives total, minimum and maximum of 200 with count 1, and falls
        // in the first apdex bucket.
        assertEquals(Arrays.asList(200L, 200L, 200L, 1L, 0L), web.get("time"));
        assertEquals(Arrays.asList(1L, 0L, 0L), web.get("apdex"));
        assertEquals(120L, web.get("bytes_in"));
        assertEquals(0L, web.get("error_rt"));
        assertEquals(0L, ((Map<?, ?>) web.get("logmetric")).get("fatal"));
        Map<?, ?> mysql = (Map<?, ?>) ((List<?>) web.get("components")).get(0);
        assertEquals("MYSQL", mysql.get("name"));
        assertEquals(30L, mysql.get("rt"));
        // Construction also adds an apdex aggregate for the empty context that the web transaction
        // was recorded under.
        assertNotNull(find(metrics, "", "apdex"));
        List<?> db = null;
        for (Object metric : metrics) {
            if ("db/select/payload/dummy-db".equals(((List<?>) metric).get(1))) {
                db = (List<?>) ((List<?>) metric).get(2);
            }
        }
        // The RESPONSETIME entry's data is a bare list of five numbers rather than a map, so it is
        // matched by its name at index 1 alone.
        assertEquals(Arrays.asList(30L, 30L, 30L, 1L, 0L), db);
        // The app parameter averages one value of 4 into value 4.0 and count 1.
        assertEquals(Arrays.asList(4.0, 1L), find(metrics, "appparam", "average").get("payload.queue"));
    }
}
