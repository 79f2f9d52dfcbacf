package crypto.keyset;

/** Base of the key manager bases; declares nothing. */
public abstract class KeyManagerBase {
}
