package jobs

interface JobCallback {
    fun release()
}
