/*
 * Drains buffered ART data per context from the shared store and sends it either through the data
 * exporter or the agent service. run serves both as a recurring task and, through
 * emergencyDispatch, as a fresh worker thread when a context's buffer fills. Each pass takes
 * whatever the store holds at that moment, and the store clears what it hands out, so two passes
 * running together split the data rather than send it twice.
 */
package com.calvodex.apminsight.agent.art.dispatcher;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.art.ARTConstants;
import com.calvodex.apminsight.agent.art.ARTData;
import com.calvodex.apminsight.agent.art.store.ARTStore;
import com.calvodex.apminsight.agent.context.ContextInfo;
import com.calvodex.apminsight.agent.context.ContextInfoManager;
import com.calvodex.apminsight.agent.dataexporter.DataExporterService;
import com.calvodex.apminsight.agent.service.AgentServiceConstants;
import com.calvodex.apminsight.agent.thread.WorkerThreadFactory;
import com.calvodex.apminsight.agent.util.FileUtil;

import java.util.List;

public class ARTDataDispatcher implements Runnable, ARTConstants, AgentServiceConstants {

    @Override
    public void run() {
        try {
            // The store flag turns true only once some context has buffered data, so until then
            // the loop and its logging are skipped entirely.
            if (!ARTStore.getInstance().isAnyDataToSend()) {
                return;
            }

            JavaAgent.logger.debug("ART data dispatcher started for all contexts.");

            for (ContextInfo contextInfo : ContextInfoManager.getInstance().getAllContexts()) {
                List<ARTData> data = ARTStore.getInstance().getDataToDispatch(contextInfo);
                if (!data.isEmpty()) {
                    // Writing a test copy is optional, and its failure is only logged, so the real
                    // send below still happens.
                    if (JavaAgent.getInstance().agentConfig.isTestByWritingDataEnabled()) {
                        try {
                            FileUtil.writeTestData(data, "span_data");
                        } catch (Exception e) {
                            JavaAgent.logger.warn("Failed to write ART data to file for testing. Exception: ", e);
                        }
                    }
                    // The exporter path tags the batch "data", while the server path tags it
                    // "span_data".
                    if (JavaAgent.getInstance().agentConfig.isDataExporterEnabled()) {
                        sendDataViaExporter(contextInfo, data);
                    } else {
                        JavaAgent.getInstance().getAgentService().sendDataToServer(contextInfo, "span_data", data);
                    }
                    JavaAgent.logger.info("{} ART data is dispatched for context {}.", data.size(),contextInfo.getContextName());
                }
            }
            JavaAgent.logger.info("ART data dispatched for all contexts.");

        }catch(Throwable th){
            JavaAgent.logger.warn("Unable to dispatch ART data. Exception: ",th);
        }

    }

    private void sendDataViaExporter(ContextInfo contextInfo, Object data) {
        DataExporterService.getInstance().sendData(contextInfo, "data", data);
    }

    /**
     * Runs a full dispatch pass over every known context on a new worker thread, so the caller,
     * the store's push, returns without waiting for the send.
     */
    public static void emergencyDispatch(ContextInfo contextInfo){
        JavaAgent.logger.info("Initiating emergency dispatch of ART data");
        Thread t = WorkerThreadFactory.getInstance().newThread(new ARTDataDispatcher());
        t.start();
    }
}
