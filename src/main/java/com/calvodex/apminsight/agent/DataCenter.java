/*
 * Names the regional data centers the agent can report to and gives each one a collector base URL
 * and a base URL for static downloads. Every constant overrides both getters, and several
 * constants share a download host. PD builds both URLs from fixed prefixes plus a domain set at
 * run time through setDomain. That domain lives in one static field, so it is shared by all
 * constants and read again on each call.
 */
package com.calvodex.apminsight.agent;

public enum DataCenter implements JavaAgentConstants {
    EU {
        @Override
        public String getCollectorDomain() {
            return EU_COLLECTOR_URL;
        }

        @Override
        public String getStaticDownloadDomain() {
            return EU_STATIC_URL;
        }
    },
    US {
        @Override
        public String getCollectorDomain() {
            return US_COLLECTOR_URL;
        }

        @Override
        public String getStaticDownloadDomain() {
            return US_STATIC_URL;
        }
    },
    CN {
        @Override
        public String getCollectorDomain() {
            return CN_COLLECTOR_URL;
        }

        @Override
        public String getStaticDownloadDomain() {
            return CN_STATIC_URL;
        }
    },
    IN {
        @Override
        public String getCollectorDomain() {
            return IN_COLLECTOR_URL;
        }

        @Override
        public String getStaticDownloadDomain() {
            return IN_STATIC_URL;
        }
    },
    /**
     * Has a collector of its own but downloads from the shared NIMBUS_STATIC_URL, as AE and SG
     * also do.
     */
    INEC {
        @Override
        public String getCollectorDomain() {
            return INEC_COLLECTOR_URL;
        }

        @Override
        public String getStaticDownloadDomain() {
            return NIMBUS_STATIC_URL;
        }
    },
    AU {
        @Override
        public String getCollectorDomain() {
            return AU_COLLECTOR_URL;
        }

        @Override
        public String getStaticDownloadDomain() {
            return AU_STATIC_URL;
        }
    },
    JP {
        @Override
        public String getCollectorDomain() {
            return JP_COLLECTOR_URL;
        }

        @Override
        public String getStaticDownloadDomain() {
            return JP_STATIC_URL;
        }
    },
    CA {
        @Override
        public String getCollectorDomain() {
            return CA_COLLECTOR_URL;
        }

        @Override
        public String getStaticDownloadDomain() {
            return CA_STATIC_URL;
        }
    },
    UK {
        @Override
        public String getCollectorDomain() {
            return UK_COLLECTOR_URL;
        }

        @Override
        public String getStaticDownloadDomain() {
            return UK_STATIC_URL;
        }
    },
    SA {
        @Override
        public String getCollectorDomain() {
            return SA_COLLECTOR_URL;
        }

        @Override
        public String getStaticDownloadDomain() {
            return SA_STATIC_URL;
        }
    },
    AE {
        @Override
        public String getCollectorDomain() {
            return AE_COLLECTOR_URL;
        }

        @Override
        public String getStaticDownloadDomain() {
            return NIMBUS_STATIC_URL;
        }
    },
    SG {
        @Override
        public String getCollectorDomain() {
            return SG_COLLECTOR_URL;
        }

        @Override
        public String getStaticDownloadDomain() {
            return NIMBUS_STATIC_URL;
        }
    },
    /**
     * Has its own collector host but downloads from the IN host.
     */
    HDFC {
        @Override
        public String getCollectorDomain() {
            return HDFC_COLLECTOR_URL;
        }

        @Override
        public String getStaticDownloadDomain() {
            return IN_STATIC_URL;
        }
    },
    /**
     * Has its own collector host but downloads from the US host.
     */
    GD {
        @Override
        public String getCollectorDomain() {
            return GD_COLLECTOR_URL;
        }

        @Override
        public String getStaticDownloadDomain() {
            return US_STATIC_URL;
        }
    },

    /**
     * Both getters append pdDomain directly to a bare prefix with no separator, so a domain string
     * d gives PD_COLLECTOR_URL + d, and the default empty domain returns the prefix alone.
     */
    PD {
        @Override
        public String getCollectorDomain() {
            return PD_COLLECTOR_URL + pdDomain;
        }

        @Override
        public String getStaticDownloadDomain() {
            return PD_STATIC_URL + pdDomain;
        }
    };

    private final static String US_COLLECTOR_URL = "https://plusinsight.site24x7.com";
    private final static String EU_COLLECTOR_URL = "https://plusinsight.site24x7.eu";
    private final static String CN_COLLECTOR_URL = "https://plusinsight.site24x7.cn";
    private final static String IN_COLLECTOR_URL = "https://plusinsight.site24x7.in";
    private final static String INEC_COLLECTOR_URL = "https://plusinsight.site24x7hq.in";
    private final static String AU_COLLECTOR_URL = "https://plusinsight.site24x7.net.au";
    private final static String JP_COLLECTOR_URL = "https://plusinsight.site24x7.jp";
    private final static String CA_COLLECTOR_URL = "https://plusinsight.site24x7.ca";
    private final static String UK_COLLECTOR_URL = "https://plusinsight.site24x7.uk";
    private final static String SA_COLLECTOR_URL = "https://plusinsight.site24x7.sa";
    private final static String AE_COLLECTOR_URL = "https://plusinsight.site24x7.ae";
    private final static String SG_COLLECTOR_URL = "https://plusinsight.site24x7.sg";
    private final static String HDFC_COLLECTOR_URL = "https://hdplusinsight.site24x7.in";
    private final static String GD_COLLECTOR_URL = "https://gdplusinsight.site24x7.com";
    private final static String US_STATIC_URL = "https://staticdownloads.site24x7.com";
    private final static String EU_STATIC_URL = "https://staticdownloads.site24x7.eu";
    private final static String CN_STATIC_URL = "https://staticdownloads.site24x7.cn";
    private final static String IN_STATIC_URL = "https://staticdownloads.site24x7.in";
    private final static String AU_STATIC_URL = "https://staticdownloads.site24x7.net.au";
    private final static String JP_STATIC_URL = "https://staticdownloads.site24x7.jp";
    private final static String CA_STATIC_URL = "https://staticdownloads.site24x7.ca";
    /**
     * Holds the same value as NIMBUS_STATIC_URL, so UK downloads come from the same host as INEC,
     * AE and SG.
     */
    private final static String UK_STATIC_URL = "https://s247downloads.nimbuspop.com";
    private final static String SA_STATIC_URL = "https://staticdownloads.site24x7.sa";
    private final static String NIMBUS_STATIC_URL = "https://s247downloads.nimbuspop.com";

    private static final String PD_COLLECTOR_URL = "https://plusinsight.";
    private static final String PD_STATIC_URL = "https://staticdownloads.";
    /**
     * Static and mutable: it is set by setDomain through any constant and read only by PD's
     * getters, and it stays empty until set.
     */
    private static String pdDomain = "";

    /**
     * These are fallback bodies: they apply only to a constant without its own override, and none
     * of the constants above lacks one.
     */
    public String getCollectorDomain() {
        return US_COLLECTOR_URL;
    }

    public String getStaticDownloadDomain() {
        return US_STATIC_URL;
    }

    /**
     * Writes the shared static field whichever constant it is called on, so US.setDomain(d) also
     * changes PD's URLs. It must run before PD's URLs are read. The value is not checked, so null
     * makes the getters append the text null.
     */
    public void setDomain(String domain) {
        pdDomain = domain;
    }
}
