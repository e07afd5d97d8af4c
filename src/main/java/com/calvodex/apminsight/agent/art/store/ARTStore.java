/*
 * Buffers processed ART data in one list per context until the dispatcher drains it. The map lock
 * guards only finding or creating a context's list, and each list is then locked on its own, so
 * pushes for different contexts do not wait on each other.
 */
package com.calvodex.apminsight.agent.art.store;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.ARTData;
import com.calvodex.apminsight.agent.art.dispatcher.ARTDataDispatcher;
import com.calvodex.apminsight.agent.context.ContextInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ARTStore {

    private static ARTStore artStore;
    private Map<ContextInfo, List<ARTData>> artDataMap;
    /**
     * Per-context batch size that triggers an early dispatch.
     */
    private static final int LIMIT = 250;
    /**
     * Set when the first context list is created and cleared only by cleanup; draining the lists
     * does not reset it.
     */
    private boolean anyDataToSend = false;

    private ARTStore(){
        artDataMap = new HashMap<>();
    }

    public static ARTStore getInstance(){
        if(artStore == null){
            artStore = new ARTStore();
            JavaAgent.logger.info("ART Store initialised with size: " + LIMIT);
        }
        return artStore;
    }

    public void push(ContextInfo context, ARTData artData){
        List<ARTData> list;
        synchronized(artDataMap){
            list = artDataMap.get(context);
            if(list == null){
                list = new ArrayList<>();
                artDataMap.put(context, list);
                anyDataToSend = true;
            }
        }
        boolean reachedLimit;
        synchronized(list){
            list.add(artData);
            // Equality, not >=, so one emergency dispatch fires per fill, at the 250th item. A
            // dispatch empties the list, so the next trigger comes when it reaches 250 again.
            reachedLimit = list.size() == LIMIT;
        }
        // Called outside both locks, so starting the dispatcher thread does not hold up other
        // pushes.
        if(reachedLimit){
            ARTDataDispatcher.emergencyDispatch(context);
        }
    }

    public List<ARTData> getDataToDispatch(ContextInfo contextInfo){
        List<ARTData> data;
        synchronized(artDataMap){
            data = artDataMap.get(contextInfo);
        }
        if(data == null){
            // An unknown context yields an immutable empty list, which the dispatcher treats as
            // nothing to send.
            return Collections.emptyList();
        }
        // Copying and clearing under the list's lock hands each item to exactly one caller, even
        // when a push or another dispatch runs at the same time.
        synchronized(data){
            List<ARTData> duplicate = new ArrayList<>(data);
            data.clear();
            return duplicate;
        }
    }

    public void cleanup(){
        synchronized(artDataMap){
            artDataMap.clear();
        }
        anyDataToSend = false;
        JavaAgent.logger.info("ART store is cleaned up");
    }

    public boolean isAnyDataToSend(){
        return anyDataToSend;
    }
}
