/*
 * Converts failures into the SDK's GartelorError types and runs blocking work on the IO dispatcher,
 * reporting any failure as a Result instead of throwing.
 */
package unnamed

import co.gartelor.sdk.api.GartelorError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Present the canonical [GartelorError] at the SDK boundary.
 *
 * An [GartelorError] is passed through unchanged. A [NetworkException] is wrapped as
 * [GartelorError.NetworkError] with its message and the exception as cause. Anything else
 * becomes a plain [GartelorError.UnknownError].
 */
internal fun Throwable.toGartelorError(): GartelorError = when (this) {
    is GartelorError -> this
    is NetworkException -> GartelorError.NetworkError(
        message = message ?: ""
    ).also { it.initCause(this) }
    else -> GartelorError.UnknownError()
}

/**
 * Runs [block] on [Dispatchers.IO] and returns its outcome as a [Result].
 */
internal suspend fun <T> runOnIo(block: suspend () -> T): Result<T> =
    withContext(Dispatchers.IO) {
        // runCatching also catches CancellationException, so a cancellation becomes a failed
        // Result.
        runCatching { block() }
    }
