/*
 * Keeps a persistent queue of outgoing text and image tasks, plus a default server endpoint, as
 * one JSON array string in the app's private SharedPreferences. Every change reads the whole list,
 * edits the copy and writes it all back with commit. Because the public mutators are static
 * synchronized, those read-modify-write cycles never interleave within the process. Shared images
 * are first copied into files/outbox under the task id, and remove and clear delete that copy.
 * read always returns tasks oldest first, and PushService relies on that order to send the oldest
 * unblocked task next.
 */
package com.zenvilin.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OutboxStore {

    private static final String PREFS = "zenvilin_push";
    private static final String KEY_ITEMS = "outbox";
    private static final String KEY_SERVER = "server";
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes; addImage stops copying once the running total passes
     * this.
     */
    private static final int MAX_IMAGE_BYTES = 20 * 1024 * 1024;

    /**
     * One queued task, which is an image when imagePath is non-empty and text otherwise. Instances
     * come from read as fresh copies, so edits persist only through the store's own methods.
     */
    public static final class Item {
        public String id = "";
        public String text = "";
        public String imagePath = "";
        public String mime = "";
        public String server = "";
        public String lastError = "";
        public long created = 0L;
        public long lastTryAt = 0L;
        public int attempts = 0;
        public boolean blocked = false;

        public boolean isImage() {
            return imagePath != null && !imagePath.isEmpty();
        }

        public String label() {
            if (isImage()) {
                return "评论图片";
            }
            // Newlines become spaces before trimming; a 100-character text shows its first 80
            // characters followed by an ellipsis.
            String oneLine = text == null ? "" : text.replace('\n', ' ').trim();
            return oneLine.length() > 80 ? oneLine.substring(0, 80) + "…" : oneLine;
        }

        /**
         * These keys must match the ones fromJson reads, or a field is lost on the next read.
         */
        JSONObject toJson() throws Exception {
            JSONObject object = new JSONObject();
            object.put("id", id);
            object.put("text", text);
            object.put("imagePath", imagePath);
            object.put("mime", mime);
            object.put("server", server);
            object.put("lastError", lastError);
            object.put("created", created);
            object.put("lastTryAt", lastTryAt);
            object.put("attempts", attempts);
            object.put("blocked", blocked);
            return object;
        }

        /**
         * Each missing key falls back to the field's default, so an entry stored without newer
         * fields still loads.
         */
        static Item fromJson(JSONObject object) {
            Item item = new Item();
            item.id = object.optString("id", "");
            item.text = object.optString("text", "");
            item.imagePath = object.optString("imagePath", "");
            item.mime = object.optString("mime", "");
            item.server = object.optString("server", "");
            item.lastError = object.optString("lastError", "");
            item.created = object.optLong("created", 0L);
            item.lastTryAt = object.optLong("lastTryAt", 0L);
            item.attempts = object.optInt("attempts", 0);
            item.blocked = object.optBoolean("blocked", false);
            return item;
        }
    }

    private OutboxStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String server(Context context) {
        return prefs(context).getString(KEY_SERVER, "");
    }

    public static void setServer(Context context, String value) {
        // commit writes synchronously; null is stored as the empty string, which PushService
        // treats as no endpoint set.
        prefs(context).edit().putString(KEY_SERVER, value == null ? "" : value).commit();
    }

    /**
     * If the stored string is not a JSON array, the constructor throws before anything is added,
     * and the result is an empty list. Entries without an id are dropped. Collections.sort is
     * stable, so tasks with equal created times keep their stored order.
     */
    public static synchronized List<Item> read(Context context) {
        String raw = prefs(context).getString(KEY_ITEMS, "[]");
        List<Item> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(raw);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    Item item = Item.fromJson(object);
                    if (item.id != null && !item.id.isEmpty()) {
                        list.add(item);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        Collections.sort(list, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                return Long.compare(a.created, b.created);
            }
        });
        return list;
    }

    /**
     * Has no lock of its own and is only called from synchronized methods; it replaces the whole
     * stored array.
     */
    private static void write(Context context, List<Item> list) {
        JSONArray array = new JSONArray();
        for (Item item : list) {
            try {
                array.put(item.toJson());
            } catch (Exception ignored) {
            }
        }
        prefs(context).edit().putString(KEY_ITEMS, array.toString()).commit();
    }

    /** Queue a text task. Returns null if the text is blank. */
    public static synchronized Item addText(Context context, String text, String server) {
        // Whitespace-only text returns null without reading or writing storage.
        String content = text == null ? "" : text.trim();
        if (content.isEmpty()) {
            return null;
        }
        List<Item> list = read(context);
        Item item = new Item();
        // 24 hex characters taken from a random UUID; the same id also names an image's copied
        // file.
        item.id = newId();
        item.text = content;
        // An empty server means the sender uses the default endpoint at send time.
        item.server = server == null ? "" : server;
        item.created = System.currentTimeMillis();
        list.add(item);
        write(context, list);
        return item;
    }

    /** Copy a shared image into the app's files and queue it. */
    public static synchronized Item addImage(Context context, Uri uri, String server)
            throws Exception {
        if (uri == null) {
            return null;
        }
        // The fallback type is used when the resolver throws, returns null or reports a non-image
        // type.
        String mime = "image/jpeg";
        try {
            String type = context.getContentResolver().getType(uri);
            if (type != null && type.startsWith("image/")) {
                mime = type;
            }
        } catch (Exception ignored) {
        }
        String id = newId();
        File dir = new File(context.getFilesDir(), "outbox");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new Exception("无法创建发件箱目录");
        }
        // The suffix is chosen by substring, so image/webp gives .webp, and any unrecognised image
        // type gives .jpg.
        String suffix = mime.contains("png") ? ".png" : mime.contains("gif") ? ".gif"
                : mime.contains("webp") ? ".webp" : ".jpg";
        File target = new File(dir, id + suffix);
        InputStream in = null;
        FileOutputStream out = null;
        long total = 0;
        boolean copied = false;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new Exception("无法读取分享的图片");
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int got;
            // The size check runs before each write, so the file never holds more than the limit.
            while ((got = in.read(buffer)) > 0) {
                total += got;
                if (total > MAX_IMAGE_BYTES) {
                    throw new Exception("图片超过 20 MB");
                }
                out.write(buffer, 0, got);
            }
            copied = true;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
            // A copy cut short by the size limit or a read or write error is deleted, as no task
            // refers to it.
            if (!copied) {
                target.delete();
            }
        }
        // A source that yields no bytes leaves no file behind and queues nothing.
        if (total <= 0) {
            target.delete();
            throw new Exception("分享的图片为空");
        }
        // The task is recorded only after the copy completes, so a queued image path always points
        // to a fully written file.
        List<Item> list = read(context);
        Item item = new Item();
        item.id = id;
        item.imagePath = target.getAbsolutePath();
        item.mime = mime;
        item.server = server == null ? "" : server;
        item.created = System.currentTimeMillis();
        list.add(item);
        write(context, list);
        return item;
    }

    /**
     * Each call counts one attempt and records its time and message; a permanent failure also sets
     * blocked, and the sender skips blocked tasks. An unknown id rewrites the list unchanged.
     */
    public static synchronized void markFailure(Context context, String id, String message,
            boolean permanent) {
        List<Item> list = read(context);
        for (Item item : list) {
            if (item.id.equals(id)) {
                item.attempts++;
                item.lastTryAt = System.currentTimeMillis();
                item.lastError = message == null ? "" : message;
                if (permanent) {
                    item.blocked = true;
                }
                break;
            }
        }
        write(context, list);
    }

    public static synchronized void remove(Context context, String id) {
        List<Item> list = read(context);
        // Walks backwards so removing by index doesn't skip the next entry; every entry with this
        // id is removed together with its image.
        for (int i = list.size() - 1; i >= 0; i--) {
            Item item = list.get(i);
            if (item.id.equals(id)) {
                deleteImage(item);
                list.remove(i);
            }
        }
        write(context, list);
    }

    /**
     * Images are deleted before the key is removed; afterwards read falls back to "[]" and returns
     * an empty list.
     */
    public static synchronized void clear(Context context) {
        for (Item item : read(context)) {
            deleteImage(item);
        }
        prefs(context).edit().remove(KEY_ITEMS).commit();
    }

    /** Re-enable every parked task so the sender attempts it again. */
    public static synchronized void retryAll(Context context) {
        List<Item> list = read(context);
        for (Item item : list) {
            item.blocked = false;
            item.lastError = "";
        }
        write(context, list);
    }

    /**
     * Besides unblocking the task, this resets its attempts count to zero.
     */
    public static synchronized void retryOne(Context context, String id) {
        List<Item> list = read(context);
        for (Item item : list) {
            if (item.id.equals(id)) {
                item.blocked = false;
                item.lastError = "";
                item.attempts = 0;
                break;
            }
        }
        write(context, list);
    }

    /** Set the given endpoint on every queued task. */
    public static synchronized void updateServerForAll(Context context, String server) {
        List<Item> list = read(context);
        for (Item item : list) {
            // A null server becomes empty, which makes every task use the default endpoint.
            item.server = server == null ? "" : server;
        }
        write(context, list);
    }

    private static void deleteImage(Item item) {
        if (item.imagePath != null && !item.imagePath.isEmpty()) {
            try {
                new File(item.imagePath).delete();
            } catch (Exception ignored) {
            }
        }
    }

    private static String newId() {
        // The 32 hex digits of the UUID lose their dashes and are cut to the first 24.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }
}
