/*
 * Checks that fetched notifications reach Unity as one OnNotifications list, plus one message for
 * each kind of data a notification carries, and that polling keeps fetching until it is stopped.
 * Notifications are stored on the backend for the harness's key and player before the fetch. A
 * grant reported as delivered is expected to drop its notification from the next fetch.
 */
package co.gartelor.sdk.bridge

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.bridgeJson

@RunWith(RobolectricTestRunner::class)
class NotificationsTest : BridgeHarness() {
    /**
     * Parses the literal and stores the result for the harness's key and player.
     */
    private fun add(notification: String) =
        backend.addNotification(key, player, bridgeJson.parseToJsonElement(notification).jsonObject)

    /**
     * Reduces an OnNotifications message to its notification ids in the order they were received;
     * a notification without an id throws here.
     */
    private fun ids(message: String) = json(message)["notifications"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content }

    @Test
    fun fetchHandsOverNotificationsAndTheirData() {
        add("""{"id":"gift","title":"Gift","rewardGrant":{"grantId":"g1","reward":"coins","amount":5}}""")
        add("""{"id":"done","task":{"taskId":"t1","name":"Win"},"balance":{"balance":40,"currency":"gems"}}""")
        initializeTo()
        GartelorBridge.fetchNotifications()
        // The second notification carries two kinds of data, so it yields both OnTaskCompleted and
        // OnBalanceChanged, each holding the nested object unchanged.
        assertEquals(listOf("gift", "done"), ids(next("OnNotifications")))
        assertEquals("""{"grantId":"g1","reward":"coins","amount":5}""", next("OnInGameRewardGrantRequested"))
        assertEquals("""{"taskId":"t1","name":"Win"}""", next("OnTaskCompleted"))
        assertEquals("""{"balance":40,"currency":"gems"}""", next("OnBalanceChanged"))
        // Neither notification has progress, so no OnProgressUpdated may be waiting.
        assertNone("OnProgressUpdated", 0)
        // A delivered grant is not handed out again.
        GartelorBridge.trackInGameRewardGrantDelivered("g1")
        // Running the looper gives the tracking call time to reach the backend before the next
        // fetch.
        runLooper(300)
        GartelorBridge.fetchNotifications()
        assertEquals(listOf("done"), ids(next("OnNotifications")))
    }

    @Test
    fun pollingFetchesUntilStopped() {
        // A one-second interval keeps the polling rounds short enough for the waits below.
        backend.app(key).pollingIntervalSeconds = 1
        initializeTo()
        GartelorBridge.startNotificationPolling()
        GartelorBridge.startNotificationPolling()
        assertEquals(emptyList<String>(), ids(next("OnNotifications")))
        add("""{"id":"later","progress":{"taskId":"t1","current":1,"target":3}}""")
        assertEquals(listOf("later"), ids(next("OnNotifications")))
        assertEquals("""{"taskId":"t1","current":1,"target":3}""", next("OnProgressUpdated"))
        // One loop only: a second start adds no fetches.
        messages.clear()
        // A single loop at a one-second interval fetches once in 1_500 ms; two loops would post
        // two messages.
        runLooper(1_500)
        assertEquals(1, messages.count { it.first == "OnNotifications" })
        GartelorBridge.stopNotificationPolling()
        // The short run after stopping lets a fetch already under way finish before the clear, so
        // only fetches started afterwards would be counted.
        runLooper(200)
        messages.clear()
        assertNone("OnNotifications", 2_000)
    }

    @Test
    fun fetchFailuresGoToOnError() {
        initializeTo()
        backend.stop()
        // A failed polling fetch is reported through OnError as networkFailure, in the same way as
        // a single fetch.
        GartelorBridge.startNotificationPolling()
        assertEquals("networkFailure", nextError(30_000))
    }
}
