/*
 * Lets a one-argument sink be used wherever a PreviewCallback is expected.
 */
package com.galmero.gv_native

/** Turns a preview request's (status, error) into one outcome for [target]: the error if any, else the status. */
class OutcomeAdapter(private val target: (Any?) -> Unit) : (String?, Throwable?) -> Unit {
    override fun invoke(status: String?, error: Throwable?) = target(error ?: status)
}
