/*
 * Holds three per-channel coefficient arrays and flattens them into a nine-element float array.
 * Equality and hashing compare the array contents, not array identity. The constructor keeps the
 * arrays as given, so later writes to them change equals and hashCode results.
 */
package com.galmero.gv_native.engine;

import java.util.Arrays;

public final class ColorMatrix {
    public final double[] red;
    public final double[] green;
    public final double[] blue;

    public ColorMatrix(double[] red, double[] green, double[] blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * Interleaves the channels so that output index 3*k+c holds entry k of channel c (red 0, green
     * 1, blue 2). For example, red={1,2,3} puts 1, 2 and 3 at positions 0, 3 and 6. Each array
     * needs at least three entries or this throws ArrayIndexOutOfBoundsException, and entries past
     * the third are ignored.
     */
    public final float[] toFloatArray() {
        return new float[]{(float) this.red[0], (float) this.green[0], (float) this.blue[0], (float) this.red[1], (float) this.green[1], (float) this.blue[1], (float) this.red[2], (float) this.green[2], (float) this.blue[2]};
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof ColorMatrix) {
            ColorMatrix o = (ColorMatrix) other;
            if (Arrays.equals(this.red, o.red) && Arrays.equals(this.green, o.green) && Arrays.equals(this.blue, o.blue)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Combines the content hashes as (red*31 + green)*31 + blue, so content-equal matrices
        // hash alike.
        return Arrays.hashCode(this.blue) + ((Arrays.hashCode(this.green) + (Arrays.hashCode(this.red) * 31)) * 31);
    }

    @Override
    public final String toString() {
        String rs = Arrays.toString(this.red);
        String gs = Arrays.toString(this.green);
        String bs = Arrays.toString(this.blue);
        return "GvColorMatrix(r=" + rs + ", g=" + gs + ", b=" + bs + ")";
    }
}
