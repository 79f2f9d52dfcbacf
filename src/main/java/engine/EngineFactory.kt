/*
 * Contract returning an untyped engine object; callers must cast the result to the type they
 * expect.
 */
package engine

import java.security.Provider

/** Makes a crypto engine for an algorithm, from [provider] or the default lookup when null. */
interface EngineFactory {
    fun getInstance(algorithm: String, provider: Provider?): Any
}
