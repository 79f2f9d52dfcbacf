/*
 * Derives a KeysetInfo summary from a Tink Keyset. It copies the primary key id and, for each key
 * in list order, the key's type URL, status, output prefix type and key id, but no key material.
 */
package crypto.keyset;

import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.proto.KeysetInfo;
import com.google.crypto.tink.proto.KeysetInfo.KeyInfo;
import com.google.crypto.tink.proto.OutputPrefixType;

public abstract class KeysetBuilder {
    public static final int DEFAULT_KEY_ID;

    static {
        DEFAULT_KEY_ID = 0;
    }

    public static KeysetInfo buildKeysetInfo(Keyset keyset) {
        KeysetInfo.Builder infoBuilder = KeysetInfo.newBuilder();
        int primaryKeyId = keyset.getPrimaryKeyId();
        infoBuilder.setPrimaryKeyId(primaryKeyId);
        // An empty key list yields info holding only the primary key id. Entries keep the keyset's
        // order, so entry i of the info describes key i.
        for (Keyset.Key key : keyset.getKeyList()) {
            KeyInfo.Builder keyBuilder = KeyInfo.newBuilder();
            String typeUrl = key.getKeyData().getTypeUrl();
            keyBuilder.setTypeUrl(typeUrl);
            KeyStatusType status = key.getStatus();
            keyBuilder.setStatus(status);
            OutputPrefixType outputPrefixType = key.getOutputPrefixType();
            keyBuilder.setOutputPrefixType(outputPrefixType);
            int keyId = key.getKeyId();
            keyBuilder.setKeyId(keyId);
            KeyInfo builtEntry = keyBuilder.build();
            infoBuilder.addKeyInfo(builtEntry);
        }
        return infoBuilder.build();
    }
}
