/*
 * Connects a Unity game to the Gartelor SDK on Android: Unity calls in with strings or JSON, and
 * SDK events are sent back as JSON messages to a named Unity game object. `initialize` decodes the
 * request, builds the config and registers every SDK callback before it calls `Gartelor.init`, so
 * no event is missed. Later actions run as named coroutines on a main-thread supervisor scope, and
 * any uncaught failure becomes an "unexpected" error sent to Unity. All outgoing messages share
 * the `playerQuitting` flag, which stops delivery during teardown. The `deliverToUnity` and
 * `reportUnexpected` hooks can be swapped for tests.
 */
package co.gartelor.sdk.bridge

import android.content.Context

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorBackend
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.GartelorFeature
import co.gartelor.sdk.api.GartelorPlacementType
import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.toUnityBridgeConfig
import co.gartelor.sdk.api.warning

import com.unity3d.player.UnityPlayer

import java.util.LinkedHashSet

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import unnamed.InitializeRequest
import unnamed.NotificationIdsRequest
import unnamed.PromoState
import unnamed.UnityErrorPayload
import unnamed.UnityLogger
import unnamed.UnityStatusPayload
import unnamed.bridgeJson

/**
 * Unity -> SDK integration layer for Android.
 */
object GartelorBridge {
    /**
     * SupervisorJob keeps one failed action from cancelling the scope or its other actions. The
     * handler reports each failure under the CoroutineName set by launchAction, or under
     * "GartelorBridge" when none is set.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { context, e ->
            reportUnexpected(context[CoroutineName]?.name ?: "GartelorBridge", e)
        }
    )

    @Volatile
    private var playerQuitting = false

    /**
     * On a parse failure it sends invalidConfiguration and returns before any callback is
     * registered or the SDK is initialized.
     */
    fun initialize(context: Context, jsonString: String) {
        // Clearing the flag lets initialize after a quit deliver messages again.
        playerQuitting = false
        // SDK log lines go to Unity's OnNativeLog unless the player is quitting.
        val logger = UnityLogger { message ->
            if (!playerQuitting) deliverToUnity("OnNativeLog", message)
        }

        // Malformed JSON is logged, reported to Unity and ends the call.
        val req = runCatching {
            bridgeJson.decodeFromString<InitializeRequest>(jsonString)
        }.getOrElse { e ->
            logger.error("Gartelor.Bridge", "Failed to parse initialize request: $e")
            sendErrorMessage("invalidConfiguration", "Failed to parse initialize request")
            return
        }

        // Empty optional strings become null, so a field Unity sends as "" counts as unset.
        // Unknown feature names are dropped, and the LinkedHashSet removes duplicates while
        // keeping first-seen order. An empty backendUrl selects the production backend.
        val config = GartelorConfig(
            req.publisherApiKey,
            req.playerId?.takeIf { it.isNotEmpty() },
            req.userId?.takeIf { it.isNotEmpty() },
            req.userInfo?.takeIf { it.isNotEmpty() },
            req.testDeviceId?.takeIf { it.isNotEmpty() },
            req.championId?.takeIf { it.isNotEmpty() },
            req.singularDeviceId?.takeIf { it.isNotEmpty() },
            req.logLevel,
            req.customTabHost?.takeIf { it.isNotEmpty() },
            req.customTabPackageName?.takeIf { it.isNotEmpty() },
            req.customTabScheme?.takeIf { it.isNotEmpty() },
            req.customTabLinkingHost?.takeIf { it.isNotEmpty() },
            req.customTabLinkingPath?.takeIf { it.isNotEmpty() },
            req.features.mapNotNullTo(LinkedHashSet()) { GartelorFeature.fromString(it) },
            if (req.backendUrl.isEmpty()) GartelorBackend.production
                else GartelorBackend.custom(req.backendUrl),
            req.dashboardBaseUrl?.takeIf { it.isNotEmpty() }
        ).toUnityBridgeConfig()

        // Last status payload sent to Unity, used to skip unchanged updates
        var lastPublishedStatus: UnityStatusPayload? = null

        // Closes over lastPublishedStatus, so each initialize call starts a fresh de-duplication
        // history from null.
        fun publishStatus(status: GartelorStatus) {
            // Only Linked carries the canShow flags; every other status reports false for both.
            val linked = status as? GartelorStatus.Linked
            val statusString = when (status) {
                is GartelorStatus.NotInitialized -> "notInitialized"
                is GartelorStatus.Disabled -> "disabled"
                is GartelorStatus.Eligible -> "eligible"
                is GartelorStatus.Linked -> "linked"
                is GartelorStatus.NotAvailable -> "notAvailable"
                is GartelorStatus.Blocked -> "blocked"
            }
            // Only NotAvailable carries a reason; other statuses send null.
            val notAvailableReason = (status as? GartelorStatus.NotAvailable)?.rawReason
            val newStatus = UnityStatusPayload(
                status = statusString,
                notAvailableReason = notAvailableReason,
                canShowRewardHub = linked?.canShowRewardHub == true,
                canShowOffer = linked?.canShowOffer == true,
            )
            // Data-class equality drops repeats. For example, onRawReasonChanged republishes the
            // current status, and Unity gets it only if the reason differs from the last payload.
            if (newStatus == lastPublishedStatus) return
            // Recorded before the quitting check, so a payload dropped during teardown is not
            // resent later within the same initialize.
            lastPublishedStatus = newStatus
            if (playerQuitting) return
            // Encoding or delivery failures are logged, not rethrown, so the SDK callback that
            // triggered this never sees an exception.
            runCatching { bridgeJson.encodeToString(newStatus) }.fold(
                onSuccess = { data ->
                    runCatching { deliverToUnity("OnStatusChanged", data) }.onFailure { e ->
                        Gartelor.logger.error("Gartelor.Bridge", "Failed to deliver OnStatusChanged to Unity: $e")
                    }
                },
                onFailure = { e ->
                    Gartelor.logger.error("Gartelor.Bridge", "Failed to encode OnStatusChanged for Unity: $e")
                }
            )
        }

        // Both status callbacks go through publishStatus, so its de-duplication covers both.
        Gartelor.onStatusChanged = { status -> publishStatus(status) }
        Gartelor.onRawReasonChanged = { publishStatus(Gartelor.status) }
        // Events without data are sent with an empty string message.
        Gartelor.onLinkCompleted = {
            if (!playerQuitting) deliverToUnity("OnLinkCompleted", "")
        }
        // Link failures use the same error mapping as general SDK errors.
        Gartelor.onLinkFailed = { err ->
            if (!playerQuitting) sendError(err)
        }
        Gartelor.onNotifications = { notifications ->
            if (!playerQuitting) deliverToUnity("OnNotifications", encodeUnityNotifications(notifications))
        }
        Gartelor.onInGameRewardGrantRequested = { reward ->
            if (!playerQuitting) {
                deliverToUnity("OnInGameRewardGrantRequested", encodeUnityInGameRewardGrant(reward))
            }
        }
        Gartelor.onProgressUpdated = { progress ->
            if (!playerQuitting) deliverToUnity("OnProgressUpdated", encodeUnityProgressData(progress))
        }
        Gartelor.onTaskCompleted = { task ->
            if (!playerQuitting) deliverToUnity("OnTaskCompleted", encodeUnityTaskCompletionData(task))
        }
        Gartelor.onBalanceChanged = { balance ->
            if (!playerQuitting) deliverToUnity("OnBalanceChanged", encodeUnityBalanceData(balance))
        }
        Gartelor.onError = { err ->
            if (!playerQuitting) sendError(err)
        }
        Gartelor.onScreenPresented = {
            if (!playerQuitting) deliverToUnity("OnScreenPresented", "")
        }
        Gartelor.onScreenDismissed = {
            if (!playerQuitting) deliverToUnity("OnScreenDismissed", "")
        }

        // Called last, after every callback above is in place.
        Gartelor.init(context, config, logger)
    }

    /**
     * An unknown placement string quietly falls back to POPUP.
     */
    fun startLinking(context: Context, placement: String) {
        val placementType = GartelorPlacementType.fromString(placement) ?: GartelorPlacementType.POPUP
        launchAction("startLinking") { Gartelor.startLinking(context, placementType) }
    }

    fun engage(context: Context) {
        launchAction("engage") { Gartelor.engage(context) }
    }

    fun showRewardHub(context: Context) {
        launchAction("showRewardHub") { Gartelor.showRewardHub(context) }
    }

    fun showOffer(context: Context) {
        launchAction("showOffer") { Gartelor.showOffer(context) }
    }

    fun fetchNotifications() {
        launchAction("fetchNotifications") { Gartelor.fetchNotifications() }
    }

    fun startNotificationPolling() {
        launchAction("startNotificationPolling") { Gartelor.startNotificationPolling() }
    }

    fun stopNotificationPolling() {
        launchAction("stopNotificationPolling") { Gartelor.stopNotificationPolling() }
    }

    fun trackInGameRewardGrantDelivered(grantId: String) {
        launchAction("trackInGameRewardGrantDelivered") {
            Gartelor.trackInGameRewardGrantDelivered(grantId)
        }
    }

    fun trackNotificationClick(notificationId: String) {
        launchAction("trackNotificationClick") {
            Gartelor.trackNotificationClick(notificationId)
        }
    }

    /**
     * IDs are parsed synchronously; on a parse failure an "unexpected" error goes to Unity and no
     * coroutine is launched.
     */
    fun trackNotificationsShow(jsonString: String) {
        val ids = runCatching {
            bridgeJson.decodeFromString<NotificationIdsRequest>(jsonString)
        }.getOrElse { e ->
            Gartelor.logger.error("Gartelor.Bridge", "Failed to parse notification IDs for NotificationsShow: $e")
            sendErrorMessage("unexpected", "Failed to parse notification ids")
            return
        }
        launchAction("trackNotificationsShow") {
            Gartelor.trackNotificationsShow(ids.notificationIds)
        }
    }

    fun trackPopupCtaClick() {
        launchAction("trackPopupCtaClick") { Gartelor.trackPopupCtaClick() }
    }

    fun trackPopupDismiss() {
        launchAction("trackPopupDismiss") { Gartelor.trackPopupDismiss() }
    }

    fun trackPopupShow() {
        launchAction("trackPopupShow") { Gartelor.trackPopupShow() }
    }

    /**
     * Matching on rawValue is exact and case-sensitive. Unknown states are only logged as a
     * warning, and no error reaches Unity.
     */
    fun trackPromoClick(state: String) {
        val promoState = PromoState.values().firstOrNull { it.rawValue == state }
        if (promoState == null) {
            Gartelor.logger.warning("Gartelor.Bridge", "trackPromoClick ignored - unknown state '$state'")
            return
        }
        launchAction("trackPromoClick") { Gartelor.trackPromoClick(promoState) }
    }

    /**
     * Unlike trackPromoClick, the raw string is passed through without checking.
     */
    fun trackPromoLoad(state: String) {
        launchAction("trackPromoLoad") { Gartelor.trackPromoLoad(state) }
    }

    @JvmStatic
    fun notifyPlayerQuitting() {
        playerQuitting = true
    }

    /**
     * The coroutine name is used by the scope's exception handler, so a failure in block is
     * reported under this action's name.
     */
    private fun launchAction(
        name: String,
        block: suspend () -> Unit
    ) {
        scope.launch(CoroutineName(name)) {
            block()
        }
    }

    @Volatile
    internal var reportUnexpected: (String, Throwable) -> Unit = ::defaultReportUnexpected

    @Volatile
    internal var deliverToUnity: (String, String) -> Unit = ::defaultDeliverToUnity

    /**
     * UnitySendMessage calls the named method with a single string argument on the scene
     * GameObject called GAME_OBJECT_NAME.
     */
    private fun defaultDeliverToUnity(method: String, message: String) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, method, message)
    }

    /**
     * ApiError is split by status code: 429 maps to rateLimited, and any other code, such as 500,
     * maps to serverError.
     */
    private fun sendError(error: GartelorError) {
        val type = when (error) {
            is GartelorError.InvalidConfiguration -> "invalidConfiguration"
            is GartelorError.NetworkError -> "networkFailure"
            is GartelorError.ApiError -> if (error.statusCode == 429) "rateLimited" else "serverError"
            is GartelorError.SdkDisabled -> "disabled"
            is GartelorError.LinkingError -> "linkingFailed"
            is GartelorError.InvalidState -> "invalidState"
            is GartelorError.UnknownError -> "unexpected"
        }
        val payload = UnityErrorPayload(type, error.message)
        // The payload is built first, but nothing is encoded or sent while quitting.
        if (playerQuitting) return
        runCatching { bridgeJson.encodeToString(payload) }.fold(
            onSuccess = { data ->
                runCatching { deliverToUnity("OnError", data) }.onFailure { e ->
                    Gartelor.logger.error("Gartelor.Bridge", "Failed to deliver OnError to Unity: $e")
                }
            },
            onFailure = { e ->
                Gartelor.logger.error("Gartelor.Bridge", "Failed to encode OnError for Unity: $e")
            }
        )
    }

    /**
     * Uncaught coroutine failures are logged, then forwarded to Unity as an "unexpected" error.
     */
    private fun defaultReportUnexpected(source: String, error: Throwable) {
        Gartelor.logger.error("Gartelor.Bridge", "Unhandled exception in $source: $error")
        // Falls back to the exception's class name, then to a fixed text, so Unity always gets a
        // non-null message.
        val message = error.message ?: error::class.simpleName ?: "Unexpected error"
        sendErrorMessage("unexpected", message)
    }

    /**
     * Follows the same quit check and encode-then-deliver handling as sendError, but takes a type
     * string chosen by the caller.
     */
    private fun sendErrorMessage(type: String, message: String) {
        val payload = UnityErrorPayload(type, message)
        if (playerQuitting) return
        runCatching { bridgeJson.encodeToString(payload) }.fold(
            onSuccess = { data ->
                runCatching { deliverToUnity("OnError", data) }.onFailure { e ->
                    Gartelor.logger.error("Gartelor.Bridge", "Failed to deliver OnError to Unity: $e")
                }
            },
            onFailure = { e ->
                Gartelor.logger.error("Gartelor.Bridge", "Failed to encode OnError for Unity: $e")
            }
        )
    }

    // Game object name used by Unity
    const val GAME_OBJECT_NAME = "[Gartelor SDK] Bridge"

    // --- Test support (internal visibility) ---

    internal fun isPlayerTeardownInProgressForTest(): Boolean = playerQuitting

    /**
     * Lets tests drive a failure through launchAction into the scope's exception handler and
     * reportUnexpected.
     */
    internal fun launchThrowingForTest(throwable: Throwable) {
        launchAction("test") {
            throw throwable
        }
    }

    /**
     * Resets only the flag and the two hooks; callbacks registered on Gartelor by initialize stay
     * in place.
     */
    internal fun resetForTest() {
        playerQuitting = false
        reportUnexpected = ::defaultReportUnexpected
        deliverToUnity = ::defaultDeliverToUnity
    }
}
