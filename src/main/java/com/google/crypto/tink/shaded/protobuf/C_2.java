package com.google.crypto.tink.shaded.protobuf;

import java.util.RandomAccess;

/**
 * Abstract index-access list; subclasses supply addInt and d.
 */
public abstract class C_2 extends AbstractProtobufList<Integer> implements RandomAccess, Internal.IntList {
    public abstract void addInt(int value);

    public abstract void d(int i);
}
