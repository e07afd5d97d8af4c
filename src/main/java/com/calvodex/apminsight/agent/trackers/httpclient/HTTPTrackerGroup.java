/*
 * A DefaultTracker built from the same pointcut, target object and arguments, with isLeafTracker
 * set to true; all other behavior is inherited.
 */
package com.calvodex.apminsight.agent.trackers.httpclient;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;

public class HTTPTrackerGroup extends DefaultTracker {

    public HTTPTrackerGroup(PointcutProperties pointcutProperties, Object thiz, Object[] args)
    {
        super(pointcutProperties,thiz,args);
        isLeafTracker = true;
    }

}
