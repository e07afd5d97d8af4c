package com.calvodex.apminsight.agent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects the secrets the agent keeps at rest (the license key and the proxy password in
 * apminsight.conf) with AES/GCM, and checks the files of an agent upgrade.
 * <p>
 * An encrypted value reads ENC(&lt;Base64 of IV and ciphertext&gt;). The key is the first 16 bytes
 * of the SHA-256 of the key material: k1 and k2 joined by ':', or a built-in secret when both are
 * null.
 */
public final class SecurityUtil {

    private static final String PREFIX = "ENC(";
    private static final String SUFFIX = ")";
    private static final String DEFAULT_SECRET = "apminsight-javaagent-conf"; //No I18N
    private static final String CIPHER = "AES/GCM/NoPadding"; //No I18N
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private SecurityUtil() {
    }

    public static String encryptString(String plainText, String k1, String k2) throws Exception {
        if (plainText == null) {
            return null;
        }
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(k1, k2), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return PREFIX + Base64.getEncoder().withoutPadding().encodeToString(out) + SUFFIX;
    }

    /**
     * Decrypts a value made by {@link #encryptString}. Any other value is returned unchanged. Throws
     * when an encrypted value cannot be decrypted with the given key material.
     */
    public static String decryptString(String value, String k1, String k2) throws Exception {
        if (!isEncrypted(value)) {
            return value;
        }
        byte[] in = Base64.getDecoder().decode(value.substring(PREFIX.length(), value.length() - SUFFIX.length()));
        if (in.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Encrypted value too short");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, getKey(k1, k2), new GCMParameterSpec(TAG_LENGTH_BITS, in, 0, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    static boolean isEncrypted(String value) {
        return value != null && value.length() > PREFIX.length() + SUFFIX.length() && value.startsWith(PREFIX) && value.endsWith(SUFFIX);
    }

    private static SecretKeySpec getKey(String k1, String k2) throws Exception {
        String material = (k1 == null && k2 == null) ? DEFAULT_SECRET : (k1 == null ? "" : k1) + ":" + (k2 == null ? "" : k2);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    /**
     * True when the SHA-256 of the file equals the given hex string (in either case).
     */
    public static boolean verifySHA256Checksum(File file, String hexHash) throws Exception {
        if (hexHash == null) {
            return false;
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equalsIgnoreCase(hexHash.trim());
    }

    /**
     * True when the signatures of both jars verify and the new jar has the same signers as the
     * current one (none, when both are unsigned).
     */
    public static boolean verifyAgentJarSignature(File currentJar, File newJar) throws Exception {
        Set<List<Certificate>> currentSigners = getSigners(currentJar);
        Set<List<Certificate>> newSigners = getSigners(newJar);
        return currentSigners != null && newSigners != null && currentSigners.equals(newSigners);
    }

    /**
     * The certificate chains that sign every entry of the jar (empty when it is unsigned), or null
     * when the entries are signed differently. Reading each entry through to its end makes JarFile check
     * its digest, and throw SecurityException if it does not match.
     */
    private static Set<List<Certificate>> getSigners(File jar) throws IOException {
        Set<List<Certificate>> signers = null;
        JarFile jarFile = new JarFile(jar, true);
        try {
            byte[] buffer = new byte[8192];
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                InputStream in = jarFile.getInputStream(entry);
                try {
                    while (in.read(buffer) != -1) {
                        // read fully for verification
                    }
                } finally {
                    in.close();
                }
                if (entry.isDirectory() || entry.getName().toUpperCase().startsWith("META-INF/")) {
                    continue;
                }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                Set<List<Certificate>> entrySigners = new HashSet<List<Certificate>>();
                for (CodeSigner codeSigner : codeSigners != null ? codeSigners : new CodeSigner[0]) {
                    entrySigners.add(new ArrayList<Certificate>(codeSigner.getSignerCertPath().getCertificates()));
                }
                if (signers == null) {
                    signers = entrySigners;
                } else if (!signers.equals(entrySigners)) {
                    return null;
                }
            }
        } finally {
            jarFile.close();
        }
        return signers;
    }
}
