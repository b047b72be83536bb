/*
 * Runs a local HTTP server that plays the server side of the signed, encrypted POST layout, then
 * sends requests through NetManager and records the callback order. setUp starts the server and
 * points the client at it through the "net.server" system property, which tearDown clears. The
 * request helper blocks until onComplete, so each test can compare the recorded events afterwards.
 */
package com.renrafen.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.group.organizer.net.NetConstant;
import com.renrafen.lib.amber.AmberSecurity;
import com.renrafen.lib.security.NET;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetManagerTest {

    /**
     * All three v2 flags are combined so the request is signed and encrypted and the answer is
     * decrypted.
     */
    private static final int ALL_V2 = SecurityController.SIGN_V2 | SecurityController.REQUEST_V2 | SecurityController.RESPONSE_V2;

    private HttpServer mServer;
    /**
     * Callbacks may come on another thread than the test, so a thread-safe list holds the events.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The server side below signs and decrypts with the LOCATOR id at version 2, so the client
        // must use the same id.
        NET.setDefaultId(NET.AppId.LOCATOR);
        // Port 0 lets the system pick a free port.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server side of the wire layout: verify the sign over the body before it, decrypt data.
        mServer.createContext("/login.php", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The sign is the last field, so the last "&sign=" splits it off; at + 6 skips those
            // six characters.
            int at = body.lastIndexOf("&sign=");
            // The sign covers the encoded "data=..." part exactly as sent, prefix included.
            String signed = body.substring(0, at);
            String sign = URLDecoder.decode(body.substring(at + 6), "UTF-8");
            String data = URLDecoder.decode(signed.substring("data=".length()), "UTF-8");
            String answer;
            try {
                JSONObject params = new JSONObject(AmberSecurity.decrypt(data, 2, NET.AppId.LOCATOR));
                // The answer echoes user_id and whether a "phone" key arrived at all.
                answer = sign.equals(AmberSecurity.sign(new String[]{signed}, 2, NET.AppId.LOCATOR)[0])
                        ? "{\"user\":\"" + params.getString("user_id") + "\",\"phone\":" + params.has("phone") + "}"
                        : "bad sign";
            } catch (Exception e) {
                // Errors are sent back encrypted as text so a failing test shows them.
                answer = e.toString();
            }
            byte[] out = AmberSecurity.encrypt(answer, 2, NET.AppId.LOCATOR).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        mServer.start();
        // The property carries this server's address and the port picked at start.
        System.setProperty("net.server", "http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    @After
    public void tearDown() {
        System.clearProperty("net.server");
        mServer.stop(0);
    }

    @Test
    public void encryptedSignedPostReachesServerAndAnswerIsDecrypted() throws Exception {
        request(NetConstant.LOGIN_URL, Params.create("user_id", "u1", "phone", null));
        // A null parameter is expected to be left out, so the server reports phone as false.
        assertEquals(List.of("success {\"user\":\"u1\",\"phone\":false}", "complete"), mEvents);
    }

    @Test
    public void non2xxAnswerFailsThenCompletes() throws Exception {
        // No context matches /missing.php, so the JDK server answers 404 and onFailed is expected
        // before onComplete.
        request("https://im.service.example/missing.php", Params.create("user_id", "u1"));
        assertEquals(List.of("failed 404", "complete"), mEvents);
    }

    /**
     * Sends a POST and waits up to ten seconds for onComplete.
     */
    private void request(String url, Params params) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        NetManager.getInstance().fastRequestStringAsync(RuntimeEnvironment.getApplication(), url, Method.POST, null,
                params, ALL_V2, new NetManager.FastCallback<String>() {
                    @Override
                    public void onSuccess(Context context, String result) {
                        mEvents.add("success " + result);
                    }

                    @Override
                    public void onFailed(Context context, int errCode, String msg) {
                        mEvents.add("failed " + errCode);
                    }

                    @Override
                    public void onComplete(Context context) {
                        mEvents.add("complete");
                        // Only onComplete releases the wait, so it is always the last event
                        // recorded before the asserts.
                        done.countDown();
                    }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }
}
