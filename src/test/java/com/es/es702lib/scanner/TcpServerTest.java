/*
 * Starts a TcpServer twice. On port 80 the test expects a message to the listener and no running
 * server; on a free local port it expects a running server, and a client's bytes must arrive at
 * onFakeData unchanged. waitFor polls the listener lists before each check, and stopServer must
 * leave the server not alive.
 */
package com.es.es702lib.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.es.es702lib.listener.OnDebugCmdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class TcpServerTest {
    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 100 tries 20 ms apart, about two seconds; it returns quietly on timeout and leaves
        // the failure to the assertion that follows.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void clientBytesReachTheListenerAndLowPortsAreRefused() throws Exception {
        List<byte[]> fake = new CopyOnWriteArrayList<>();
        List<String> said = new CopyOnWriteArrayList<>();
        TcpServer server = new TcpServer();
        server.addListener(new OnDebugCmdListener() {
            public void onDeviceResponse(String text) { said.add(text); }

            public void onFakeData(byte[] data) { fake.add(data); }
        });
        server.setPort(80);
        server.startServer();
        waitFor(() -> !said.isEmpty());
        assertFalse(server.isAlive());

        int port;
        // Binding port 0 lets the OS choose a free port, which is closed again before the server
        // takes it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server.setPort(port);
        server.startServer();
        // More than one message, because the port 80 attempt already left one in said.
        waitFor(() -> said.size() > 1);
        assertTrue(server.isAlive());
        try (Socket client = new Socket("127.0.0.1", port)) {
            OutputStream out = client.getOutputStream();
            out.write(new byte[]{(byte) 0xaa, (byte) 0xaa, 5});
            out.flush();
            waitFor(() -> !fake.isEmpty());
        }
        assertArrayEquals(new byte[]{(byte) 0xaa, (byte) 0xaa, 5}, fake.get(0));
        server.stopServer();
        assertFalse(server.isAlive());
    }
}
