package startup

import java.util.concurrent.ExecutorService

/** An executor service that hands every call to [delegate]. */
class ExecutorWrapper(private val delegate: ExecutorService) : ExecutorService by delegate
