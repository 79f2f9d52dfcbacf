package app.export3

data class TransitionSpec(val type: String, val duration: Int) {
    /**
     * Log text uses GvTransitionSpec and shortens duration to dur.
     */
    override fun toString(): String = "GvTransitionSpec(type=$type, dur=$duration)"
}
