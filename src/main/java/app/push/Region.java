/*
 * A fixed set of five region constants with no fields beyond name and ordinal.
 */
package app.push;

public enum Region {
    China,
    Global,
    Europe,
    Russia,
    India;
}
