package com.ixnotec.nina.mobile;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * How the controller reaches the dialog engine. DIRECT sends every request to one URL.
 * MULTI_COLO first asks the lookup URL which site (colo) serves this device; the colo it names
 * ({"colo": name}) is a key of the agent map, whose value is the URL requests then go to.
 */
public class DialogEngineConfiguration {

    public static enum ConnectionMode {
        DIRECT, MULTI_COLO
    }

    private final ConnectionMode connectionMode;
    private final String url;
    private final String multiColoLookupUrl;
    private final Map<String, String> multiColoAgentMap;

    /**
     * A DIRECT configuration without a URL, which initialize refuses.
     */
    public DialogEngineConfiguration() {
        this(ConnectionMode.DIRECT, null, null, Collections.<String, String>emptyMap());
    }

    private DialogEngineConfiguration(ConnectionMode connectionMode, String url, String multiColoLookupUrl,
                                      Map<String, String> multiColoAgentMap) {
        this.connectionMode = connectionMode;
        this.url = url;
        this.multiColoLookupUrl = multiColoLookupUrl;
        this.multiColoAgentMap = multiColoAgentMap;
    }

    public static DialogEngineConfiguration createDirectConfiguration(String url) {
        return new DialogEngineConfiguration(ConnectionMode.DIRECT, url, null, Collections.<String, String>emptyMap());
    }

    public static DialogEngineConfiguration createMultiColoConfiguration(String lookupUrl, Map<String, String> agentMap) {
        return new DialogEngineConfiguration(ConnectionMode.MULTI_COLO, null, lookupUrl,
                Collections.unmodifiableMap(new HashMap<String, String>(agentMap)));
    }

    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    /** The dialog engine URL of a DIRECT configuration, else null. */
    public String getUrl() {
        return url;
    }

    public String getMultiColoLookupUrl() {
        return multiColoLookupUrl;
    }

    /** Colo name to dialog engine URL. */
    public Map<String, String> getMultiColoAgentMap() {
        return multiColoAgentMap;
    }
}
