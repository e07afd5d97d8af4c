/*
 * Caches outgoing payloads on disk as gzip-compressed JSON under each context's "data" directory
 * and later replays them to the server. writeDatatoFile serialises the data, writes a file named
 * by the current millis and the operation, sets the agent service's cachedDataExists flag and then
 * prunes files older than the retention threshold across all contexts. run loops on
 * dispatchFileData, which reads each cached file back, sends its text and deletes it once sent; a
 * pass that ends normally clears cachedDataExists if every file went out and sets stopFlag so the
 * loop ends. One shared instance is reached through getInstance.
 */
package com.calvodex.apminsight.agent.metrics.store;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.org.apache.hc.client5.http.entity.EntityBuilder;
import com.calvodex.org.apache.hc.core5.http.ContentType;
import com.calvodex.org.apache.hc.core5.http.HttpEntity;
import com.calvodex.org.json.simple.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.zip.GZIPInputStream;

public class DataCacher implements Runnable {
    /**
     * Created eagerly when the class loads; getInstance always returns this same object.
     */
    private static DataCacher dataCacher = new DataCacher();
    /**
     * Set true on every loop pass and false once the loop exits; isDispatchThreadRunning reports
     * it.
     */
    private boolean isDispatchThreadRunning = false;
    /**
     * Set true only at the end of dispatchFileData, so the run loop stops after the first pass
     * that returns without throwing.
     */
    private boolean stopFlag;

    @Override
    public void run() {
        JavaAgent.logger.info(Thread.currentThread().getName() + " started.");
        // Reset at the start so that a later run loops again after an earlier run has ended.
        stopFlag = false;
        while (!stopFlag) { // retries the dispatch until it completes without an exception
            try {
                isDispatchThreadRunning = true;
                dispatchFileData();
            } catch (Throwable th) {
                JavaAgent.logger.warn("Exception while dispatching files : " + th.getMessage());
            }
        }
        isDispatchThreadRunning = false;
        JavaAgent.logger.info(Thread.currentThread().getName() + " ended.");
    }

    public void writeDatatoFile(ContextInfo contextInfo, String operation, Object data, HttpEntity entity) {
        ByteArrayOutputStream baos = null;
        OutputStream os = null;
        try {
            // A file is written only when no prebuilt entity is passed and there is data; in any
            // other case the method does nothing.
            if (entity == null && data != null) {
                Writer out = new StringWriter();
                JSONValue.writeJSONString(data, out);
                EntityBuilder entityBuilder = EntityBuilder.create().setText(out.toString()).setContentType(ContentType.APPLICATION_JSON);
                // The gzip-compressed entity writes compressed bytes through writeTo, which is why
                // readDatafromFile reads cached files through a GZIPInputStream.
                entity = entityBuilder.gzipCompressed().build();
                baos = new ByteArrayOutputStream();
                entity.writeTo(baos);
                File dataDir = new File(contextInfo.getContextLocation() + File.separator + "data");
                if (!dataDir.exists()) {
                    dataDir.mkdirs();
                }
                // The name is the current millis, an underscore and the operation, so "trace"
                // gives a name ending "_trace.txt"; retention parses the leading number and
                // getListofCachedFiles selects by the suffix.
                File dataFile = new File(dataDir, System.currentTimeMillis() + "_" + operation + ".txt");
                os = new FileOutputStream(dataFile);
                baos.writeTo(os);
                JavaAgent.logger.info("[DataCacher] " + operation.toUpperCase() + " written to file " + dataFile.getAbsolutePath());
                dataDir = null;
                dataFile = null;
                // Marks that cached data is waiting to be dispatched.
                JavaAgent.getInstance().getAgentService().cachedDataExists = true;
                // Pruning runs after each successful write, across every context and not just this
                // one.
                clearCachedFilesAfterRetentionTime();
            }
        } catch (Throwable th) {
            // Any failure is swallowed here and only logged, so callers never see it.
            JavaAgent.logger.warn("[DataCacher] Exception occured when writing " + operation + " to file.\n");
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                if (os != null)
                    os.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Deletes cached files of all contexts whose age, taken from the timestamp in the file name, exceeds the
     * data retention threshold.
     */
    private void clearCachedFilesAfterRetentionTime() {
        int deletecount = 0;
        // Threshold is in milliseconds; the log line divides by 3,600,000, so 86,400,000 prints as
        // 24 hours.
        long thresholdMillis = JavaAgent.getInstance().getAgentConfig().getDataRetentionThreshold();
        for (ContextInfo contextInfo : ContextInfoManager.getInstance().getAllContexts()) {
            File[] cachedFiles = getListofCachedFiles(new File(contextInfo.getContextLocation() + File.separator + "data"));
            // listFiles returns null when the directory is absent or cannot be read, so that
            // context is skipped.
            if (cachedFiles == null) {
                continue;
            }
            long currentTimeMillis = System.currentTimeMillis();
            for (File cFile : cachedFiles) {
                try {
                    // The text before the first underscore is parsed as millis; a name without a
                    // leading number throws, is caught below and the file is kept.
                    long fileTime = Long.parseLong((cFile.getName().split("_"))[0]);
                    // The test is strictly greater, so a file exactly at the threshold age
                    // survives this pass.
                    if ((currentTimeMillis - fileTime) > thresholdMillis) {
                        cFile.delete();
                        deletecount++;
                    }
                } catch (Throwable th) {
                    JavaAgent.logger.warn("[DataCacher] Exception while deleting threshold exceeded file. Will retry in next attempt.");
                }
            }
        }
        // Integer division truncates, so a 90-minute threshold is logged as 1 hour.
        JavaAgent.logger.debug("[DataCacher] " + deletecount + " cached files have been deleted after being retained for > " + (thresholdMillis / (60 * 60 * 1000))
                + " hours.");
    }

    /**
     * Reads the cached data and trace files of each context, sends them to the server and deletes the ones sent.
     */
    public void dispatchFileData() throws Exception {
        // Both counters sum over all contexts and are compared once the loop ends.
        int dispatchcount = 0;
        int tobeDispatchedCount = 0;
        for (ContextInfo contextInfo : ContextInfoManager.getInstance().getAllContexts()) {
            File dataDir = new File(contextInfo.getContextLocation() + File.separator + "data");
            if (dataDir.exists()) {
                File[] cachedFiles = getListofCachedFiles(new File(dataDir.getAbsolutePath()));
                // Counts every listed file, sent or not, for the final comparison.
                tobeDispatchedCount += cachedFiles.length;
                for (File cFile : cachedFiles) {
                    // The filter admits only names ending "data.txt" or "trace.txt", so anything
                    // else listed is treated as trace.
                    String operation = cFile.getName().endsWith("data.txt") ? "data" : "trace";
                    // A read failure leaves the content empty.
                    String out = readDatafromFile(cFile);
                    boolean isSendSuccess = false;
                    try {
                        // Empty content is not sent, so that file stays on disk and counts as not
                        // dispatched.
                        if (!out.isEmpty()) {
                            JavaAgent.getInstance().getAgentService().sendCachedDataToServer(contextInfo, operation, out);
                            isSendSuccess = true;
                        }
                    } catch (Throwable th) {
                        JavaAgent.logger.warn("Error in sending cached " + operation + " to server from file " + cFile + ". Exception :" + th.getMessage());
                    }
                    // Deleting only after the send returns normally keeps a failed file for a
                    // later pass.
                    if (isSendSuccess) {
                        dispatchcount++;
                        cFile.delete();
                    }
                }
                JavaAgent.logger.info("[DataCacher] " + dispatchcount + " cached files have been dispatched and deleted for the context - " + contextInfo.getContextName());
            }
        }
        // The flag is cleared only when every listed file was sent; with 5 listed and 4 sent it
        // stays true.
        if ((tobeDispatchedCount - dispatchcount) == 0) {
            JavaAgent.getInstance().getAgentService().cachedDataExists = false;
        }
        stopFlag = true; //Once dispatching is done, the thread is no longer needed.
    }

    /**
     * Returns the decompressed text, or the initial empty content if opening, decompressing or
     * reading fails.
     */
    private String readDatafromFile(File dataFile) {
        String content = "";
        ByteArrayOutputStream baos = null;
        // cached files hold gzip-compressed content, which is decompressed into a string
        GZIPInputStream gis = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(dataFile);
            gis = new GZIPInputStream(fis);
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = gis.read(buffer)) != -1) {
                baos.write(buffer, 0, bytesRead);
            }
            byte[] fullContent = baos.toByteArray();
            // Bytes are decoded with the platform default charset.
            content = new String(fullContent);
        } catch (Throwable th) {
            JavaAgent.logger.warn("[DataCacher] Unable to read content from file : " + dataFile.getAbsolutePath() + " - " + th.getMessage());
        } finally {
            try {
                if (baos != null) {
                    baos.close();
                }
                // Closing the gzip stream also closes the file stream beneath it; the file stream
                // is closed directly only when the GZIPInputStream was never created.
                if (gis != null)
                    gis.close();
                else if (fis != null)
                    fis.close();
            } catch (IOException ioe) {
            }
        }
        return content;
    }

    private File[] getListofCachedFiles(File dataDir) {
        // Returns null when the directory does not exist, which callers must handle.
        File[] dataFiles = dataDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File fileDir, String fileName) {
                // Pure suffix match, so a name like "metadata.txt" is also accepted.
                return fileName.endsWith("data.txt") || fileName.endsWith("trace.txt");
            }
        });
        return dataFiles;
    }

    public boolean isDispatchThreadRunning() {
        return isDispatchThreadRunning;
    }

    public static DataCacher getInstance() {
        return dataCacher;
    }
}
