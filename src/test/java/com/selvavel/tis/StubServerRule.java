package com.selvavel.tis;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubs.TisStubServer;

/** Starts the server stand-in of stubs/ in this JVM and points REST_BASE_URL at it. */
public class StubServerRule extends ExternalResource {
    public TisStubServer oServer;

    @Override
    protected void before() throws Throwable {
        oServer = TisStubServer.start(0);
        new DBParameters().updateParameter("REST_BASE_URL", "http://127.0.0.1:" + oServer.port() + "/",
                RuntimeEnvironment.getApplication(), "TIS.db", 1);
    }

    @Override
    protected void after() {
        oServer.stop();
    }
}
