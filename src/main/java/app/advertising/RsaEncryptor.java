/*
 * Encrypts strings with a fixed RSA public key embedded as Base64 X.509 data, using
 * RSA/ECB/PKCS1Padding, and returns the result as Base64. The constructor parses the key and
 * creates the cipher once; if either step fails the fields stay null and encrypt returns null.
 */
package app.advertising;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

final class RsaEncryptor {
    private PublicKey publicKey;
    private Cipher cipher;

    RsaEncryptor() {
        try {
            byte[] keyBytes = Base64.decode("MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAJHz5rYyjP4OdTotQP4QUKHHk0YP+YM/axTmaG2FO+AS0WG9vtLijYptdMACMeIvPANrey0HmQBqYmsCCFY7HO8CAwEAAQ==", Base64.DEFAULT);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(keySpec);
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text is encoded with the platform default charset; PKCS#1 v1.5 padding limits plaintext to
     * the modulus length minus 11 bytes, so longer input makes doFinal throw and null is returned.
     * Base64.DEFAULT output includes line breaks.
     */
    final String encrypt(String text) {
        try {
            if(cipher != null && publicKey != null) {
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] encrypted = cipher.doFinal(text.getBytes());
                return Base64.encodeToString(encrypted, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
