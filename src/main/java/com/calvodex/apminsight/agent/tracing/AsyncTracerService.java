package com.calvodex.apminsight.agent.tracing;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.JavaAgentConstants;
import com.calvodex.apminsight.agent.trackers.CallerAsyncRootTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Links async work across threads. A caller tracker registers itself under the hashCode of its
 * callback object; the thread that completes the work finds it by the same key. Registrations
 * older than the tracker TTL are dropped and their trackers marked cancelled, so that sequences
 * waiting for them are released.
 */
public class AsyncTracerService implements JavaAgentConstants {

    private static final AsyncTracerService INSTANCE = new AsyncTracerService();

    private final Map<Integer, Registration> registry = new ConcurrentHashMap<Integer, Registration>();

    private volatile long trackerTTL = ASYNC_TRACKERS_TTL_DV;
    private volatile long queueCheckInterval = ASYNC_QUEUE_CHECK_INTERVAL_DV;

    private AsyncTracerService() {
    }

    public static AsyncTracerService getInstance() {
        return INSTANCE;
    }

    /**
     * Reads async.tracker.ttl and async.queue.check.interval, both in milliseconds. A key applies
     * only when present; a bad number keeps the value held before.
     */
    public void init(Map<String, Object> agentConfig) {
        Object tempVar = agentConfig.get(ASYNC_TRACKERS_TTL);
        if (tempVar != null) {
            try {
                trackerTTL = Long.parseLong(tempVar.toString().trim());
            } catch (NumberFormatException e) {
                JavaAgent.logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", ASYNC_TRACKERS_TTL, trackerTTL);
            }
        }
        tempVar = agentConfig.get(ASYNC_QUEUE_CHECK_INTERVAL);
        if (tempVar != null) {
            try {
                queueCheckInterval = Long.parseLong(tempVar.toString().trim());
            } catch (NumberFormatException e) {
                JavaAgent.logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", ASYNC_QUEUE_CHECK_INTERVAL, queueCheckInterval);
            }
        }
    }

    /**
     * @return the pause between two passes of the async sequence processor, in milliseconds
     */
    public long getQueueCheckInterval() {
        return queueCheckInterval;
    }

    /**
     * Registers the tracker under the key. A later registration under the same key replaces it.
     */
    public void addTracker(int key, CallerAsyncRootTracker tracker) {
        registry.put(key, new Registration(tracker));
    }

    /**
     * Removes and returns the tracker registered under the key, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends CallerAsyncRootTracker> T evictTracker(int key) {
        Registration registration = registry.remove(key);
        return registration != null ? (T) registration.tracker : null;
    }

    /**
     * Returns the tracker registered under the key without removing it, or null.
     */
    @SuppressWarnings("unchecked")
    public <T extends CallerAsyncRootTracker> T getTracker(int key) {
        Registration registration = registry.get(key);
        return registration != null ? (T) registration.tracker : null;
    }

    /**
     * @return true while the key is still registered to this tracker
     */
    public boolean isRegistered(int key, CallerAsyncRootTracker tracker) {
        Registration registration = registry.get(key);
        return registration != null && registration.tracker == tracker;
    }

    /**
     * Drops the registrations older than the tracker TTL and marks their trackers cancelled.
     */
    public void invalidateDeadTrackers() {
        long expiry = System.currentTimeMillis() - trackerTTL;
        int count = 0;
        Iterator<Map.Entry<Integer, Registration>> iterator = registry.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Registration> entry = iterator.next();
            Registration registration = entry.getValue();
            if (registration.registeredTime < expiry && registry.remove(entry.getKey(), registration)) {
                registration.tracker.markCancelled();
                count++;
            }
        }
        if (count > 0) {
            JavaAgent.logger.debug("[AsyncTracerService] {} async tracker(s) invalidated. Registered: {}", count, registry.size());
        }
    }

    private static final class Registration {
        private final CallerAsyncRootTracker tracker;
        private final long registeredTime = System.currentTimeMillis();

        private Registration(CallerAsyncRootTracker tracker) {
            this.tracker = tracker;
        }
    }
}
