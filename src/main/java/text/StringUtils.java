/*
 * String joining helpers; concat("id", 7) gives "id7", and a negative number keeps its sign.
 */
package text;

public final class StringUtils {
    private StringUtils() {
    }

    public static String concat(String text, int number) {
        return text + number;
    }

    /** first + a + second + b + third, e.g. "read " 4 " of " 2 " bytes". */
    public static String format(int a, int b, String first, String second, String third) {
        return first + a + second + b + third;
    }
}
