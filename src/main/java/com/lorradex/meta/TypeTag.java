/*
 * Declares an annotation holding an int array, kept at runtime so reflection can read it.
 */
package com.lorradex.meta;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Numbers that identify an event class to the SDK. */
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeTag {
    int[] value();
}
