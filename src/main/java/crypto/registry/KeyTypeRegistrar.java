/*
 * Registers Tink's AEAD key types with Tink's process-wide registries as a side effect of loading
 * this class. The static initializer first builds eight one-entry factory maps, running the
 * duplicate-primitive check on each, and then calls registerAll. registerAll registers the AEAD
 * wrapper and MAC configuration, then key managers for AES-CTR-HMAC and AES-GCM, and stops there
 * when only FIPS algorithms are allowed. Otherwise it adds AES-EAX, AES-GCM-SIV when the provider
 * offers that cipher, ChaCha20-Poly1305, both KMS key types and XChaCha20-Poly1305, with
 * serializers and parsers for four of these six. Any GeneralSecurityException aborts the rest of
 * the sequence.
 */
package crypto.registry;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import com.google.crypto.tink.Aead;
import com.google.crypto.tink.Registry;
import com.google.crypto.tink.aead.AeadWrapper;
import com.google.crypto.tink.config.TinkFips;
import com.google.crypto.tink.internal.MutableSerializationRegistry;
import com.google.crypto.tink.mac.MacConfig;
import com.google.crypto.tink.proto.AesCtrHmacAeadKey;
import com.google.crypto.tink.proto.AesEaxKey;
import com.google.crypto.tink.proto.AesGcmKey;
import com.google.crypto.tink.proto.AesGcmSivKey;
import com.google.crypto.tink.proto.ChaCha20Poly1305Key;
import com.google.crypto.tink.proto.KmsAeadKey;
import com.google.crypto.tink.proto.KmsEnvelopeAeadKey;

public abstract class KeyTypeRegistrar {
    static {
        // Each factory list holds one entry, so the duplicate check below cannot fire here. It
        // rejects lists naming the same primitive class twice. The same eight factory lists
        // appear in registerAll.
        PrimitiveFactory[] factories = {new PrimitiveFactory(Aead.class)};
        // Keyed by primitive class; containsKey runs before put, so a repeated class throws rather
        // than silently replacing the earlier factory.
        HashMap hashMap = new HashMap();
        // The bound of 1 equals the array's single element; a factory added past index 0 would be
        // neither checked nor stored unless the bound grows with it.
        for (int i = 0; i < 1; i++) {
            PrimitiveFactory factory = factories[i];
            if (hashMap.containsKey(factory.primitiveClass)) {
                throw new IllegalArgumentException("KeyTypeManager constructed with duplicate factories for primitive " + factory.primitiveClass);
            }
            hashMap.put(factory.primitiveClass, factory);
        }
        Class primitiveClass = factories[0].primitiveClass;
        Collections.unmodifiableMap(hashMap);
        // Blocks two to eight repeat the first block unchanged. A duplicate in any of them throws
        // IllegalArgumentException, which leaves the static initializer as
        // ExceptionInInitializerError before registerAll runs.
        PrimitiveFactory[] factories2 = {new PrimitiveFactory(Aead.class)};
        HashMap hashMap2 = new HashMap();
        for (int i = 0; i < 1; i++) {
            PrimitiveFactory factory = factories2[i];
            if (hashMap2.containsKey(factory.primitiveClass)) {
                throw new IllegalArgumentException("KeyTypeManager constructed with duplicate factories for primitive " + factory.primitiveClass);
            }
            hashMap2.put(factory.primitiveClass, factory);
        }
        Class primitiveClass2 = factories2[0].primitiveClass;
        Collections.unmodifiableMap(hashMap2);
        PrimitiveFactory[] factories3 = {new PrimitiveFactory(Aead.class)};
        HashMap hashMap3 = new HashMap();
        for (int i = 0; i < 1; i++) {
            PrimitiveFactory factory = factories3[i];
            if (hashMap3.containsKey(factory.primitiveClass)) {
                throw new IllegalArgumentException("KeyTypeManager constructed with duplicate factories for primitive " + factory.primitiveClass);
            }
            hashMap3.put(factory.primitiveClass, factory);
        }
        Class primitiveClass3 = factories3[0].primitiveClass;
        Collections.unmodifiableMap(hashMap3);
        PrimitiveFactory[] factories4 = {new PrimitiveFactory(Aead.class)};
        HashMap hashMap4 = new HashMap();
        for (int i = 0; i < 1; i++) {
            PrimitiveFactory factory = factories4[i];
            if (hashMap4.containsKey(factory.primitiveClass)) {
                throw new IllegalArgumentException("KeyTypeManager constructed with duplicate factories for primitive " + factory.primitiveClass);
            }
            hashMap4.put(factory.primitiveClass, factory);
        }
        Class primitiveClass4 = factories4[0].primitiveClass;
        Collections.unmodifiableMap(hashMap4);
        PrimitiveFactory[] factories5 = {new PrimitiveFactory(Aead.class)};
        HashMap hashMap5 = new HashMap();
        for (int i = 0; i < 1; i++) {
            PrimitiveFactory factory = factories5[i];
            if (hashMap5.containsKey(factory.primitiveClass)) {
                throw new IllegalArgumentException("KeyTypeManager constructed with duplicate factories for primitive " + factory.primitiveClass);
            }
            hashMap5.put(factory.primitiveClass, factory);
        }
        Class primitiveClass5 = factories5[0].primitiveClass;
        Collections.unmodifiableMap(hashMap5);
        PrimitiveFactory[] factories6 = {new PrimitiveFactory(Aead.class)};
        HashMap hashMap6 = new HashMap();
        for (int i = 0; i < 1; i++) {
            PrimitiveFactory factory = factories6[i];
            if (hashMap6.containsKey(factory.primitiveClass)) {
                throw new IllegalArgumentException("KeyTypeManager constructed with duplicate factories for primitive " + factory.primitiveClass);
            }
            hashMap6.put(factory.primitiveClass, factory);
        }
        Class primitiveClass6 = factories6[0].primitiveClass;
        Collections.unmodifiableMap(hashMap6);
        PrimitiveFactory[] factories7 = {new PrimitiveFactory(Aead.class)};
        HashMap hashMap7 = new HashMap();
        for (int i = 0; i < 1; i++) {
            PrimitiveFactory factory = factories7[i];
            if (hashMap7.containsKey(factory.primitiveClass)) {
                throw new IllegalArgumentException("KeyTypeManager constructed with duplicate factories for primitive " + factory.primitiveClass);
            }
            hashMap7.put(factory.primitiveClass, factory);
        }
        Class primitiveClass7 = factories7[0].primitiveClass;
        Collections.unmodifiableMap(hashMap7);
        PrimitiveFactory[] factories8 = {new PrimitiveFactory(Aead.class)};
        HashMap hashMap8 = new HashMap();
        for (int i = 0; i < 1; i++) {
            PrimitiveFactory factory = factories8[i];
            if (hashMap8.containsKey(factory.primitiveClass)) {
                throw new IllegalArgumentException("KeyTypeManager constructed with duplicate factories for primitive " + factory.primitiveClass);
            }
            hashMap8.put(factory.primitiveClass, factory);
        }
        Class primitiveClass8 = factories8[0].primitiveClass;
        Collections.unmodifiableMap(hashMap8);
        // Registration starts only after all eight checks pass, since the static initializer
        // executes from top to bottom.
        try {
            registerAll();
        } catch (GeneralSecurityException e) {
            // A checked exception cannot leave a static initializer, so it is wrapped. Class
            // initialization then fails, and later uses of the class in the same class loader
            // throw NoClassDefFoundError instead of retrying.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Runs once from the static initializer and can also be called directly. The steps run in
     * sequence, so if one throws, the registrations before it stay in Tink's global state and
     * those after it are skipped.
     */
    public static void registerAll() throws GeneralSecurityException {
        // MAC support is registered ahead of the AES-CTR-HMAC manager, whose keys pair AES-CTR
        // with an HMAC.
        AeadWrapper.register();
        MacConfig.register();
        PrimitiveFactory[] factories = {new PrimitiveFactory(Aead.class)};
        // The true argument lets the registry create new keys of this type, not only use existing
        // ones; every key manager in this method is registered that way.
        Registry.registerKeyManager(new AeadKeyType(AesCtrHmacAeadKey.class, factories, 0).manager, true);
        PrimitiveFactory[] factories2 = {new PrimitiveFactory(Aead.class)};
        Registry.registerKeyManager(new AeadKeyType(AesGcmKey.class, factories2, 2).manager, true);
        // The global instance is shared by every caller of globalInstance, so the serializers and
        // parsers registered below apply process-wide.
        MutableSerializationRegistry serializationRegistry = MutableSerializationRegistry.globalInstance();
        // Each serialized key type registers four objects: a parameters serializer and parser, and
        // a key serializer and parser. This gives conversion in both directions for both
        // parameters and keys.
        serializationRegistry.registerParametersSerializer(AesCtrHmacAeadSerialization.parametersSerializer);
        serializationRegistry.registerParametersParser(AesCtrHmacAeadSerialization.parametersParser);
        serializationRegistry.registerKeySerializer(AesCtrHmacAeadSerialization.keySerializer);
        serializationRegistry.registerKeyParser(AesCtrHmacAeadSerialization.keyParser);
        // In restricted mode only the two key managers above and the AES-CTR-HMAC serialization
        // exist; everything below is skipped.
        if (TinkFips.useOnlyFips()) {
            return;
        }
        PrimitiveFactory[] factories3 = {new PrimitiveFactory(Aead.class)};
        Registry.registerKeyManager(new AeadKeyType(AesEaxKey.class, factories3, 1).manager, true);
        serializationRegistry.registerParametersSerializer(AesEaxSerialization.parametersSerializer);
        serializationRegistry.registerParametersParser(AesEaxSerialization.parametersParser);
        serializationRegistry.registerKeySerializer(AesEaxSerialization.keySerializer);
        serializationRegistry.registerKeyParser(AesEaxSerialization.keyParser);
        // AES-GCM-SIV is only registered when the security provider offers the cipher
        boolean gcmSivAvailable = true;
        try {
            // The returned Cipher is discarded; the call only serves as a probe, and either of its
            // two checked exceptions clears the flag.
            Cipher.getInstance("AES/GCM-SIV/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException unused) {
            gcmSivAvailable = false;
        }
        if (gcmSivAvailable) {
            PrimitiveFactory[] factories4 = {new PrimitiveFactory(Aead.class)};
            // With the flag false, AES-GCM-SIV gets neither a key manager nor serializers, while
            // the key types after it still register.
            Registry.registerKeyManager(new AeadKeyType(AesGcmSivKey.class, factories4, 3).manager, true);
            serializationRegistry.registerParametersSerializer(AesGcmSivSerialization.parametersSerializer);
            serializationRegistry.registerParametersParser(AesGcmSivSerialization.parametersParser);
            serializationRegistry.registerKeySerializer(AesGcmSivSerialization.keySerializer);
            serializationRegistry.registerKeyParser(AesGcmSivSerialization.keyParser);
        }
        PrimitiveFactory[] factories5 = {new PrimitiveFactory(Aead.class)};
        // ChaCha20-Poly1305 registers whether or not AES-GCM-SIV was available, since the probe
        // only guards its own block.
        Registry.registerKeyManager(new AeadKeyType(ChaCha20Poly1305Key.class, factories5, 4).manager, true);
        serializationRegistry.registerParametersSerializer(ChaCha20Poly1305Serialization.parametersSerializer);
        serializationRegistry.registerParametersParser(ChaCha20Poly1305Serialization.parametersParser);
        serializationRegistry.registerKeySerializer(ChaCha20Poly1305Serialization.keySerializer);
        serializationRegistry.registerKeyParser(ChaCha20Poly1305Serialization.keyParser);
        PrimitiveFactory[] factories6 = {new PrimitiveFactory(Aead.class)};
        // Like AES-GCM, this and the next key type get a key manager but no serializers
        // here.
        Registry.registerKeyManager(new AeadKeyType(KmsAeadKey.class, factories6, 5).manager, true);
        PrimitiveFactory[] factories7 = {new PrimitiveFactory(Aead.class)};
        Registry.registerKeyManager(new AeadKeyType(KmsEnvelopeAeadKey.class, factories7, 6).manager, true);
        PrimitiveFactory[] factories8 = {new PrimitiveFactory(Aead.class)};
        Registry.registerKeyManager(new AeadKeyType(com.google.crypto.tink.proto.XChaCha20Poly1305Key.class, factories8, 7).manager, true);
        // These four objects come from XChaCha20Poly1305Serialization, whose fields are read once
        // when that class initializes.
        serializationRegistry.registerParametersSerializer(XChaCha20Poly1305Serialization.parametersSerializer);
        serializationRegistry.registerParametersParser(XChaCha20Poly1305Serialization.parametersParser);
        serializationRegistry.registerKeySerializer(XChaCha20Poly1305Serialization.keySerializer);
        serializationRegistry.registerKeyParser(XChaCha20Poly1305Serialization.keyParser);
    }
}
