/*
 * Checks that purchase data was signed with the private half of a given RSA public key.
 * verifyPurchase rejects empty inputs, parsePublicKey turns the Base64 X.509 key text into a
 * PublicKey, and verify checks the Base64 signature over the data with SHA1withRSA. Bad signature
 * input makes verify return false, while a malformed key spec surfaces as IOException.
 */
package it.mm.android.relaxnight.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {

    public static PublicKey parsePublicKey(String encodedPublicKey) throws IOException {
        try {
            // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding, or generatePublic
            // throws InvalidKeySpecException.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            throw new IOException(msg);
        }
    }

    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // Signature text that is not valid Base64 makes Base64.decode throw
            // IllegalArgumentException, which counts as a failed check.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }

        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // The data is hashed as bytes in the platform default charset, UTF-8 on Android, so it
            // must be the exact signed string.
            sig.update(signedData.getBytes());
            return sig.verify(signatureBytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            // A key unusable for verification or a malformed signature gives false; only a missing
            // algorithm is treated as unrecoverable.
            return false;
        } catch (SignatureException e) {
            return false;
        }
    }

    /**
     * Verifies that the signature from the server matches the computed signature on the data.
     * Returns true if the data is correctly signed.
     *
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return true if the data and signature match
     * @throws IOException in case of errors
     */
    public static boolean verifyPurchase(String publicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(publicKey) ||
                TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key = SignatureVerifier.parsePublicKey(publicKey);
        return SignatureVerifier.verify(key, signedData, signature);
    }
}
