package functional

/** The result of an action that has nothing to return. */
object VoidResult
