/*
 * Runs the signer as a separate JVM against a card directory that a shell script prepares once,
 * and talks to it with raw HTTP over loopback port 53956. start points the PKCS#11 module at
 * SoftHSM through environment variables and supplies the PIN. It turns NAME=value arguments into
 * extra environment and passes the rest as program arguments. stop kills the process after each
 * test. request, post and assertFailed build and check exchanges, while certificates and verifies
 * read PEM files from the card directory to check results without the daemon. Every test starts
 * its own daemon on the same fixed port, so the previous one must be gone first.
 */
package bg.dortaren.signer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The daemon as a user runs it: its own process on the SoftHSM2 card, real HTTP on loopback. */
class DaemonTest {

    /**
     * Absolute, so SOFTHSM2_CONF, the .pem files and the .p12 paths resolve the same in the child
     * process whatever its working directory.
     */
    static final Path CARD = Path.of("target/card").toAbsolutePath();
    /**
     * The Host and Origin pair the daemon accepts in these tests;
     * theGateRefusesWrongHostsAndOrigins shows that a different port, scheme or domain suffix gets
     * 403.
     */
    static final String ORIGIN = "https://login.signer.example", HOST = "127.0.0.1:53956";
    static final Base64.Encoder B64 = Base64.getEncoder();

    Process daemon;

    @BeforeAll
    static void card() throws Exception {
        // A non-zero exit fails the whole class before any test runs; inheritIO puts the script's
        // output in the test log.
        assertEquals(0, new ProcessBuilder("bash", "stubs/card.sh", CARD.toString())
                .inheritIO().start().waitFor());
    }

    @AfterEach
    void stop() throws Exception {
        // Null when a test never started a daemon. Tests also call stop mid-way, so the field can
        // point at an already finished process when this runs again.
        if (daemon != null) {
            daemon.destroy();
            // Waiting makes sure the port is released before the next start tries to bind it.
            daemon.waitFor();
        }
    }

    /** Starts Main with the test card and these settings; returns the first line it prints. */
    String start(String... args) throws Exception {
        // Reuses this JVM and class path, so the child sees the compiled classes and Gson.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), "bg.dortaren.signer.Main"));
        // Merging stderr into stdout lets readLine see the first line on whichever stream Main
        // writes it.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        Map<String, String> env = builder.environment();
        env.put("SOFTHSM2_CONF", CARD + "/softhsm2.conf");
        env.put("DORTAREN_SIGNER_PKCS11", "/usr/lib/softhsm/libsofthsm2.so");
        // Defaults only: an argument such as DORTAREN_SIGNER_TEST_PIN=0000 is put later and
        // replaces the value.
        env.put("DORTAREN_SIGNER_TEST_PIN", "1234");
        for (String arg : args) {
            if (arg.contains("=")) {
                // Splits at the first '=', so "A=b=c" gives the key A and the value "b=c".
                env.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
            } else {
                command.add(arg);
            }
        }
        daemon = builder.start();
        // Blocks until the daemon prints a line. It returns null if the process exits without
        // printing anything.
        return new BufferedReader(new InputStreamReader(daemon.getInputStream(), UTF_8)).readLine();
    }

    /** One raw HTTP/1.1 exchange on port 53956, so that Host and Origin can be anything. */
    static String request(String method, String path, String host, String origin, String body)
            throws Exception {
        // A plain socket instead of an HTTP client, because clients set Host themselves and may
        // refuse or rewrite Origin.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 53956)) {
            byte[] data = body == null ? new byte[0] : body.getBytes(UTF_8);
            // A null host or origin leaves that header out, which is how the gate test sends
            // requests with no Host or Origin.
            String head = method + " " + path + " HTTP/1.1\r\n"
                    + (host == null ? "" : "Host: " + host + "\r\n")
                    + (origin == null ? "" : "Origin: " + origin + "\r\n")
                    + "Content-Length: " + data.length + "\r\nConnection: close\r\n\r\n";
            socket.getOutputStream().write(head.getBytes(UTF_8));
            socket.getOutputStream().write(data);
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }

    static Map<String, Object> post(String path, String body) throws Exception {
        String answer = request("POST", path, HOST, ORIGIN, body);
        // Even refused operations come back as 200 here. The outcome is in the JSON status and
        // reasonCode, which assertFailed checks.
        assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
        // The body starts after the first blank line; adding 4 skips the CRLF CRLF. Anything other
        // than one JSON object fails with Json.ParseError.
        return Json.parseObject(answer.substring(answer.indexOf("\r\n\r\n") + 4));
    }

    static void assertFailed(int code, Map<String, Object> answer) {
        assertEquals("failed", answer.get("status"), answer.toString());
        // Json.parseObject returns numbers as Double, so the code is compared through intValue.
        assertEquals(code, ((Number) answer.get("reasonCode")).intValue(), answer.toString());
    }

    static X509Certificate[] certificates(String name) throws Exception {
        // generateCertificates reads every certificate in the file; callers mostly take index 0.
        try (FileInputStream stream = new FileInputStream(CARD.resolve(name + ".pem").toFile())) {
            return CertificateFactory.getInstance("X.509").generateCertificates(stream)
                    .toArray(new X509Certificate[0]);
        }
    }

    static boolean verifies(PublicKey key, String hash, byte[] data, byte[] signature)
            throws Exception {
        // Builds names such as SHA256withRSA or SHA512withECDSA. The hash must have no hyphen, so
        // callers strip "-" from "SHA-512".
        Signature verifier = Signature.getInstance(hash + "with"
                + (key.getAlgorithm().equals("EC") ? "ECDSA" : "RSA"));
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    @Test
    void startsOnTheFirstFreePortOrNotAtAll() throws Exception {
        // With the port free the daemon uses 53956. With 53956 held it moves to 53957. With 53956
        // to 53959 held it prints the refusal below.
        assertEquals("Dortaren КЕП работи (127.0.0.1:53956)", start("--headless"));
        stop();
        List<ServerSocket> taken = new ArrayList<>();
        try {
            taken.add(new ServerSocket(53956, 8, InetAddress.getLoopbackAddress()));
            assertEquals("Dortaren КЕП работи (127.0.0.1:53957)", start("--headless"));
            stop();
            for (int port : new int[]{53957, 53958, 53959}) {
                taken.add(new ServerSocket(port, 8, InetAddress.getLoopbackAddress()));
            }
            assertEquals("Портовете 53956–53959 са заети — програмата не може да тръгне.",
                    start("--headless"));
            // Failing to find a port still ends with exit code 0.
            assertEquals(0, daemon.waitFor());
        } finally {
            for (ServerSocket socket : taken) {
                socket.close();
            }
        }
    }

    @Test
    void versionEchoesTheOrigin() throws Exception {
        start("--headless");
        String answer = request("GET", "/version", HOST, ORIGIN, null);
        assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
        assertTrue(answer.toLowerCase().contains("access-control-allow-origin: " + ORIGIN), answer);
        // endsWith compares the exact body text, so a change in field order or spacing breaks it.
        assertTrue(answer.endsWith("{\"version\":\"1.0\",\"product\":\"Dortaren КЕП\","
                + "\"httpMethods\":\"GET, POST\",\"contentTypes\":\"data\","
                + "\"signatureTypes\":\"signature\",\"selectorAvailable\":true,"
                + "\"hashAlgorithms\":\"SHA256, SHA512\"}"), answer);
    }

    @Test
    void theGateRefusesWrongHostsAndOrigins() throws Exception {
        start("--headless", "DORTAREN_SIGNER_DEV_ORIGIN=http://localhost:8080");
        // A wrong name, the right address with another port, and no Host header at all must each
        // be refused.
        for (String host : new String[]{"evil.example:53956", "127.0.0.1:53957", null}) {
            String answer = request("GET", "/version", host, ORIGIN, null);
            assertTrue(answer.startsWith("HTTP/1.1 403") && answer.contains("Forbidden host"),
                    answer);
        }
        // Each origin differs from the allowed ones in one way: missing, another host, an added
        // port, the http scheme, a lookalike suffix, or the development origin on another port.
        // Refusals must carry no CORS headers.
        for (String origin : new String[]{null, "https://evil.example", ORIGIN + ":8443",
                "http://login.signer.example", "https://signer.example.evil", "http://localhost:8081"}) {
            String answer = request("GET", "/version", HOST, origin, null);
            assertTrue(answer.startsWith("HTTP/1.1 403") && answer.contains("Origin not allowed"),
                    answer);
            assertFalse(answer.toLowerCase().contains("access-control"), answer);
        }
        // The origin given in DORTAREN_SIGNER_DEV_ORIGIN is accepted, and here the Host is
        // localhost.
        assertTrue(request("GET", "/version", "localhost:53956", "http://localhost:8080", null)
                .startsWith("HTTP/1.1 200"));

        // The preflight goes to a POST route and expects 204 with exactly the allowances that
        // Http.send adds when preflight is set.
        String preflight = request("OPTIONS", "/sign", HOST, ORIGIN, null).toLowerCase();
        assertTrue(preflight.startsWith("http/1.1 204"), preflight);
        assertTrue(preflight.contains("access-control-allow-origin: " + ORIGIN)
                && preflight.contains("access-control-allow-methods: get, post")
                && preflight.contains("access-control-allow-headers: content-type"), preflight);
        preflight = request("OPTIONS", "/sign", HOST, "https://evil.example", null);
        assertTrue(preflight.startsWith("HTTP/1.1 403"), preflight);
        assertFalse(preflight.toLowerCase().contains("access-control"), preflight);
    }

    @Test
    void badJsonAndUnknownRoutesFail() throws Exception {
        start("--headless");
        // None of these is exactly one object: truncated, an array, empty, the null literal, two
        // objects, and an unquoted key that the strict reader rejects.
        for (String body : new String[]{"{\"contents\":", "[]", "", "null", "{} {}", "{a:1}"}) {
            Map<String, Object> answer = post("/sign", body);
            assertFailed(400, answer);
            assertEquals("Лошо форматиран JSON.", answer.get("reasonText"), body);
        }
        // An unknown route answers the JSON failure 400 inside an HTTP 200, like bad JSON.
        assertFailed(400, post("/nothing", "{}"));
    }

    @Test
    void selfTestSignsWithEveryKey() throws Exception {
        Path out = CARD.resolve("selftest.txt");
        // Pairs of file:password separated by ';', one for an RSA key and one for an EC key.
        start("--selftest", out.toString(), "DORTAREN_SELFTEST_P12="
                + CARD + "/RSA.p12:123456;" + CARD + "/EC.p12:123456");
        assertEquals(0, daemon.waitFor());
        List<String> lines = Files.readAllLines(out);
        // Two keys times two hashes. RSA lines come first, then EC, with SHA256 and SHA512 taking
        // turns. Fields 1 to 4 are data, signature, hash and public key, all in Base64 except the
        // hash.
        assertEquals(4, lines.size());
        for (int i = 0; i < 4; i++) {
            String[] f = lines.get(i).split(" ");
            Base64.Decoder b64 = Base64.getDecoder();
            assertEquals(i % 2 == 0 ? "SHA256" : "SHA512", f[3]);
            PublicKey key = KeyFactory.getInstance(i < 2 ? "RSA" : "EC")
                    .generatePublic(new X509EncodedKeySpec(b64.decode(f[4])));
            assertTrue(verifies(key, f[3], b64.decode(f[1]), b64.decode(f[2])), lines.get(i));
        }
    }

    @Test
    void getsignerReturnsTheCardsChainAndFilters() throws Exception {
        start("--headless");
        X509Certificate ca = certificates("ca")[0];
        byte[] ski = ca.getExtensionValue("2.5.29.14");
        // Takes the last 20 bytes of the DER-wrapped extension as the CA's key identifier, to
        // match the keyIdentifier that Keys.aki reads from the leaf certificates.
        String caKeyId = B64.encodeToString(Arrays.copyOfRange(ski, ski.length - 20, ski.length));
        Map<String, Object> answer = post("/getsigner",
                "{\"showValidCerts\":true,\"selector\":{\"akis\":[\"" + caKeyId + "\"]}}");
        assertEquals("ok", answer.get("status"), answer.toString());
        List<?> chain = (List<?>) answer.get("chain");
        // The leaf plus the CA. The leaf may be the RSA or the EC certificate, since both are
        // issued under the same CA.
        assertEquals(2, chain.size());
        assertTrue(List.of(B64.encodeToString(certificates("RSA")[0].getEncoded()),
                B64.encodeToString(certificates("EC")[0].getEncoded())).contains(chain.get(0)));
        assertEquals(B64.encodeToString(ca.getEncoded()), chain.get(1));

        // An AKI that matches no card certificate is answered with 401.
        assertFailed(401, post("/getsigner", "{\"selector\":{\"akis\":[\"AAAA\"]}}"));
    }

    @Test
    void signsWithTheCardsRsaAndEcKeys() throws Exception {
        start("--headless");
        byte[][] contents = {"първо".getBytes(UTF_8), "второ".getBytes(UTF_8)};
        for (String name : new String[]{"RSA", "EC"}) {
            X509Certificate cert = certificates(name)[0];
            // Both spellings are sent to the daemon, but verifies needs the hyphen-free form.
            for (String hash : new String[]{"SHA256", "SHA-512"}) {
                Map<String, Object> answer = post("/sign", "{\"contents\":[\""
                        + B64.encodeToString(contents[0]) + "\",\"" + B64.encodeToString(contents[1])
                        + "\"],\"signerCertificateB64\":\"" + B64.encodeToString(cert.getEncoded())
                        + "\",\"hashAlgorithm\":\"" + hash + "\"}");
                List<?> signatures = (List<?>) answer.get("signatures");
                assertEquals(2, signatures.size(), answer.toString());
                for (int i = 0; i < 2; i++) {
                    assertTrue(verifies(cert.getPublicKey(), hash.replace("-", ""), contents[i],
                            Base64.getDecoder().decode((String) signatures.get(i))), name + hash);
                }
            }
        }
    }

    @Test
    void signFailsOnEachErrorPath() throws Exception {
        String cert = B64.encodeToString(certificates("RSA")[0].getEncoded());
        String sign = "{\"contents\":[\"%s\"],\"signerCertificateB64\":\"%s\",\"hashAlgorithm\":\"%s\"}";
        start("--headless");
        // The CA certificate is not a key entry on the card, so no signer is found: 401. Bad
        // Base64 content and the unsupported SHA1 give 400.
        assertFailed(401, post("/sign", String.format(sign, "AA==",
                B64.encodeToString(certificates("ca")[0].getEncoded()), "SHA256")));
        assertFailed(400, post("/sign", String.format(sign, "не е base64", cert, "SHA256")));
        assertFailed(400, post("/sign", String.format(sign, "AA==", cert, "SHA1")));
        stop();
        // A new process is needed because the test PIN and confirmation settings are passed as
        // environment at start. A wrong PIN or a refused confirmation each give 401.
        start("--headless", "DORTAREN_SIGNER_TEST_PIN=0000");
        assertFailed(401, post("/sign", String.format(sign, "AA==", cert, "SHA256")));
        stop();
        start("--headless", "DORTAREN_SIGNER_TEST_CONFIRM=no");
        assertFailed(401, post("/sign", String.format(sign, "AA==", cert, "SHA256")));
    }
}
