/*
 * The SDK's log sink. Priorities are android.util.Log's levels; the extensions below are how the
 * SDK, its HTTP client and the bridge write lines.
 */
package co.gartelor.sdk.api

import android.util.Log

fun interface GartelorLogger {
    fun log(priority: Int, tag: String, message: String)
}

fun GartelorLogger.error(tag: String, message: String) = log(Log.ERROR, tag, message)

fun GartelorLogger.warning(tag: String, message: String) = log(Log.WARN, tag, message)

fun GartelorLogger.debug(tag: String, message: String) = log(Log.DEBUG, tag, message)

fun GartelorLogger.verbose(tag: String, message: String) = log(Log.VERBOSE, tag, message)
