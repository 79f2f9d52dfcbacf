/*
 * Tests whether a string has any character left after trim.
 */
package text;

public final class StringChecks {
    private StringChecks() {
    }

    /** Not null and not only whitespace. */
    public static boolean hasText(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
