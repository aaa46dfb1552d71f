/*
 * Writes test vectors instead of starting the server when main gets --selftest and an output path.
 * For each key entry in each PKCS#12 store listed in DORTAREN_SELFTEST_P12, it signs one fixed
 * UTF-8 message through Signing.sign with SHA256 and with SHA512, producing one output line per
 * signature.
 */
package bg.dortaren.signer;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;

/**
 * Подписва фиксирани тестови данни с всеки ключ от PKCS#12 файловете в
 * DORTAREN_SELFTEST_P12 ("файл:парола", разделени с ;), с SHA256 и SHA512.
 * Изходни редове: certB64 ' ' dataB64 ' ' sigB64 ' ' hash ' ' pubkeyB64.
 */
final class SelfTest {

    static void run(String outputFile) throws Exception {
        // The same bytes are signed for every key, so every line carries identical data.
        byte[] data = "Dortaren · вход с КЕП · login.signer.example · selftest · 2026-11-18T12:00:00Z"
                .getBytes(StandardCharsets.UTF_8);
        List<String> lines = new ArrayList<>();
        // DORTAREN_SELFTEST_P12 must be set. Entries are separated by semicolons.
        String[] stores = System.getenv("DORTAREN_SELFTEST_P12").split(";");
        for (String store : stores) {
            // The limit of 2 keeps any later colon in the password; a.p12:pa:ss gives file a.p12
            // and password pa:ss.
            String[] fileAndPassword = store.split(":", 2);
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream stream = new FileInputStream(fileAndPassword[0])) {
                // The store password is also used as the key password in getKey below.
                keyStore.load(stream, fileAndPassword[1].toCharArray());
            }
            Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Certificate-only entries carry no private key and are skipped.
                if (!keyStore.isKeyEntry(alias)) {
                    continue;
                }
                PrivateKey key = (PrivateKey) keyStore.getKey(alias, fileAndPassword[1].toCharArray());
                byte[] cert = keyStore.getCertificate(alias).getEncoded();
                // Two lines per key entry, SHA256 first; single spaces separate the fields, since
                // base64 contains none.
                for (String hash : new String[]{"SHA256", "SHA512"}) {
                    lines.add(String.join(" ", Base64.getEncoder().encodeToString(cert),
                            Base64.getEncoder().encodeToString(data),
                            Base64.getEncoder().encodeToString(Signing.sign(key, data, hash)), hash,
                            Base64.getEncoder().encodeToString(
                                    keyStore.getCertificate(alias).getPublicKey().getEncoded())));
                }
            }
        }
        // Files.write with default options creates or truncates the file and ends each line with
        // the platform line separator.
        Files.write(Path.of(outputFile), lines);
    }
}
