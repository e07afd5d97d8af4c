/*
 * Contract for trackers that report the address of the remote server they call.
 */
package com.calvodex.apminsight.agent.trackers.external;

public interface IExternalTracker {

    String getServerAddress();
}
