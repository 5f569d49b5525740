/*
 * Starts a fresh StubServer for each test class unless a server URL is given. It publishes the
 * server's URL through the studyspace.server system property, which the app's setting and
 * AppTestCase read.
 */
package com.melnetix.android.studyspace;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import stubserver.StubServer;

/**
 * Robolectric with the stand-in web API: unless -Dstudyspace.server names a running one, each test class gets a
 * fresh server, started in-process on a free port from the seed file, and the app's setting points at it before
 * any application is created.
 */
public class AppTestRunner extends RobolectricTestRunner {

    /**
     * Read once when the class loads, before this runner ever sets the property. It therefore
     * stays null for a run without -D, and every later test class still starts its own server.
     */
    private static final String GIVEN_SERVER = System.getProperty("studyspace.server");
    private static StubServer server;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        if (GIVEN_SERVER != null) {
            return;
        }
        try {
            if (server != null) {
                // A runner is built per test class, and the previous class's server is stopped
                // first, so only one server runs at a time.
                server.stop();
            }
            // Port 0 lets the system pick a free port.
            server = StubServer.start(0, "stubs/server/seed.json");
        } catch (IOException e) {
            throw new InitializationError(e);
        }
        // Set only after the server has started, so the property names a server that is already
        // listening.
        System.setProperty("studyspace.server", server.baseUrl());
    }
}
