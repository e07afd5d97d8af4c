package com.calvodex.apminsight.agent.trackers.http;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.WebSeqResponseCodeTracker;

/**
 * Web root at the servlet (args are the HttpServletRequest and HttpServletResponse). It records
 * the response status and sizes like the container root; below a container root it is a plain
 * child.
 */
public class HttpRequestTracker extends WebSeqResponseCodeTracker {

    public HttpRequestTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }
}
