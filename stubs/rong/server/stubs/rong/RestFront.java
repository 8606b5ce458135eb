// Replacement for RongCloud's server API (https://api.cn.ronghub.com), which can't be had here: the REST
// front of the in-process IM server (ImServer), over HTTPS on 127.0.0.2:443, where stubs/hosts points the
// host name, with the certificate of OAuthServer (the build makes one for both host names). It
// checks App-Key, Nonce, Timestamp and Signature (SHA-1 of app secret + nonce + timestamp, with the key and
// secret of the app's manifest) and answers 401 to a wrong one; it takes the form-encoded paths that IM
// posts to and changes the server's state accordingly.
package stubs.rong;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.weixin.OAuthServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RestFront {
    private static HttpServer server;
    private static String appKey;
    private static String appSecret;

    /** Starts the front with the app key and secret of the app's manifest. */
    public static void start(Context context) throws Exception {
        Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        start(meta.getString("RongYunAppKey"), meta.getString("RongYunAppSecret"));
    }

    /** Starts the front for the app with that key and secret. */
    public static synchronized void start(String key, String secret) throws Exception {
        appKey = key;
        appSecret = secret;
        if (server != null) {
            return;
        }
        server = OAuthServer.https("127.0.0.2");
        server.createContext("/", RestFront::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        String nonce = exchange.getRequestHeaders().getFirst("Nonce");
        String timestamp = exchange.getRequestHeaders().getFirst("Timestamp");
        String signature = exchange.getRequestHeaders().getFirst("Signature");
        if (!String.valueOf(appKey).equals(exchange.getRequestHeaders().getFirst("App-Key")) || nonce == null || timestamp == null
                || !sha1(appSecret + nonce + timestamp).equals(signature)) {
            status = 401;
            answer = "{\"code\":401,\"errorMessage\":\"signature error\"}";
        } else {
            try {
                answer = answer(exchange.getRequestURI().getPath(), form(exchange.getRequestBody()));
                status = answer == null ? 404 : 200;
                answer = answer == null ? "{\"code\":404}" : answer;
            } catch (ImServer.Refused refused) {
                status = 400;
                answer = "{\"code\":" + refused.code + "}";
            } catch (JSONException e) {
                status = 500;
                answer = "{\"code\":500}";
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Each form field to its values, in order. */
    private static Map<String, List<String>> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, List<String>> fields = new LinkedHashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String name = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                if (!fields.containsKey(name)) {
                    fields.put(name, new ArrayList<String>());
                }
                fields.get(name).add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static String one(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null ? null : values.get(0);
    }

    private static List<String> all(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null ? Collections.<String>emptyList() : values;
    }

    private static String ok() {
        return "{\"code\":200}";
    }

    private static String answer(String path, Map<String, List<String>> form) throws ImServer.Refused, JSONException {
        switch (path) {
            // Only the paths below are served, each reading just the fields named here; any other
            // path answers code 404, though the real server API has many more.
            case "/user/getToken.json": {
                String userId = one(form, "userId");
                return new JSONObject().put("code", 200).put("userId", userId)
                        .put("token", ImServer.issueToken(userId, one(form, "name"), one(form, "portraitUri"))).toString();
            }
            case "/message/system/publish.json":
                // Fields the real publish call also takes, such as pushContent and pushData, are
                // not read here.
                for (String to : all(form, "toUserId")) {
                    ImServer.send(one(form, "fromUserId"), "SYSTEM", to, one(form, "objectName"),
                            String.valueOf(one(form, "content")).getBytes(StandardCharsets.UTF_8));
                }
                return ok();
            case "/group/create.json":
            case "/group/join.json":
                ImServer.joinGroup(one(form, "groupId"), one(form, "groupName"), all(form, "userId"));
                return ok();
            case "/group/quit.json":
                ImServer.quitGroup(one(form, "groupId"), all(form, "userId"));
                return ok();
            // The real dismiss call also takes the userId of the member who dismisses the group;
            // it is not read here.
            case "/group/dismiss.json":
                ImServer.dismissGroup(one(form, "groupId"));
                return ok();
            case "/group/refresh.json":
                ImServer.renameGroup(one(form, "groupId"), one(form, "groupName"));
                return ok();
            case "/group/user/gag/add.json":
                ImServer.muteInGroup(one(form, "groupId"), all(form, "userId"), Long.parseLong(one(form, "minute")));
                return ok();
            case "/group/user/gag/rollback.json":
                ImServer.unmuteInGroup(one(form, "groupId"), all(form, "userId"));
                return ok();
            case "/group/user/gag/list.json": {
                JSONArray users = new JSONArray();
                for (Map.Entry<String, Long> muted : ImServer.mutedInGroup(one(form, "groupId")).entrySet()) {
                    users.put(new JSONObject().put("userId", muted.getKey()).put("time", String.valueOf(muted.getValue())));
                }
                return new JSONObject().put("code", 200).put("users", users).toString();
            }
            case "/chatroom/create.json":
                for (Map.Entry<String, List<String>> field : form.entrySet()) {
                    if (field.getKey().startsWith("chatroom[") && field.getKey().endsWith("]")) {
                        ImServer.createChatRoom(field.getKey().substring(9, field.getKey().length() - 1), field.getValue().get(0));
                    }
                }
                return ok();
            case "/chatroom/join.json":
                ImServer.joinChatRoom(one(form, "chatroomId"), all(form, "userId"));
                return ok();
            case "/chatroom/destroy.json":
                for (String id : all(form, "chatroomId")) {
                    ImServer.destroyChatRoom(id);
                }
                return ok();
            case "/chatroom/query.json": {
                JSONArray rooms = new JSONArray();
                for (String[] room : ImServer.chatRooms(all(form, "chatroomId"))) {
                    rooms.put(new JSONObject().put("chrmId", room[0]).put("name", room[1]).put("time", room[2]));
                }
                return new JSONObject().put("code", 200).put("chatRooms", rooms).toString();
            }
            // The real query also takes count and order; both are ignored here, and every member
            // is listed.
            case "/chatroom/user/query.json": {
                JSONArray users = new JSONArray();
                Map<String, Long> members = ImServer.chatRoomMembers(one(form, "chatroomId"));
                for (Map.Entry<String, Long> member : members.entrySet()) {
                    users.put(new JSONObject().put("id", member.getKey()).put("time", String.valueOf(member.getValue())));
                }
                return new JSONObject().put("code", 200).put("total", members.size()).put("users", users).toString();
            }
            default:
                return null;
        }
    }
}
