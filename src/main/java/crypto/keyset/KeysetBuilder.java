package crypto.keyset;

import com.google.crypto.tink.shaded.protobuf.y_2;

import java.nio.charset.Charset;
import java.util.List;

import proto.KeyInfo;
import proto.KeyStatus;
import proto.Keyset;
import proto.KeysetInfo;
import proto.KeysetKey;
import proto.OutputPrefixType;

public abstract class KeysetBuilder {
    public static final int DEFAULT_KEY_ID;

    static {
        DEFAULT_KEY_ID = 0;
        Charset.forName("UTF-8");
    }

    /**
     * Summarizes a keyset without key material. From each key's data only the type URL is read,
     * never the key bytes.
     */
    public static KeysetInfo buildKeysetInfo(Keyset keyset) {
        y_2 keysetBuilder = KeysetInfo.newBuilder();
        int primaryKeyId = keyset.getPrimaryKeyId();
        keysetBuilder.d();
        KeysetInfo.setPrimaryKeyId((KeysetInfo) keysetBuilder.b, primaryKeyId);
        // Entries keep the keyset's key order. An empty key list yields info holding only the
        // primary key ID, and duplicate IDs are copied as they are.
        for (KeysetKey key : (List<KeysetKey>) keyset.getKeyList()) {
            y_2 keyBuilder = KeyInfo.newBuilder();
            String typeUrl = key.getKeyData().getTypeUrl();
            keyBuilder.d();
            KeyInfo.setTypeUrl((KeyInfo) keyBuilder.b, typeUrl);
            KeyStatus status = key.getStatus();
            keyBuilder.d();
            KeyInfo.setStatus((KeyInfo) keyBuilder.b, status);
            OutputPrefixType outputPrefixType = key.getOutputPrefixType();
            keyBuilder.d();
            KeyInfo.setOutputPrefixType((KeyInfo) keyBuilder.b, outputPrefixType);
            int keyId = key.getKeyId();
            keyBuilder.d();
            KeyInfo.setKeyId((KeyInfo) keyBuilder.b, keyId);
            KeyInfo builtEntry = (KeyInfo) keyBuilder.a();
            keysetBuilder.d();
            KeysetInfo.addKeyInfo((KeysetInfo) keysetBuilder.b, builtEntry);
        }
        return (KeysetInfo) keysetBuilder.a();
    }
}
