/*
 * Stand-in for the election web service at Global.URL, which can't be had here: an HTTP server on
 * 127.0.0.1 that takes the form posts absen, insert and tracking under /monpil/webservices/, keeps
 * each one it accepts, and answers {"code","msg"}: "1" when kept, "0" with the field at fault when
 * id_saksi is missing or empty, or an insert count isn't a whole number.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebService {

    public static final String PATH = "/monpil/webservices/";

    private final HttpServer server;
    private final Map<String, List<Map<String, String>>> posts = new LinkedHashMap<>();

    /** Port 0 takes a free one. */
    public WebService(int port) throws IOException {
        for (String name : new String[]{"absen", "insert", "tracking"}) {
            posts.put(name, Collections.synchronizedList(new ArrayList<Map<String, String>>()));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    /** What the app's Global.URL is set to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The accepted posts to one service, oldest first. */
    public List<Map<String, String>> posts(String name) {
        return posts.get(name);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        List<Map<String, String>> kept = posts.get(exchange.getRequestURI().getPath().substring(PATH.length()));
        if (kept == null || !exchange.getRequestMethod().equals("POST")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = parseForm(exchange.getRequestBody());
        String error = null;
        if (form.get("id_saksi") == null || form.get("id_saksi").isEmpty()) {
            error = "id_saksi harus diisi.";
        } else if (kept == posts.get("insert")) {
            for (String field : new String[]{"perolehan1", "perolehan2", "perolehan3"}) {
                if (form.get(field) == null || !form.get(field).matches("\\d+")) {
                    error = field + " harus berupa bilangan bulat.";
                    break;
                }
            }
        }
        String msg;
        if (error == null) {
            kept.add(form);
            msg = "Data diterima (" + kept.size() + ").";
        } else {
            msg = error;
        }
        byte[] body;
        try {
            body = new JSONObject().put("code", error == null ? "1" : "0").put("msg", msg).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return form;
    }
}
