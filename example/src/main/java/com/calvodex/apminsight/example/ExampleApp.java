package com.calvodex.apminsight.example;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;

import java.io.File;
import java.nio.file.Files;

/**
 * The example host application for the agent: an embedded Tomcat on 127.0.0.1:&lt;port&gt; (default 8080) with
 * one servlet, {@link ExampleServlet}, and an in-memory H2 database. Started with
 * {@code -javaagent:agent/target/apminsight-javaagent.jar} it shows what the agent reports (README,
 * "Example application").
 */
public final class ExampleApp {

    private ExampleApp() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ExampleServlet.createDatabase();

        File baseDir = Files.createTempDirectory("example-tomcat").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir.getAbsolutePath());
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        Context context = tomcat.addContext("", baseDir.getAbsolutePath());
        Tomcat.addServlet(context, "example", new ExampleServlet(port)).addMapping("/*");
        tomcat.start();
        System.out.println("Example application on http://127.0.0.1:" + port + "/");
        tomcat.getServer().await();
    }
}
