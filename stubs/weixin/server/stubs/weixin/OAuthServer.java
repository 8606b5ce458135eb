// Stand-in for WeChat's OAuth server (https://api.weixin.qq.com), a sign-in service not rebuilt here: an
// HTTPS server on 127.0.0.1:443 (stubs/hosts maps the host name there) with the certificate that the build
// makes with keytool (system property weixin.keystore). The WeChat app, played by the tests, gets a code
// for a user from issueCode; /sns/oauth2/access_token trades a code it issued for an access token, a
// refresh token and the open id, /sns/oauth2/refresh_token gives a new access token for a refresh token it
// issued, /sns/userinfo the user of an access token it issued when "openid" is that user's open id;
// anything else gets an error JSON.
package stubs.weixin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OAuthServer {
    private static HttpsServer server;
    /** code, access token or refresh token to the user {openid, nickname} it stands for */
    private static final Map<String, String[]> codes = new HashMap<>();
    private static final Map<String, String[]> accessTokens = new HashMap<>();
    private static final Map<String, String[]> refreshTokens = new HashMap<>();

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = https("127.0.0.1");
        server.createContext("/", exchange -> {
            byte[] answer = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** An HTTPS server on that address, port 443, with the build's certificate (for both server host names). */
    public static HttpsServer https(String address) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("weixin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** What the WeChat app gets when its user allows the sign-in: a one-time code for that user. */
    public static synchronized String issueCode(String openId, String nickname) {
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[]{openId, nickname});
        return code;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static synchronized String answer(String path, Map<String, String> query) {
        try {
            if (path.equals("/sns/oauth2/access_token")) {
                // appid, secret and grant_type are never read, unlike on the real server. Because
                // the code is removed, it works only once.
                String[] user = codes.remove(String.valueOf(query.get("code")));
                return user == null ? error(40029, "invalid code") : tokens(user, UUID.randomUUID().toString());
            }
            if (path.equals("/sns/oauth2/refresh_token")) {
                String refresh = String.valueOf(query.get("refresh_token"));
                String[] user = refreshTokens.get(refresh);
                return user == null ? error(40030, "invalid refresh_token") : tokens(user, refresh);
            }
            if (path.equals("/sns/userinfo")) {
                String[] user = accessTokens.get(String.valueOf(query.get("access_token")));
                // An openid that is missing or belongs to another user gives 40003 when the token
                // is valid.
                if (user != null && !user[0].equals(query.get("openid"))) {
                    return error(40003, "invalid openid");
                }
                return user == null ? error(40001, "invalid credential, access_token is invalid")
                        : new JSONObject().put("openid", user[0]).put("nickname", user[1]).toString();
            }
            return error(-1, "unknown path " + path);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String tokens(String[] user, String refresh) throws JSONException {
        String access = UUID.randomUUID().toString();
        accessTokens.put(access, user);
        refreshTokens.put(refresh, user);
        // Tokens never expire here, even though expires_in says 7200 seconds as on the real
        // server.
        return new JSONObject().put("access_token", access).put("expires_in", 7200).put("refresh_token", refresh)
                .put("openid", user[0]).put("scope", "snsapi_userinfo").toString();
    }

    private static String error(int code, String message) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", message).toString();
    }
}
