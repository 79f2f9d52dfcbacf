/*
 * Derives a 16-byte per-stanza key by hashing the channel key with the stanza id, then runs RC4
 * over the stanza bytes with that key. The key from deriveKey is what decrypt expects. Both
 * methods turn checked crypto exceptions into IllegalStateException.
 */
package crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The push channel's stanza cipher: RC4 under a key made from the channel key and the stanza id. */
public final class CipherUtils {
    private CipherUtils() {
    }

    /** The first 16 bytes of SHA-256(channelKey + ":" + id). */
    public static byte[] deriveKey(String channelKey, String id) {
        try {
            // The two strings are joined with ":" before hashing as UTF-8, so channel key "k" and
            // id "7" hash "k:7".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((channelKey + ":" + id).getBytes(StandardCharsets.UTF_8));
            // Keeps the first half of the 32-byte digest, giving a 128-bit key.
            return Arrays.copyOf(digest, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** RC4 is symmetric: the same call encrypts. */
    public static byte[] decrypt(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            // A fresh cipher per call restarts the keystream for every message.
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
