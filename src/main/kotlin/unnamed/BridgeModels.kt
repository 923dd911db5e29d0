/*
 * Messages between Unity and GartelorBridge: the requests Unity sends as JSON, the payloads sent
 * back, and the logger that forwards SDK log lines to Unity.
 */
package unnamed

import android.util.Log
import co.gartelor.sdk.api.GartelorLogger
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

val bridgeJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

@Serializable
data class InitializeRequest(
    val publisherApiKey: String,
    val playerId: String? = null,
    val userId: String? = null,
    val userInfo: String? = null,
    val testDeviceId: String? = null,
    val championId: String? = null,
    val singularDeviceId: String? = null,
    /** An android.util.Log priority; lines below it are dropped. */
    val logLevel: Int = Log.WARN,
    val customTabHost: String? = null,
    val customTabPackageName: String? = null,
    val customTabScheme: String? = null,
    val customTabLinkingHost: String? = null,
    val customTabLinkingPath: String? = null,
    val features: List<String> = emptyList(),
    val backendUrl: String = "",
    val dashboardBaseUrl: String? = null,
)

@Serializable
data class NotificationIdsRequest(val notificationIds: List<String>)

enum class PromoState(val rawValue: String) {
    ELIGIBLE("eligible"),
    LINKED("linked"),
}

@Serializable
data class UnityErrorPayload(val type: String, val message: String?)

@Serializable
data class UnityStatusPayload(
    val status: String,
    val notAvailableReason: String?,
    val canShowRewardHub: Boolean,
    val canShowOffer: Boolean,
)

/** Sends each log line as one string, "W/tag: message". */
fun interface UnityLogger : GartelorLogger {
    fun send(message: String)

    override fun log(priority: Int, tag: String, message: String) {
        val level = when (priority) {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            else -> "E"
        }
        send("$level/$tag: $message")
    }
}
