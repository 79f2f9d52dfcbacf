/*
 * Holds ten int color values for the widget as an immutable value object; equality, hashing and
 * printing each use all ten fields, so two palettes built from the same colors behave as the same
 * key in maps and sets.
 */
package app.widget;

/** Immutable widget color palette. */
public final class Palette {
    public final int background;
    public final int ink;
    public final int subtext;
    public final int faint;
    public final int goldText;
    public final int goldGraphic;
    public final int red;
    public final int amber;
    public final int hairline;
    public final int sealBg;

    /**
     * Arguments are stored as given, in field order, with no range check, so any int is accepted
     * for any slot.
     */
    public Palette(int background, int ink, int subtext, int faint, int goldText,
                   int goldGraphic, int red, int amber, int hairline, int sealBg) {
        this.background = background;
        this.ink = ink;
        this.subtext = subtext;
        this.faint = faint;
        this.goldText = goldText;
        this.goldGraphic = goldGraphic;
        this.red = red;
        this.amber = amber;
        this.hairline = hairline;
        this.sealBg = sealBg;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof is false for null, so equals(null) returns false instead of throwing.
        if (!(o instanceof Palette)) return false;
        Palette other = (Palette) o;
        if (background != other.background) return false;
        if (ink != other.ink) return false;
        if (subtext != other.subtext) return false;
        if (faint != other.faint) return false;
        if (goldText != other.goldText) return false;
        if (goldGraphic != other.goldGraphic) return false;
        if (red != other.red) return false;
        if (amber != other.amber) return false;
        if (hairline != other.hairline) return false;
        return sealBg == other.sealBg;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold in field order: with every field 0 the result is 0, and swapping
        // the values of two fields generally changes the hash; int overflow simply wraps.
        int result = Integer.hashCode(background);
        result = result * 31 + Integer.hashCode(ink);
        result = result * 31 + Integer.hashCode(subtext);
        result = result * 31 + Integer.hashCode(faint);
        result = result * 31 + Integer.hashCode(goldText);
        result = result * 31 + Integer.hashCode(goldGraphic);
        result = result * 31 + Integer.hashCode(red);
        result = result * 31 + Integer.hashCode(amber);
        result = result * 31 + Integer.hashCode(hairline);
        result = result * 31 + Integer.hashCode(sealBg);
        return result;
    }

    @Override
    public String toString() {
        // Every field prints as a plain decimal int, so values with the high bit set appear as
        // negative numbers.
        return "Palette(bg=" + background + ", ink=" + ink + ", sub=" + subtext + ", faint=" + faint
                + ", goldText=" + goldText + ", goldGraphic=" + goldGraphic + ", red=" + red
                + ", amber=" + amber + ", hairline=" + hairline + ", sealBg=" + sealBg + ')';
    }
}
