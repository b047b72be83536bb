package com.renrafen.lib.net;

import android.content.Context;

import com.renrafen.lib.security.NET;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs HTTP requests (HttpURLConnection) on a background thread and reports to a
 * {@link FastCallback} on that thread.
 * <p>
 * Wire layout (only POST exists):
 * <pre>
 * POST url         scheme, host and port replaced by the system property "net.server"
 *                  (e.g. http://127.0.0.1:8080) when it is set; otherwise the url as written
 * Content-Type: application/x-www-form-urlencoded; charset=UTF-8, plus the given headers
 * body             fields "name=value", both URL-encoded as UTF-8, joined with '&amp;':
 *   REQUEST_V2     data = NET.encrypt(J, 2), J = a JSON object of the non-null params in order
 *   otherwise      one field per non-null param, in order
 *   SIGN_V2        appended last: sign = NET.getSign(new String[]{B}, 2)[0], B = the body text
 *                  before it exactly as sent (so the body is B + "&amp;sign=" + ..., or only
 *                  "sign=..." when B is empty)
 * response         2xx: the body as UTF-8 text; with RESPONSE_V2, NET.decrypt(text, 2)
 * </pre>
 * NET is called with version 2 and the default app id ({@link NET#setDefaultId(int)}).
 * onFailed gets the HTTP status for a non-2xx answer, {@link #ERROR_IO} for an IO error and
 * {@link #ERROR_DECRYPT} for a body that does not decrypt. onComplete always comes last.
 */
public class NetManager {

    public static final int ERROR_IO = -1;
    public static final int ERROR_DECRYPT = -2;

    private static final String SERVER_PROPERTY = "net.server";
    /**
     * Milliseconds: 15 s to connect, 30 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private static final NetManager sInstance = new NetManager();

    /**
     * A cached pool gives every queued request a thread, so requests never wait for each other.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "NetManager");
        // Daemon threads do not keep the process alive while requests are pending.
        thread.setDaemon(true);
        return thread;
    });

    public interface FastCallback<T> {
        void onSuccess(Context context, T result);

        void onFailed(Context context, int errCode, String msg);

        void onComplete(Context context);
    }

    private NetManager() {
    }

    public static NetManager getInstance() {
        return sInstance;
    }

    /**
     * @param headers extra request headers, may be null
     * @param flags   {@link SecurityController} bits
     */
    public void fastRequestStringAsync(final Context context, final String url, final Method method,
                                       final Map<String, String> headers, final Params params,
                                       final int flags, final FastCallback<String> callback) {
        mExecutor.execute(() -> {
            try {
                request(context, url, method, headers, params, flags, callback);
            } finally {
                callback.onComplete(context);
            }
        });
    }

    private void request(Context context, String url, Method method, Map<String, String> headers,
                         Params params, int flags, FastCallback<String> callback) {
        HttpURLConnection connection = null;
        try {
            // The body is built before connecting, so an encryption error fails the request
            // without opening a connection.
            byte[] body = body(params, flags).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setDoOutput(true);
            // The length is known up front, so the body is streamed without chunking or buffering.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int code = connection.getResponseCode();
            // Any non-2xx status, 3xx included, goes to onFailed with that status.
            if (code < 200 || code > 299) {
                callback.onFailed(context, code, connection.getResponseMessage());
                return;
            }
            String text;
            try (InputStream in = connection.getInputStream()) {
                text = read(in);
            }
            if ((flags & SecurityController.RESPONSE_V2) != 0) {
                String plain = NET.decrypt(text, NET.DECRYPT_V2);
                // A null result is reported as ERROR_DECRYPT and never passed to onSuccess.
                if (plain == null) {
                    callback.onFailed(context, ERROR_DECRYPT, "response does not decrypt");
                    return;
                }
                text = plain;
            }
            callback.onSuccess(context, text);
        } catch (IOException | JSONException e) {
            callback.onFailed(context, ERROR_IO, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String body(Params params, int flags) throws IOException, JSONException {
        StringBuilder body = new StringBuilder();
        Map<String, String> values = params.values();
        if ((flags & SecurityController.REQUEST_V2) != 0) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // Null values are left out of the JSON, as they are from the plain body below.
                if (entry.getValue() != null) {
                    json.put(entry.getKey(), entry.getValue());
                }
            }
            append(body, "data", NET.encrypt(json.toString(), NET.ENCRYPT_V2));
        } else {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                if (entry.getValue() != null) {
                    append(body, entry.getKey(), entry.getValue());
                }
            }
        }
        if ((flags & SecurityController.SIGN_V2) != 0) {
            // The signature covers the body built so far, so the sign field must stay last and
            // nothing may be appended after it.
            String sign = NET.getSign(new String[]{body.toString()}, NET.SIGN_V2)[0];
            append(body, "sign", sign);
        }
        return body.toString();
    }

    private static void append(StringBuilder body, String name, String value) throws IOException {
        // The separator goes only between fields, so a body with one field has no '&'.
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static String serverUrl(String url) throws IOException {
        String server = System.getProperty(SERVER_PROPERTY);
        // No override: the url is used as written.
        if (server == null || server.isEmpty()) {
            return url;
        }
        URL target = new URL(server);
        // Only the path and query of url are kept. A server without a port gives -1, which means
        // the protocol's default port.
        return new URL(target.getProtocol(), target.getHost(), target.getPort(), new URL(url).getFile()).toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        // The whole body is buffered before decoding, so a multi-byte character split across reads
        // stays intact.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
