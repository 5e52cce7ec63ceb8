/*
 * Holds port 8080 on the loopback address while product 262233 starts. The start must still
 * finish, with the HTTP server left null and the left GPIO output still set.
 */
package com.synonix.capanalyzer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.synonix.capanalyzer.data.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The record server failing to start (port 8080 taken) stops nothing else of the start.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerBusyTest {
    @Test
    public void startsWithoutTheRecordServer() throws Exception {
        // The socket stays open for the whole start and is closed after the checks by
        // try-with-resources.
        try (ServerSocket taken = new ServerSocket(8080, 1, InetAddress.getLoopbackAddress())) {
            Home.start("262233", "");
            assertNull(GlobalData.httpServer);
            assertNotNull(GlobalData.gpioOutArdLeft);
        }
    }
}
