package com.calvodex.apminsight.agent.config;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.sequence.SequenceFilterByName;
import com.calvodex.apminsight.agent.sequence.SequenceFilterByUrl;
import com.calvodex.apminsight.agent.trackers.http.HttpParamsObfuscator;
import com.calvodex.apminsight.agent.util.SequenceURINormalizer;
import com.calvodex.apminsight.agent.util.StringUtils;
import com.calvodex.org.apache.logging.log4j.Level;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Field initializers run after super(agentConfig) returns and before init, so the defaults below
 * are in place when init overrides them.
 */
public class WebSequenceConfig extends AbstractSequenceConfig {
    private float apdexT = APDEX_THRESHOLD_DV;
    private float apdexToleranceT = 0;
    private boolean traceInputParamsRecord = TRANSACTION_TRACE_INPUT_PARAMS_RECORD_DV;
    private boolean seqNamingUseRequestURL = false;
    private boolean seqNamingUseMethodName = false;

    /**
     * Only status 404 is ignored unless "http.errors.ignore" supplies another list.
     */
    private Pattern excludeHttpErrorsPattern = Pattern.compile("404");
    /**
     * Null means no tracking pattern; it stays null when the key is absent or its value is blank.
     */
    private Pattern trackHttpErrorsPattern;


    private boolean captureHttpBytes = true;

    private boolean captureHttpHeaders = false;
    private Pattern excludeHttpHeadersPattern;

    private int maxHttpQueryStringLength = HTTP_QUERY_STRING_MAX_LENGTH_DV;

    /**
     * Empty unless "transaction.keyword.skip.grouping" is set.
     */
    private Set<String> urlPartsToExcludeFromGrouping = Collections.emptySet();


    public WebSequenceConfig(Map<String, Object> agentConfig) {
        super(agentConfig);
        init(agentConfig);
    }

    /**
     * Boolean keys use Boolean.parseBoolean, so any value other than a case-insensitive "true"
     * yields false rather than an error.
     */
    @Override
    public void init(Map<String, Object> agentConfig) {
        logger.info("WebSequenceConfig initializing.");

        Object tempVar = agentConfig.get("webtransaction.tracking.enabled");
        if (tempVar != null) {
            isTrackingEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        tempVar = agentConfig.get("apdex.threshold");
        if (tempVar != null) {
            // On a parse failure, such as "0.5s", the catch keeps the earlier apdexT and logs it.
            try {
                apdexT = Float.parseFloat(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", new Object[]{"apdex.threshold", apdexT});
            }
        }

        tempVar = agentConfig.get("apdex.tolerance.threshold");
        if (tempVar != null) {
            try {
                apdexToleranceT = Float.parseFloat(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", new Object[]{"apdex.tolerance.threshold", apdexToleranceT});
            }
        }
        tempVar = agentConfig.get("transaction.trace.enabled");
        if (tempVar != null) {
            isTraceEnabled = Boolean.parseBoolean(tempVar.toString());
        }
        tempVar = agentConfig.get("webtransaction.trace.input.params.record");
        if (tempVar != null) {
            traceInputParamsRecord = Boolean.parseBoolean(tempVar.toString());
        }
        tempVar = agentConfig.get("transaction.trace.threshold");
        if (tempVar != null) {
            try {
                traceThreshold = Float.parseFloat(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", new Object[]{"transaction.trace.threshold", traceThreshold});
            }
        }

        tempVar = agentConfig.get("transaction.tracking.request.interval");
        if (tempVar != null) {
            try {
                // Values outside the short range (-32768..32767), such as "40000", throw
                // NumberFormatException and keep the previous sampling factor.
                samplingFactor = Short.parseShort(tempVar.toString());
            } catch (NumberFormatException e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", new Object[]{"transaction.tracking.request.interval", samplingFactor});
            }
        }

        tempVar = agentConfig.get("transaction.skip.listening");
        if (tempVar != null) {
            // This and the next filter setting go to static state, not to this instance.
            SequenceFilterByUrl.SequenceFilterByUrlExtension.initialize(tempVar.toString());
        }

        tempVar = agentConfig.get("transaction.skip.patterns");
        if (tempVar != null) {
            SequenceFilterByName.initialize(tempVar.toString());
        }

        tempVar = agentConfig.get("transaction.trace.duplicate");
        if (tempVar != null) {
            traceDuplicate = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("webtransaction.tracker.drop.threshold");
        if (tempVar != null) {
            try {
                trackerDropThreshold = Integer.parseInt(tempVar.toString());
            } catch (NumberFormatException e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", new Object[]{"webtransaction.tracker.drop.threshold", trackerDropThreshold});
            }

        }

        tempVar = agentConfig.get("webtransaction.naming.use.requesturl");
        if (tempVar != null) {
            seqNamingUseRequestURL = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("webtransaction.naming.use.methodname");
        if (tempVar != null) {
            seqNamingUseMethodName = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("webtransaction.record.cputime.enabled");
        if (tempVar != null) {
            isTransactionCpuTimeEnabled = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("webtransaction.trace.external.components.count.threshold");
        if (tempVar != null) {
            try {
                traceAfterExternalComponentCount = Integer.parseInt(tempVar.toString());
            } catch (NumberFormatException e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", new Object[]{"webtransaction.trace.external.components.count.threshold", traceAfterExternalComponentCount});
            }
        }

        tempVar = agentConfig.get("webtransaction.record.memory.allocation.enabled");
        if (tempVar != null) {
            isTransactionMemoryAllocEnabled = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("webtransaction.routeduri.normalize");
        // Unlike most keys, this one initializes the normalizer even when absent, defaulting to
        // enabled.
        SequenceURINormalizer.initialize(Boolean.parseBoolean(tempVar == null ? "true" : tempVar.toString()));

        tempVar = agentConfig.get("webtransaction.trace.input.params.ignore");
        if (tempVar != null) {
            HttpParamsObfuscator.intialize(tempVar.toString());
        }

        tempVar = agentConfig.get("http.errors.ignore");
        if (tempVar != null) {

            String excludeHttpErrorsRegex = "404";

            try {
                // Whitespace is removed and commas become alternation, so "404, 500" becomes the
                // regex "404|500".
                excludeHttpErrorsRegex = tempVar.toString().replaceAll("\\s+", "").replace(',', '|');
                excludeHttpErrorsPattern = Pattern.compile(excludeHttpErrorsRegex);
                JavaAgent.logger.info("Http Errors to Ignore: " + excludeHttpErrorsRegex);
            } catch (Exception e) {
                // The warning prints the raw configured value, while excludeHttpErrorsPattern
                // keeps the pattern it held before.
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", new Object[]{"http.errors.ignore", tempVar});
            }

        }

        tempVar = agentConfig.get("http.errors.track");
        if (tempVar != null) {

            String trackHttpErrorsRegex = "";

            try {
                trackHttpErrorsRegex = tempVar.toString().replaceAll("\\s+", "").replace(',', '|');
                // A value that is blank after whitespace removal sets the pattern to null,
                // clearing a tracking pattern set earlier.
                trackHttpErrorsPattern = StringUtils.isEmptyString(trackHttpErrorsRegex) ? null : Pattern.compile(trackHttpErrorsRegex);
                JavaAgent.logger.info("Http Errors to Track: " + trackHttpErrorsRegex);
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", new Object[]{"http.errors.track", tempVar});
            }

        }

        tempVar = agentConfig.get("capture.http.network.bytes");
        if (tempVar != null) {
            captureHttpBytes = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("webtransaction.trace.request.headers.record");
        if (tempVar != null) {
            captureHttpHeaders = Boolean.parseBoolean(tempVar.toString());
        }

        tempVar = agentConfig.get("webtransaction.trace.request.headers.ignore");
        // The default header exclusion list, used when the key is absent or empty.
        String excludeHttpHeadersRegex = "Accept|Cookie|Cache-Control|Connection|Host|Accept-Encoding";
        if (!StringUtils.isEmptyString((String) tempVar)) {
            excludeHttpHeadersRegex = tempVar.toString().replaceAll("\\s+", "").replace(',', '|');
        }
        // captureHttpHeaders is assigned above, so this log reflects the current call's setting;
        // moving that assignment below would log against the stale value.
        if (isCaptureHttpHeadersEnabled()) {
            logger.info("HTTP Headers to ignore: " + excludeHttpHeadersRegex.replace("|", ", "));
        }
        try {
            // Compiled whether or not header capture is on, and case-insensitive, so a header sent
            // as "cookie" still matches "Cookie".
            excludeHttpHeadersPattern = Pattern.compile(excludeHttpHeadersRegex, Pattern.CASE_INSENSITIVE);
        } catch (Exception e) {
            logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", new Object[]{"webtransaction.trace.request.headers.ignore", excludeHttpHeadersPattern});
        }

        tempVar = agentConfig.get("apm.maxlen.httpquerystr");
        if (tempVar != null) {
            try {
                maxHttpQueryStringLength = Integer.parseInt(tempVar.toString());
            } catch (Exception e) {
                logger.log(Level.WARN, "Invalid value specified for the key \"{}\". APM Insight will use the previous value \"{}\".", new Object[]{"apm.maxlen.httpquerystr", maxHttpQueryStringLength});
            }

        }

        tempVar = agentConfig.get("transaction.keyword.skip.grouping");
        if (tempVar != null) {
            // Entries are trimmed, blanks dropped and duplicates merged, so "id, ,token,id" yields
            // {"id", "token"}.
            urlPartsToExcludeFromGrouping = Arrays.stream(tempVar.toString().split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Scales the stored threshold by 1000, so a configured 0.5 returns 500.
     */
    public float getApdexThreshold() {

        return this.apdexT * 1000;
    }

    /**
     * Scaled like getApdexThreshold; the default of 0 returns 0.
     */
    public float getApdexToleranceThreshold() {

        return this.apdexToleranceT * 1000;
    }

    public boolean isRecordSequenceTraceInputParams() {
        return traceInputParamsRecord;
    }

    /**
     * Reports the inherited traceDuplicate flag, set from "transaction.trace.duplicate".
     */
    @Override
    public boolean canTraceDuplicate() {
        return traceDuplicate;
    }

    public boolean canSeqNamingUseRequestURL() {
        return seqNamingUseRequestURL;
    }

    public boolean seqNamingUseMethodName() {
        return seqNamingUseMethodName;
    }

    public Pattern getHTTPErrorsToIgnorePattern() {
        return excludeHttpErrorsPattern;
    }

    /**
     * May return null; callers must handle the case where no tracking pattern was configured.
     */
    public Pattern getHTTPErrorsToTrackPattern() {
        return trackHttpErrorsPattern;
    }

    public boolean isCaptureHttpBytesEnabled() {
        return captureHttpBytes;
    }

    public boolean isCaptureHttpHeadersEnabled() {
        return captureHttpHeaders;
    }

    /**
     * Can be null only if the first compile in init failed, since a failure keeps the prior value.
     */
    public Pattern getExcludeHttpHeadersPattern() {
        return excludeHttpHeadersPattern;
    }

    public int getMaxHttpQueryStringLength() {
        return maxHttpQueryStringLength;
    }

    /**
     * Returns the set built in init, or the shared empty set by default.
     */
    public Set<String> getUrlPartsToExcludeFromGrouping() {
        return urlPartsToExcludeFromGrouping;
    }
}
