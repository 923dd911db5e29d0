/*
 * Sends GET and POST requests with HttpURLConnection and turns responses into typed results or
 * exceptions. sendRequest wraps a single sendOnce attempt in requestWithRetry. sendOnce logs the
 * masked request and calls openConnection, which writes the headers and body. It then calls
 * parseResponse, which reads the status and body, and disconnects at the end. Failures travel
 * outward as exceptions: parseResponse throws RetryableHttpException or ResponseException, and
 * requestWithRetry decides from the exception type whether to wait and call again. The mutable
 * headers map is shared by every request and merged with per-call extra headers.
 */
package unnamed

import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.verbose
import co.gartelor.sdk.api.warning
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json

/**
 * Performs Gartelor's HTTP communication over [HttpURLConnection]. Requests are retried on
 * transient failures, headers and bodies are logged with secrets masked, and the connection
 * is disconnected when the calling coroutine is cancelled.
 */
internal class HttpRequestClient(
    headers: Map<String, String>,
    private val logger: GartelorLogger
) {
    val executor: Executor = Dispatchers.IO.asExecutor()

    @Volatile
    var headers: Map<String, String> = headers

    companion object {
        private const val MAX_RETRY_ATTEMPTS = 5
        private const val BUFFER_SIZE = 8192
        private const val DEFAULT_CONNECT_TIMEOUT = 30_000
        /**
         * Matched by exact name when logging; the values of these headers are printed as ***.
         */
        private val SENSITIVE_HEADERS = setOf("X-Integration-Key", "X-Gaid", "X-Asid", "X-Adid", "X-Afid", "X-Tjid", "X-Oaid", "X-Alid")
        private val SENSITIVE_JSON_FIELD_NAMES = listOf("token", "integrationKey", "gaid", "asid", "adid", "afid", "tjid", "oaid")
        /**
         * Matches a quoted sensitive key with a string value and allows spaces around the colon,
         * so {"token" : "abc"} is logged as {"token":"***"}. Non-string values such as numbers are
         * not matched.
         */
        private val JSON_SECRET_PATTERN = Regex("\"(${SENSITIVE_JSON_FIELD_NAMES.joinToString("|")})\"\\s*:\\s*\"[^\"]*\"")
        /**
         * Matches key=value up to the next & or quote, so token=abc&x=1 is logged as
         * token=***&x=1.
         */
        private val QUERY_SECRET_PATTERN = Regex("(${SENSITIVE_JSON_FIELD_NAMES.joinToString("|")})=[^&\"]*")
        private val MASK_JSON_SECRET: (MatchResult) -> CharSequence = { "\"${it.groupValues[1]}\":\"***\"" }
        private val MASK_QUERY_SECRET: (MatchResult) -> CharSequence = { "${it.groupValues[1]}=***" }
        /**
         * Lenient and ignoring unknown keys, so error bodies with extra fields still decode into
         * ErrorResponse.
         */
        private val JSON = Json { ignoreUnknownKeys = true; isLenient = true }
    }

    /**
     * Sends a request with the default read timeout and no extra headers, retrying transient
     * failures including timeouts.
     *
     * @param emptyData supplies the result for a blank 2xx body; without it a blank body is an error
     * @param responseCallback parses a non-blank 2xx body
     */
    suspend fun <T> sendRequest(
        baseURL: String, endpoint: String, method: GartelorApiMethod,
        postData: String? = null,
        emptyData: (() -> T)? = null,
        responseCallback: (String) -> T
    ): T {
        // On this path timeouts are retryable, the read timeout is fixed at 30s and the
        // success-header callback does nothing.
        return requestWithRetry(endpoint, allowTimeoutRetry = true) {
            sendOnce(baseURL, endpoint, method, postData,
                emptyMap(), 30_000, {}, emptyData, responseCallback)
        }
    }

    /**
     * One attempt: logs the request, opens the connection, parses the response and always
     * disconnects afterwards.
     */
    suspend fun <T> sendOnce(
        baseURL: String, endpoint: String, method: GartelorApiMethod, postData: String?,
        extraHeaders: Map<String, String>, readTimeoutMs: Int,
        onSuccessHeaders: (headerLookup: (String) -> String?) -> Unit,
        emptyData: (() -> T)?, responseCallback: (String) -> T
    ): T {
            // Logging runs before the connection is opened, so it repeats on every attempt,
            // including attempts that then fail to connect.
            logger.debug("Gartelor.Network", "→ ${when (method) {
                GartelorApiMethod.GET -> "GET"
                GartelorApiMethod.POST -> "POST"
            }} $endpoint")
            (headers + extraHeaders).forEach { (name, value) ->
                val v = if (name in SENSITIVE_HEADERS) "***" else value
                // Extra headers override same-named shared headers in the merged map, which
                // matches what openConnection sends.
                logger.verbose("Gartelor.Network", "→ Header: $name: $v")
            }
            if (postData != null) {
                // JSON masking runs first and query masking runs on its output, so a body in
                // either format has its secrets hidden.
                logger.verbose("Gartelor.Network", "→ Body: ${QUERY_SECRET_PATTERN.replace(JSON_SECRET_PATTERN.replace(postData, MASK_JSON_SECRET), MASK_QUERY_SECRET)}")
            }
            // Declared outside the try so finally can disconnect it; it stays null if
            // openConnection throws.
            var connection: HttpURLConnection? = null
            try {
                val openedConnection = openConnection(
                    baseURL, endpoint, method, postData, extraHeaders, readTimeoutMs
                )
                connection = openedConnection
                // The cancellation handler is registered before parsing starts, so cancelling the
                // coroutine during the blocking read disconnects the connection. runCatching turns
                // a parse failure into a failed resume, so it surfaces as the exception of this
                // call.
                return suspendCancellableCoroutine<T> { continuation ->
                    continuation.invokeOnCancellation { disconnectQuietly(openedConnection) }
                    continuation.resumeWith(runCatching {
                        parseResponse(
                            openedConnection, endpoint, onSuccessHeaders, emptyData, responseCallback
                        )
                    })
                }
            } catch (error: ResponseException) {
                // Passed through unchanged and without the network-error log below.
                throw error
            } catch (error: IOException) {
                // Logged and rethrown so requestWithRetry can classify connect, DNS and timeout
                // failures.
                logger.debug("Gartelor.Network", "Network error: ${error.message}")
                throw error
            } finally {
                // Runs after success, failure and cancellation alike.
                connection?.let { disconnectQuietly(it) }
            }
    }

    /**
     * Runs [request] up to five times. Retried are HTTP errors marked retryable and connect,
     * DNS and timeout failures (timeouts only when [allowTimeoutRetry] is set). The delay
     * honours a positive `Retry-After`, otherwise it is an exponential backoff from 1s with
     * ±20% jitter; both are capped at 30s. Cancellation is rethrown at once.
     */
    suspend fun <T> requestWithRetry(
        endpoint: String, allowTimeoutRetry: Boolean, request: suspend (attempt: Int) -> T
    ): T {
        var lastError: Exception? = null
        // attempt runs from 0 to 4 and is also passed to request.
        for (attempt in 0 until MAX_RETRY_ATTEMPTS) {
            try {
                return request(attempt)
            } catch (cancelled: CancellationException) {
                // Rethrown before the generic catch, so a cancellation from request is never
                // treated as a failure to retry.
                throw cancelled
            } catch (e: Exception) {
                lastError = e
                // An exception that is not a RetryableHttpException is classified by its type
                // below.
                val http = e as? RetryableHttpException
                val retryable = if (http != null) {
                    http.isRetryable
                } else when (e) {
                    is SocketTimeoutException, is ConnectException -> true
                    is UnknownHostException -> true
                    else -> false
                }
                // With allowTimeoutRetry false, a timeout ends the loop at once, while connect and
                // DNS failures still retry.
                if (!retryable || (!allowTimeoutRetry && e is SocketTimeoutException)) {
                    throw e
                }
                // On the fifth attempt (index 4) no delay follows and the error is thrown as is.
                if (attempt >= MAX_RETRY_ATTEMPTS - 1) {
                    logger.debug("Gartelor.Network", "All retry attempts exhausted for $endpoint")
                    throw e
                }
                val retryAfterSeconds = http?.retryAfterSeconds
                // A Retry-After of 0 or a missing value falls back to backoff; for example,
                // Retry-After 120 gives 120000ms, which is capped to 30000ms.
                val computedDelayMs = if (retryAfterSeconds != null && retryAfterSeconds > 0) {
                    (retryAfterSeconds * 1_000L).coerceAtMost(30_000L)
                } else {
                    // Only attempts 0 to 3 reach this point, so at attempt 3 the 8s base becomes
                    // 6.4s to 9.6s after jitter.
                    val base = (1 shl attempt) * 1_000L // 1s, 2s, 4s…
                    val jitter = Random.nextDouble(0.8, 1.2)
                    (base * jitter).toLong().coerceAtMost(30_000L)
                }
                logger.debug("Gartelor.Network", "Retry ${attempt + 1}/$MAX_RETRY_ATTEMPTS for $endpoint after ${computedDelayMs / 1_000.0}s: ${e.message}")
                delay(computedDelayMs)
            }
        }
        // Every pass of the loop returns or throws by the last attempt, so this line is only a
        // fallback.
        throw lastError ?: IllegalStateException("Retry loop exhausted with no error recorded")
    }

    /**
     * Reads the response. A 2xx body goes to [responseCallback] after [onSuccessHeaders] got a
     * header lookup; other statuses are thrown as [RetryableHttpException], retryable for 429
     * and 5xx. A 304 is not expected and fails.
     */
    fun <T> parseResponse(
        connection: HttpURLConnection,
        endpoint: String,
        onSuccessHeaders: (headerLookup: (String) -> String?) -> Unit,
        emptyData: (() -> T)?,
        responseCallback: (String) -> T
    ): T {
            // Reading responseCode makes HttpURLConnection read the status line, which blocks
            // until the server answers or the read timeout fires.
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                logger.debug("Gartelor.Network", "← [304] Not Modified")
                throw IllegalStateException("Unexpected 304 response")
            }
            if (responseCode in 200..299) {
                // The whole body is read into memory as UTF-8 before it is logged and parsed.
                val responseBody = BufferedReader(connection.inputStream.reader(), BUFFER_SIZE).use { it.readText() }
                logger.debug("Gartelor.Network", "← [$responseCode] Body: ${QUERY_SECRET_PATTERN.replace(JSON_SECRET_PATTERN.replace(responseBody, MASK_JSON_SECRET), MASK_QUERY_SECRET)}")
                // Headers are handed over before the blank check, so the callback also runs when
                // emptyData supplies the result.
                onSuccessHeaders(connection::getHeaderField)
                if (responseBody.isBlank()) {
                    if (emptyData == null) {
                        throw ResponseException(responseCode, endpoint, IllegalStateException("Empty response body"))
                    }
                    return emptyData()
                }
                // Any exception from the parser is logged and wrapped in ResponseException with
                // the status and endpoint.
                return runCatching { responseCallback(responseBody) }
                    .getOrElse {
                        logger.error("Gartelor.Network", "Failed to parse [$responseCode] response for $endpoint: ${it.message}")
                        throw ResponseException(responseCode, endpoint, it)
                    }
            }
            // Only a whole number of seconds is kept; a date or other text gives null, so
            // requestWithRetry falls back to backoff.
            val retryAfter = connection.getHeaderField("Retry-After")?.toIntOrNull()
            // errorStream can be null, which gives an empty string that then fails to decode.
            val errorBody = connection.errorStream?.let { stream -> BufferedReader(stream.reader(), BUFFER_SIZE).use { it.readText() } }.orEmpty()
            logger.warning("Gartelor.Network", "← [$responseCode] Error: ${QUERY_SECRET_PATTERN.replace(JSON_SECRET_PATTERN.replace(errorBody, MASK_JSON_SECRET), MASK_QUERY_SECRET)}")
            // A body that is not a valid error object leaves all fields empty.
            val errorResponse = runCatching { JSON.decodeFromString(ErrorResponse.serializer(), errorBody) }.getOrNull()
            val error = errorResponse?.error
            val errorCode = errorResponse?.errorCode ?: ""
            val selectedCountry = errorResponse?.selectedCountry ?: ""
            // Every status outside 2xx and 304 ends here, including 1xx and other 3xx. For
            // example, a 404 with no parsable body throws a non-retryable exception whose message
            // is Error: 404.
            throw when {
                responseCode == 429 -> RetryableHttpException(responseCode, retryAfter, errorCode, selectedCountry)
                responseCode in 500..599 -> RetryableHttpException(responseCode, retryAfter, errorCode, selectedCountry)
                else -> RetryableHttpException(responseCode, error ?: "Error: $responseCode", false, null, errorCode, selectedCountry)
            }
    }

    /**
     * Opens a connection to the URL and applies the method, timeouts, headers and body.
     */
    fun openConnection(
        baseURL: String, endpoint: String, method: GartelorApiMethod, postData: String?,
        extraHeaders: Map<String, String>, readTimeoutMs: Int
    ): HttpURLConnection {
        // The cast fails for non-HTTP schemes, and that failure is reported as
        // IllegalStateException.
        val connection = URL("$baseURL$endpoint").openConnection() as? HttpURLConnection
            ?: throw IllegalStateException("Unsupported (non-HTTP) URL: $baseURL$endpoint")
        connection.requestMethod = when (method) {
            GartelorApiMethod.GET -> "GET"
            GartelorApiMethod.POST -> "POST"
        }
        // Timeouts and headers must be set before the body is written, since requesting the output
        // stream connects. In the merged map, extra headers override same-named shared ones.
        connection.connectTimeout = DEFAULT_CONNECT_TIMEOUT
        connection.readTimeout = readTimeoutMs
        (headers + extraHeaders).forEach { (k, v) -> connection.setRequestProperty(k, v) }
        if (postData != null) {
            // doOutput must be set before outputStream is requested; writer() encodes the body as
            // UTF-8.
            connection.doOutput = true
            BufferedWriter(connection.outputStream.writer(), BUFFER_SIZE).use {
                it.write(postData)
            }
        }
        // The body has been sent by now, but the response is read later by parseResponse.
        return connection
    }

    /**
     * Disconnects without throwing; a failure is only logged.
     */
    fun disconnectQuietly(connection: HttpURLConnection) {
        runCatching { connection.disconnect() }
            .onFailure { error -> logger.debug("Gartelor.Network", "Connection teardown failed: ${error.message}") }
    }

}
