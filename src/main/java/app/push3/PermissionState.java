package app.push3;

public enum PermissionState {
    UNKNOWN, ALLOWED, NOT_ALLOWED
}
