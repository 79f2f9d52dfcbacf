/*
 * Supplies the XChaCha20-Poly1305 serialization objects that KeyTypeRegistrar registers, reading
 * all four from static fields through TinkAead.field when this class initializes. It also maps a
 * proto OutputPrefixType to the parameters Variant.
 */
package crypto.registry;

import java.security.GeneralSecurityException;

import com.google.crypto.tink.aead.XChaCha20Poly1305Parameters.Variant;
import com.google.crypto.tink.internal.KeyParser;
import com.google.crypto.tink.internal.KeySerializer;
import com.google.crypto.tink.internal.ParametersParser;
import com.google.crypto.tink.internal.ParametersSerializer;
import com.google.crypto.tink.proto.OutputPrefixType;

public abstract class XChaCha20Poly1305Serialization {
    public static final ParametersSerializer parametersSerializer;
    public static final ParametersParser parametersParser;
    public static final KeySerializer keySerializer;
    public static final KeyParser keyParser;

    static {
        // The served Tink's own objects; its parsers match only the XChaCha20Poly1305Key type URL.
        String tink = "XChaCha20Poly1305ProtoSerialization";
        parametersSerializer = (ParametersSerializer) TinkAead.field(tink, "PARAMETERS_SERIALIZER");
        parametersParser = (ParametersParser) TinkAead.field(tink, "PARAMETERS_PARSER");
        keySerializer = (KeySerializer) TinkAead.field(tink, "KEY_SERIALIZER");
        keyParser = (KeyParser) TinkAead.field(tink, "KEY_PARSER");
    }

    /**
     * LEGACY and CRUNCHY both map to CRUNCHY, TINK maps to TINK and RAW maps to NO_PREFIX. Any
     * other constant, such as UNKNOWN_PREFIX, throws GeneralSecurityException naming its enum
     * number, and a null argument throws NullPointerException at the switch.
     */
    public static Variant toVariant(OutputPrefixType outputPrefixType) throws GeneralSecurityException {
        switch (outputPrefixType) {
            case LEGACY:
            case CRUNCHY:
                return Variant.CRUNCHY;
            case TINK:
                return Variant.TINK;
            case RAW:
                return Variant.NO_PREFIX;
            default:
                throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
        }
    }
}
