package bg.dortaren.signer;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.security.auth.callback.PasswordCallback;

/** Ключовете на картата през PKCS#11 (SunPKCS11); ПИН-ът се иска от потребителя. */
final class Keys {

    /** The usual card middleware modules for Windows, macOS and Linux, first found wins. */
    static final String[] MODULES = {
            "C:\\Windows\\System32\\bit4ipki.dll",
            "C:\\Windows\\System32\\IDPrimePKCS11.dll",
            "C:\\Windows\\System32\\opensc-pkcs11.dll",
            "/Library/bit4id/pkcs11/libbit4ipki.dylib",
            "/Library/Frameworks/eToken.framework/Versions/A/libIDPrimePKCS11.dylib",
            "/Library/OpenSC/lib/opensc-pkcs11.so",
            "/usr/lib/bit4id/libbit4ipki.so",
            "/usr/lib/libIDPrimePKCS11.so",
            "/usr/lib/x86_64-linux-gnu/opensc-pkcs11.so",
    };

    /** Ключ на картата с удостоверението и веригата му. */
    static final class Entry {
        final X509Certificate cert;
        final List<X509Certificate> chain;
        final PrivateKey key;

        /** The certificate is the first of the chain. */
        Entry(List<X509Certificate> chain, PrivateKey key) {
            this.cert = chain.get(0);
            this.chain = chain;
            this.key = key;
        }
    }

    final String module;
    Provider card;

    Keys(String module) {
        this.module = module;
    }

    /** DORTAREN_SIGNER_PKCS11 when set; the module is not loaded until a request needs it. */
    static Keys forThisSystem() {
        String module = System.getenv("DORTAREN_SIGNER_PKCS11");
        for (int i = 0; module == null && i < MODULES.length; i++) {
            module = new File(MODULES[i]).isFile() ? MODULES[i] : null;
        }
        return new Keys(module);
    }

    /** validOnly keeps certificates valid now; a non-null akis keeps those issued under them. */
    List<Entry> candidates(boolean validOnly, Set<String> akis) throws Exception {
        List<Entry> found = new ArrayList<>();
        for (Entry entry : entries()) {
            if (validOnly) {
                try {
                    entry.cert.checkValidity();
                } catch (Exception e) {
                    continue;
                }
            }
            if (akis == null || akis.contains(aki(entry.cert))) {
                found.add(entry);
            }
        }
        return found;
    }

    /** The entry whose certificate has exactly these DER bytes, or null. */
    Entry byCertificate(byte[] der) throws Exception {
        for (Entry entry : entries()) {
            if (Arrays.equals(entry.cert.getEncoded(), der)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Every key entry on the card. Opening the card logs in once; the PIN comes from the UI, and a
     * cancelled or wrong PIN throws.
     */
    List<Entry> entries() throws Exception {
        if (module == null) {
            throw new Exception("няма PKCS#11 модул за карта");
        }
        if (card == null) {
            card = Security.getProvider("SunPKCS11").configure("--name=card\nlibrary=" + module);
            // registered, so that Signing finds the provider for the card's keys
            Security.addProvider(card);
        }
        KeyStore store = KeyStore.Builder.newInstance("PKCS11", card,
                new KeyStore.CallbackHandlerProtection(callbacks -> {
                    for (Object callback : callbacks) {
                        ((PasswordCallback) callback).setPassword(Main.ui.pin("ПИН на картата"));
                    }
                })).getKeyStore();
        List<Entry> entries = new ArrayList<>();
        for (String alias : Collections.list(store.aliases())) {
            if (!store.isKeyEntry(alias)) {
                continue;
            }
            List<X509Certificate> chain = new ArrayList<>();
            for (Certificate certificate : store.getCertificateChain(alias)) {
                chain.add((X509Certificate) certificate);
            }
            entries.add(new Entry(chain, (PrivateKey) store.getKey(alias, null)));
        }
        return entries;
    }

    /** The keyIdentifier of the Authority Key Identifier in Base64, or null. */
    static String aki(X509Certificate certificate) {
        byte[] der = certificate.getExtensionValue("2.5.29.35");
        // OCTET STRING, in it a SEQUENCE, in that [0] keyIdentifier
        for (int at = 0, level = 0; der != null && level < 3; level++) {
            int tag = der[at++] & 0xFF, length = der[at++] & 0xFF;
            if (length > 0x80) {
                int bytes = length - 0x80;
                for (length = 0; bytes-- > 0; ) {
                    length = length << 8 | der[at++] & 0xFF;
                }
            }
            if (level == 2) {
                return tag == 0x80 ? Base64.getEncoder().encodeToString(
                        Arrays.copyOfRange(der, at, at + length)) : null;
            }
        }
        return null;
    }
}
