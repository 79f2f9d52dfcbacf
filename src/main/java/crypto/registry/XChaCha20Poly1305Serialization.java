package crypto.registry;

import java.security.GeneralSecurityException;

import bytes.Bytes;
import lambdas.IndexedLambda;
import proto.OutputPrefixType;
import serialization.KeyParser;
import serialization.KeySerializer;
import serialization.ParametersParser;
import serialization.ParametersSerializer;
import serialization.SerializationUtil;

public abstract class XChaCha20Poly1305Serialization {
    public static final ParametersSerializer parametersSerializer;
    public static final ParametersParser parametersParser;
    public static final KeySerializer keySerializer;
    public static final KeyParser keyParser;

    static {
        // The parameters parser and the key parser share this type URL, so both match only keys
        // carrying exactly this URL.
        Bytes typeUrl = SerializationUtil.toBytes("type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key");
        parametersSerializer = new ParametersSerializer(XChaCha20Poly1305Parameters.class);
        parametersParser = new ParametersParser(typeUrl);
        keySerializer = new KeySerializer(XChaCha20Poly1305Key.class);
        keyParser = new KeyParser(typeUrl, new IndexedLambda(26));
    }

    public static Variant toVariant(OutputPrefixType outputPrefixType) throws GeneralSecurityException {
        // LEGACY and CRUNCHY both map to CRUNCHY. Any other value throws, with its numeric value
        // in the message.
        switch (outputPrefixType) {
            case LEGACY:
            case CRUNCHY:
                return Variant.CRUNCHY;
            case TINK:
                return Variant.TINK;
            case RAW:
                return Variant.RAW;
            default:
                throw new GeneralSecurityException("Unable to parse OutputPrefixType: " + outputPrefixType.getNumber());
        }
    }
}
