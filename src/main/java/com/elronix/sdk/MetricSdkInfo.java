package com.elronix.sdk;

public final class MetricSdkInfo {
    /**
     * SDK release string, separate from MetricConfig.version, which holds the host app's version.
     */
    public static final String VERSION = "1.1.1";

    private MetricSdkInfo() {}
}
