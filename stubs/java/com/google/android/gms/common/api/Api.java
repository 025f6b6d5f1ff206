/*
 * Stand-in for Google Play services' Api: names one service a GoogleApiClient is built with
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.common.api;

public final class Api<O> {
    private final Connector connector;

    /** What a service does when a client built with it connects. */
    public interface Connector {
        /** A ConnectionResult code: SUCCESS lets the client connect. */
        int connect(GoogleApiClient client);
    }

    public Api() {
        this(null);
    }

    public Api(Connector connector) {
        this.connector = connector;
    }

    int connect(GoogleApiClient client) {
        return connector == null ? com.google.android.gms.common.ConnectionResult.SUCCESS : connector.connect(client);
    }
}
