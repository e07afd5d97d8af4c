/*
 * Passes details of an intercepted reactive MongoDB execution call to the operations tracker that
 * is already open in the current sequence. The constructor takes the open tracker from
 * SequenceSpace.SEQUENCE_BOOK and casts it to MongoReactiveOperationsTracker. It stores args[3] as
 * that tracker's callback object and resolves a server address from args[1] by reflection. Any
 * failure, including a cast error when the open tracker is of another type, is logged only at
 * debug level.
 */
package com.calvodex.apminsight.agent.trackers.mongodb.reactive;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.instrumentation.interceptor.PointcutProperties;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.DefaultTracker;
import com.calvodex.apminsight.agent.trackers.VoidTracker;

import java.lang.reflect.Method;

public class MongoReactiveExecutionTracker extends DefaultTracker implements VoidTracker{    //No I18N    
    public MongoReactiveExecutionTracker(PointcutProperties pointcutProperties, Object thiz, Object[] args) {
        super(pointcutProperties, thiz, args);
        try {
            SequenceSpace seqSpace = SequenceSpace.SEQUENCE_BOOK.get();
            MongoReactiveOperationsTracker tracker = (MongoReactiveOperationsTracker) seqSpace.getCurrentOpenTracker();
            if (tracker != null) {
                // The callback must be set here, because the operations tracker marks itself rogue
                // on quit when it has no callback object.
                tracker.setCallbackObj(args[3]);
                tracker.setServerAddress(getServerAddress(args[1]));
            }
        } catch (Throwable th) {
            JavaAgent.logger.debug("Unable to find open tracker, Exception: " + th.getMessage() + " : " + th.getClass().getSimpleName()); //No I18N
        }
    }

    /**
     * Calls getInitialServerDescription() on the connection and then getAddress() on that result,
     * and returns the address's toString(). If either step fails, including on a null connection,
     * it logs a warning and returns null.
     */
    private String getServerAddress(Object internalConnection){
        try {
            Method m = internalConnection.getClass().getMethod("getInitialServerDescription");  //No I18N
            m.setAccessible(true);
            Object serverDescription = m.invoke(internalConnection);
            m = serverDescription.getClass().getMethod("getAddress");  //No I18N
            m.setAccessible(true);
            return m.invoke(serverDescription).toString();
        } catch (Exception e) {
            JavaAgent.logger.warn("Unable to get server address from internal connection", e); //No I18N
        }
        return null;
    }
}
