/*
 * Times memcached client operations and tags them with the server they reach. The constructor
 * lists two client classes, a Schooner socket pool and a spymemcached connection. Data methods
 * such as get and set get a CachedFrameworkTracker marked MEMCACHED. getConnection and
 * addOperation on the pool or connection create no tracker. Instead they pass their first
 * argument's address to the tracker already open for the enclosing client call, so the address
 * step depends on a client call having opened its tracker first.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.cache;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.cache.CachedFrameworkTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Method;

public class MemcachedInterceptorDefinition extends TracingInterceptorDefinition {
    /**
     * Shared descriptor for every data-operation name, given as a slash-delimited pattern; only
     * getConnection and addOperation use exact descriptors.
     */
    private static final String METHOD_DESCRIPTION = "/.*/";
    private static final String METHOD_GETCONNECTION = "getConnection";
    private static final String METHOD_ADDOPERATION = "addOperation";
    public MemcachedInterceptorDefinition() {
        super(MemcachedInterceptorDefinition.class.getName(), new AnyClassTypeMatcher(new ClassMatcher("com/danga/MemCached/MemCachedClient"), new ClassMatcher("net/spy/memcached/MemcachedClient"), new ClassMatcher("com/schooner/MemCached/SchoonerSockIOPool"), new ClassMatcher("net/spy/memcached/MemcachedConnection")), null,
                  new ManyMethodMatcher(new MethodMatcher("get",METHOD_DESCRIPTION), 
                                         new MethodMatcher("set",METHOD_DESCRIPTION), 
                                         new MethodMatcher("add",METHOD_DESCRIPTION),
                                         new MethodMatcher("incr",METHOD_DESCRIPTION), 
                                         new MethodMatcher("decr",METHOD_DESCRIPTION), 
                                         new MethodMatcher("delete",METHOD_DESCRIPTION), 
                                         new MethodMatcher("replace",METHOD_DESCRIPTION), 
                                         new MethodMatcher("getBulk",METHOD_DESCRIPTION), 
                                         new MethodMatcher("getMulti",METHOD_DESCRIPTION),
                                         new MethodMatcher(METHOD_GETCONNECTION, "(Ljava/lang/String;)Lcom/schooner/MemCached/SchoonerSockIO;"),
                                         new MethodMatcher(METHOD_ADDOPERATION, "(Lnet/spy/memcached/MemcachedNode;Lnet/spy/memcached/ops/Operation;)V")));
    }
    
    @Override
    public Tracker getTracker(String interceptedClzName, String interceptedMethName, Object thisObj, Object[] args)
    {
        // The pattern matches only slash-separated class names. When host capture is off,
        // getConnection and addOperation get no tracker and attach no address.
        if (interceptedClzName.matches("com/schooner/MemCached/SchoonerSockIOPool|net/spy/memcached/MemcachedConnection")) {
            if (!JavaAgent.getInstance().agentConfig.canCaptureHostDetailsForExtCalls()) {
                return null;
            }
            // When the pool or connection is reached from inside a client call, the open tracker
            // is that call's CachedFrameworkTracker; any other kind of open tracker is left
            // untouched.
            Tracker currOpenTracker = SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker();      
            if (currOpenTracker instanceof CachedFrameworkTracker) {
                ((CachedFrameworkTracker) currOpenTracker).setServerAddr(extractServerAddress(args[0]));
            }
            // Connection-level calls never get their own tracker, whether or not an address was
            // attached.
            return null;
        }
        else {
            // Anonymous subclass overriding getComponent so the tracker is tagged MEMCACHED.
            BasicPointcutProperties p = new BasicPointcutProperties(interceptedClzName, interceptedMethName) {
                @Override
                public Component getComponent() {
                    return Component.MEMCACHED;
                }
            };
            return new CachedFrameworkTracker(p, thisObj, args);
        }
    }

    /**
     * Schooner's getConnection receives the server as a String, which is used as is.
     * spymemcached's addOperation receives a node whose class name contains spy, and the result of
     * its getSocketAddress is turned into text. Any other argument type, or a reflective failure,
     * returns null.
     */
    private String extractServerAddress(Object serverInfoObj) {
        String address = null;
        if (serverInfoObj instanceof String) {
            address = serverInfoObj.toString();
        }
        else if (serverInfoObj.getClass().getName().contains("spy")) {
            try {
                Method method = serverInfoObj.getClass().getMethod("getSocketAddress");
                address = method.invoke(serverInfoObj).toString();
            }
            catch (Throwable th) {
                // A failure here is logged rather than thrown into the traced memcached call, and
                // the open tracker then receives a null address.
                JavaAgent.logger.log(Level.WARN,"[MemcachedTracker] Unable to extract memcached server address. Exception: " + th.getMessage());
            }
        }
        return address;
    }

}
