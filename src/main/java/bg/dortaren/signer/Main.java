/*
 * Runs a loopback HTTP service that gives web pages from permitted origins a certificate chain and
 * signatures made with a chosen key. main binds the first free port in PORTS, then every request
 * goes through handle. handle checks the Host header against that port, checks the Origin, answers
 * CORS preflight, and dispatches GET /version, POST /getsigner and POST /sign. getSigner and sign
 * share the busy flag, so only one of them works with keys at a time, and both go through the Ui
 * before returning anything. Their failures come back as a JSON body with status failed, a
 * reasonCode and a reasonText.
 */
package bg.dortaren.signer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Dortaren КЕП: локален HTTP демон на първия свободен от портовете 53956–53959.
 * Приема заявки само на 127.0.0.1/localhost и само от разрешени Origin-и;
 * всяко подписване минава през потвърждение в потребителския UI.
 */
public final class Main {

    static final String PRODUCT = "Dortaren КЕП", VERSION = "1.0";
    /**
     * Tried in this order; the first that binds is stored in port, and handle's Host check depends
     * on that value.
     */
    static final int[] PORTS = {53956, 53957, 53958, 53959};
    static final Pattern ALLOWED =
            Pattern.compile("^https://([a-z0-9-]+\\.)*signer\\.example$");
    // допълнителен разрешен Origin, зададен от средата
    static final String DEV_ORIGIN = System.getenv("DORTAREN_SIGNER_DEV_ORIGIN");

    /**
     * Set once in main before the server starts, then only read by handle.
     */
    static int port;
    /**
     * Taken with compareAndSet in getSigner and sign and cleared in their finally blocks; a
     * request arriving meanwhile gets a 403 failure body at once instead of waiting.
     */
    static final AtomicBoolean busy = new AtomicBoolean(); // една карта — една операция
    /**
     * Both are created in main before the server starts and stay unset in --selftest mode.
     */
    static Keys keys;
    static Ui ui;

    /**
     * In selftest mode no keys, UI or server are created.
     */
    public static void main(String[] args) throws Exception {
        // --selftest <изходен файл>: подписва тестови данни с ключовете от DORTAREN_SELFTEST_P12
        if (args.length == 2 && args[0].equals("--selftest")) {
            SelfTest.run(args[1]);
            return;
        }
        keys = Keys.forThisSystem();
        // The console Ui is used for --headless and also whenever the JVM has no display.
        ui = Ui.create(args.length > 0 && args[0].equals("--headless"));

        HttpServer http = null;
        // Only BindException moves on to the next port; any other IOException from create
        // propagates out of main.
        for (int tryPort : PORTS) {
            try {
                // Binding to the loopback address keeps the server off other interfaces; 8 is the
                // listen backlog.
                http = HttpServer.create(
                        new InetSocketAddress(InetAddress.getLoopbackAddress(), tryPort), 8);
                port = tryPort;
                break;
            } catch (BindException busyPort) {
                // портът е зает — следващият
            }
        }
        if (http == null) {
            ui.error("Портовете 53956–53959 са заети — програмата не може да тръгне.");
            return;
        }
        http.createContext("/", Main::handle);
        // Four worker threads let requests run concurrently, which is why the key operations are
        // guarded by busy.
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        ui.status(PRODUCT + " работи (127.0.0.1:" + port + ")");
    }

    /**
     * A missing Origin is never allowed; DEV_ORIGIN, when set, must equal the origin exactly.
     */
    static boolean allowed(String origin) {
        return origin != null && (ALLOWED.matcher(origin).matches()
                || (DEV_ORIGIN != null && DEV_ORIGIN.equals(origin)));
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            // String.valueOf turns a missing Host header into the text null, which fails both
            // comparisons. Lowercasing lets LOCALHOST:53957 pass when port is 53957, while a Host
            // without the port is rejected.
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
            if (!host.equals("127.0.0.1:" + port) && !host.equals("localhost:" + port)) {
                Http.send(ex, 403, Json.obj("status", "failed",
                        "reasonCode", 403, "reasonText", "Forbidden host"), null, false);
                return;
            }
            String origin = ex.getRequestHeaders().getFirst("Origin");
            boolean ok = allowed(origin);
            // Preflight answers 204 with the origin handed to Http.send when allowed, and 403
            // without it otherwise; this is the only call that passes true as the last argument.
            if (ex.getRequestMethod().equals("OPTIONS")) {
                Http.send(ex, ok ? 204 : 403, null, ok ? origin : null, true);
                return;
            }
            if (!ok) {
                Http.send(ex, 403, Json.obj("status", "failed",
                        "reasonCode", 403, "reasonText", "Origin not allowed"), null, false);
                return;
            }
            String path = ex.getRequestURI().getPath();
            Object body;
            // A malformed request body becomes a 400 failure body here instead of an exception.
            try {
                if (ex.getRequestMethod().equals("GET") && path.equals("/version")) {
                    body = Json.obj("version", VERSION, "product", PRODUCT,
                            "httpMethods", "GET, POST", "contentTypes", "data",
                            "signatureTypes", "signature",
                            "selectorAvailable", true,
                            "hashAlgorithms", "SHA256, SHA512");
                } else if (ex.getRequestMethod().equals("POST") && path.equals("/getsigner")) {
                    body = getSigner(Json.parseObject(Http.body(ex)));
                } else if (ex.getRequestMethod().equals("POST") && path.equals("/sign")) {
                    body = sign(Json.parseObject(Http.body(ex)), origin);
                } else {
                    body = fail(400, "Непознат адрес.");
                }
            } catch (Json.ParseError e) {
                body = fail(400, "Лошо форматиран JSON.");
            }
            // Every routed reply, success or failure, is sent with HTTP 200, so the outcome is
            // read from the body's status and reasonCode.
            Http.send(ex, 200, body, origin, false);
        } finally {
            // Closing in finally ends the exchange even when a send or a route throws.
            ex.close();
        }
    }

    /**
     * Builds the common failure body; the code travels inside the JSON, not as the HTTP status.
     */
    static Map<String, Object> fail(int code, String text) {
        return Json.obj("status", "failed", "reasonCode", code, "reasonText", text);
    }

    /**
     * showValidCerts counts only when it is JSON true, and the AKI filter applies only when
     * selector is an object whose akis is an array; otherwise akis stays null and is passed to
     * keys.candidates as null.
     */
    @SuppressWarnings("unchecked")
    static Object getSigner(Map<String, Object> request) {
        boolean valid = Boolean.TRUE.equals(request.get("showValidCerts"));
        // незадължителен AKI филтър от selector
        Set<String> akis = null;
        if (request.get("selector") instanceof Map) {
            Map<String, Object> sel = (Map<String, Object>) request.get("selector");
            if (sel.get("akis") instanceof List) {
                akis = Set.copyOf((List<String>) sel.get("akis"));
            }
        }
        // Taken only after the request is read, so every return below passes through the finally
        // that clears it.
        if (!busy.compareAndSet(false, true)) {
            return fail(403, "Друга заявка се обработва.");
        }
        try {
            List<Keys.Entry> found;
            try {
                found = keys.candidates(valid, akis);
            } catch (Exception e) {
                return fail(401, "Картата не се чете: " + e.getMessage());
            }
            if (found.isEmpty()) {
                return fail(401, "Няма подходящо удостоверение — постави картата.");
            }
            // A null choice means the user cancelled or the dialog failed.
            Keys.Entry chosen = ui.choose(found);
            if (chosen == null) {
                return fail(401, "Не е избрано удостоверение.");
            }
            // Each certificate is sent as base64 of its DER encoding, in the order of
            // chosen.chain.
            List<String> chain = new ArrayList<>();
            for (X509Certificate certificate : chosen.chain) {
                try {
                    chain.add(Base64.getEncoder().encodeToString(certificate.getEncoded()));
                } catch (Exception e) {
                    return fail(500, "Удостоверението не се чете.");
                }
            }
            return Json.obj("status", "ok", "reasonCode", 200, "reasonText", "Успех",
                    "chain", chain);
        } finally {
            busy.set(false);
        }
    }

    @SuppressWarnings("unchecked")
    static Object sign(Map<String, Object> request, String origin) {
        // A missing or wrongly typed contents or signerCertificateB64 defaults to empty and leads
        // to the 400 below.
        List<String> contents = request.get("contents") instanceof List
                ? (List<String>) request.get("contents") : List.of();
        String certB64 = request.get("signerCertificateB64") instanceof String
                ? (String) request.get("signerCertificateB64") : "";
        // Upper-casing and removing hyphens turns sha-256 into SHA256. A missing key gives SHA256,
        // while an explicit JSON null becomes the text NULL and is rejected.
        String hash = String.valueOf(request.getOrDefault("hashAlgorithm", "SHA256"))
                .toUpperCase().replace("-", "");
        if (contents.isEmpty() || certB64.isEmpty()) {
            return fail(400, "Липсват задължителни параметри.");
        }
        if (!hash.equals("SHA256") && !hash.equals("SHA512")) {
            return fail(400, "Непознат хеш алгоритъм.");
        }
        // The first element of a non-empty confirmText array replaces this default prompt in the
        // confirmation dialog.
        String message = "Вход в Dortaren";
        Object confirmText = request.get("confirmText");
        if (confirmText instanceof List && !((List<?>) confirmText).isEmpty()) {
            message = String.valueOf(((List<?>) confirmText).get(0));
        }
        if (!busy.compareAndSet(false, true)) {
            return fail(403, "Друга заявка се обработва.");
        }
        try {
            Keys.Entry entry;
            try {
                // The two catches tell bad base64 (400) apart from card or key lookup errors
                // (401).
                entry = keys.byCertificate(Base64.getDecoder().decode(certB64));
            } catch (IllegalArgumentException e) {
                return fail(400, "Удостоверението не е base64.");
            } catch (Exception e) {
                return fail(401, "Картата не се чете: " + e.getMessage());
            }
            if (entry == null) {
                return fail(401, "Удостоверението не е намерено — постави картата.");
            }
            // The user sees the prompt together with the requesting origin and the certificate
            // before any key use.
            if (!ui.confirm(message, origin, entry)) {
                return fail(401, "Подписването е отказано.");
            }
            List<String> sigs = new ArrayList<>();
            // All items are signed with the one entry after a single confirmation, and the
            // signatures keep the order of contents. A bad base64 item ends the whole request in
            // the outer catch, so no partial list is returned.
            for (Object content : contents) {
                byte[] data = Base64.getDecoder().decode(String.valueOf(content));
                sigs.add(Base64.getEncoder().encodeToString(
                        Signing.sign(entry.key, data, hash)));
            }
            return Json.obj("status", "ok", "reasonCode", 200, "reasonText", "Успех",
                    "signatures", sigs, "signatureType", "signature");
        } catch (IllegalArgumentException e) {
            return fail(400, "Данните не са base64.");
        } catch (Exception e) {
            // Other failures, for example from Signing.sign, become 401 with the exception message
            // appended.
            return fail(401, "Подписването не мина (ПИН или картата): " + e.getMessage());
        } finally {
            busy.set(false);
        }
    }
}
