/*
 * Gives the SDK's status and the errors it reports. Gartelor moves from NotInitialized to Disabled
 * when the backend's config turns the SDK off, otherwise to the status that the link state gives.
 */
package co.gartelor.sdk.api

sealed class GartelorStatus {
    data object NotInitialized : GartelorStatus()
    data object Disabled : GartelorStatus()
    data object Eligible : GartelorStatus()
    data class Linked(val canShowRewardHub: Boolean, val canShowOffer: Boolean) : GartelorStatus()
    /**
     * rawReason is the backend's reason or, if there is none, its raw status string.
     */
    data class NotAvailable(val rawReason: String) : GartelorStatus()
    data object Blocked : GartelorStatus()
}

/** Every failure the SDK reports; ApiError stays open for the HTTP client's exception. */
sealed class GartelorError(message: String) : Exception(message) {
    class InvalidConfiguration(message: String) : GartelorError(message)
    class NetworkError(message: String) : GartelorError(message)
    open class ApiError(val statusCode: Int, message: String) : GartelorError(message)
    /**
     * While Disabled, sessionFor reports this ahead of any other refusal.
     */
    class SdkDisabled(message: String = "The SDK is disabled") : GartelorError(message)
    class LinkingError(message: String) : GartelorError(message)
    class InvalidState(message: String) : GartelorError(message)
    class UnknownError(message: String = "Unknown error") : GartelorError(message)
}
