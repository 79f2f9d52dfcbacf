package startup

import java.util.concurrent.ExecutorService

/** An executor service under the name the callers use. */
class ExecutorWrapper(private val delegate: ExecutorService) : ExecutorService by delegate
