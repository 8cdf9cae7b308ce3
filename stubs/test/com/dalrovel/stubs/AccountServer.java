/*
 * Stand-in for the account server (xl_api.php) and the event log server (xl_log.php): one small
 * https server on localhost:18443, the address that the xlogin_url and xllog_url strings name.
 * It keeps accounts and checks passwords for real, answers {"status":"1","data":{...}} or a
 * -1xxxx status, serves the fold notices and the redirect pages, and keeps each log it is sent.
 * Its key is the localhost key that the build makes (-Dtest.keystore).
 */
package com.dalrovel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AccountServer {
    public static final int PORT = 18443;

    public static final class Account {
        public final String id;
        public String name = "";
        public String password;
        public String token = "";
        public String social = "";
        public String pushToken = "";
        /** When set, login answers this status (-10901 or -10902) with the message and url. */
        public String blockStatus, blockMessage, blockUrl;

        Account(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    private static HttpsServer server;
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final List<JSONObject> logs = new ArrayList<>();
    private static final List<Map<String, String>> requests = new ArrayList<>();
    private static JSONObject notices = new JSONObject();
    private static int nextId = 100001;

    private AccountServer() {}

    /** Starts the server once for this JVM; later calls only clear its data. */
    public static synchronized void start() throws Exception {
        reset();
        if (server != null) return;
        char[] pass = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("test.keystore", "target/test.jks"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        } catch (java.net.BindException e) {
            // another Robolectric sandbox of this JVM (its own copy of this class) serves already
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/xl_api.php", AccountServer::api);
        server.createContext("/api/xl_log.php", AccountServer::log);
        server.start();
    }

    public static synchronized void reset() {
        accounts.clear();
        logs.clear();
        requests.clear();
        notices = new JSONObject();
    }

    public static synchronized Account account(String nameOrId) {
        Account a = accounts.get(nameOrId);
        if (a != null) return a;
        for (Account x : accounts.values()) if (x.name.equals(nameOrId)) return x;
        return null;
    }

    /** Adds an account with a name and password, as if registered earlier. */
    public static synchronized Account addAccount(String name, String password) {
        Account a = new Account(String.valueOf(nextId++), password);
        a.name = name;
        accounts.put(a.id, a);
        return a;
    }

    /** The notices the fold method serves for a group. */
    public static synchronized void setNotices(String group, JSONArray pages) throws JSONException {
        notices.put(group, pages);
    }

    public static synchronized List<JSONObject> logs() {
        return new ArrayList<>(logs);
    }

    /** The query of each xl_api.php request, in order. */
    public static synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void api(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body;
        String type = "application/json";
        synchronized (AccountServer.class) {
            requests.add(q);
            String method = q.getOrDefault("method", "");
            try {
                if (method.equals("mobile.redir")) {
                    type = "text/html";
                    body = "<html><head><title>" + q.get("target") + "</title></head><body><h1>" + q.get("target")
                            + "</h1><p>account " + q.get("aid") + ", world " + q.get("sid") + ", character " + q.get("cid")
                            + "</p></body></html>";
                } else if (method.equals("mobile.fold")) {
                    body = notices.toString();
                } else if (q.getOrDefault("appid", "").isEmpty()) {
                    body = status("-10001");
                } else {
                    body = answer(method.replace("mobile.", ""), q);
                }
            } catch (JSONException e) {
                body = "{\"status\":\"-10999\"}";
            }
        }
        reply(ex, type, body);
    }

    private static String answer(String method, Map<String, String> q) throws JSONException {
        String name = q.getOrDefault("mid", "");
        String pwd = q.getOrDefault("pwd", "");
        Account a;
        switch (method) {
            case "create_account":
                if (!valid(name) || !valid(pwd)) return status("-11002");
                if (account(name) != null) return status("-11001");
                a = addAccount(name, pwd);
                return data(a, 1);
            case "create_account_quickly":
                a = new Account(String.valueOf(nextId++), UUID.randomUUID().toString().substring(0, 12));
                accounts.put(a.id, a);
                return data(a, 1);
            case "create_account_mapping":
                a = accounts.get(q.getOrDefault("id", ""));
                if (a == null) return status("-11021");
                if (!a.name.isEmpty()) return status("-11022");
                if (!valid(name) || !valid(pwd)) return status("-11002");
                if (account(name) != null) return status("-11023");
                a.name = name;
                a.password = pwd;
                return data(a, 0);
            case "account_login":
                a = name.isEmpty() ? accounts.get(q.getOrDefault("id", "")) : account(name);
                if (a == null || (!name.isEmpty() && !name.equals(a.name))) return status("-11031");
                if (!a.password.equals(pwd)) return status("-11032");
                if (a.blockStatus != null) {
                    return new JSONObject().put("status", a.blockStatus).put("errmsg", a.blockMessage)
                            .put("errurl", a.blockUrl == null ? "" : a.blockUrl).toString();
                }
                return data(a, 0);
            case "social_login":
                String provider = q.getOrDefault("provider", "");
                String socialId = q.getOrDefault("fbid", "");
                if (provider.isEmpty() || socialId.isEmpty() || q.getOrDefault("accesstoken", "").isEmpty()) {
                    return status("-11061");
                }
                String key = provider + ":" + socialId;
                for (Account x : accounts.values()) {
                    if (x.social.equals(key)) return data(x, 0);
                }
                a = addAccount(provider + "_" + Integer.toHexString(key.hashCode()), UUID.randomUUID().toString().substring(0, 12));
                a.social = key;
                return data(a, 1);
            case "push_token":
                a = accounts.get(q.getOrDefault("aid", ""));
                if (a == null) return status("-11031");
                a.pushToken = q.getOrDefault("token", "");
                return status("1");
            default:
                return status("-10001");
        }
    }

    private static boolean valid(String s) {
        return s.length() >= 4 && s.length() <= 15 && s.chars().allMatch(c -> c > 0x20 && c < 0x7f);
    }

    private static String status(String status) throws JSONException {
        return new JSONObject().put("status", status).toString();
    }

    private static String data(Account a, int isFirst) throws JSONException {
        a.token = UUID.randomUUID().toString().replace("-", "");
        JSONObject d = new JSONObject().put("id", a.id).put("account_name", a.name).put("password", a.password)
                .put("token", a.token).put("age_list", "1").put("isfirst", isFirst);
        return new JSONObject().put("status", "1").put("data", d).toString();
    }

    private static void log(HttpExchange ex) throws IOException {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(in);
        String body;
        try {
            JSONObject event = new JSONObject(in.toString(StandardCharsets.UTF_8));
            synchronized (AccountServer.class) {
                logs.add(event);
            }
            body = "{\"status\":\"1\"}";
        } catch (JSONException e) {
            body = "{\"status\":\"-10001\"}";
        }
        reply(ex, "application/json", body);
    }

    private static void reply(HttpExchange ex, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
