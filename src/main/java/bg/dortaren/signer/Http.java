package bg.dortaren.signer;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Отговори на HTTP сървъра: JSON и CORS заглавки. */
final class Http {

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * A null origin sends no CORS header at all, so the browser refuses the answer. A null body
     * sends the status alone.
     */
    static void send(HttpExchange ex, int code, Object body, String origin, boolean preflight)
            throws IOException {
        Headers headers = ex.getResponseHeaders();
        if (origin != null) {
            headers.set("Access-Control-Allow-Origin", origin);
            if (preflight) {
                // what a page's fetch POST with a JSON body asks for
                headers.set("Access-Control-Allow-Methods", "GET, POST");
                headers.set("Access-Control-Allow-Headers", "Content-Type");
            }
        }
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        headers.set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
