package com.calvodex.apminsight.agent.trackers;

/**
 * Marks a tracker that is quit like any other but never attached to a sequence.
 */
public interface VoidTracker {
}
