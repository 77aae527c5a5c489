/*
 * Holds one StubServer for the whole test JVM. It is created lazily under a lock on the first get,
 * and its base URL is published in the taxophone.api.url system property.
 */
package ru.zenrenix.taxophone;

import java.io.IOException;

import stubserver.StubServer;

/** Starts the servers' stand-in (stubs/server) once on a free loopback port and points the app's API setting at it. */
public final class TestServer {

    private static StubServer server;

    private TestServer() {}

    public static synchronized StubServer get() {
        if (server == null) {
            // Port 0 lets the system choose a free port; getBaseUrl reports the one chosen.
            server = new StubServer(0);
            // prices are the same at whatever hour the tests run
            server.setNightMultiplier(1);
            try {
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only after start succeeds, so the property never names a server that failed to
            // start.
            System.setProperty("taxophone.api.url", server.getBaseUrl());
        }
        return server;
    }
}
