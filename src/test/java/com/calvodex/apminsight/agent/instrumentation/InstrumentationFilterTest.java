package com.calvodex.apminsight.agent.instrumentation;

import org.junit.jupiter.api.Test;

import static com.calvodex.apminsight.agent.instrumentation.InstrumentationFilter.isExcluded;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstrumentationFilterTest {

    @Test
    void excludesTheAgentAndTheConfiguredPackages() {
        try {
            InstrumentationFilter.updateExclusionPattern(" com.acme.internal , org/foo/*Generated,");
            assertTrue(isExcluded("com/calvodex/apminsight/agent/JavaAgentHandler"));
            assertTrue(isExcluded("com/calvodex/org/objectweb/asm/ClassReader"));
            assertTrue(isExcluded("com/acme/internal/Cache$Entry"));
            assertTrue(isExcluded("org/foo/bar/ProxyGenerated$1"));
            assertFalse(isExcluded("com/acme/web/Cart"));
            assertFalse(isExcluded("org/foo/bar/Service"));
            assertFalse(isExcluded("com/calvodex/apminsight/testapp/BackgroundJob"));
        } finally {
            InstrumentationFilter.updateExclusionPattern("");
        }
    }
}
