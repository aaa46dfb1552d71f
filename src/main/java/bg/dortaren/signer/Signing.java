/*
 * Signs data with a private key, building the JCA algorithm name from the hash and the key's
 * algorithm.
 */
package bg.dortaren.signer;

import java.security.PrivateKey;
import java.security.Signature;

/** Подпис (SHA256 или SHA512 с RSA или ECDSA) върху данните. */
final class Signing {

    static byte[] sign(PrivateKey key, byte[] data,
            String hashAlgorithm) throws Exception {
        // Any value other than SHA512 falls back to SHA256.
        String hash = hashAlgorithm.equals("SHA512") ? "SHA512" : "SHA256";
        // Keys whose algorithm starts with EC get ECDSA, all others RSA; SHA512 with an EC key
        // becomes SHA512withECDSA.
        String algorithm = hash + "with" + (key.getAlgorithm().startsWith("EC") ? "ECDSA" : "RSA");
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }
}
