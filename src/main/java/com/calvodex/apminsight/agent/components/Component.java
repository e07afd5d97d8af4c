/*
 * Keeps a process-wide registry of named components keyed by upper-cased name, preloaded with the
 * internal and external constants below and extended on demand by get(). Every constructor call
 * registers the new instance in ALL and bumps size, so the registry and counter fill as a side
 * effect of construction. Equality and hashing use the upper-cased name alone, which makes lookups
 * case-insensitive.
 */
package com.calvodex.apminsight.agent.components;

import com.calvodex.apminsight.agent.JavaAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Components which are displayed as clusters
 */
public final class Component {

	private final String name;
	private final boolean isExternal;

	// internal storing//

	private static final Map<String, Component> ALL = new ConcurrentHashMap<String, Component>(8, 0.75f);
	/**
	 * Custom components from get() are created under this lock; the constants are created during
	 * class initialization.
	 */
	private static final Object LOCK = new Object();
	private static int size = 0;

	// Internal Components List//

	public static final Component APP_CODE = new Component("APP CODE");
	public static final Component SUMMARY = new Component("SUMMARY");

	// Inbuilt JDBC and external Components defined with UPPER case name//

	public static final Component MYSQL = new Component("MYSQL", true);
	public static final Component MSSQL = new Component("MSSQL", true);
	public static final Component ORACLE = new Component("ORACLE", true);
	public static final Component SYBASE = new Component("SYBASE", true);
	public static final Component IBMDB2 = new Component("IBMDB2", true);
	public static final Component PGSQL = new Component("PGSQL", true);
	public static final Component YUGABYTE = new Component("YUGABYTE", true);
	public static final Component INFORMIX = new Component("INFORMIX", true);
	public static final Component JDBC = new Component("JDBC", true);
	public static final Component R2DBC = new Component("R2DBC", true);
	public static final Component VERTX_SQL = new Component("VERTX SQL ASYNC", true);
	public static final Component CASSANDRA = new Component("CASSANDRA", true);
	public static final Component MONGODB = new Component("MONGODB", true);
	public static final Component MONGODB_ASYNC = new Component("MONGODB ASYNC", true);
	public static final Component ELASTIC_SEARCH = new Component("ELASTIC SEARCH", true);
	public static final Component MEMCACHED = new Component("MEMCACHED", true);
	public static final Component REDIS = new Component("REDIS", true);
	public static final Component KAFKA = new Component("KAFKA", true);
	public static final Component ACTIVEMQ = new Component("ACTIVEMQ", true);
	public static final Component RABBITMQ = new Component("RABBITMQ", true);
	public static final Component HTTP_CALL = new Component("HTTP CALL", true);
	public static final Component GRPC = new Component("GRPC", true);

	private Component(String name) {
		this(name, false);
	}

	private Component(String name, boolean external) {
		// Upper-casing here means "redis" and "REDIS" share one registry key.
		this.name = name.toUpperCase();
		isExternal = external;
		ALL.put(this.name, this);
		size++;
	}

	/**
	 * Retrieves or creates new component
	 */
	public static Component get(String componentName) {

		// "default" in any letter case is an alias for APP_CODE and is never registered as a
		// component of its own.
		componentName = componentName.toUpperCase();
		if (componentName.equals("DEFAULT")) {
			return Component.APP_CODE;
		}
		// Double-checked lookup: the lock-free read serves known names, and the second read under
		// LOCK stops two racing callers from both constructing the same new name.
		Component c = ALL.get(componentName);
		if (c == null) {
			synchronized (LOCK) {
				c = ALL.get(componentName);
				if (c == null) {
					c = new Component(componentName);
					JavaAgent.logger.debug("New custom component created. " + componentName);
				}
			}
		}
		return c;
	}

	
	public boolean isExternal() {
		return isExternal;
	}

	public static Collection<Component> list() {
		// Returns the live values view of the registry, so it reflects components added later
		// instead of a snapshot.
		return ALL.values();
	}

	public static List<String> listAsString() {
		// size only presizes the list; the loop walks the live map, so components added by get()
		// are included.
		List<String> asString = new ArrayList<String>(size);
		for (Component c : ALL.values()) {
			asString.add(c.name);
		}
		return asString;
	}

	public static int size() {
		return size;
	}

	@Override
	public String toString() {
		return name;
	}
	@Override
	public int hashCode() {
		return name.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof Component) {
			return  ((Component)o).name.equals(name);
		}
		return false;
	}

}
