/*
 * Captures a Throwable as a timestamp, the simple class name and the localized message, serialized
 * as a flat JSON object.
 */
package com.calvodex.apminsight.agent.art;

import com.calvodex.org.json.simple.JSONObject;
import com.calvodex.org.json.simple.JSONStreamAware;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class ExceptionInfo implements ARTConstants, JSONStreamAware {
    private Map<String, Object> exceptionInfo;

    /**
     * errorCause must be non-null. A null localized message is stored as a null map value.
     */
    public ExceptionInfo(long endTime, Throwable errorCause) {
        exceptionInfo = new HashMap<>();
        exceptionInfo.put(ERROR_TIME, endTime);
        exceptionInfo.put(ERROR_CLASS, errorCause.getClass().getSimpleName());
        exceptionInfo.put(ERROR_STR, errorCause.getLocalizedMessage());
    }

    @Override
    public void writeJSONString(Writer out) throws IOException {
        JSONObject.writeJSONString(exceptionInfo, out);
    }
}
