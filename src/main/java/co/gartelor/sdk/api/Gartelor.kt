/*
 * The Gartelor SDK's entry point. init reads the backend's config and the player's link state and
 * keeps `status` from them; the actions open the backend's pages, fetch notifications and send
 * tracking events. Every backend call goes through HttpRequestClient on the IO dispatcher, and
 * every callback runs on the main thread.
 */
package co.gartelor.sdk.api

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import java.io.IOException
import java.net.URLEncoder
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import unnamed.GartelorApiMethod
import unnamed.HttpRequestClient
import unnamed.NetworkException
import unnamed.PromoState
import unnamed.ResponseException
import unnamed.TestBackendChecker
import unnamed.runOnIo
import unnamed.toGartelorError

/**
 * Gartelor holds one session at a time: init replaces it, and each action except
 * stopNotificationPolling first asks sessionFor whether the current status allows it. All
 * coroutines run in scope on the main thread, and SupervisorJob keeps one failed child, such as a
 * polling loop, from cancelling the others.
 */
object Gartelor {
    private const val TAG = "Gartelor"
    /**
     * Backend replies may carry fields these classes lack; ignoreUnknownKeys skips them instead of
     * failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Writes to Logcat until init replaces it with a wrapper that drops lines below
     * config.logLevel.
     */
    var logger: GartelorLogger = GartelorLogger { priority, tag, message -> Log.println(priority, tag, message) }
        private set

    /**
     * init resets this to NotInitialized directly, with no callback; every other change goes
     * through updateStatus.
     */
    var status: GartelorStatus = GartelorStatus.NotInitialized
        private set

    var onStatusChanged: (GartelorStatus) -> Unit = {}
    /** Called instead of onStatusChanged when only NotAvailable's reason changes. */
    var onRawReasonChanged: () -> Unit = {}
    var onLinkCompleted: () -> Unit = {}
    /**
     * Receives startLinking's failures, including a refusal by sessionFor, while the other actions
     * report to onError.
     */
    var onLinkFailed: (GartelorError) -> Unit = {}
    var onNotifications: (List<GartelorNotification>) -> Unit = {}
    /**
     * fetchNotifications calls these four for each notification that carries the matching data,
     * after onNotifications has received the whole list.
     */
    var onInGameRewardGrantRequested: (GartelorInGameRewardGrant) -> Unit = {}
    var onProgressUpdated: (GartelorProgressData) -> Unit = {}
    var onTaskCompleted: (GartelorTaskCompletionData) -> Unit = {}
    var onBalanceChanged: (GartelorBalanceData) -> Unit = {}
    var onError: (GartelorError) -> Unit = {}
    /**
     * openPage calls this right after startActivity, and calls onScreenDismissed once an activity
     * of the app resumes.
     */
    var onScreenPresented: () -> Unit = {}
    var onScreenDismissed: () -> Unit = {}

    /**
     * Decoded from /link-account/config; a reply without pollingIntervalSeconds makes polling run
     * every 30 seconds.
     */
    @Serializable
    private data class RemoteConfig(
        val enabled: Boolean,
        val linkingUrl: String,
        val dashboardUrl: String,
        val pollingIntervalSeconds: Long = 30,
    )

    /**
     * Decoded from /link-account/state and turned into a GartelorStatus by readState; missing
     * flags count as false.
     */
    @Serializable
    private data class LinkState(
        val status: String,
        val reason: String? = null,
        val canShowRewardHub: Boolean = false,
        val canShowOffer: Boolean = false,
        val token: String? = null,
    )

    @Serializable
    private data class NotificationsResponse(val notifications: List<GartelorNotification>)

    /**
     * Holds the state of one init: the client carries the headers built from the config, remote is
     * set once the config arrives, and token is set on each readState.
     */
    private class Session(val config: GartelorConfig, val client: HttpRequestClient, val baseUrl: String) {
        var remote: RemoteConfig? = null
        var token: String? = null
    }

    private var session: Session? = null
    private var initJob: Job? = null
    /**
     * Null or finished when no loop runs; startNotificationPolling checks isActive before
     * launching another.
     */
    private var pollingJob: Job? = null

    fun init(context: Context, config: GartelorConfig, logger: GartelorLogger) {
        // With a logLevel of Log.INFO (4), INFO, WARN and ERROR lines pass and DEBUG (3) and
        // VERBOSE (2) lines are dropped; the HTTP client gets the same filtered logger.
        this.logger = GartelorLogger { priority, tag, message ->
            if (priority >= config.logLevel) logger.log(priority, tag, message)
        }
        // Cancels any earlier init and any polling before the new session is built.
        initJob?.cancel()
        stopNotificationPolling()
        session = null
        status = GartelorStatus.NotInitialized
        // A blank key, including one made only of spaces, leaves status NotInitialized and session
        // null, so sessionFor refuses every later action with InvalidState.
        if (config.publisherApiKey.isBlank()) {
            this.logger.error(TAG, "publisherApiKey is blank")
            onError(GartelorError.InvalidConfiguration("publisherApiKey must not be blank"))
            return
        }
        val warning = TestBackendChecker.getStoreBuildWarning(config, context)
        if (warning != null) this.logger.warning(TAG, warning)
        // A non-null warning forces the production base URL, whatever backend the config names.
        val baseUrl = if (warning != null) GartelorBackend.production.baseUrl else config.backend.baseUrl
        // Only values that are set become headers, so the integration key is always sent.
        val headers = listOf(
            "X-Integration-Key" to config.publisherApiKey,
            "X-Player-Id" to config.playerId,
            "X-User-Id" to config.userId,
            "X-User-Info" to config.userInfo,
            "X-Test-Device-Id" to config.testDeviceId,
            "X-Champion-Id" to config.championId,
            "X-Singular-Device-Id" to config.singularDeviceId,
            "X-Sdk-Wrapper" to config.wrapper,
        ).mapNotNull { (name, value) -> value?.let { name to it } }.toMap()
        val newSession = Session(config, HttpRequestClient(headers, this.logger), baseUrl)
        // The session exists from here on, but status stays NotInitialized until the requests
        // below finish, so sessionFor still refuses actions in the meantime.
        session = newSession
        initJob = scope.launch {
            reporting("init") {
                // Feature values are sorted and comma-joined, so {REWARD_HUB, OFFER} gives
                // "offer,rewardHub"; with no features, disabledFeatures is left out of the URL.
                val disabled = config.features.map { it.value }.sorted().joinToString(",")
                val remote = request<RemoteConfig>(newSession, "/link-account/config?integrationKey=${encode(config.publisherApiKey)}" +
                    "&bundle=${context.packageName}&platform=android" + if (disabled.isEmpty()) "" else "&disabledFeatures=$disabled")
                // remote is set before readState runs, so any status that follows comes with
                // remote present; the !! reads in startLinking, openDashboard and polling rely on
                // this.
                newSession.remote = remote
                // If either request fails, reporting hands the error to onError and status stays
                // NotInitialized.
                updateStatus(if (remote.enabled) readState(newSession) else GartelorStatus.Disabled)
            }
        }
    }

    suspend fun startLinking(context: Context, placement: GartelorPlacementType) {
        val s = sessionFor("startLinking", { onLinkFailed(it) }) { it is GartelorStatus.Eligible } ?: return
        val config = s.config
        val returnLink = config.customTabScheme?.let { scheme ->
            "$scheme://${config.customTabLinkingHost ?: config.customTabHost.orEmpty()}${config.customTabLinkingPath.orEmpty()}"
        }
        reporting("startLinking", { onLinkFailed(it) }) {
            // openPage suspends until the player is back in the app, and only then is the state
            // read again to learn whether linking happened. A failure in either step goes to
            // onLinkFailed and leaves status unchanged.
            openPage(context, s, "${s.remote!!.linkingUrl}?token=${encode(s.token.orEmpty())}&placement=${placement.value}", returnLink)
            val state = readState(s)
            if (state is GartelorStatus.Linked) onLinkCompleted()
            else onLinkFailed(GartelorError.LinkingError("Linking was not completed"))
            updateStatus(state)
        }
    }

    /**
     * In any other status, the else branch lets sessionFor report SdkDisabled or InvalidState to
     * onError. Because allowed is always false there, it never returns a session.
     */
    suspend fun engage(context: Context) {
        when (status) {
            is GartelorStatus.Eligible -> startLinking(context, GartelorPlacementType.POPUP)
            is GartelorStatus.Linked -> showRewardHub(context)
            else -> sessionFor("engage", { onError(it) }) { false }
        }
    }

    suspend fun showRewardHub(context: Context) {
        val s = sessionFor("showRewardHub", { onError(it) }) { it is GartelorStatus.Linked && it.canShowRewardHub } ?: return
        openDashboard(context, s, "reward-hub")
    }

    suspend fun showOffer(context: Context) {
        val s = sessionFor("showOffer", { onError(it) }) { it is GartelorStatus.Linked && it.canShowOffer } ?: return
        openDashboard(context, s, "offer")
    }

    suspend fun fetchNotifications() {
        // Allowed in every status except NotInitialized and Disabled.
        val s = sessionFor("fetchNotifications", { onError(it) }) { true } ?: return
        // A failed request gives null, so no callback runs for that round.
        val notifications = reporting("fetchNotifications") {
            request<NotificationsResponse>(s, "/notifications").notifications
        } ?: return
        onNotifications(notifications)
        // Each notification can trigger up to four callbacks, always in the order grant, progress,
        // task, balance.
        notifications.forEach { notification ->
            notification.rewardGrant?.let { onInGameRewardGrantRequested(it) }
            notification.progress?.let { onProgressUpdated(it) }
            notification.task?.let { onTaskCompleted(it) }
            notification.balance?.let { onBalanceChanged(it) }
        }
    }

    /** Fetches at the backend's polling interval until stopNotificationPolling; one loop at a time. */
    fun startNotificationPolling() {
        if (pollingJob?.isActive == true) return
        // The status is checked only once here; in each round, fetchNotifications checks it again
        // and reports to onError if the status no longer allows fetching.
        val s = sessionFor("startNotificationPolling", { onError(it) }) { true } ?: return
        pollingJob = scope.launch {
            while (true) {
                fetchNotifications()
                // The wait follows every round, whether it failed or not; the default of 30 gives
                // 30000 ms.
                delay(s.remote!!.pollingIntervalSeconds * 1_000)
            }
        }
    }

    fun stopNotificationPolling() {
        pollingJob?.cancel()
        // Cleared so that a later startNotificationPolling launches a fresh loop.
        pollingJob = null
    }

    suspend fun trackInGameRewardGrantDelivered(grantId: String) =
        track("inGameRewardGrantDelivered") { put("grantId", grantId) }

    suspend fun trackNotificationClick(notificationId: String) =
        track("notificationClick") { put("notificationId", notificationId) }

    /**
     * For example, ["a","b"] gives the body
     * {"type":"notificationsShow","notificationIds":["a","b"]}.
     */
    suspend fun trackNotificationsShow(notificationIds: List<String>) =
        track("notificationsShow") { putJsonArray("notificationIds") { notificationIds.forEach { add(JsonPrimitive(it)) } } }

    suspend fun trackPopupShow() = track("popupShow") {}

    suspend fun trackPopupCtaClick() = track("popupCtaClick") {}

    suspend fun trackPopupDismiss() = track("popupDismiss") {}

    suspend fun trackPromoLoad(state: String) = track("promoLoad") { put("state", state) }

    suspend fun trackPromoClick(state: PromoState) = track("promoClick") { put("state", state.rawValue) }

    /**
     * The event type also serves as the action name in refusal messages; refused or failed events
     * go to onError.
     */
    private suspend fun track(type: String, data: JsonObjectBuilder.() -> Unit) {
        val s = sessionFor(type, { onError(it) }) { true } ?: return
        val body = buildJsonObject { put("type", type); data() }.toString()
        // The reply body is ignored, because parse returns Unit.
        reporting("tracking $type") { send(s, "/events", GartelorApiMethod.POST, body, emptyData = {}) {} }
    }

    private suspend fun openDashboard(context: Context, s: Session, page: String) {
        val config = s.config
        // A dashboardBaseUrl in the config overrides the URL from the backend's config.
        val base = config.dashboardBaseUrl ?: s.remote!!.dashboardUrl
        reporting("showing $page") {
            // For example, base B, page offer and token t give B/offer?token=t. Unlike
            // startLinking's return link, this one has no path.
            openPage(context, s, "$base/$page?token=${encode(s.token.orEmpty())}",
                config.customTabScheme?.let { "$it://${config.customTabHost.orEmpty()}" })
        }
    }

    /** Opens the page, reports it presented, and returns once an activity of the app resumes. */
    private suspend fun openPage(context: Context, s: Session, url: String, returnLink: String?) {
        // Both callers already put ?token= in the URL, so the return link is appended with &.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url + (returnLink?.let { "&redirectUri=${encode(it)}" } ?: "")))
        s.config.customTabPackageName?.let { intent.setPackage(it) }
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val application = context.applicationContext as Application
        suspendCancellableCoroutine { continuation ->
            val callbacks = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityResumed(activity: Activity) {
                    // The first resume of any activity of the app after registration ends the
                    // wait. Unregistering here means later resumes do nothing.
                    application.unregisterActivityLifecycleCallbacks(this)
                    onScreenDismissed()
                    continuation.resume(Unit)
                }
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                override fun onActivityStarted(activity: Activity) {}
                override fun onActivityPaused(activity: Activity) {}
                override fun onActivityStopped(activity: Activity) {}
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                override fun onActivityDestroyed(activity: Activity) {}
            }
            // If the caller is cancelled while waiting, the callbacks are removed and no dismissal
            // is reported.
            continuation.invokeOnCancellation { application.unregisterActivityLifecycleCallbacks(callbacks) }
            // If startActivity throws, for instance ActivityNotFoundException when nothing handles
            // the URL, the callbacks are never registered and onScreenPresented is not called; the
            // exception reaches the caller's reporting.
            context.startActivity(intent)
            application.registerActivityLifecycleCallbacks(callbacks)
            onScreenPresented()
        }
    }

    /** The session when the SDK is initialized, enabled and [allowed] accepts the status; else reports why not. */
    private fun sessionFor(action: String, report: (GartelorError) -> Unit, allowed: (GartelorStatus) -> Boolean): Session? {
        val current = status
        val s = session
        // Disabled is checked first, so a Disabled SDK reports SdkDisabled whatever allowed says.
        // The message shows the status through its toString, e.g. "showOffer is not possible in
        // status Linked(canShowRewardHub=true, canShowOffer=false)".
        val error = when {
            current is GartelorStatus.Disabled -> GartelorError.SdkDisabled()
            s == null || current is GartelorStatus.NotInitialized || !allowed(current) ->
                GartelorError.InvalidState("$action is not possible in status $current")
            else -> return s
        }
        logger.warning(TAG, "$action: ${error.message}")
        report(error)
        return null
    }

    private suspend fun readState(s: Session): GartelorStatus {
        val state = request<LinkState>(s, "/link-account/state")
        // The token is overwritten on every read, with null when the backend sends none.
        s.token = state.token
        val disabled = s.config.features
        // Unknown status strings become NotAvailable, so {"status":"pending"} with no reason gives
        // NotAvailable("pending"). Linked's flags are false for any feature the config turns off,
        // whatever the backend says.
        return when (state.status) {
            "eligible" -> GartelorStatus.Eligible
            "linked" -> GartelorStatus.Linked(
                state.canShowRewardHub && GartelorFeature.REWARD_HUB !in disabled,
                state.canShowOffer && GartelorFeature.OFFER !in disabled,
            )
            "blocked" -> GartelorStatus.Blocked
            else -> GartelorStatus.NotAvailable(state.reason ?: state.status)
        }
    }

    private fun updateStatus(newStatus: GartelorStatus) {
        val old = status
        // Statuses are compared by value, so reading Linked(true, false) a second time calls
        // nothing.
        if (newStatus == old) return
        // Status is assigned before the callbacks run, so they see the new value in
        // Gartelor.status.
        status = newStatus
        // When only a NotAvailable reason changes, onRawReasonChanged is called and
        // onStatusChanged is not.
        if (old is GartelorStatus.NotAvailable && newStatus is GartelorStatus.NotAvailable) onRawReasonChanged()
        else onStatusChanged(newStatus)
    }

    /**
     * reified T lets decodeFromString find T's serializer at each call site.
     */
    private suspend inline fun <reified T> request(s: Session, endpoint: String): T =
        send(s, endpoint, GartelorApiMethod.GET) { json.decodeFromString<T>(it) }

    /** Sends on the IO dispatcher; a failure to reach the backend becomes NetworkException, anything else stays as it is. */
    private suspend fun <T> send(
        s: Session, endpoint: String, method: GartelorApiMethod, body: String? = null,
        emptyData: (() -> T)? = null, parse: (String) -> T
    ): T = runOnIo { s.client.sendRequest(s.baseUrl, endpoint, method, body, emptyData, parse) }.getOrElse { e ->
        throw if (e is IOException && e !is ResponseException) NetworkException(e.message ?: "Network error", e) else e
    }

    /** Runs [block]; a failure other than cancellation is logged and handed to [report], and gives null. */
    private inline fun <T> reporting(what: String, report: (GartelorError) -> Unit = { onError(it) }, block: () -> T): T? =
        try {
            // reporting is inline, so block may call suspend functions when the caller is a
            // suspend function.
            block()
        } catch (e: CancellationException) {
            // Rethrown so that cancelled init or polling work ends without an error report.
            throw e
        } catch (e: Throwable) {
            logger.error(TAG, "$what failed: ${e.message}")
            report(e.toGartelorError())
            // The null result tells callers such as fetchNotifications to stop.
            null
        }

    /**
     * Uses form encoding, so spaces become +; for example, "a b&c" gives "a+b%26c".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
