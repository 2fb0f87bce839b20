/*
 * Stand-in for the screenshot server, which can't be had here. It takes ApiService's multipart
 * upload on 127.0.0.1, checks the integration token and the hash from the fields it received, as
 * the server does, and keeps the image it accepted.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScreenshotServer {
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final String token;
    private final HttpServer http;
    private int requests;
    private byte[] image;

    public ScreenshotServer(String token) throws IOException {
        this.token = token;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/screenshot/upload", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized int requests() {
        return requests;
    }

    /** The last image accepted, or null. */
    public synchronized byte[] image() {
        return image;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        requests++;
        Map<String, byte[]> parts = parts(exchange.getRequestHeaders().getFirst("Content-Type"),
                exchange.getRequestBody().readAllBytes());
        JsonObject reply = new JsonObject();
        JsonObject extraData = JsonParser.parseString(text(parts, "extra_data")).getAsJsonObject();
        if (!token.equals(extraData.get("integration_token").getAsString())) {
            reply.addProperty("message", "Unknown integration token");
            send(exchange, 403, reply);
            return;
        }
        String user = text(parts, "user_identifier");
        String signed = token + "-" + text(parts, "integration_type") + "-" + text(parts, "timestamp")
                + (user.isEmpty() ? "" : "-" + user.toLowerCase(Locale.ROOT));
        byte[] received = parts.getOrDefault("image", new byte[0]);
        boolean accepted = sha1(signed).equals(text(parts, "hash")) && received.length > 0;
        if (accepted) {
            image = received;
        }
        reply.addProperty("success", accepted);
        reply.addProperty("message", accepted ? "Screenshot received" : "Screenshot refused");
        send(exchange, 200, reply);
    }

    /** Splits a multipart/form-data body into its parts by name; JSON-encoded parts are decoded. */
    private static Map<String, byte[]> parts(String contentType, byte[] body) {
        String delimiter = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, byte[]> parts = new HashMap<>();
        // ISO-8859-1 maps each byte to one char, so the image's bytes come back unchanged.
        for (String section : ("\r\n" + new String(body, StandardCharsets.ISO_8859_1)).split(Pattern.quote(delimiter))) {
            int headersEnd = section.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = section.substring(0, headersEnd);
            Matcher name = PART_NAME.matcher(headers);
            if (!name.find()) {
                continue;
            }
            byte[] content = section.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (headers.toLowerCase(Locale.ROOT).contains("content-type: application/json")) {
                content = new Gson().fromJson(new String(content, StandardCharsets.UTF_8), String.class)
                        .getBytes(StandardCharsets.UTF_8);
            }
            parts.put(name.group(1), content);
        }
        return parts;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        return new String(parts.getOrDefault(name, new byte[0]), StandardCharsets.UTF_8);
    }

    private static String sha1(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, JsonObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
