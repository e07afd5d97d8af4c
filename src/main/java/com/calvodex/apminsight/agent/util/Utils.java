package com.calvodex.apminsight.agent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reading and writing of properties files.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The properties of the file; empty when the file does not exist.
     */
    public static Properties getContentAsProps(File file) throws IOException {
        return getContentAsProps(file, new Properties());
    }

    /**
     * Loads the properties of the file, if it exists, into the given Properties and returns them.
     */
    public static Properties getContentAsProps(File file, Properties props) throws IOException {
        if (file != null && file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        }
        return props;
    }

    public static void writePropsAsFile(Properties props, String filePath) throws IOException {
        OutputStream out = new FileOutputStream(filePath);
        try {
            props.store(out, null);
        } finally {
            out.close();
        }
    }

    /**
     * Appends the content to the file as one line.
     */
    public static void appendContentToFile(File file, String content) throws IOException {
        Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
        try {
            out.write(content);
            out.write(System.lineSeparator());
        } finally {
            out.close();
        }
    }
}
