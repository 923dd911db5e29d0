/*
 * Notifications as the backend sends them; each may carry data for one of the data callbacks.
 */
package co.gartelor.sdk.api

import kotlinx.serialization.Serializable

/**
 * id is required; title and message fall back to empty when the backend omits them, and each data
 * field that is present triggers its own callback in fetchNotifications.
 */
@Serializable
data class GartelorNotification(
    val id: String,
    val title: String = "",
    val message: String = "",
    val rewardGrant: GartelorInGameRewardGrant? = null,
    val progress: GartelorProgressData? = null,
    val task: GartelorTaskCompletionData? = null,
    val balance: GartelorBalanceData? = null,
)

@Serializable
data class GartelorInGameRewardGrant(val grantId: String, val reward: String, val amount: Int)

@Serializable
data class GartelorProgressData(val taskId: String, val current: Int, val target: Int)

@Serializable
data class GartelorTaskCompletionData(val taskId: String, val name: String)

/**
 * balance is a Long, and currency comes as a plain string from the backend.
 */
@Serializable
data class GartelorBalanceData(val balance: Long, val currency: String)
