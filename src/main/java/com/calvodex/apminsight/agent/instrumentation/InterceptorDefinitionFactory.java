/*
 * Builds and holds the registry of instrumentation definitions the agent applies to classes, keyed
 * by pointcut name. On the first getInstance call, the private constructor reflectively
 * instantiates every class in two fixed lists into two HashMaps, one for regular definitions and
 * one for annotation-driven ones. It then reads instrumentation.conf from the agent instance
 * directory and adds custom definitions for the class and method patterns listed there. Later,
 * sanitizeInterceptorDefinitions and loadInterceptorsFromServer add more custom definitions at
 * runtime. They first ask InterceptorDefinitionIndex which methods are already covered, so only
 * new methods get a definition, and then ask the retransform engine to revisit the affected
 * classes. getInterceptorDefinition resolves a name against the regular map first and the
 * annotation map second.
 */
package com.calvodex.apminsight.agent.instrumentation;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.components.Component;
import com.calvodex.apminsight.agent.instrumentation.interceptor.CollectionMapInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.InterceptorDefinitionIndex;
import com.calvodex.apminsight.agent.instrumentation.interceptor.MethodInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.TracingInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.api.ApmRootTrackerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.api.ApmTrackerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.appservers.VertxServerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.appservers.WebSeqResponseCodeInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.async.CompletableFutureInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.async.JavaAsyncSupplyRunInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.axis2.Axis2InterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.cache.MemcachedInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.cache.RedisInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.cassandra.CassandraInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.custom.CustomInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.ClosePreparedStatementInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.CloseStatementInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.ConnectionInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.PostgresInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.PreparedStatementInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.StatementInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.VertxConnectionInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.VertxSqlClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.r2dbc.R2DBCH2InterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.r2dbc.R2DBCMsSqlInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.r2dbc.R2DBCMySqlInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.db.r2dbc.R2DBCPostgresInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.ejb.EjbInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.ejb3.Ejb3AnnotationInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.elasticsearch.ElasticSearchRestClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.elasticsearch.ElasticSearchRestHighLevelClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.elasticsearch.ElasticSearchTransportClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.grpc.GrpcChannelInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.grpc.GrpcClientCallInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.grpc.GrpcServerCallInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.grpc.GrpcServerCallListenerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.grpc.GrpcServerListenerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.hibernate.HibernateSessionImplInterceptor;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.ApacheHttpClient5xInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.ApacheHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.InternalSunHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.JavaHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.JavaHttpURLConnectionInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.JettyHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.OkHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async.ApacheHttpClient5xAsyncInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async.ApacheHttpClientAsyncInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async.AsyncHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async.SpringReactiveExchangeFunctionInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async.SpringReactiveWebClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.httpclient.async.vertx.VertxHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.internal.ZohoRunnableJobInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.jasper.JasperInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.jaxrs.JaxRSInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.jaxws.JaxWSInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.jersey.Jersey2InterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks.JavaUtilLoggingInterceptorDefiniton;
import com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks.Log4J2InterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.loggingframeworks.Log4jInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.messaging.ActiveMQInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.messaging.KafkaInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.messaging.RabbitMQInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.micronaut.MicronautControllerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.micronaut.MicronautNettyInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.mongo.MongoDB4xInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.mongo.MongoDBInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.mongo.reactive.MongoReactiveExecutionInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.mongo.reactive.MongoReactiveOperationsInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.play2.BaseScalaTemplateInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.play2.ControllerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.play2.ResultsInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.quarkus.QuarkusVertxInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.quartz.QuartzJobInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.reactor.BlockingReactorPublisherInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.reactor.netty.NettyServerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.resteasy.ResteasyReactiveServerHandlerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.restlet.RestletResourceInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.FilterInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.JSPInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.servlets.ServletInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.SpringAsyncInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.SpringBatchInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.SpringControllerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.SpringKafkaInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.SpringServerHttpAdapterInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.SpringServletInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.gateway.ReactorHttpClientInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.gateway.SpringGatewayInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.spring.scheduling.SpringTaskSchedulerInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.struts.ActionInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.struts.ActionServletInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.synapse.SynapseMediatorInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.synapse.SynapsePassThruRequestInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.interceptor.webmethods.WebMethodsInterceptorDefinition;
import com.calvodex.apminsight.agent.instrumentation.matchers.ClassMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.ManyMethodMatcher;
import com.calvodex.apminsight.agent.instrumentation.matchers.MethodMatcher;
import com.calvodex.apminsight.agent.util.JavaAgentUtil;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.apminsight.agent.util.Utils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Singleton registry; every public method reads or writes the two instance maps, which are plain
 * HashMaps with no synchronization of their own.
 */
public final class InterceptorDefinitionFactory {

    /**
     * Created lazily by getInstance and kept for the life of the class loader.
     */
    private static InterceptorDefinitionFactory intercepDefFactory = null;

    /**
     * Regular definition classes, each instantiated once and stored under its fully qualified
     * class name, so listing a class twice would leave a single entry. The map is a HashMap, so
     * this array order does not carry over into the map's iteration order.
     */
    private static final Class<?>[] INTERCEPTOR_DEFINITIONS = {
            ServletInterceptorDefinition.class,
            JSPInterceptorDefinition.class,
            FilterInterceptorDefinition.class,
            ActionServletInterceptorDefinition.class,
            ActionInterceptorDefinition.class,
            StatementInterceptorDefinition.class,
            ConnectionInterceptorDefinition.class,
            PreparedStatementInterceptorDefinition.class,
            CloseStatementInterceptorDefinition.class,
            ClosePreparedStatementInterceptorDefinition.class,
            PostgresInterceptorDefinition.class,
            EjbInterceptorDefinition.class,
            HibernateSessionImplInterceptor.class,
            SpringServletInterceptorDefinition.class,
            Jersey2InterceptorDefinition.class,
            ControllerInterceptorDefinition.class,
            BaseScalaTemplateInterceptorDefinition.class,
            ResultsInterceptorDefinition.class,
            MemcachedInterceptorDefinition.class,
            RedisInterceptorDefinition.class,
            ApacheHttpClientInterceptorDefinition.class,
            JavaHttpURLConnectionInterceptorDefinition.class,
            JavaHttpClientInterceptorDefinition.class,
            InternalSunHttpClientInterceptorDefinition.class,
            JettyHttpClientInterceptorDefinition.class,
            OkHttpClientInterceptorDefinition.class,
            Log4jInterceptorDefinition.class,
            Log4J2InterceptorDefinition.class,
            JavaUtilLoggingInterceptorDefiniton.class,
            CassandraInterceptorDefinition.class,
            MongoDBInterceptorDefinition.class,
            MongoDB4xInterceptorDefinition.class,
            ElasticSearchTransportClientInterceptorDefinition.class,
            ElasticSearchRestHighLevelClientInterceptorDefinition.class,
            ElasticSearchRestClientInterceptorDefinition.class,
            MongoReactiveOperationsInterceptorDefinition.class,
            MongoReactiveExecutionInterceptorDefinition.class,
            WebSeqResponseCodeInterceptorDefinition.class,
            JasperInterceptorDefinition.class,
            KafkaInterceptorDefinition.class,
            ActiveMQInterceptorDefinition.class,
            RabbitMQInterceptorDefinition.class,
            BlockingReactorPublisherInterceptorDefinition.class,
            ZohoRunnableJobInterceptorDefinition.class,
            MicronautNettyInterceptorDefinition.class,
            ApacheHttpClientAsyncInterceptorDefinition.class,
            ApacheHttpClient5xInterceptorDefinition.class,
            ApacheHttpClient5xAsyncInterceptorDefinition.class,
            AsyncHttpClientInterceptorDefinition.class,
            CompletableFutureInterceptorDefinition.class,
            JavaAsyncSupplyRunInterceptorDefinition.class,
            GrpcChannelInterceptorDefinition.class,
            GrpcClientCallInterceptorDefinition.class,
            GrpcServerCallInterceptorDefinition.class,
            GrpcServerCallListenerInterceptorDefinition.class,
            GrpcServerListenerInterceptorDefinition.class,
            SynapsePassThruRequestInterceptorDefinition.class,
            SynapseMediatorInterceptorDefinition.class,
            Axis2InterceptorDefinition.class,
            SpringGatewayInterceptorDefinition.class,
            ReactorHttpClientInterceptorDefinition.class,
            WebMethodsInterceptorDefinition.class,
            QuarkusVertxInterceptorDefinition.class,
            SpringBatchInterceptorDefinition.class,
            SpringTaskSchedulerInterceptorDefinition.class,
            QuartzJobInterceptorDefinition.class,
            SpringReactiveExchangeFunctionInterceptorDefinition.class,
            SpringReactiveWebClientInterceptorDefinition.class,
            R2DBCH2InterceptorDefinition.class,
            R2DBCMySqlInterceptorDefinition.class,
            R2DBCPostgresInterceptorDefinition.class,
            R2DBCMsSqlInterceptorDefinition.class,
            NettyServerInterceptorDefinition.class,
            SpringServerHttpAdapterInterceptorDefinition.class,
            ResteasyReactiveServerHandlerInterceptorDefinition.class,
            VertxHttpClientInterceptorDefinition.class,
            VertxSqlClientInterceptorDefinition.class,
            VertxConnectionInterceptorDefinition.class,
            VertxServerInterceptorDefinition.class
    };

    /**
     * Annotation-driven definition classes, kept apart from the regular ones so
     * getAnnotationInterceptors can return just these; getInterceptorDefinition still finds them
     * by class name when the regular map has no entry of that name.
     */
    private static final Class<?>[] ANNOTATION_INTERCEPTOR_DEFINITIONS = {
            ApmTrackerInterceptorDefinition.class,
            ApmRootTrackerInterceptorDefinition.class,
            Ejb3AnnotationInterceptorDefinition.class,
            RestletResourceInterceptorDefinition.class,
            JaxRSInterceptorDefinition.class,
            JaxWSInterceptorDefinition.class,
            SpringControllerInterceptorDefinition.class,
            SpringAsyncInterceptorDefinition.class,
            SpringKafkaInterceptorDefinition.class,
            MicronautControllerInterceptorDefinition.class
    };

    /**
     * Sized to the static list only; custom entries added from the config file or at runtime make
     * the map grow past this initial capacity.
     */
    private Map<String, InterceptorDefinition> interceptorDefMap = new HashMap<String, InterceptorDefinition>(INTERCEPTOR_DEFINITIONS.length);
    private Map<String, InterceptorDefinition> annotationInterceptorDefMap = new HashMap<String, InterceptorDefinition>(ANNOTATION_INTERCEPTOR_DEFINITIONS.length);
    /**
     * Used with matches(), so a component token must consist entirely of one or more letters,
     * digits or underscores. For example, "DB" passes, while "DB-X" or an empty string fails and
     * leaves the component as APP_CODE.
     */
    private static final Pattern CUSTOM_COMPONENT_PATTERN = Pattern.compile("\\w+");


    /**
     * Static definitions are loaded before the config file is read, so a failure while reading or
     * parsing the custom config cannot stop the built-in interceptors from being registered.
     */
    private InterceptorDefinitionFactory() {
        loadStaticInterceptorDefinitions(INTERCEPTOR_DEFINITIONS, interceptorDefMap);
        // Annotation classes go into their own map, which is what getAnnotationInterceptors later
        // copies.
        loadStaticInterceptorDefinitions(ANNOTATION_INTERCEPTOR_DEFINITIONS, annotationInterceptorDefMap);
        JavaAgent.logger.info("All static interceptors loaded successfully.");
        try {
            // The config lives in the agent's instance directory. Properties is a String-to-String
            // map in practice, which is why the next line passes it through a raw Map cast.
            Properties customInterceptorProps = Utils.getContentAsProps(new File(JavaAgent.getInstance().getAgentConfig().getInstanceDir(), "instrumentation.conf"));
            loadCustomInterceptorDefinitions((Map) customInterceptorProps);
        } catch (Throwable th) {
            // Catching Throwable here lets construction finish with only the static definitions
            // when the file is missing, unreadable or malformed.
            JavaAgent.logger.warn("Error occurred while loading custom interceptors. Exception: " + th.getMessage());
        }
    }

    /**
     * Lazy creation with a plain null check; the first caller triggers all reflective loading and
     * the config-file read.
     */
    public static InterceptorDefinitionFactory getInstance() {
        if (intercepDefFactory == null) {
            intercepDefFactory = new InterceptorDefinitionFactory();
        }
        return intercepDefFactory;
    }

    /**
     * Instantiates each listed class and stores it in the given map under its class name. Each
     * class is handled in its own try block, so one failing definition is logged and the loop
     * continues with the next.
     */
    private void loadStaticInterceptorDefinitions(Class<?>[] interceptorDefinitions, Map<String, InterceptorDefinition> interceptorMap) {
        for (Class<?> intercepDefnClz : interceptorDefinitions) {
            String intercepDefClzName = intercepDefnClz.getName();
			// JavaHttpURLConnectionInterceptorDefinition is skipped entirely when the runtime
			// check on the next line returns true, so no entry for it exists in the map on that
			// runtime.
			if(intercepDefnClz == JavaHttpURLConnectionInterceptorDefinition.class) {
				if(JavaAgentUtil.isIBMJava())
					continue;
			}
            try {
                // Guards the cast below; a listed class that does not implement
                // InterceptorDefinition is logged and skipped rather than causing a
                // ClassCastException.
                if (!InterceptorDefinition.class.isAssignableFrom(intercepDefnClz)) {
                    JavaAgent.logger.log(Level.INFO, "RND: {} interceptor is notAssignableForm of InterceptorDefiniton", intercepDefnClz);
                    continue;
                }
                // Class.newInstance needs an accessible no-argument constructor. Any exception it
                // throws, including one raised by the definition's own constructor, lands in the
                // catch below for this class only.
                InterceptorDefinition intercepDef = (InterceptorDefinition) intercepDefnClz.newInstance();
                if (intercepDef != null) {
                    // The key is the class name captured before the try, so a later put with the
                    // same name replaces the earlier instance.
                    interceptorMap.put(intercepDefClzName, intercepDef);
                }
                JavaAgent.logger.log(Level.TRACE, "interceptor {} successfully loaded", intercepDefClzName);
                } catch (Exception e) {
            	JavaAgent.logger.log(Level.WARN, "exception while loading/initializing interceptor: " + intercepDefClzName, e);
            }
        }
    }

    /**
     * Each entry maps a class regex to a value of the form "methods:component", for example
     * "com.foo.Bar" to "doWork, run : DB". The class key is checked as a regex and wrapped in a
     * ClassMatcher. The method list becomes a ManyMethodMatcher, or ALL_METHOD_MATCHER when the
     * list is empty. The result is stored as a CustomInterceptorDefinition in interceptorDefMap.
     */
    private void loadCustomInterceptorDefinitions(Map<String, String> customIntercepProps) {
        for (Map.Entry<String, String> entry : customIntercepProps.entrySet()) {
            String className = entry.getKey();
            ClassMatcher classMatcher = null;
            try {
                // Compiled only to validate the key; the compiled Pattern is discarded. A
                // PatternSyntaxException from here or from the ClassMatcher constructor skips the
                // whole entry.
                Pattern.compile(className);
                classMatcher = new ClassMatcher(className);
            } catch (PatternSyntaxException e) {
                JavaAgent.logger.warn(new StringBuilder().append("Invalid class name: ").append(className).append("specified in ").append("instrumentation.conf").toString());
                JavaAgent.logger.warn("Skipping the entry: " + entry);
                continue;
            }
            // Strips all whitespace before splitting. For example, "doWork, run : DB" becomes
            // "doWork,run:DB", giving ["doWork,run", "DB"]. split drops trailing empty pieces, so
            // ":" yields an empty array, which the next line guards against. Any piece after the
            // second is ignored.
            String[] values = entry.getValue().replaceAll("\\s+", "").split(":");
            String methods = values.length > 0 ? values[0] : "";
            MethodMatcher methodMatcher = null;
            if (!("".equals(methods))) {
                String[] methodNames = methods.split(",");
                MethodMatcher[] methodMatchers = new MethodMatcher[methodNames.length];
                for (int i = 0; i < methodNames.length; i++) {
                    String methodName = methodNames[i];
                    try {
                        // Validates each method name as a regex before building its matcher; the
                        // compiled Pattern itself is not kept.
                        Pattern.compile(methodName);
                        methodMatchers[i] = new MethodMatcher(methodNames[i], "/.*/");
                    } catch (PatternSyntaxException e) {
                        JavaAgent.logger.warn(new StringBuilder().append("Invalid method name: ").append(methodName).append("specified in ").append("instrumentation.conf").toString());
                        JavaAgent.logger.warn("Skipping the entry: " + entry);
                        // One invalid method name discards the whole entry, not just that name:
                        // nulling the array makes methodMatcher null below, so the check before
                        // the put skips this class.
                        methodMatchers = null;
                        break;
                    }
                }
                methodMatcher = methodMatchers != null ? new ManyMethodMatcher(methodMatchers) : null;
            } else {
                // An empty method list means every method of the matched class is instrumented.
                methodMatcher = MethodInterceptorDefinition.ALL_METHOD_MATCHER;
            }
            Component component = Component.APP_CODE;
            // The component is taken only when a second piece exists and is a single word token;
            // otherwise it stays APP_CODE.
            if (values.length > 1 && CUSTOM_COMPONENT_PATTERN.matcher(values[1]).matches()) {
                component = Component.get(values[1]);
            }
            if (classMatcher != null && methodMatcher != null) {
                // The key joins the class pattern and the component's string form. Properties keys
                // are unique, so each class pattern from the file yields at most one entry.
                String pointCutName = className + component.toString();
                InterceptorDefinition customIntercepDef = new CustomInterceptorDefinition(pointCutName, classMatcher, null, methodMatcher, component);
                JavaAgent.logger.info("Adding custom interceptor: " + customIntercepDef + "to interceptor factory.");
                // Stored in the regular map, so getInterceptorDefinition finds it under
                // pointCutName.
                interceptorDefMap.put(pointCutName, customIntercepDef);
            }
        }
        JavaAgent.logger.info("All custom interceptors loaded successfully");

    }

    /**
     * Adds runtime definitions from a map of class regex to "methods:component" strings, skipping
     * methods already covered by definitions in InterceptorDefinitionIndex. All methods still
     * needed for one class are grouped into a single definition. When isRootTrackerDefinition is
     * true the definition is a CustomInterceptorDefinition carrying the parsed component;
     * otherwise it is a TracingInterceptorDefinition, and the component is parsed but not used.
     */
    public void sanitizeInterceptorDefinitions(Map<String, String> customInterceptors, boolean isRootTrackerDefinition) {
        InterceptorDefinitionIndex interceptorDefIndex = InterceptorDefinitionIndex.getInstance();
        for (Map.Entry<String, String> entry : customInterceptors.entrySet()) {
            String className = entry.getKey();
            try {
                // Catches Throwable rather than only PatternSyntaxException, so any failure while
                // compiling the key skips that entry.
                Pattern.compile(className);
            } catch (Throwable th) {
                JavaAgent.logger.warn("Invalid class name skipping entry: " + className);
                continue;
            }
            try {
                String[] values = entry.getValue().replaceAll("\\s+", "").split(":");
                String[] methods = values.length > 0 ? values[0].split(",") : new String[]{""};
                Component component = values.length > 1 && CUSTOM_COMPONENT_PATTERN.matcher(values[1]).matches() ? Component.get(values[1]) : Component.APP_CODE;
                MethodMatcher[] methodMatcher = null;
                // Finds the existing definitions whose class side matches this name; the null
                // arguments are passed as given.
                List<InterceptorDefinition> matchingList = interceptorDefIndex.lookup(className, null, null);
                if (matchingList.isEmpty()) {
                    methodMatcher = new MethodMatcher[methods.length];
                    for (int i = 0; i < methods.length; i++) {
                        methodMatcher[i] = new MethodMatcher(methods[i].equals("") ? "/.*/" : methods[i], "/.*/");
                    }
                } else {
                    // Only methods that no existing definition's include matcher accepts are kept.
                    // Example: if an existing definition already matches "run", then "run,stop"
                    // leaves just "stop".
                    List<MethodMatcher> newMethods = new ArrayList<MethodMatcher>();
                    for (String method : methods) {
                        method = method.equals("") ? "/.*/" : method;
                        boolean matches = false;
                        for (InterceptorDefinition interceptor : matchingList) {
                            // Stops at the first definition that accepts the method, so a method
                            // covered by any one definition counts as already instrumented.
                            matches = interceptor.includeMethodMatcher.matches(method, "/.*/");
                            if (matches) break;
                        }
                        if (!matches) {
                            newMethods.add(new MethodMatcher(method, "/.*/"));
                        }
                    }
                    // If every listed method was already covered, methodMatcher stays null and
                    // nothing is added or retransformed for this class.
                    if (!newMethods.isEmpty()) {
                        methodMatcher = newMethods.toArray(new MethodMatcher[newMethods.size()]);
                    }
                    newMethods.clear();
                    newMethods = null;
                }
                if (methodMatcher != null) {
                    // The millisecond timestamp keeps repeated calls for the same class from
                    // replacing each other's entries in interceptorDefMap.
                    String pointcutName = className + System.currentTimeMillis();
                    InterceptorDefinition interceptorDef = isRootTrackerDefinition ?
                            new CustomInterceptorDefinition(pointcutName, new ClassMatcher(className), null, new ManyMethodMatcher(methodMatcher), component)
                            : new TracingInterceptorDefinition(pointcutName, new ClassMatcher(className), null, new ManyMethodMatcher(methodMatcher));
                    interceptorDefMap.put(pointcutName, interceptorDef);
                    // Runs per added class, after the definition is in the map, so the retransform
                    // engine can see it.
                    JavaAgent.getInstance().getClassRetransformEngine().retransformIfEscapedFromInstrumentation(className);
                    JavaAgent.logger.log(Level.INFO, "Custom interceptor " + interceptorDef + " added to interceptor factory");
                }
            } catch (Throwable th) {
                // A failure here abandons only this class entry; the loop moves on to the next
                // one.
                JavaAgent.logger.log(Level.WARN, "Error occurred while creating interceptor for clz: " + className + " Exception: " + th.getMessage());
            }
        }
        // Called once after the loop, even when no entry produced a definition.
        JavaAgent.getInstance().getClassRetransformEngine().retransformEscaped();
    }

    /**
     * Takes a server-sent map of class regex to a map of method name to component name. Unlike
     * sanitizeInterceptorDefinitions, it creates one CustomInterceptorDefinition per method, each
     * with its own component. Whitespace is removed from class, method and component names, and
     * "*" as a method means all methods.
     */
    public void loadInterceptorsFromServer(Map<String, Map> customInterceptors) {
        JavaAgent.logger.info("Processing custom instrumentation configuration received from server. " + customInterceptors);
        InterceptorDefinitionIndex interceptorDefIndex = InterceptorDefinitionIndex.getInstance();
        for (Map.Entry<String, Map> entry : customInterceptors.entrySet()) {
            String className = entry.getKey();
            className = StringUtils.removeAllWhiteSpaces(className);
            try {
                // Only validates the regex; an invalid class name is logged and its whole method
                // map is skipped.
                Pattern.compile(className);
            } catch (Throwable th) {
                JavaAgent.logger.warn("Invalid class name skipping entry: " + className);
                continue;
            }
            // This try wraps the whole inner loop, so an exception on one method drops the
            // remaining methods of the same class but not later classes.
            try {
                Map<String, String> methodsComponent = entry.getValue();
                for (Map.Entry<String, String> methodsEntry : methodsComponent.entrySet()) {
                    String method = methodsEntry.getKey();
                    String componentName = methodsEntry.getValue();
                    method = StringUtils.removeAllWhiteSpaces(method);
                    componentName = StringUtils.removeAllWhiteSpaces(componentName);
                    method = method.equals("*") ? "/.*/" : method;
                    Component component = CUSTOM_COMPONENT_PATTERN.matcher(componentName).matches() ? Component.get(componentName) : Component.APP_CODE;
                    MethodMatcher methodMatcher = null;
                    // The lookup is repeated for every method of the class, so each method is
                    // checked against the index on its own.
                    List<InterceptorDefinition> matchingList = interceptorDefIndex.lookup(className, null, null);
                    boolean matches = false;
                    if (!matchingList.isEmpty()) {
                        for (InterceptorDefinition interceptor : matchingList) {
                            matches = interceptor.includeMethodMatcher.matches(method, "/.*/");
                            if (matches) {
                                // A method already accepted by an existing definition gets no new
                                // definition; only an info line is logged.
                                JavaAgent.logger.info("No new methods, already instrumented. " + interceptor);
                                break;
                            }
                        }
                        if (!matches) {
                            methodMatcher = new MethodMatcher(method, "/.*/");
                        }
                    } else {
                        // No existing definition for the class, so the method is always added.
                        methodMatcher = new MethodMatcher(method, "/.*/");
                    }
                    if (methodMatcher != null) {
                        // The method is part of the key, so two methods of one class added within
                        // the same millisecond still get distinct entries.
                        String pointcutName = className + method + System.currentTimeMillis();
                        InterceptorDefinition interceptorDef = new CustomInterceptorDefinition(pointcutName, new ClassMatcher(className), null, methodMatcher, component);
                        interceptorDefMap.put(pointcutName, interceptorDef);
                        // Runs per added method, after its definition is in the map.
                        JavaAgent.getInstance().getClassRetransformEngine().retransformIfEscapedFromInstrumentation(className);
                        JavaAgent.logger.log(Level.INFO, "Custom interceptor " + interceptorDef + " added to interceptor factory");
                    }
                }

            } catch (Throwable th) {
                JavaAgent.logger.log(Level.WARN, "Error occurred while creating interceptor for clz: " + className + " Exception: " + th.getMessage());
            }
        }
        // Called once after all classes, even when nothing was added.
        JavaAgent.getInstance().getClassRetransformEngine().retransformEscaped();

    }

    /**
     * Returns a new list holding the current annotation definitions; changing the list does not
     * change the map, though the definition objects are the ones the map holds.
     */
    public List<InterceptorDefinition> getAnnotationInterceptors() {
        return new ArrayList<InterceptorDefinition>(annotationInterceptorDefMap.values());
    }

    /**
     * Each call stores a fresh CollectionMapInterceptorDefinition under its name, replacing any
     * earlier instance.
     */
    public void addClassesToInterceptorDefMap() {
        interceptorDefMap.put(CollectionMapInterceptorDefinition.name, new CollectionMapInterceptorDefinition());
    }

    /**
     * Removes the entry stored by addClassesToInterceptorDefMap; when no such entry exists, the
     * call changes nothing.
     */
    public void removeClassesFromInterceptorDefMap() {
        interceptorDefMap.remove(CollectionMapInterceptorDefinition.name);
    }

    /**
     * The regular map, which also holds custom definitions, wins over the annotation map when both
     * have the same name. The method returns null when neither map has the name.
     */
    public InterceptorDefinition getInterceptorDefinition(String pcName) {
        InterceptorDefinition interceptor = interceptorDefMap.get(pcName);
        return interceptor != null ? interceptor : annotationInterceptorDefMap.get(pcName);
    }

}
