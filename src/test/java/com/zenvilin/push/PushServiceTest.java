/*
 * Runs PushService against a loopback Harness until it stops itself. It checks which items the
 * service sends, in what order, and what a refused push does to the stored item.
 */
package com.zenvilin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void sendsOldestUnblockedFirstAndStopsWhenOnlyBlockedAreLeft() throws Exception {
        try (Harness terminal = new Harness()) {
            String blocked = OutboxStore.addText(app, "blocked", terminal.url()).id;
            // The blocked item is the oldest yet is skipped. Only older and newer reach the
            // terminal, in creation order, and the blocked item stays queued.
            OutboxStore.markFailure(app, blocked, "终端拒绝 · HTTP 400", true);
            OutboxStore.addText(app, "older", terminal.url());
            OutboxStore.addText(app, "newer", terminal.url());
            Harness.runSender().destroy();
            assertEquals(2, terminal.received.size());
            assertTrue(terminal.received.get(0).endsWith("\"text\":\"older\"}"));
            assertTrue(terminal.received.get(1).endsWith("\"text\":\"newer\"}"));
            assertEquals(blocked, OutboxStore.read(app).get(0).id);
        }
    }

    @Test
    public void permanentFailureBlocksTheItemAndStops() throws Exception {
        try (Harness terminal = new Harness()) {
            // A 400 is a permanent refusal: one request is made, the item is blocked with attempts
            // 1 and the refusal as lastError, and the sender stops.
            terminal.status = 400;
            OutboxStore.addText(app, "text", terminal.url());
            Harness.runSender().destroy();
            List<OutboxStore.Item> items = OutboxStore.read(app);
            assertEquals(1, terminal.received.size());
            assertTrue(items.get(0).blocked);
            assertEquals(1, items.get(0).attempts);
            assertEquals("终端拒绝 · HTTP 400", items.get(0).lastError);
        }
    }
}
