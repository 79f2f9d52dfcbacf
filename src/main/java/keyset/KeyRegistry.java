package keyset;

import com.google.crypto.tink.PrimitiveWrapper;
import com.google.crypto.tink.Registry;

import java.security.GeneralSecurityException;

import crypto.registry.KeyTypeManager;

/** The served Tink's registry, as the key registrar calls it. */
public final class KeyRegistry {
    private KeyRegistry() {
    }

    public static void registerPrimitiveWrapper(PrimitiveWrapper wrapper) throws GeneralSecurityException {
        Registry.registerPrimitiveWrapper(wrapper);
    }

    public static void registerKeyManager(KeyTypeManager keyType, boolean newKeyAllowed) throws GeneralSecurityException {
        Registry.registerKeyManager(keyType.manager, newKeyAllowed);
    }
}
