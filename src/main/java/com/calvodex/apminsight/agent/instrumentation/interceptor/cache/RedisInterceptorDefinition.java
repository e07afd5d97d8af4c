/*
 * Times Jedis and JRedis operations as REDIS cache calls and records the server they talk to. The
 * constructor names the client, connection and protocol types and, for each command method, the
 * descriptor overloads it accepts. For each intercepted call, getTracker renames generic
 * sendCommand calls after their command. It skips the call when a cache tracker is already open,
 * and otherwise builds a CachedFrameworkTracker whose server address is read reflectively from the
 * receiver. Reading the address never throws; failures yield null.
 */
package com.calvodex.apminsight.agent.instrumentation.interceptor.cache;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.BasicPointcutProperties;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.AnyClassTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.InterfaceTypeMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.sequence.SequenceSpace;
import com.calvodex.apminsight.agent.trackers.Tracker;
import com.calvodex.apminsight.agent.trackers.cache.CachedFrameworkTracker;
import com.calvodex.org.apache.logging.log4j.Level;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class RedisInterceptorDefinition extends TracingInterceptorDefinition {
    /**
     * Descriptors accepted for set: String and byte-array keys, five-argument forms ending in a
     * long or an int, SetParams forms, a void String-and-bytes form, and a form returning a
     * Response.
     */
    public static final String[] SET_METHOD_DESC = { "("
            + "Ljava/lang/String;" + "Ljava/lang/String;" + ")Ljava/lang/String;",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)Ljava/lang/String;",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)Ljava/lang/String;",
            "("+"Ljava/lang/String;"+ "Ljava/lang/String;" + "Ljava/lang/String;" +")Ljava/lang/String;",
            "(Ljava/lang/String;[B)V",
            "(Ljava/lang/String;Ljava/lang/String;)Lredis/clients/jedis/Response;",
            "([B" +"[B" + ")Ljava/lang/String;",
            "([B"+"[B"+"Lredis/clients/jedis/params/SetParams;)Ljava/lang/String;",
            "(Ljava/lang/String;Ljava/lang/String;Lredis/clients/jedis/params/SetParams;)Ljava/lang/String;" };

    /**
     * get forms take a String or byte-array key and return bytes, a String, or a Response.
     */
    public static final String[] GET_METHOD_DESC = { "(" + "Ljava/lang/String;" + ")[B",
            "(" + "Ljava/lang/String;" + ")" + "Ljava/lang/String;", "(" + "Ljava/lang/String;" + ")Lredis/clients/jedis/Response;",
            "([B)[B" };

    /**
     * del forms take one or many keys, String or binary, and return a boolean, a boxed Long, a
     * primitive long or a Response.
     */
    public static final String[] DEL_METHOD_DESC = { "(" + "Ljava/lang/String;" + ")" + "Z",
            "(" + "Ljava/lang/String;" + ")Ljava/lang/Long;", "([Ljava/lang/String;)Ljava/lang/Long;",
            "(Ljava/lang/String;)Lredis/clients/jedis/Response;", "([Ljava/lang/String;)Lredis/clients/jedis/Response;",
            "([B)Ljava/lang/Long;", "([[B)Ljava/lang/Long;", "(" + "Ljava/lang/String;" + ")J",
            "([Ljava/lang/String;)J", "([B)J", "([[B)J" };

    /**
     * Shared by incr and decr: one key, String or binary, returning a Long, a long or a Response.
     */
    public static final String[] INCR_DECR_METHOD_DESC = { "(" + "Ljava/lang/String;" + ")Ljava/lang/Long;",
            "(" + "Ljava/lang/String;" + ")J",
            "(Ljava/lang/String;)Lredis/clients/jedis/Response;", "([B)Ljava/lang/Long;",
            "([B)J", "(" + "Ljava/lang/String;" + ")J"
    };
    /**
     * Lower-case incrby and decrby take an int step and return a primitive long. The camel-case
     * incrBy and decrBy below take a long step instead, so each spelling gets its own descriptor
     * list.
     */
    public static final String JREDIS_BY_METHOD_DESC="(Ljava/lang/String;I)J";
    public static final String[] JEDIS_BY_METHOD_DESC=new String[] {"(Ljava/lang/String;J)Ljava/lang/Long;","(Ljava/lang/String;J)Lredis/clients/jedis/Response;","([BJ)Ljava/lang/Long;","(Ljava/lang/String;J)J","([BJ)J" };

    /**
     * The low-level sendCommand and serviceRequest methods are matched alongside the named
     * commands, so calls made through them are traced even without a named wrapper; getTracker
     * drops the duplicate when both fire.
     */
    public RedisInterceptorDefinition() {
        super(RedisInterceptorDefinition.class.getName(),
                new AnyClassTypeMatcher(new ClassMatcher("redis/clients/jedis/Jedis"), 
                                         new ClassMatcher("redis/clients/jedis/Connection"), 
                                         new ClassMatcher("redis/clients/jedis/Protocol"),
                                         new InterfaceTypeMatcher("org/jredis/JRedis"),
                                         new ClassMatcher("redis/clients/jedis/BinaryJedis"),
                                         new InterfaceTypeMatcher("org/jredis/connector/Connection")),
                null,
                new ManyMethodMatcher(new MethodMatcher("get",GET_METHOD_DESC),                                       
                                       new MethodMatcher("set",SET_METHOD_DESC),
                                       new MethodMatcher("del",DEL_METHOD_DESC),
                                       new MethodMatcher("incr",INCR_DECR_METHOD_DESC),
                                       new MethodMatcher("decr",INCR_DECR_METHOD_DESC),
                                       new MethodMatcher("incrby", JREDIS_BY_METHOD_DESC),
                                       new MethodMatcher("decrby",JREDIS_BY_METHOD_DESC),
                                       new MethodMatcher("incrBy",JEDIS_BY_METHOD_DESC),
                                       new MethodMatcher("decrBy",JEDIS_BY_METHOD_DESC),
                                       new MethodMatcher("mget",new String[] { "([Ljava/lang/String;)Ljava/util/List;","([Ljava/lang/String;)Lredis/clients/jedis/Response;","([[B)Ljava/util/List;" }),
                                       new MethodMatcher("mset",new String[] { "([Ljava/lang/String;)Ljava/lang/String;","([Ljava/lang/String;)Lredis/clients/jedis/Response;","([[B)Ljava/lang/String;" }),
                                       new MethodMatcher("hget",new String[] {"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;","(Ljava/lang/String;Ljava/lang/String;)Lredis/clients/jedis/Response;","([B[B)[B" }),
                                       new MethodMatcher("hgetAll",new String[] { "(Ljava/lang/String;)Ljava/util/Map;","(Ljava/lang/String;)Lredis/clients/jedis/Response;","([B)Ljava/util/Map;" }),
                                       new MethodMatcher("hset",new String[] { "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Long;","(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Lredis/clients/jedis/Response;","(Ljava/lang/String;Ljava/util/Map;)Lredis/clients/jedis/Response;","([B[B[B)Ljava/lang/Long;","([BLjava/util/Map;)Ljava/lang/Long;","(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)J","(Ljava/lang/String;Ljava/util/Map;)J","([B[B[B)J","([BLjava/util/Map;)J" }),
                                       new MethodMatcher("hdel",new String[] { "(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Long;","(Ljava/lang/String;[Ljava/lang/String;)Lredis/clients/jedis/Response;","([B[[B)Ljava/lang/Long;","(Ljava/lang/String;[Ljava/lang/String;)J","([B[[B)J" }),
                                       new MethodMatcher("hincrBy",new String[] { "(Ljava/lang/String;Ljava/lang/String;J)Ljava/lang/Long;","(Ljava/lang/String;Ljava/lang/String;J)Lredis/clients/jedis/Response;","([B[BJ)Ljava/lang/Long;","(Ljava/lang/String;Ljava/lang/String;J)J","([B[BJ)J" }),
                                       new MethodMatcher("hmset", new String[] { "(Ljava/lang/String;Ljava/util/Map;)Ljava/lang/String;","(Ljava/lang/String;Ljava/util/Map;)Lredis/clients/jedis/Response;","([BLjava/util/Map;)Ljava/lang/String;" }),
                                       new MethodMatcher("smembers", new String[] { "(Ljava/lang/String;)Ljava/util/Set;","(Ljava/lang/String;)Lredis/clients/jedis/Response;","([B)Ljava/util/Set;" }),
                                       new MethodMatcher("sendCommand", new String[] {"(Lredis/clients/jedis/commands/ProtocolCommand;[[B)V","(Lredis/clients/jedis/commands/ProtocolCommand;[Ljava/lang/String;)V","(Lredis/clients/jedis/Protocol$Command;[[B)Lredis/clients/jedis/Connection;","(Lredis/clients/jedis/CommandArguments;)V"}),
                                       new MethodMatcher("serviceRequest", "(Lorg/jredis/protocol/Command;[[B)Lorg/jredis/protocol/Response;"))
        );
    }

    @Override
    public Tracker getTracker(String interceptedClzName, String interceptedMethName, Object thisObj, Object[] args) {
        // sendCommand is too generic to name a tracker, so the name is replaced by the command
        // taken from the first argument, for example the result of getCommand on a
        // CommandArguments.
        if(interceptedMethName.equals("sendCommand")){
            interceptedMethName = getMethodfromCommand(args);
        }
        BasicPointcutProperties p = new BasicPointcutProperties(interceptedClzName, interceptedMethName) {
            @Override
            public Component getComponent() {
                return Component.REDIS;
            }
        };
        // When a matched command leads into another matched method such as sendCommand, only the
        // outer call is tracked. With any CachedFrameworkTracker already open, redis or memcached,
        // null is returned.
        Tracker currOpenTracker = SequenceSpace.SEQUENCE_BOOK.get().getCurrentOpenTracker();
        if (currOpenTracker!=null && currOpenTracker instanceof CachedFrameworkTracker) {
            return null;
        }
        else {
            // The address comes from the receiver, so static calls with no receiver, and
            // unrecognised receiver types, end up with a null server address.
            CachedFrameworkTracker redisTracker = new CachedFrameworkTracker(p, thisObj, args);
            String address = extractServerAddress(thisObj);
            redisTracker.setServerAddr(address);
            return redisTracker;
        }
    }

    /**
     * Branches on the receiver's class name. Names containing jedis read host and port through the
     * client object; names containing jredis read the socketAddress field of ConnectionBase. Any
     * other class, or any failure along either path, returns null.
     */
    private String extractServerAddress(Object serverInfoObj) {
        String address = null;
        Object clientObj = null;
        try {
            String clzName = serverInfoObj.getClass().getName();
            if (clzName.contains("jedis")) {
                clientObj = serverInfoObj;
                // A Jedis holds its connection details in the object returned by getClient; other
                // jedis types, such as Connection, are asked directly.
                if (clzName.endsWith("jedis.Jedis")) {
                    Method method = serverInfoObj.getClass().getMethod("getClient");
                    clientObj = method.invoke(serverInfoObj);
                }
                try{
                    // Builds host:port; for example, host localhost and port 6379 give
                    // localhost:6379.
                    Method method = clientObj.getClass().getMethod("getHost");
                    address = (String)method.invoke(clientObj);
                    method = clientObj.getClass().getMethod("getPort");
                    address+=":"+method.invoke(clientObj);
                }catch(NoSuchMethodException e){
                    // Client without getHost/getPort: read the combined host and port instead
                    Method method = clientObj.getClass().getDeclaredMethod("getHostAndPort");
                    method.setAccessible(true);
                    address = method.invoke(clientObj).toString();
                }
            }
            else if (clzName.contains("jredis")) {
                // The class is loaded through the receiver's class loader, the one that loaded the
                // JRedis types, rather than the agent's. Reading the field succeeds only if the
                // receiver is a ConnectionBase.
                Class<?> clz = serverInfoObj.getClass().getClassLoader().loadClass("org.jredis.ri.alphazero.connection.ConnectionBase");
                Field field = clz.getDeclaredField("socketAddress");
                field.setAccessible(true);
                address = field.get(serverInfoObj).toString();
            }
        }
        catch (Throwable th) {
            JavaAgent.logger.log(Level.WARN,"[RedisTracker] Unable to extract redis server address. Exception: " + th.getMessage());
            // Resetting matters because a failure after getHost, for example in getPort, would
            // otherwise leave a bare host in address.
            address = null;
        }
        return address;
    }
    /**
     * Returns the command name for a sendCommand call from its first argument. A CommandArguments
     * object, recognised by its simple class name, is asked for getCommand reflectively; anything
     * else is converted with toString. If getCommand fails, the warning is logged and the empty
     * string is returned as the method name.
     */
    private String getMethodfromCommand(Object[] args) {
        String methName ="";
        if(args[0].getClass().getSimpleName().equals("CommandArguments")){
            try{
                Method m =args[0].getClass().getMethod("getCommand");
                methName = m.invoke(args[0]).toString();
            }catch(Throwable th){
                JavaAgent.logger.warn("Exception while invoking getCommand for Redis operation "+th.getMessage());
            }
        }else {
            // The other sendCommand forms pass a command object first, so its string form serves
            // as the name.
            methName = args[0].toString();
        }
        return methName;
    }
}
