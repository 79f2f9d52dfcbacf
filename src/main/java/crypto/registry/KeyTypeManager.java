package crypto.registry;

/** One AEAD key type, by its index in AeadConfig's order: the served Tink's key manager for it. */
public final class KeyTypeManager {
    private static final String[] MANAGERS = {"AesCtrHmacAead", "AesEax", "AesGcm", "AesGcmSiv",
            "ChaCha20Poly1305", "KmsAead", "KmsEnvelopeAead", "XChaCha20Poly1305"};

    public final com.google.crypto.tink.internal.KeyTypeManager manager;

    public KeyTypeManager(Class keyClass, PrimitiveFactory[] factories, int kind) {
        this.manager = (com.google.crypto.tink.internal.KeyTypeManager) TinkAead.create(MANAGERS[kind] + "KeyManager");
    }
}
