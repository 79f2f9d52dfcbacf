package crypto.registry;

import com.google.crypto.tink.PrimitiveWrapper;

/** The served Tink's AEAD primitive wrapper. */
public final class AeadWrapper {
    public static final PrimitiveWrapper INSTANCE = (PrimitiveWrapper) TinkAead.field("AeadWrapper", "WRAPPER");

    private AeadWrapper() {
    }
}
