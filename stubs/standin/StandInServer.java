// Stand-in for the config CDN, the game page's host and the SDK's server: one plain HTTP server
// (JDK com.sun.net.httpserver) on a free localhost port, started in-process by the tests and the
// start example. It serves net_cfg.json from a file ("{host}" in it becomes this server's address),
// a placeholder game page under /game/, and the SDK's endpoints under /api/ over in-memory users,
// orders and roles, answering {"result":true,"data":…} or {"result":false,"error":{"id":…,"message":…}}.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    public static final String AGREEMENT = "User agreement of the stand-in server.";
    public static final String GAME_PAGE = "<!DOCTYPE html><html><body><p>placeholder game</p></body></html>";

    private final HttpServer server;
    private final File netCfg;
    private final Random random = new Random();
    /** uid → user: username, password, email, cdkey, openId8 (Google), openId6 (Facebook), authToken */
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, String> emailCodes = new HashMap<>();
    private final Map<String, JSONObject> orders = new HashMap<>();
    /** each submitted role, as the JSON of its parameters */
    public final List<JSONObject> roles = Collections.synchronizedList(new ArrayList<JSONObject>());

    public StandInServer(File netCfg) throws IOException {
        this.netCfg = netCfg;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** the code last sent to this address, as the user would read it in the mail */
    public synchronized String emailCode(String email) {
        return emailCodes.get(email);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "application/json; charset=utf-8";
        String body;
        int status = 200;
        try {
            if (path.equals("/net_cfg.json")) {
                body = new String(Files.readAllBytes(netCfg.toPath()), StandardCharsets.UTF_8).replace("{host}", url(""));
            } else if (path.startsWith("/game/")) {
                type = path.endsWith(".js") ? "application/javascript" : "text/html; charset=utf-8";
                body = path.endsWith(".js") ? "console.log('" + path + "');" : GAME_PAGE;
            } else if (path.startsWith("/api/")) {
                body = answer(path.substring(5), form(exchange.getRequestBody())).toString();
            } else {
                status = 404;
                body = "not found";
            }
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private synchronized JSONObject answer(String service, Map<String, String> p) throws JSONException {
        JSONObject user;
        switch (service) {
            case "init":
                return ok(new JSONObject().put("gameConfig", new JSONObject().put("isSinglePlayerGame", false))
                        .put("agreement", AGREEMENT));
            case "getUserAgreement":
                return ok(new JSONObject().put("agreement", AGREEMENT));
            case "loginByToken":
                user = byField("authToken", p.get("authToken"));
                return user == null ? error(1, "token expired") : session(user);
            case "loginRandom":
                return session(newUser("guest" + (users.size() + 1)));
            case "register":
                if (byField("username", p.get("username")) != null) {
                    return error(2, "account exists");
                }
                return session(newUser(p.get("username")).put("password", p.get("password")));
            case "login":
                user = byField("username", p.get("username"));
                if (user == null || !user.optString("password").equals(p.get("password"))) {
                    return error(3, "wrong account or password");
                }
                return session(user);
            case "loginByThirdParty":
                user = byField("openId" + p.get("openType"), p.get("userOpenId"));
                if (user == null) {
                    user = newUser("open" + (users.size() + 1)).put("openId" + p.get("openType"), p.get("userOpenId"));
                }
                return session(user);
            case "bindThirdParty":
                user = loggedIn(p);
                if (user == null) {
                    return error(4, "not logged in");
                }
                JSONObject bound = byField("openId" + p.get("openType"), p.get("userOpenId"));
                if (bound != null && bound != user) {
                    return error(5, "bound to another account");
                }
                return session(user.put("openId" + p.get("openType"), p.get("userOpenId")));
            case "checkVisitor":
                return ok(new JSONObject().put("username", "visitor" + (users.size() + 1)));
            case "loginByCdkey":
                if (p.get("cdkey") == null || p.get("cdkey").isEmpty()) {
                    return error(6, "invalid cdkey");
                }
                user = byField("cdkey", p.get("cdkey"));
                return session(user != null ? user : newUser("cdkey" + (users.size() + 1)).put("cdkey", p.get("cdkey")));
            case "sendEmailCode":
                if (p.get("email") == null || !p.get("email").contains("@")) {
                    return error(7, "invalid email");
                }
                emailCodes.put(p.get("email"), String.valueOf(100000 + random.nextInt(900000)));
                return ok(new JSONObject().put("expires_in", "300"));
            case "bindEmail":
                user = users.get(p.get("uid"));
                if (user == null || !checkCode(p)) {
                    return error(8, "wrong email code");
                }
                return session(user.put("email", p.get("email")).put("password", p.get("password")));
            case "resetPassword":
                user = byField("email", p.get("email"));
                if (user == null || !checkCode(p)) {
                    return error(8, "wrong email code");
                }
                return session(user.put("password", p.get("newPassword")));
            case "createOrder":
                if (loggedIn(p) == null) {
                    return error(4, "not logged in");
                }
                String orderNum = "Q" + System.currentTimeMillis() + (orders.size() + 1);
                orders.put(orderNum, new JSONObject(p));
                return ok(new JSONObject().put("orderNum", orderNum));
            case "verifyGooglePlay":
                JSONObject order = orders.get(p.get("orderNum"));
                JSONObject purchase = new JSONObject(p.get("purchaseData"));
                if (order == null || !order.getString("goodsId").equals(purchase.optString("productId"))
                        || !p.get("orderNum").equals(purchase.optString("developerPayload"))) {
                    return error(9, "purchase not verified");
                }
                return ok(new JSONObject().put("message", "AsyRequestSuccess"));
            case "submitRole":
                roles.add(new JSONObject(p));
                return ok(new JSONObject());
            default:
                return error(404, "unknown service " + service);
        }
    }

    private JSONObject newUser(String username) throws JSONException {
        String uid = String.valueOf(10000 + users.size() + 1);
        JSONObject user = new JSONObject().put("uid", uid).put("username", username)
                .put("authToken", UUID.randomUUID().toString());
        users.put(uid, user);
        return user;
    }

    private JSONObject byField(String field, String value) {
        for (JSONObject user : users.values()) {
            if (value != null && value.equals(user.optString(field, null))) {
                return user;
            }
        }
        return null;
    }

    private JSONObject loggedIn(Map<String, String> p) {
        JSONObject user = users.get(p.get("uid"));
        return user != null && user.optString("authToken").equals(p.get("authToken")) ? user : null;
    }

    private boolean checkCode(Map<String, String> p) {
        String code = emailCodes.get(p.get("email"));
        return code != null && code.equals(p.get("code"));
    }

    private static JSONObject session(JSONObject user) throws JSONException {
        return ok(new JSONObject()
                .put("authToken", user.getString("authToken"))
                .put("userData", new JSONObject().put("uid", user.getString("uid")).put("username", user.getString("username")))
                .put("bindInfo", new JSONObject().put("google", user.has("openId8")).put("facebook", user.has("openId6"))));
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("result", true).put("data", data);
    }

    private static JSONObject error(int id, String message) throws JSONException {
        return new JSONObject().put("result", false)
                .put("error", new JSONObject().put("id", id).put("message", message));
    }
}
