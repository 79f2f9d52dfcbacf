/*
 * Copies references to the four static serializer and parser objects of Tink's
 * ChaCha20Poly1305ProtoSerialization via reflection when this class initializes. A field that
 * cannot be found or read stops initialization with TinkAead's IllegalStateException.
 */
package crypto.registry;

import com.google.crypto.tink.internal.KeyParser;
import com.google.crypto.tink.internal.KeySerializer;
import com.google.crypto.tink.internal.ParametersParser;
import com.google.crypto.tink.internal.ParametersSerializer;

/** ChaCha20-Poly1305 key serialization: the served Tink's own serializers and parsers. */
public final class ChaCha20Poly1305Serialization {
    private static final String TINK = "ChaCha20Poly1305ProtoSerialization";
    /**
     * These are references to the library's own objects, read without any copying here.
     */
    public static final ParametersSerializer parametersSerializer = (ParametersSerializer) TinkAead.field(TINK, "PARAMETERS_SERIALIZER");
    public static final ParametersParser parametersParser = (ParametersParser) TinkAead.field(TINK, "PARAMETERS_PARSER");
    public static final KeySerializer keySerializer = (KeySerializer) TinkAead.field(TINK, "KEY_SERIALIZER");
    public static final KeyParser keyParser = (KeyParser) TinkAead.field(TINK, "KEY_PARSER");

    private ChaCha20Poly1305Serialization() {
    }
}
