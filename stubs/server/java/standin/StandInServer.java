/* Stand-in for the taxi service's server, which can't be had here: a small working replacement that holds its
 * state in memory and answers the API calls the app makes (ru.zenrenix.taxophone.api.zenrenix.ZenreNixApi):
 * a form POST to /{method}, answered by {"code": int, "descr": text, "data": {...}}, code 0 for success.
 * On the same port it stands in for the 2GIS catalog's geocoder too (DoubleGis).
 * Run: java standin.StandInServer [port] (8080 by default); tests start it on a free port. */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInServer {
    /** One API method: the form fields in, the envelope out. */
    public interface Method {
        JsonObject answer(Map<String, String> form);
    }

    private final Map<String, Method> methods = new HashMap<>();
    private final HttpServer http;
    public final Accounts accounts = new Accounts();
    public final Navigation navigation = new Navigation();
    public final Dialogs dialogs = new Dialogs();
    public final Config config = new Config();
    public final Orders orders = new Orders();
    public final Fleet fleet = new Fleet();
    public final Clients clients = new Clients();
    public final Payments payments = new Payments();
    public final FinishPay finishPay = new FinishPay();
    public final Geo geo = new Geo();
    public final Messages messages = new Messages();
    public final News news = new News();
    public final Bundles bundles = new Bundles();
    public final Referrals referrals = new Referrals();
    public final DoubleGis doubleGis = new DoubleGis(this);

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.createContext(DoubleGis.PATH, doubleGis::handle);
        accounts.register(this);
        navigation.register(this);
        dialogs.register(this);
        config.register(this);
        orders.register(this);
        fleet.register(this);
        clients.register(this);
        payments.register(this);
        finishPay.register(this);
        geo.register(this);
        messages.register(this);
        news.register(this);
        bundles.register(this);
        referrals.register(this);
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public void on(String method, Method answer) {
        methods.put(method, answer);
    }

    /** What the method answers now, for a test that wraps it. */
    public Method answerOf(String method) {
        return methods.get(method);
    }

    public static JsonObject ok(JsonElement data) {
        JsonObject envelope = error(0, "OK");
        if (data != null) {
            envelope.add("data", data);
        }
        return envelope;
    }

    public static JsonObject error(int code, String descr) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("descr", descr);
        return envelope;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = parseForm(exchange.getRequestBody());
        Method answer = methods.get(method);
        JsonObject envelope;
        synchronized (this) {
            envelope = answer != null ? answer.answer(form) : error(404, "unknown method " + method);
        }
        byte[] body = envelope.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.put(name, value);
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in server at " + server.baseUrl());
    }
}
