/*
 * Reads, writes and checks string headers on gRPC Metadata objects through reflection, so the
 * agent needs no compile-time gRPC dependency. Each header name's Metadata.Key is built with the
 * ASCII string marshaller from the metadata's own class loader and cached in keyMap. keyClz is
 * resolved lazily from the first metadata seen and is needed to look up the put, get and
 * containsKey methods.
 */
package com.calvodex.apminsight.agent.trackers.grpc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GrpcMetadataHandler {
	private static Class<?> keyClz = null;
	private static Map<String, Object> keyMap = new ConcurrentHashMap<>();

	public static Object getKeyObject(Object metadata, String headerName) {
		// A failed key build is not cached, so it returns null and is retried on the next call.
		Object key = keyMap.get(headerName);
		if (key != null) {
			return key;
		} else {
			try {
				Class<?> metadataClz = metadata.getClass();
				// Classes are loaded without initialization, from the loader that defined the
				// metadata class.
				keyClz = Class.forName("io.grpc.Metadata$Key", false, metadataClz.getClassLoader());
				Class<?> marshallerClz = Class.forName("io.grpc.Metadata$AsciiMarshaller", false,
						metadataClz.getClassLoader());
				Field f = metadataClz.getField("ASCII_STRING_MARSHALLER");
				Object marshaller = f.get(null);
				Method m = keyClz.getMethod("of", String.class, marshallerClz);
				key = m.invoke(null, headerName, marshaller);
				keyMap.put(headerName, key);
			} catch (Throwable e) {
			}
		}
		return key;
	}

	private static void setKeyClz(ClassLoader clzLoader) {
		try {
			keyClz = Class.forName("io.grpc.Metadata$Key", false, clzLoader);
		} catch (Throwable e) {
		}
	}

	public static void putHeader(Object metadata, String key, String value) throws Throwable {
		if (keyClz == null) {
			setKeyClz(metadata.getClass().getClassLoader());
		}
		Method m = metadata.getClass().getMethod("put", keyClz, Object.class);
		m.invoke(metadata, getKeyObject(metadata, key), value);
	}

	public static String getHeader(Object metadata, String key) throws Throwable {
		if (keyClz == null) {
			setKeyClz(metadata.getClass().getClassLoader());
		}
		Method m = metadata.getClass().getMethod("get", keyClz);
		return (String) m.invoke(metadata, getKeyObject(metadata, key));
	}

	/**
	 * Unlike putHeader and getHeader, which pass reflection failures to the caller, any failure
	 * here yields false.
	 */
	public static boolean containsHeader(Object metadata, String key) {
		try {
			if (keyClz == null) {
				setKeyClz(metadata.getClass().getClassLoader());
			}
			Method m = metadata.getClass().getMethod("containsKey", keyClz);
			return (boolean) m.invoke(metadata, getKeyObject(metadata, key));
		} catch (Throwable th) {
		}
		return false;
	}
}
