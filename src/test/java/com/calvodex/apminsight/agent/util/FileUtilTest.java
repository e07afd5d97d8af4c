/*
 * Checks that FileUtil.refillPropertiesFile writes given values into an existing properties file
 * in place: comments, blank lines and order stay, and keys absent from the file are appended only
 * when the last argument is true.
 */
package com.calvodex.apminsight.agent.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * refillPropertiesFile, as the install command, the license key update and the upgrader call it.
 */
class FileUtilTest {

    @TempDir
    File dir;

    @Test
    void refillKeepsCommentsAndOrder() throws Exception {
        File conf = new File(dir, "apminsight.conf");
        Files.write(conf.toPath(), Arrays.asList("# License key", "license.key=", "", "! other", "application.name=App",
                "apm.host : http://127.0.0.1:1"), StandardCharsets.ISO_8859_1);
        Map<String, String> values = new HashMap<String, String>();
        values.put("license.key", "key");
        // A backslash and a space check that written values are escaped as properties text.
        values.put("apm.host", "C:\\apm host");
        values.put("user.key", "kept");

        FileUtil.refillPropertiesFile(conf, values, false);
        // The key's own " : " separator becomes "=", the backslash is doubled, application.name is
        // untouched and user.key is not added.
        assertEquals(Arrays.asList("# License key", "license.key=key", "", "! other", "application.name=App",
                "apm.host=C:\\\\apm host"), read(conf));
        // Loading the file undoes the escaping, giving the single backslash back.
        assertEquals("C:\\apm host", Utils.getContentAsProps(conf).getProperty("apm.host"));

        FileUtil.refillPropertiesFile(conf, values, true);
        List<String> lines = read(conf);
        // The six lines plus the appended user.key make seven.
        assertEquals(7, lines.size());
        assertEquals("user.key=kept", lines.get(6));
    }

    private static List<String> read(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
    }
}
