/*
 * JSON for Unity of what the Gartelor data callbacks hand over.
 */
package co.gartelor.sdk.bridge

import co.gartelor.sdk.api.GartelorBalanceData
import co.gartelor.sdk.api.GartelorInGameRewardGrant
import co.gartelor.sdk.api.GartelorNotification
import co.gartelor.sdk.api.GartelorProgressData
import co.gartelor.sdk.api.GartelorTaskCompletionData
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import unnamed.bridgeJson

/** Unity's JsonUtility reads no top-level arrays, so the list is wrapped in an object. */
@Serializable
private data class UnityNotificationsPayload(val notifications: List<GartelorNotification>)

internal fun encodeUnityNotifications(notifications: List<GartelorNotification>): String =
    bridgeJson.encodeToString(UnityNotificationsPayload(notifications))

internal fun encodeUnityInGameRewardGrant(reward: GartelorInGameRewardGrant): String = bridgeJson.encodeToString(reward)

internal fun encodeUnityProgressData(progress: GartelorProgressData): String = bridgeJson.encodeToString(progress)

internal fun encodeUnityTaskCompletionData(task: GartelorTaskCompletionData): String = bridgeJson.encodeToString(task)

internal fun encodeUnityBalanceData(balance: GartelorBalanceData): String = bridgeJson.encodeToString(balance)
