package app.permission.result

/** Whether the asked-for media access is held. */
enum class PermissionResult { Authorized, Denied }
