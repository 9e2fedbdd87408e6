package com.zenlafen.noserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The host starts the test app (src/test/resources/testapp) and serves it; an app that fails to load is served too.
 */
public class StartTest {

    @Test
    public void heartbeatAnswersOK() throws Exception {
        HostHarness.Response response = HostHarness.get("/ff/heartbeat");
        assertEquals(200, response.code);
        assertEquals("OK", response.text());
    }

    @Test
    public void appThatFailsToLoadAnswersWithTheLoadError() throws Exception {
        // The SystemUserPassword value stops the app from loading; try-with-resources closes this
        // separate host afterwards.
        try (HostHarness.OwnHost own = new HostHarness.OwnHost("badapp", "SET SystemUserPassword short\n")) {
            HostHarness.Response response = own.request("GET", "/ff/heartbeat", null);
            assertEquals(500, response.code);
            // The load error text, naming the offending setting, is served in place of a
            // heartbeat.
            assertTrue(response.text(), response.text().contains("The application has not initialized correctly") && response.text().contains("SystemUserPassword"));
        }
    }
}
