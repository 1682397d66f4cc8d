/*
 * Stands in for the vendor's HTTP server: one listener on
 * 127.0.0.1:8081 for all five host names (stubs/hosts) answers the app's JSON posts by
 * action_cmd from in-memory accounts, sessions, profiles, avatars, bound bands and GPS uploads,
 * and serves the update XML, the APK it names and the stored avatars.
 * Robolectric loads this class once per sandbox: only the first copy in a JVM binds the port and
 * later copies find it serving, and the served versionCode is a system property, so every copy
 * shares one server.
 */
package com.lanratra.ibraceletplus.oracom.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StandInServer implements HttpHandler {
    public static final String APK_URL = "http://api.vendor.example:8081/oracom.apk";
    private static final String VERSION_CODE = "standin.versionCode";
    private static final List<String> NEED_TID = Arrays.asList("member_info", "user_add", "user_update",
            "user_headimg_upload", "change_password", "member_device_info", "gear_auth", "gear_unbind",
            "device_alias");
    private static StandInServer instance;

    private final Map<String, JSONObject> accounts = new HashMap<>();   // e-mail → pwd, activated
    private final Map<String, JSONObject> profiles = new HashMap<>();   // e-mail → userinfo
    private final Map<String, String> sessions = new HashMap<>();       // tid → e-mail
    private final Map<String, byte[]> avatars = new HashMap<>();        // uid → JPEG
    private final Map<String, JSONObject> devices = new LinkedHashMap<>(); // mac → device, owner
    private final List<JSONObject> gps = new ArrayList<>();

    public static synchronized StandInServer start() {
        if (instance == null) {
            StandInServer s = new StandInServer();
            synchronized (System.class) {
                try {
                    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8081), 0);
                    http.createContext("/", s);
                    http.start();
                } catch (IOException e) {
                    if (!(e instanceof BindException) || !serving()) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
            instance = s;
        }
        return instance;
    }

    // The port is taken: by the copy of this class that an earlier sandbox of this run started?
    private static boolean serving() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8081/update.xml").openConnection();
            return new String(c.getInputStream().readAllBytes(), "UTF-8").contains("com.lanratra.ibraceletplus.oracom");
        } catch (IOException e) {
            return false;
        }
    }

    /** Sets the versionCode /update.xml serves: by default 1, the installed one, so no update is offered. */
    public void setVersionCode(int versionCode) {
        System.setProperty(VERSION_CODE, String.valueOf(versionCode));
    }

    /** Adds an account through the register request the app sends; returns the reply's error_code. */
    public static String register(String email, String password) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
        JSONObject body = new JSONObject().put("username", URLEncoder.encode(email, "utf-8"))
                .put("pwd", String.format("%032x", new BigInteger(1, md5))).put("vid", "000004001001");
        String req = new JSONObject().put("action_cmd", "register").put("seq_id", "" + System.currentTimeMillis())
                .put("version", "1.0").put("body", body).toString();
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.vendor.example:8081/ronaldo-member").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(req.getBytes("ISO-8859-1"));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getString("error_code");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), type = "application/json";
        byte[] out = null;
        try {
            if (ex.getRequestMethod().equals("POST")) {
                out = answer(new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1")).getBytes("UTF-8");
            } else if (path.equals("/update.xml")) {
                type = "text/xml";
                out = updateXml().getBytes("UTF-8");
            } else if (path.equals(new URL(APK_URL).getPath())) {
                type = "application/vnd.android.package-archive";
                out = "stand-in apk".getBytes("UTF-8");
            } else if (path.startsWith("/headimg/") && path.endsWith(".jpg")) {
                type = "image/jpeg";
                out = avatars.get(path.substring(9, path.length() - 4));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
        if (out != null) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
        ex.close();
    }

    private String updateXml() {
        int v = Integer.getInteger(VERSION_CODE, 1);
        return "<updateInfo><appName>Fitness Band</appName><appDescription>Fitness band</appDescription>"
                + "<packageName>com.lanratra.ibraceletplus.oracom</packageName><versionCode>" + v
                + "</versionCode><versionName>1." + (v - 1) + "</versionName><forceUpdate>false</forceUpdate>"
                + "<autoUpdate>false</autoUpdate><apkUrl>" + APK_URL + "</apkUrl><updateTips><default>Version 1."
                + (v - 1) + "</default><en>Version 1." + (v - 1) + "</en></updateTips></updateInfo>";
    }

    private String answer(String text) throws Exception {
        JSONObject req = new JSONObject(text), out = new JSONObject();
        JSONObject in = req.optJSONObject("body") != null ? req.getJSONObject("body") : new JSONObject();
        String cmd = req.optString("action_cmd"), tid = in.optString("tid"), code = "200";
        String user = sessions.get(tid), email = URLDecoder.decode(in.optString("username"), "utf-8");
        JSONObject account = accounts.get(email), device = devices.get(in.optString("mac_id"));
        boolean own = device != null && device.getString("owner").equals(user);
        if (user == null && NEED_TID.contains(cmd)) {
            return reply(req, "41004", cmd.equals("gear_auth") ? out : out.put("auth_flag", 2));
        }
        switch (cmd) {
        case "register":
            if (email.isEmpty() || in.optString("pwd").isEmpty()) {
                code = "40001";
            } else if (account != null) {
                code = "41005";
            } else {
                accounts.put(email, new JSONObject().put("pwd", in.getString("pwd")).put("activated", true));
            }
            break;
        case "login":
            if (account == null) {
                code = "41001";
            } else if (!account.getString("pwd").equals(in.optString("pwd"))) {
                code = "41002";
            } else if (!account.getBoolean("activated")) {
                code = "41003";
                out.put("activate_flag", 0);
            } else {
                tid = UUID.randomUUID().toString();
                sessions.put(tid, email);
                out.put("tid", tid);
            }
            break;
        case "getback_password":
            code = account == null ? "41001" : "200";
            break;
        case "logout":
            sessions.remove(tid);
            break;
        case "gps_upload":
            gps.add(in);
            break;
        case "member_info": {
            JSONObject info = profiles.get(user);
            JSONArray list = new JSONArray();
            if (info != null) {
                info = new JSONObject(info.toString());
                if (avatars.containsKey(info.optString("uid"))) {
                    info.put("img_url", "http://api.band-service.example:8081/headimg/" + info.optString("uid") + ".jpg");
                }
                list.put(info);
            }
            out.put("userinfo", list);
            break;
        }
        case "user_add":
        case "user_update":
            profiles.put(user, new JSONObject(in, new String[] {"uid", "name", "gender", "height", "weight",
                    "stride", "birth"}));
            break;
        case "user_headimg_upload":
            avatars.put(in.optString("uid"), Base64.getMimeDecoder().decode(in.optString("img")));
            break;
        case "change_password":
            account = accounts.get(user);
            if (account.getString("pwd").equals(in.optString("old_password"))) {
                account.put("pwd", in.getString("new_password"));
            } else {
                code = "41002";
            }
            break;
        case "member_device_info": {
            JSONArray list = new JSONArray();
            for (JSONObject d : devices.values()) {
                if (d.getString("owner").equals(user)) {
                    list.put(new JSONObject(d, new String[] {"device_name", "mac_id", "alias", "timestamp"}));
                }
            }
            out.put("deviceinfo", list);
            break;
        }
        case "gear_auth":
            if (device == null) {
                devices.put(in.getString("mac_id"), new JSONObject().put("owner", user).put("mac_id", in.getString("mac_id"))
                        .put("device_name", URLDecoder.decode(in.optString("device_name"), "utf-8")).put("alias", "")
                        .put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
            } else if (!own) {
                code = "42003";
                out.put("bind_username", URLEncoder.encode(device.getString("owner"), "utf-8")).put("auth_flag", 3);
            }
            break;
        case "gear_unbind":
        case "device_alias":
            if (!own) {
                code = "42001";
            } else if (cmd.equals("gear_unbind")) {
                devices.remove(in.getString("mac_id"));
            } else {
                device.put("alias", in.optString("alias"));
            }
            break;
        default:
            code = "40001";
        }
        return reply(req, code, out);
    }

    private static String reply(JSONObject req, String code, JSONObject body) throws Exception {
        return new JSONObject().put("error_code", code).put("seq_id", req.opt("seq_id")).put("body", body).toString();
    }
}
