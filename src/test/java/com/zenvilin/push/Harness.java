/*
 * Runs a throwaway HTTP terminal on a loopback port and gives the Robolectric tests their shared
 * moves: waiting while the main looper runs, starting the sender service, and finding or pressing
 * views by their text. Tests point the app at url(), set status to pick the answer, and read
 * received to see what arrived.
 */
package com.zenvilin.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** A terminal on 127.0.0.1 that answers every request with one status, and the host's waiting. */
final class Harness implements AutoCloseable {
    /**
     * The server's handler thread writes this list while the test thread reads it, hence the
     * synchronized list. Each entry joins method, URI, Content-Type and the UTF-8 body with single
     * spaces, so a GET with no such header starts "GET /ping null".
     */
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * The handler reads this on every request, so a status set by a test between requests applies
     * to the next answer.
     */
    volatile int status = 200;
    private final HttpServer server;

    Harness() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(body, StandardCharsets.UTF_8));
            // A length of -1 sends the headers with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Runs the main looper, as Android would, until the condition holds; fails after 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // This is checked only after the condition has failed, so a condition that holds right
            // at the deadline still passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts PushService as the system would and waits until it stops itself. */
    static ServiceController<PushService> runSender() throws InterruptedException {
        ServiceController<PushService> sender = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        // This returns only once the service has called stopSelf, so callers can inspect the
        // outbox and the terminal straight after.
        waitFor(() -> shadowOf(sender.get()).isStoppedBySelf());
        return sender;
    }

    /** Every TextView (buttons included) below root, in screen order. */
    static List<TextView> texts(View root) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    /** The first TextView below root whose text starts with prefix, or null. */
    static TextView find(View root, String prefix) {
        for (TextView view : texts(root)) if (view.getText().toString().startsWith(prefix)) return view;
        return null;
    }

    static void click(View root, String label) {
        for (TextView view : texts(root)) {
            // Only a Button whose text equals the label counts. If the matching button is
            // disabled, the test fails instead of clicking it.
            if (view instanceof Button && view.getText().toString().equals(label)) {
                assertTrue(label + " is enabled", view.isEnabled());
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }
}
