package com.calvodex.apminsight.testapp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * System class loader of the job's JVM ({@code -Djava.system.class.loader}). The JVM makes it before the
 * agent starts, and it opens (without connecting) an HttpURLConnection, so that the JDK's HttpURLConnection
 * classes are loaded before the agent: the agent must retransform them.
 */
public class PreloadingClassLoader extends URLClassLoader {

    static {
        try {
            new URL("http://127.0.0.1/").openConnection();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public PreloadingClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }

    /** Called by the JVM for {@code -javaagent} jars. */
    void appendToClassPathForInstrumentation(String path) throws IOException {
        addURL(new File(path).toURI().toURL());
    }
}
