/*
 * Picks a name from a fixed list by index and has TinkAead build that key manager reflectively;
 * index 2, for example, builds "AesGcmKeyManager", and an index past 7 throws.
 */
package crypto.registry;

import com.google.crypto.tink.internal.KeyTypeManager;

/** One AEAD key type, by its index in AeadConfig's order: the served Tink's key manager for it. */
public final class AeadKeyType {
    private static final String[] MANAGERS = {"AesCtrHmacAead", "AesEax", "AesGcm", "AesGcmSiv",
            "ChaCha20Poly1305", "KmsAead", "KmsEnvelopeAead", "XChaCha20Poly1305"};

    public final KeyTypeManager manager;

    public AeadKeyType(Class keyClass, PrimitiveFactory[] factories, int index) {
        this.manager = (KeyTypeManager) TinkAead.create(MANAGERS[index] + "KeyManager");
    }
}
