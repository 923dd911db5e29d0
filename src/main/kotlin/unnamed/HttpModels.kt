/*
 * Types HttpRequestClient and ErrorUtils work with: the request method, the error body, and the
 * exceptions a request ends in.
 */
package unnamed

import co.gartelor.sdk.api.GartelorError
import java.io.IOException
import kotlinx.serialization.Serializable

enum class GartelorApiMethod { GET, POST }

@Serializable
internal data class ErrorResponse(
    val error: String? = null,
    val errorCode: String? = null,
    val selectedCountry: String? = null,
)

/** A 2xx answer that could not be used: blank or unparsable. */
internal class ResponseException(code: Int, endpoint: String, cause: Throwable) :
    IOException("Bad [$code] response for $endpoint: ${cause.message}", cause)

/** A non-2xx answer; retryable for 429 and 5xx. */
internal class RetryableHttpException(
    statusCode: Int,
    message: String,
    val isRetryable: Boolean,
    val retryAfterSeconds: Int?,
    val errorCode: String,
    val selectedCountry: String,
) : GartelorError.ApiError(statusCode, message) {
    constructor(statusCode: Int, retryAfterSeconds: Int?, errorCode: String, selectedCountry: String) :
        this(statusCode, "Error: $statusCode", true, retryAfterSeconds, errorCode, selectedCountry)
}

/** The backend could not be reached. */
internal class NetworkException(message: String, cause: Throwable) : Exception(message, cause)

object InstallerSources {
    /** Installers of test builds: adb and Firebase App Distribution. */
    @JvmField
    val TEST_INSTALLERS: List<String> = listOf("com.android.shell", "dev.firebase.appdistribution")
}
