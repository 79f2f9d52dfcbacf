/*
 * Abstract KeyManagerBase subtype that adds no members of its own.
 */
package crypto.registry;

import crypto.keyset.KeyManagerBase;

public abstract class RawKeyManagerBase extends KeyManagerBase {
}
