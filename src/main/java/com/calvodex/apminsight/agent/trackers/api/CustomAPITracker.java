package com.calvodex.apminsight.agent.trackers.api;

import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;

/**
 * A tracker the application starts and stops through the agent API. Its name and component come
 * from the CustomPointcutProperties.
 */
public class CustomAPITracker extends DefaultTracker {

    private volatile boolean isCompleted = false;

    public CustomAPITracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
    }

    @Override
    protected void quit() {
        super.quit();
        isCompleted = true;
    }

    /**
     * @return true once the application has stopped the tracker
     */
    public boolean isCompleted() {
        return isCompleted;
    }
}
