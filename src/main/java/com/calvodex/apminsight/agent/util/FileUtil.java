package com.calvodex.apminsight.agent.util;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.org.json.simple.JSONValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers: reading and writing text files, copying, moving, unzipping, and rewriting
 * properties files in place.
 */
public class FileUtil {

    private static final FileUtil INSTANCE = new FileUtil();

    private FileUtil() {
    }

    public static FileUtil getInstance() {
        return INSTANCE;
    }

    public String readCharacterFile(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public void writeCharacterFile(File file, String content) throws IOException {
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies src to dest. An existing dest is kept unless overwrite is true.
     */
    public static void fileCopy(File src, File dest, boolean overwrite) throws IOException {
        if (dest.exists() && !overwrite) {
            return;
        }
        File parent = dest.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Moves src to destDir/destName: copies it, replacing any file there, then deletes src.
     */
    public static void copyAndDelete(File src, File destDir, String destName) throws IOException {
        fileCopy(src, new File(destDir, destName), true);
        if (!src.delete()) {
            throw new IOException("Unable to delete " + src.getAbsolutePath());
        }
    }

    /**
     * Leaves read and write permission to the owner alone.
     */
    public static void changePermissions(File file) {
        file.setReadable(false, false);
        file.setReadable(true, true);
        file.setWritable(false, false);
        file.setWritable(true, true);
        file.setExecutable(false, false);
    }

    /**
     * Rewrites the key=value lines of a properties file whose keys are in values with the values
     * from the map, keeping every other line (comments included) as it is and in its place. With
     * appendAbsentKeys, the keys of the map that the file lacks are added at its end. A missing file
     * counts as an empty one.
     */
    public static void refillPropertiesFile(File file, Map<?, ?> values, boolean appendAbsentKeys) throws IOException {
        Map<String, String> pending = new LinkedHashMap<String, String>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            pending.put(String.valueOf(entry.getKey()), entry.getValue() == null ? "" : String.valueOf(entry.getValue()));
        }
        List<String> lines = new ArrayList<String>();
        Set<String> found = new HashSet<String>();
        if (file.exists()) {
            // ISO 8859-1, like Properties.load(InputStream), so that every untouched line is
            // written back as it was.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));
            try {
                String line;
                boolean continued = false;
                boolean replaced = false;
                while ((line = reader.readLine()) != null) {
                    if (continued) {
                        // a continuation line belongs to the value of the line above it
                        if (!replaced) {
                            lines.add(line);
                        }
                        continued = isContinued(line);
                        continue;
                    }
                    String key = getKey(line);
                    replaced = key != null && pending.containsKey(key);
                    if (replaced) {
                        lines.add(toLine(key, pending.get(key)));
                        found.add(key);
                    } else {
                        lines.add(line);
                    }
                    continued = key != null && isContinued(line);
                }
            } finally {
                reader.close();
            }
        }
        if (appendAbsentKeys) {
            for (Map.Entry<String, String> entry : pending.entrySet()) {
                if (!found.contains(entry.getKey())) {
                    lines.add(toLine(entry.getKey(), entry.getValue()));
                }
            }
        }
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.ISO_8859_1);
        try {
            for (String line : lines) {
                writer.write(line);
                writer.write(System.lineSeparator());
            }
        } finally {
            writer.close();
        }
    }

    /**
     * The key of a key=value (or key:value, or key value) line; null for blank and comment lines.
     */
    private static String getKey(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.charAt(0) == '#' || trimmed.charAt(0) == '!') {
            return null;
        }
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c == '\\' && i + 1 < trimmed.length()) {
                key.append(trimmed.charAt(++i));
            } else if (c == '=' || c == ':' || Character.isWhitespace(c)) {
                break;
            } else {
                key.append(c);
            }
        }
        return key.toString();
    }

    private static boolean isContinued(String line) {
        int backslashes = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            backslashes++;
        }
        return backslashes % 2 == 1;
    }

    private static String toLine(String key, String value) {
        return escape(key, true) + "=" + escape(value, false);
    }

    /**
     * Escapes the way Properties.store does, so that Properties.load reads the same text back.
     */
    private static String escape(String str, boolean isKey) {
        StringBuilder sb = new StringBuilder(str.length() + 8);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case ' ':
                    sb.append(i == 0 || isKey ? "\\ " : " ");
                    break;
                case '=':
                case ':':
                case '#':
                case '!':
                    if (isKey || i == 0) {
                        sb.append('\\');
                    }
                    sb.append(c);
                    break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        sb.append(String.format("\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Deletes everything inside the directory; the directory itself stays.
     */
    public static void cleanDirectory(File dir) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                cleanDirectory(child);
            }
            if (!child.delete()) {
                throw new IOException("Unable to delete " + child.getAbsolutePath());
            }
        }
    }

    public static void unzip(File zipFile, File destDir) throws IOException {
        String destPath = destDir.getCanonicalPath() + File.separator;
        ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
        try {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("Zip entry outside the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(target);
                try {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
    }

    /**
     * Writes the data, as JSON, to &lt;instanceDir&gt;/test_data/&lt;time&gt;_&lt;operation&gt;.json, so
     * that a test can read what the agent sends.
     */
    public static void writeTestData(Object data, String operation) throws Exception {
        File dir = new File(JavaAgent.getInstance().getAgentConfig().getInstanceDir(), "test_data");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, System.currentTimeMillis() + "_" + operation + ".json");
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
        try {
            JSONValue.writeJSONString(data, writer);
        } finally {
            writer.close();
        }
    }
}
