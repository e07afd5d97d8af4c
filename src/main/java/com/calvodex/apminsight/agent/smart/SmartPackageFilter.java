/*
 * Decides whether a class counts as application code for profiling. Names matching a fixed pattern
 * of agent, JDK, server and library prefixes are always excluded. Any other class counts only if
 * its package key was registered earlier through addUserPackage while the smart package filter is
 * enabled in the agent config.
 */
package com.calvodex.apminsight.agent.smart;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class SmartPackageFilter {

	private static  SmartPackageFilter packageFilter;
	private Set<String> userPackages = new HashSet<String>();

	/**
	 * Each dot matches any character, so names match whether written with dots or slashes; the
	 * trailing .+ needs at least one character after the prefix.
	 */
	private static final Pattern PKGS_TO_IGNORE_PATTERN =  Pattern.compile("com.calvodex.apminsight.agent.+|com.calvodex.org.+|java.+|jdk.+|com.sun.+|sun.+|org.apache.+|org.springframework.+|org.slf4j.+|org.jboss.+|org.eclipse.jetty.+|com.ibm.+|weblogic.+|com.mysql.+|org.postgresql.jdbc.+|com.yugabyte.jdbc.+|oracle.jdbc.+|com.ibm.db2.+|com.microsoft.sqlserver.+|com.mongodb.+|com.datastax.driver.+|org.xml.+|com.google.+|redis.clients.+|reactor.netty.http.+|com.wm.+|io.r2dbc.+|io.asyncer.r2dbc.mysql.+|dev.miku.r2dbc.+|io.vertx.+|io.quarkus.resteasy.+|com.zoho.scheduler.+|org.hibernate.+|com.zaxxer.hikari.+|org.quartz.+|com.rabbitmq.+|com.amazonaws.+|org.elasticsearch.+|io.grpc.+|okhttp3.+|net.spy.memcached.+|com.danga.+|com.schooner.+|io.micronaut.+|org.glassfish.+|org.restlet.+|reactor.core.+|io.netty.+|scala.+|play.+|javax.+|jakarta.+");

	private SmartPackageFilter() {}

	public static SmartPackageFilter getInstance() {
		if ( packageFilter == null) {
			packageFilter = new SmartPackageFilter();
		}
		return packageFilter;
	}

	public boolean isUserPackage(String className) {
		if (PKGS_TO_IGNORE_PATTERN.matcher(className).matches()) {
			return false;
		}

		// The key comes from getPackage, so a dotted name here matches a key registered from a
		// slash-separated name.
		return userPackages.contains( getPackage( className) );
	}

	public void addUserPackage(String className) {
		if (JavaAgent.getInstance().agentConfig.isSmartPackageFilterEnabled() && !PKGS_TO_IGNORE_PATTERN.matcher(className).matches()) {
			userPackages.add( getPackage(className) );
		}
	}

    public boolean isExcludedPackage(String name) {
        return PKGS_TO_IGNORE_PATTERN.matcher(name).matches();
    }

    // Package key: at most the first three '/'-separated segments of the class name
    private String getPackage( String className ){
    	// Dots become slashes first. For com.example.app.service.Foo a third slash exists, giving
    	// com/example/app. For com.example.Foo there is no third slash, so it cuts at the last
    	// one, giving com/example. Names like com.Foo or Foo have no second slash and come back
    	// whole.
    	className = className.replace('.', '/');
    	int index = className.indexOf('/', className.indexOf('/')+1);
    	if( index != -1 ) {
	    	index = className.indexOf('/', index+1);
			if( index == -1 ) {
				return className.substring( 0, className.lastIndexOf('/') );
			}
			else {
				return className.substring( 0, index );
			}
    	}
    	else {
    		return className;
    	}
    }

}
