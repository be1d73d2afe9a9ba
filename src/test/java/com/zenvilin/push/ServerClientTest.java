/*
 * Checks ServerClient on its own: how typed addresses are normalized, and how each kind of answer
 * from the loopback terminal, or no answer at all, maps to ok, retry or permanent.
 */
package com.zenvilin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerClientTest {

    @Test
    public void normalizeAcceptsRewritesAndRefuses() {
        assertEquals("http://192.168.1.50:2197", ServerClient.normalize(" 192.168.1.50 "));
        // A port that is given is kept, and the trailing slash is dropped.
        assertEquals("https://pc.lan:8080", ServerClient.normalize("https://pc.lan:8080/"));
        // The scheme is lowercased, 2197 is added, and both trailing slashes of the path are
        // removed.
        assertEquals("http://pc:2197/push", ServerClient.normalize("HTTP://pc/push//"));
        assertEquals("", ServerClient.normalize("ftp://pc"));
        assertEquals("", ServerClient.normalize("   "));
        // An address with no host after the scheme gives "".
        assertEquals("", ServerClient.normalize("http://"));
    }

    @Test
    public void answersMapToOkRetryAndPermanent() throws Exception {
        try (Harness terminal = new Harness()) {
            assertEquals("已连接 " + terminal.url(), ServerClient.test(terminal.url()).message);
            assertTrue(ServerClient.pushText(terminal.url(), "x", "a").ok);
            terminal.status = 404;
            ServerClient.Result refused = ServerClient.pushText(terminal.url(), "x", "a");
            assertFalse(refused.ok);
            assertTrue(refused.permanent);
            assertEquals("终端拒绝 · HTTP 404", refused.message);
            // 429, like 408, is left out of the permanent 4xx range, so it stays worth a retry.
            terminal.status = 429;
            assertFalse(ServerClient.pushText(terminal.url(), "x", "a").permanent);
            terminal.status = 503;
            ServerClient.Result failed = ServerClient.test(terminal.url());
            assertFalse(failed.ok || failed.permanent);
            assertEquals("终端出错 · HTTP 503", failed.message);
        }
        int port;
        // The port is freed again at once, so the push is refused at connect.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ServerClient.Result down = ServerClient.pushText("http://127.0.0.1:" + port, "x", "a");
        assertFalse(down.ok || down.permanent);
        assertEquals("连接被拒绝", down.message);
        // A missing file is reported as permanent before any connection is tried.
        ServerClient.Result missing = ServerClient.pushImage("http://127.0.0.1:" + port, new File("/gone.png"), "image/png", "a");
        assertTrue(missing.permanent);
    }
}
