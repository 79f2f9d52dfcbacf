/*
 * Value object for a ducking setting: a db level plus integer attack and release values, compared
 * and hashed field by field.
 */
package com.galmero.gv_native.engine;

import text.TextHelper;

public final class DuckSpec {
    public final double db;
    public final int attack;
    public final int release;

    /**
     * The arguments come in the order attack, db, release, which differs from the field order.
     */
    public DuckSpec(int attack, double db, int release) {
        this.db = db;
        this.attack = attack;
        this.release = release;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DuckSpec)) {
            return false;
        }
        DuckSpec other = (DuckSpec) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Double.hashCode and keeps equals and hashCode consistent.
        if (Double.compare(this.db, other.db) != 0) {
            return false;
        }
        if (this.attack != other.attack) {
            return false;
        }
        return this.release == other.release;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(this.release) + TextHelper.intHashProduct(this.attack, Double.hashCode(this.db) * 31, 31);
    }

    @Override
    public final String toString() {
        return "GvDuckSpec(db=" + this.db + ", attack=" + this.attack + ", release=" + this.release + ")";
    }
}
