package com.calvodex.apminsight.agent.dataexporter;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.communication.http.HttpClientBuilder;
import com.calvodex.apminsight.agent.communication.http.HttpConfig;
import com.calvodex.apminsight.agent.config.JavaAgentConfig;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import com.calvodex.org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import com.calvodex.org.apache.hc.core5.http.ContentType;
import com.calvodex.org.apache.hc.core5.http.io.entity.EntityUtils;
import com.calvodex.org.apache.hc.core5.http.io.entity.StringEntity;
import com.calvodex.org.json.simple.JSONValue;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Sends the agent's data to the local data exporter instead of the collector. Each operation is
 * a POST of its JSON payload to <code>http://&lt;data.exporter.host&gt;:&lt;port&gt;/&lt;operation&gt;</code>:
 * connect goes to the status port, everything else to the data port. A reply other than HTTP 200
 * fails the send.
 */
public class DataExporterService {

    private static final DataExporterService INSTANCE = new DataExporterService();

    private volatile CloseableHttpClient httpClient;

    private DataExporterService() {
    }

    public static DataExporterService getInstance() {
        return INSTANCE;
    }

    /**
     * @return the exporter's reply parsed as JSON, or its text when it is not JSON
     * @throws RuntimeException when the exporter cannot be reached or does not answer 200
     */
    public Object sendData(ContextInfo contextInfo, String operation, Object payload) {
        JavaAgentConfig config = JavaAgent.getInstance().getAgentConfig();
        int port = "connect".equals(operation) ? config.getDataExporterStatusPort() : config.getDataExporterDataPort(); //No I18N
        String url = "http://" + config.getDataExporterHost() + ":" + port + "/" + operation; //No I18N
        // writeJSONString, unlike toJSONString, writes the ART data (JSONStreamAware) as JSON.
        StringWriter json = new StringWriter();
        try {
            JSONValue.writeJSONString(payload, json);
        } catch (IOException e) {
            throw new RuntimeException("Unable to write " + operation + " as JSON: " + e.getMessage(), e);
        }
        JavaAgent.logger.debug("[DataExporterService] Payload being sent for context '" + contextInfo.getContextName() + "' to " + url + " is " + json);
        HttpPost request = new HttpPost(url);
        request.setEntity(new StringEntity(json.toString(), ContentType.APPLICATION_JSON));
        try (CloseableHttpResponse response = getHttpClient().execute(request)) {
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
            if (response.getCode() != 200) {
                throw new RuntimeException("Data exporter answered " + response.getCode() + " for " + operation + ": " + body);
            }
            Object parsed = body != null ? JSONValue.parse(body) : null;
            return parsed != null ? parsed : body;
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new RuntimeException("Unable to send " + operation + " to data exporter at " + url + ": " + e.getMessage(), e);
        }
    }

    private CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            synchronized (this) {
                if (httpClient == null) {
                    httpClient = new HttpClientBuilder().setHttpConfig(new HttpConfig(10, 30)).build();
                }
            }
        }
        return httpClient;
    }
}
