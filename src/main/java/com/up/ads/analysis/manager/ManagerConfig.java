/*
 * Mutable holder of the settings AnalysisManager fills during initialisation and updates from its
 * setters; it does no checking itself.
 */
package com.up.ads.analysis.manager;

import java.util.Map;

public class ManagerConfig {
    public String  			channel;
    public String  			appKey;
    public int              deviceId;
    public String  			userId;
    public String  			customerId;
    public Map<String, String> extras;
    public long             lastCheckinTime;

    public Map<String, Object>  configMap;
    public boolean          disableAccessPrivacyInfo;
}
