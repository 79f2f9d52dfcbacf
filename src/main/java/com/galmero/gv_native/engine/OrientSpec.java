/*
 * Immutable pair of an integer rot and a flip flag, equal when both match.
 */
package com.galmero.gv_native.engine;

public final class OrientSpec {
    public final boolean flip;
    public final int rot;

    public OrientSpec(int rot, boolean flip) {
        this.rot = rot;
        this.flip = flip;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrientSpec)) {
            return false;
        }
        OrientSpec orientSpec = (OrientSpec) obj;
        return this.rot == orientSpec.rot && this.flip == orientSpec.flip;
    }

    @Override
    public final int hashCode() {
        // Integer.hashCode(rot) * 31 plus Boolean.hashCode(flip); rot 90 with flip true gives 2790
        // + 1231 = 4021.
        return Boolean.hashCode(this.flip) + (Integer.hashCode(this.rot) * 31);
    }

    @Override
    public final String toString() {
        return "GvOrientSpec(rot=" + this.rot + ", flip=" + this.flip + ")";
    }
}
