package app.widget;

import java.text.DecimalFormat;

/** Amount formatting: thousands grouping and two fixed decimals. */
public abstract class NumberFormats {
    /**
     * For example, 1234.5 formats as "1,234.50". The grouping and decimal symbols follow the
     * default locale.
     */
    public static final DecimalFormat AMOUNT_FORMAT;

    static {
        AMOUNT_FORMAT = new DecimalFormat("#,##0.00");
    }
}
