/*
 * Immutable holder pairing a factory with the primitive class it produces; it stores only that
 * class.
 */
package crypto.registry;

/** A primitive factory of one AEAD key type: the primitive class it makes. */
public final class PrimitiveFactory {
    public final Class primitiveClass;

    public PrimitiveFactory(Class primitiveClass) {
        this.primitiveClass = primitiveClass;
    }
}
