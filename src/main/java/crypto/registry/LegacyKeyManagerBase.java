/*
 * Abstract KeyManagerBase subtype that declares no members of its own.
 */
package crypto.registry;

import crypto.keyset.KeyManagerBase;

public abstract class LegacyKeyManagerBase extends KeyManagerBase {
}
