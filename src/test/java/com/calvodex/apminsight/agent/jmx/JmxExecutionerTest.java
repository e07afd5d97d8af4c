package com.calvodex.apminsight.agent.jmx;

import com.calvodex.apminsight.agent.JavaAgent;
import com.calvodex.apminsight.agent.metrics.InProcessAgent;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The custom JMX extension read from jmx_extensions.conf in the instance directory, collected by
 * JmxExecutioner from the platform MBean server.
 */
class JmxExecutionerTest {

    @Test
    void customExtensionYieldsMemoryBeanValues() throws Exception {
        InProcessAgent.start();
        File conf = new File(JavaAgent.getInstance().getAgentConfig().getInstanceDir(), "jmx_extensions.conf");
        Files.write(conf.toPath(), "java.lang:type=Memory Heap HeapMemoryUsage.used,ObjectPendingFinalizationCount\nmalformed\n".getBytes(StandardCharsets.UTF_8));
        CustomJmxExtension extension = CustomJmxExtension.getInstance();
        extension.initialize(conf);
        assertEquals(1, extension.getJmxBeans().size());

        Set<JmxValue> values = new JmxExecutioner().doExecute(extension);

        assertEquals(1, values.size());
        Map<String, Object> attributes = values.iterator().next().getValues();
        assertTrue(((Number) attributes.get("Heap-HeapMemoryUsage.used")).longValue() > 0, attributes.toString());
        assertTrue(attributes.get("Heap-ObjectPendingFinalizationCount") instanceof Number, attributes.toString());
    }
}
