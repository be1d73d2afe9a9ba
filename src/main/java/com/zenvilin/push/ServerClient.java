/*
 * Talks plain HTTP to the push terminal on the user's network. normalize turns a typed address
 * into the form that is saved and tested; test, pushText and pushImage each make one blocking
 * request, so callers run them off the UI thread. A 2xx answer is ok; a 4xx other than 408 and 429
 * is permanent, and any other status, a time-out or a refused connection is worth a retry.
 */
package com.zenvilin.push;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class ServerClient {

    /** The terminal's port, added when a typed address names none. */
    private static final int DEFAULT_PORT = 2197;
    private static final int TIMEOUT_MS = 10_000;

    /** The outcome of one request; message is a short reason a person can read. */
    public static final class Result {
        public final boolean ok;
        public final String message;
        public final boolean permanent;

        private Result(boolean ok, String message, boolean permanent) {
            this.ok = ok;
            this.message = message;
            this.permanent = permanent;
        }

        static Result ok(String message) {
            return new Result(true, message, false);
        }

        public static Result retry(String message) {
            return new Result(false, message, false);
        }

        static Result permanent(String message) {
            return new Result(false, message, true);
        }
    }

    private ServerClient() {
    }

    /**
     * Gives scheme://host:port with any path but no trailing slash, or "" when the text is no
     * usable http or https address.
     */
    public static String normalize(String text) {
        String value = text == null ? "" : text.trim();
        if (value.isEmpty()) {
            return "";
        }
        if (!value.contains("://")) {
            value = "http://" + value;
        }
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                return "";
            }
            if (uri.getHost() == null || uri.getHost().isEmpty()) {
                return "";
            }
            int port = uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort();
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            while (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            return scheme + "://" + uri.getHost() + ":" + port + path;
        } catch (Exception e) {
            return "";
        }
    }

    public static Result test(String server) {
        Result result = send(server + "/ping", null, null);
        return result.ok ? Result.ok("已连接 " + server) : result;
    }

    public static Result pushText(String server, String text, String id) {
        byte[] body;
        try {
            body = new JSONObject().put("id", id).put("text", text).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return Result.permanent("文本无法编码");
        }
        return send(server + "/push/text", "application/json; charset=utf-8",
                new ByteArrayInputStream(body));
    }

    public static Result pushImage(String server, File file, String mime, String id) {
        if (file == null || !file.isFile()) {
            return Result.permanent("图片文件已不存在");
        }
        try (InputStream in = new FileInputStream(file)) {
            return send(server + "/push/image?id=" + URLEncoder.encode(id, "UTF-8"), mime, in);
        } catch (Exception e) {
            return Result.retry("读取图片失败：" + e.getMessage());
        }
    }

    /** A GET when body is null, otherwise a POST of the body with the given Content-Type. */
    private static Result send(String url, String type, InputStream body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                try (OutputStream out = connection.getOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int got;
                    while ((got = body.read(buffer)) > 0) {
                        out.write(buffer, 0, got);
                    }
                }
            }
            int code = connection.getResponseCode();
            String reason = "HTTP " + code;
            if (code >= 200 && code < 300) {
                return Result.ok(reason);
            }
            if (code >= 400 && code < 500 && code != 408 && code != 429) {
                return Result.permanent("终端拒绝 · " + reason);
            }
            return Result.retry("终端出错 · " + reason);
        } catch (SocketTimeoutException e) {
            return Result.retry("连接超时");
        } catch (ConnectException e) {
            return Result.retry("连接被拒绝");
        } catch (Exception e) {
            return Result.retry(e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
