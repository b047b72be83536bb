/*
 * Stand-in for the app's HTTP backend (login.php, createshare.php, parseshare.php, group.php), which can't be had here.
 * A small HTTP server on 127.0.0.1 (a free port) in the same JVM. Requests come as NetManager sends them: a form field
 * "data" holding the params as JSON encrypted with NET version 2, and a field "sign" over the body before it; answers are
 * JSON encrypted the same way. It checks the Firebase Auth stand-in's id tokens, issues the IM server stand-in's tokens,
 * makes 8-character share codes that expire, and answers groups from the IM server's state.
 */
package standin.backend;

import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renrafen.lib.amber.AmberSecurity;
import com.renrafen.lib.security.NET;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.wildfirechat.model.GroupInfo;
import cn.wildfirechat.model.ModifyMyInfoEntry;
import cn.wildfirechat.model.ModifyMyInfoType;
import cn.wildfirechat.model.UserInfo;
import standin.im.ImServer;

public class BackendServer {

    /** NetConstant.StatusCode values */
    static final int SUCCESS = 0, DECRYPT_FAIL = 2, SIGN_FAIL = 3, PARAMS_ERROR = 4, TOKEN_OUT = 4002,
            TOKEN_FAIL = 4003, ID_TOKEN_NOT_SAME = 4005;
    /** how long a share code stays valid */
    public static final long SHARE_CODE_LIFETIME = 24L * 60 * 60 * 1000;
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final HttpServer server;
    private final ImServer imServer;
    private final int appId;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, String>> users = new HashMap<>();
    private final Map<String, String[]> shareCodes = new HashMap<>();

    /**
     * @param imServer the IM server whose tokens and groups it uses
     * @param appId    the NET app id the app encrypts with (NET.AppId)
     */
    public BackendServer(ImServer imServer, int appId) throws IOException {
        this.imServer = imServer;
        this.appId = appId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** the value for the net.server setting, e.g. http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        synchronized (this) {
            answer = answer(exchange.getRequestURI().getPath(), body);
        }
        byte[] bytes = AmberSecurity.encrypt(answer, NET.ENCRYPT_V2, appId).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, String body) {
        int at = body.lastIndexOf("&sign=");
        if (at < 0 || !AmberSecurity.sign(new String[]{body.substring(0, at)}, NET.SIGN_V2, appId)[0]
                .equals(URLDecoder.decode(body.substring(at + 6), StandardCharsets.UTF_8))) {
            return reply(SIGN_FAIL, null);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.substring(0, at).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String json = form.get("data") == null ? null : AmberSecurity.decrypt(form.get("data"), NET.DECRYPT_V2, appId);
        if (json == null) {
            return reply(DECRYPT_FAIL, null);
        }
        JsonObject params = gson.fromJson(json, JsonObject.class);
        String userId = text(params, "user_id");
        if (userId == null) {
            return reply(PARAMS_ERROR, null);
        }
        int tokenCode = checkToken(userId, text(params, "id_token"));
        if (tokenCode != SUCCESS) {
            return reply(tokenCode, null);
        }
        switch (path) {
            case "/login.php":
                return login(userId, params);
            case "/createshare.php":
                return createShare(userId, text(params, "group_id"));
            case "/parseshare.php":
                return parseShare(text(params, "sharecode"));
            case "/group.php":
                return reply(SUCCESS, imServer.getUserGroups(userId));
            default:
                return reply(PARAMS_ERROR, null);
        }
    }

    /** TOKEN_FAIL for a forged token, TOKEN_OUT for an expired one, ID_TOKEN_NOT_SAME for another user's */
    private int checkToken(String userId, String idToken) {
        if (idToken == null) {
            return TOKEN_FAIL;
        }
        String uid = FirebaseAuth.verifyIdToken(idToken);
        if (uid != null) {
            return uid.equals(userId) ? SUCCESS : ID_TOKEN_NOT_SAME;
        }
        try {
            String claim = new String(Base64.getUrlDecoder().decode(idToken.substring(0, idToken.indexOf(':'))),
                    StandardCharsets.UTF_8);
            long expiry = Long.parseLong(claim.substring(claim.lastIndexOf(':') + 1));
            return expiry < System.currentTimeMillis() ? TOKEN_OUT : TOKEN_FAIL;
        } catch (RuntimeException e) {
            return TOKEN_FAIL;
        }
    }

    private String login(String userId, JsonObject params) {
        boolean isNewUser = !users.containsKey(userId);
        Map<String, String> user = users.computeIfAbsent(userId, k -> new HashMap<>());
        for (String key : new String[]{"phone", "email", "photo_url", "first_name", "last_name", "public_key"}) {
            keep(user, key, text(params, key));
        }
        // a returning user keeps what the app's profile and account screens saved on the IM server
        UserInfo saved = imServer.getUserInfo(userId);
        if (saved != null) {
            JsonObject savedExtra = saved.extra == null ? new JsonObject() : gson.fromJson(saved.extra, JsonObject.class);
            keep(user, "first_name", text(savedExtra, "firstName"));
            keep(user, "last_name", text(savedExtra, "lastName"));
            keep(user, "email", saved.email);
            keep(user, "photo_url", saved.portrait);
        }
        String first = user.get("first_name");
        String last = user.get("last_name");
        String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
        String token = imServer.issueToken(userId, name, user.get("phone"));
        // the other members read the public key from the IM user's extra
        JsonObject extra = new JsonObject();
        extra.addProperty("publicKey", user.get("public_key"));
        extra.addProperty("firstName", first);
        extra.addProperty("lastName", last);
        try {
            imServer.modifyUserInfo(userId, List.of(new ModifyMyInfoEntry(ModifyMyInfoType.Modify_Extra, extra.toString())));
        } catch (ImServer.Refused e) {
            return reply(PARAMS_ERROR, null);
        }
        Map<String, Object> userInfo = new HashMap<>();
        userInfo.put("userId", userId);
        userInfo.put("name", name);
        userInfo.put("firstName", first);
        userInfo.put("lastName", last);
        userInfo.put("displayName", name);
        userInfo.put("mobile", user.get("phone"));
        userInfo.put("email", user.get("email"));
        userInfo.put("portrait", user.get("photo_url"));
        Map<String, Object> data = new HashMap<>();
        data.put("token", token);
        data.put("isNewUser", isNewUser);
        data.put("groupCount", imServer.getUserGroups(userId).size());
        data.put("userInfo", userInfo);
        return reply(SUCCESS, data);
    }

    private String createShare(String userId, String groupId) {
        GroupInfo group = groupId == null ? null : imServer.getGroupInfo(groupId);
        if (group == null || imServer.getGroupMember(groupId, userId) == null) {
            return reply(PARAMS_ERROR, null);
        }
        StringBuilder code = new StringBuilder();
        while (code.length() < 8) {
            code.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
        }
        long expiration = System.currentTimeMillis() + SHARE_CODE_LIFETIME;
        shareCodes.put(code.toString(), new String[]{groupId, String.valueOf(expiration)});
        Map<String, Object> data = new HashMap<>();
        data.put("shareCode", code.toString());
        data.put("expiration", expiration);
        return reply(SUCCESS, data);
    }

    private String parseShare(String shareCode) {
        String[] share = shareCode == null ? null : shareCodes.get(shareCode.toUpperCase());
        if (share == null || Long.parseLong(share[1]) < System.currentTimeMillis()) {
            return reply(PARAMS_ERROR, null);
        }
        return reply(SUCCESS, Map.of("groupId", share[0]));
    }

    /** makes a share code expire, as time would */
    public synchronized void expireShareCode(String shareCode) {
        shareCodes.get(shareCode)[1] = "0";
    }

    private String reply(int code, Object data) {
        Map<String, Object> resp = new HashMap<>();
        resp.put("code", code);
        resp.put("data", data);
        return gson.toJson(resp);
    }

    /** an empty value never replaces a stored one */
    private static void keep(Map<String, String> user, String key, String value) {
        if (value != null && !value.isEmpty()) {
            user.put(key, value);
        }
    }

    private static String text(JsonObject params, String key) {
        return params.has(key) && !params.get(key).isJsonNull() ? params.get(key).getAsString() : null;
    }
}
