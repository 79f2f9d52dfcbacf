/*
 * Reads the four static serializer and parser objects from Tink's AesCtrHmacAeadProtoSerialization
 * by reflection, once, when this class initializes. A missing field makes class initialization
 * fail with TinkAead's IllegalStateException.
 */
package crypto.registry;

import com.google.crypto.tink.internal.KeyParser;
import com.google.crypto.tink.internal.KeySerializer;
import com.google.crypto.tink.internal.ParametersParser;
import com.google.crypto.tink.internal.ParametersSerializer;

/** AES-CTR-HMAC AEAD key serialization: the served Tink's own serializers and parsers. */
public final class AesCtrHmacAeadSerialization {
    private static final String TINK = "AesCtrHmacAeadProtoSerialization";
    /**
     * TINK is resolved inside com.google.crypto.tink.aead, so only the short class name is given
     * here.
     */
    public static final ParametersSerializer parametersSerializer = (ParametersSerializer) TinkAead.field(TINK, "PARAMETERS_SERIALIZER");
    public static final ParametersParser parametersParser = (ParametersParser) TinkAead.field(TINK, "PARAMETERS_PARSER");
    public static final KeySerializer keySerializer = (KeySerializer) TinkAead.field(TINK, "KEY_SERIALIZER");
    public static final KeyParser keyParser = (KeyParser) TinkAead.field(TINK, "KEY_PARSER");

    private AesCtrHmacAeadSerialization() {
    }
}
