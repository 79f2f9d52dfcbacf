/*
 * Declares a single operation that copies samples from one ShortBuffer into another.
 */
package audio

import java.nio.ShortBuffer

interface SampleProcessor {
    fun copyBuffer(source: ShortBuffer, target: ShortBuffer)
}
