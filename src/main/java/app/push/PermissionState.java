/*
 * Three-valued result of a permission check; UNKNOWN means no answer could be found.
 */
package app.push;

public enum PermissionState {
    UNKNOWN, ALLOWED, NOT_ALLOWED
}
