/*
 * Declares built-in JMX beans for WebSphere. Each JmxBean pairs an ObjectName pattern, a metric
 * name template and attributes written as stats.X. For stats.X, JmxExecutioner reads the MBean's
 * stats attribute, or statsInstance if that is null, and extracts statistic X.
 */
package com.calvodex.apminsight.agent.jmx;

public class WebsphereJmxExtension extends AbstractJmxExtension {

    public WebsphereJmxExtension() {
        // The {name} placeholder is filled from the matched MBean's name key property. For
        // example, name=Default gives metric ThreadPool-Default and value key
        // ThreadPool-Default-stats.ActiveCount.
        addJmxBean(new JmxBean("WebSphere:type=ThreadPool,name=*,process=*,platform=*,node=*,*", "ThreadPool-{name}", "stats.ActiveCount"));
        // With no placeholder, every matching MBean gets the same metric name, though each becomes
        // its own JmxValue.
        addJmxBean(new JmxBean("WebSphere:j2eeType=JTAResource,type=TransactionService,name=*,process=*,platform=*,node=*,*", "JTA_Resource", "stats.CommittedCount", "stats.RolledbackCount", "stats.ActiveCount"));
        addJmxBean(new JmxBean("WebSphere:type=SessionManager,name=*,process=*,platform=*,node=*,*", "Session-{name}", "stats.LiveCount"));
        addJmxBean(new JmxBean("WebSphere:type=StatelessSessionBean,name=*,process=*,platform=*,node=*,*", "EJB-Stateless-{name}", "stats.CreateCount", "stats.RemoveCount", "stats.MethodCallCount", "stats.MethodResponseTime", "stats.PoolSize", "stats.ReadyCount", "stats.DestroyCount", "stats.ReturnCount", "stats.DiscardCount", "stats.ConcurrentLives", "stats.LiveCount"));
        addJmxBean(new JmxBean("WebSphere:type=StatefulSessionBean,name=*,process=*,platform=*,node=*,*", "EJB-Stateful-{name}", "stats.CreateCount", "stats.RemoveCount", "stats.PassivateCount", "stats.ActivateCount", "stats.MethodCallCount", "stats.MethodResponseTime", "stats.LiveCount", "stats.DestroyCount", "stats.PassivationTime", "stats.ActivationTime", "stats.ConcurrentLives", "stats.ReadyCount"));
        addJmxBean(new JmxBean("WebSphere:type=MessageDrivenBean,name=*,process=*,platform=*,node=*,*", "EJB-MDB-{name}", "stats.MessageCount", "stats.MessageResponseTime", "stats.PoolSize", "stats.CreateCount", "stats.RemoveCount", "stats.LiveCount", "stats.ReadyCount"));
    }

    @Override
    public String getJMXPrefix() {
        // This prefix differs from CustomJmxExtension's JMX-Custom- prefix.
        return "JMX-Websphere-";
    }

}
