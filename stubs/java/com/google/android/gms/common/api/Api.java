/*
 * Stand-in for Google Play services' Api: names one service a GoogleApiClient is built with
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;
    private final Connector connector;

    /** What a service does when a client built with it connects or disconnects. */
    public interface Connector {
        /** A ConnectionResult code: SUCCESS lets the client connect. */
        int connect(GoogleApiClient client);

        void disconnect(GoogleApiClient client);
    }

    public Api(String name) {
        this(name, null);
    }

    public Api(String name, Connector connector) {
        this.name = name;
        this.connector = connector;
    }

    int connect(GoogleApiClient client) {
        return connector == null ? com.google.android.gms.common.ConnectionResult.SUCCESS : connector.connect(client);
    }

    void disconnect(GoogleApiClient client) {
        if (connector != null) {
            connector.disconnect(client);
        }
    }

    public String getName() {
        return name;
    }
}
