/*
 * Wraps a list of lines as a value: equals and hashCode delegate to the list, so specs with equal
 * elements in the same order are equal.
 */
package com.galmero.gv_native.engine;

import java.util.ArrayList;

public final class RevealSpec {
    public final ArrayList lines;

    public RevealSpec(ArrayList lines) {
        // The list is kept by reference, so later changes to it also change this spec's equality
        // and hash.
        this.lines = lines;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RevealSpec)) {
            return false;
        }
        RevealSpec other = (RevealSpec) o;
        return this.lines.equals(other.lines);
    }

    @Override
    public final int hashCode() {
        return this.lines.hashCode();
    }

    @Override
    public final String toString() {
        return "GvRevealSpec(lines=" + this.lines + ")";
    }
}
