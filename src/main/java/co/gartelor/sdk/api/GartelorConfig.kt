/*
 * What a host hands to Gartelor.init. `features` holds the features the host turns off; they are
 * sent to the backend as disabledFeatures and their screens are not offered.
 */
package co.gartelor.sdk.api

import android.util.Log

data class GartelorConfig(
    val publisherApiKey: String,
    val playerId: String? = null,
    val userId: String? = null,
    val userInfo: String? = null,
    val testDeviceId: String? = null,
    val championId: String? = null,
    val singularDeviceId: String? = null,
    val logLevel: Int = Log.WARN,
    val customTabHost: String? = null,
    val customTabPackageName: String? = null,
    val customTabScheme: String? = null,
    val customTabLinkingHost: String? = null,
    val customTabLinkingPath: String? = null,
    val features: Set<GartelorFeature> = emptySet(),
    val backend: GartelorBackend = GartelorBackend.production,
    val dashboardBaseUrl: String? = null,
    /** Name of the wrapper SDK the config came through, sent as X-Sdk-Wrapper. */
    internal val wrapper: String? = null,
)

fun GartelorConfig.toUnityBridgeConfig(): GartelorConfig = copy(wrapper = "unity")

/** Production has no custom URL; TestBackendChecker warns about custom ones in store builds. */
class GartelorBackend private constructor(internal val url: String?) {
    internal val baseUrl: String get() = url ?: PRODUCTION_URL

    companion object {
        private const val PRODUCTION_URL = "https://api.gartelor.co"

        val production = GartelorBackend(null)

        fun custom(url: String) = GartelorBackend(url.trimEnd('/'))
    }
}

enum class GartelorFeature(val value: String) {
    REWARD_HUB("rewardHub"),
    OFFER("offer");

    companion object {
        fun fromString(value: String): GartelorFeature? = values().firstOrNull { it.value == value }
    }
}

enum class GartelorPlacementType(val value: String) {
    POPUP("popup");

    companion object {
        fun fromString(value: String): GartelorPlacementType? = values().firstOrNull { it.value == value }
    }
}
