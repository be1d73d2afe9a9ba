/*
 * Checks OutboxStore directly against its stored JSON and its image folder: parsing and ordering
 * on read, failure counting and reset, and the image size limit.
 */
package com.zenvilin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OutboxStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * This overwrites the raw outbox JSON in the app's preferences, and commit makes it visible to
     * the very next read.
     */
    private void store(String json) {
        app.getSharedPreferences("zenvilin_push", Context.MODE_PRIVATE).edit().putString("outbox", json).commit();
    }

    @Test
    public void readSortsByCreatedAndDropsUnusableEntries() {
        // Of the four entries, one lacks an id and one is a bare number, so only a and b survive.
        // Its created value of 1 puts a first, although it is stored last.
        store("[{\"id\":\"b\",\"created\":2},{\"text\":\"no id\"},7,{\"id\":\"a\",\"created\":1}]");
        List<OutboxStore.Item> items = OutboxStore.read(app);
        assertEquals(2, items.size());
        assertEquals("a", items.get(0).id);
        assertEquals("b", items.get(1).id);
        // Text that is not JSON reads as an empty outbox rather than throwing.
        store("not json");
        assertTrue(OutboxStore.read(app).isEmpty());
        // Whitespace-only text is not queued, and addText returns null.
        assertEquals(null, OutboxStore.addText(app, " \n ", ""));
    }

    @Test
    public void markFailureCountsAndBlocksOnlyWhenPermanentAndRetryOneResets() {
        String id = OutboxStore.addText(app, "text", "").id;
        OutboxStore.markFailure(app, id, "终端出错 · HTTP 503", false);
        OutboxStore.Item item = OutboxStore.read(app).get(0);
        assertEquals(1, item.attempts);
        assertFalse(item.blocked);
        OutboxStore.markFailure(app, id, "终端拒绝 · HTTP 404", true);
        item = OutboxStore.read(app).get(0);
        assertEquals(2, item.attempts);
        assertTrue(item.blocked);
        assertEquals("终端拒绝 · HTTP 404", item.lastError);
        OutboxStore.retryOne(app, id);
        item = OutboxStore.read(app).get(0);
        assertEquals(0, item.attempts);
        assertFalse(item.blocked);
        assertEquals("", item.lastError);
    }

    @Test
    public void imageOverTwentyMegabytesIsRefused() throws Exception {
        File big = new File(app.getCacheDir(), "big.jpg");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 20 × 1024 × 1024 + 1 = 20,971,521 bytes, one byte over 20 MB. setLength gives the
            // file that size without writing its contents.
            file.setLength(20 * 1024 * 1024 + 1);
        }
        try {
            OutboxStore.addImage(app, Uri.fromFile(big), "");
            fail();
        } catch (Exception e) {
            assertEquals("图片超过 20 MB", e.getMessage());
        }
        // The refusal leaves neither an item nor a copy in the outbox folder.
        assertTrue(OutboxStore.read(app).isEmpty());
        assertEquals(0, new File(app.getFilesDir(), "outbox").list().length);
    }
}
