/*
 * Checks three things: that KeyTypeRegistrar.registerAll makes each of Tink's AEAD key types
 * usable, that KeysetBuilder.buildKeysetInfo gives the same summary as Tink's own, and that
 * XChaCha20Poly1305Serialization round-trips keys and maps output prefix types to variants. Tink's
 * registry is global to the process and JUnit fixes no order between tests, so every test that
 * needs key types calls registerAll itself. The serialization test uses the serializer and parser
 * objects directly and never touches the registry.
 */
package com.galmero.cattery.library

import com.google.crypto.tink.Aead
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.InsecureSecretKeyAccess
import com.google.crypto.tink.KeyTemplates
import com.google.crypto.tink.KeysetHandle
import com.google.crypto.tink.Registry
import com.google.crypto.tink.aead.AeadConfig
import com.google.crypto.tink.aead.XChaCha20Poly1305Key
import com.google.crypto.tink.aead.XChaCha20Poly1305Parameters
import com.google.crypto.tink.internal.ProtoKeySerialization
import com.google.crypto.tink.proto.OutputPrefixType
import com.google.crypto.tink.util.SecretBytes
import crypto.keyset.KeysetBuilder
import crypto.registry.KeyTypeRegistrar
import crypto.registry.XChaCha20Poly1305Serialization
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.GeneralSecurityException
import javax.crypto.Cipher

/** Plain JUnit: Tink's registry in this class loader holds only what the registrar puts there. */
class TinkRegistrationTest {
    /**
     * KeyTemplates.get looks these names up among the registered templates, so they resolve only
     * after registerAll. There is one name per AEAD key type.
     */
    private val templates = listOf("AES128_CTR_HMAC_SHA256", "AES128_EAX", "AES128_GCM", "CHACHA20_POLY1305", "XCHACHA20_POLY1305")

    @Test
    fun registerAllGivesAWorkingAeadForEachKeyType() {
        KeyTypeRegistrar.registerAll()
        for (name in templates) {
            val aead = KeysetHandle.generateNew(KeyTemplates.get(name)).getPrimitive(Aead::class.java)
            val sealed = aead.encrypt("milk".toByteArray(), "cat".toByteArray())
            assertEquals(name, "milk", String(aead.decrypt(sealed, "cat".toByteArray())))
            // Each type also gets two negative checks. A second, freshly generated key and the
            // right key with other associated data must both fail with GeneralSecurityException.
            val otherKey = KeysetHandle.generateNew(KeyTemplates.get(name)).getPrimitive(Aead::class.java)
            assertThrows(name, GeneralSecurityException::class.java) { otherKey.decrypt(sealed, "cat".toByteArray()) }
            assertThrows(name, GeneralSecurityException::class.java) { aead.decrypt(sealed, "dog".toByteArray()) }
        }
        // AES128_GCM_SIV must be present exactly when the JCE offers AES/GCM-SIV, so the expected
        // value comes from the running platform.
        val gcmSiv = runCatching { Cipher.getInstance("AES/GCM-SIV/NoPadding") }.isSuccess
        assertEquals(gcmSiv, "AES128_GCM_SIV" in Registry.keyTemplates())
        // security-crypto registers through Tink's AeadConfig: the same objects, so neither order fails.
        AeadConfig.register()
        // Calling registerAll a second time in the same class loader must also be accepted.
        KeyTypeRegistrar.registerAll()
    }

    @Test
    fun keysetInfoSummarisesEveryKeyWithoutItsMaterial() {
        KeyTypeRegistrar.registerAll()
        // The keyset holds a TINK-prefixed AES-GCM primary and a RAW XChaCha key added as
        // non-primary, so its two entries differ in both type URL and prefix type.
        val manager = com.google.crypto.tink.KeysetManager.withKeysetHandle(KeysetHandle.generateNew(KeyTemplates.get("AES128_GCM")))
        manager.add(KeyTemplates.get("XCHACHA20_POLY1305_RAW"))
        val keyset = CleartextKeysetHandle.getKeyset(manager.keysetHandle)
        val info = KeysetBuilder.buildKeysetInfo(keyset)
        assertEquals(keyset.primaryKeyId, info.primaryKeyId)
        // Order is checked too: the info must list keys in keyset order.
        assertEquals(keyset.keyList.map { it.keyId }, info.keyInfoList.map { it.keyId })
        assertEquals(listOf("type.googleapis.com/google.crypto.tink.AesGcmKey", "type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key"),
            info.keyInfoList.map { it.typeUrl })
        assertEquals(listOf(OutputPrefixType.TINK, OutputPrefixType.RAW), info.keyInfoList.map { it.outputPrefixType })
        // Tink's own keysetInfo is the reference, so proto equality also covers the status fields
        // that are not asserted one by one above.
        assertEquals(manager.keysetHandle.keysetInfo, info)
    }

    @Test
    fun xChaChaKeysSerialiseAndParseBackAndPrefixTypesMapToVariants() {
        val access = InsecureSecretKeyAccess.get()
        val key = XChaCha20Poly1305Key.create(XChaCha20Poly1305Parameters.Variant.TINK, SecretBytes.randomBytes(32), 77)
        val serialized = XChaCha20Poly1305Serialization.keySerializer.serializeKey(key, access) as ProtoKeySerialization
        assertEquals("type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key", serialized.typeUrl)
        // equalsKey compares parameters, id and key bytes, so passing this shows the parser
        // rebuilt the same key.
        assertTrue(key.equalsKey(XChaCha20Poly1305Serialization.keyParser.parseKey(serialized, access)))

        // The mapping is many-to-one. LEGACY and CRUNCHY both become CRUNCHY, and RAW becomes
        // NO_PREFIX.
        val variants = mapOf(OutputPrefixType.LEGACY to XChaCha20Poly1305Parameters.Variant.CRUNCHY,
            OutputPrefixType.CRUNCHY to XChaCha20Poly1305Parameters.Variant.CRUNCHY,
            OutputPrefixType.TINK to XChaCha20Poly1305Parameters.Variant.TINK,
            OutputPrefixType.RAW to XChaCha20Poly1305Parameters.Variant.NO_PREFIX)
        variants.forEach { (type, variant) -> assertEquals(variant, XChaCha20Poly1305Serialization.toVariant(type)) }
        val unknown = assertThrows(GeneralSecurityException::class.java) { XChaCha20Poly1305Serialization.toVariant(OutputPrefixType.UNKNOWN_PREFIX) }
        // UNKNOWN_PREFIX has proto number 0, and that number appears in the message.
        assertEquals("Unable to parse OutputPrefixType: 0", unknown.message)
    }
}
