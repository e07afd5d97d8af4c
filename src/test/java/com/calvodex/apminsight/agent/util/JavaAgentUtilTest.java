/*
 * Writes a conf with a plain license key and proxy password, encrypts it with
 * JavaAgentUtil.encryptSensitiveData, then reads the values back through Utils.getContentAsProps
 * and decrypts them with SecurityUtil.decryptString. A second encryption run must leave the file
 * byte for byte the same.
 */
package com.calvodex.apminsight.agent.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The secrets of apminsight.conf at rest: encryptSensitiveData encrypts the plain license key and
 * proxy password once, and they come back the way JavaAgentConfig decrypts them.
 */
class JavaAgentUtilTest {

    @TempDir
    File dir;

    @Test
    void encryptsPlainSecretsOnceAndConfigDecryptsThem() throws Exception {
        File conf = new File(dir, "apminsight.conf");
        Files.write(conf.toPath(), Arrays.asList("# agent conf", "license.key=test_0123456789abcdef",
                "behind.proxy=true", "proxy.auth.password=s3cret"), StandardCharsets.ISO_8859_1);

        JavaAgentUtil.encryptSensitiveData(conf);

        Properties props = Utils.getContentAsProps(conf);
        String licenseKey = props.getProperty("license.key");
        String password = props.getProperty("proxy.auth.password");
        // Both values must differ from the plain text, or the file was not encrypted.
        assertNotEquals("test_0123456789abcdef", licenseKey);
        assertNotEquals("s3cret", password);
        // as JavaAgentConfig.initAgentRuntimeConfig and initConnectionConfig call it
        String plainKey = SecurityUtil.decryptString(StringUtils.efficientTrim(licenseKey), null, null);
        assertEquals("test_0123456789abcdef", plainKey);
        // The password decrypts only with the plain license key as the second argument, so the key
        // must be decrypted first.
        assertEquals("s3cret", SecurityUtil.decryptString(password, plainKey, null));
        // Without the key, decrypting the password fails rather than returning something.
        assertThrows(Exception.class, () -> SecurityUtil.decryptString(password, null, null));
        // a plain key (from -Dapminsight.license.key or lk=) passes through unchanged
        assertEquals("test_0123456789abcdef", SecurityUtil.decryptString("test_0123456789abcdef", null, null));

        // The raw bytes are kept so that the second run can be compared exactly, not only as
        // parsed properties.
        byte[] encrypted = Files.readAllBytes(conf.toPath());
        JavaAgentUtil.encryptSensitiveData(conf);
        assertArrayEquals(encrypted, Files.readAllBytes(conf.toPath()), "an encrypted conf was rewritten");
    }
}
