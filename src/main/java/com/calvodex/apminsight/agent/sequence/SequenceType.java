/*
 * Two kinds of sequence, each bound to its sequence config from the default context info and to a
 * namespace prefix. The configs are read once, when the enum is first initialized.
 */
package com.calvodex.apminsight.agent.sequence;

import com.calvodex.apminsight.agent.config.AbstractSequenceConfig;
import com.calvodex.apminsight.agent.context.ContextInfoManager;

public enum  SequenceType {
    WEB_HTTP(ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getWebSeqConfig(), "transaction/http/"),
    BACKGROUND(ContextInfoManager.getInstance().getDefaultContextInfo().getConfig().getBackgroundSeqConfig(), "transaction/bckgrnd/");

    private AbstractSequenceConfig seqConfig;

    private final String seq_namespace_prefix;

    SequenceType(AbstractSequenceConfig seqConfig, String prefix) {
        this.seqConfig = seqConfig;
        seq_namespace_prefix = prefix;
    }

    public AbstractSequenceConfig getConfig() {
        return seqConfig;
    }

    public String getSequenceNamespacePrefix(){
        return seq_namespace_prefix;
    }
}
