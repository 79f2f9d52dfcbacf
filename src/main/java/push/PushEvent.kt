package push

/** An event a push connection reports: its type and payload. */
class PushEvent(val type: Int, val payload: String?)
