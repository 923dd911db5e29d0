/*
 * Checks that each track call posts one event to the backend with the player id added. Bad
 * arguments must end in OnError or a warning log rather than a request. Calls made before
 * initialize, or after notifyPlayerQuitting, must send nothing to Unity. The bridge does not wait
 * for events to be sent, so the tests run the looper before reading events from the backend.
 */
package co.gartelor.sdk.bridge

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingTest : BridgeHarness() {
    @Test
    fun eachTrackCallIsRecordedWithItsData() {
        initializeTo()
        GartelorBridge.trackInGameRewardGrantDelivered("g1")
        GartelorBridge.trackNotificationClick("n1")
        // The ids are passed as a JSON object string, and its notificationIds array is expected in
        // the event unchanged.
        GartelorBridge.trackNotificationsShow("""{"notificationIds":["n1","n2"]}""")
        GartelorBridge.trackPopupShow()
        GartelorBridge.trackPopupCtaClick()
        GartelorBridge.trackPopupDismiss()
        GartelorBridge.trackPromoLoad("eligible")
        GartelorBridge.trackPromoClick("linked")
        runLooper(1_000)
        // Both lists are sorted before comparing, so arrival order is not checked; what is checked
        // is that each call sent exactly one event.
        assertEquals(listOf(
            """{"type":"inGameRewardGrantDelivered","grantId":"g1","playerId":"player-1"}""",
            """{"type":"notificationClick","notificationId":"n1","playerId":"player-1"}""",
            """{"type":"notificationsShow","notificationIds":["n1","n2"],"playerId":"player-1"}""",
            """{"type":"popupShow","playerId":"player-1"}""",
            """{"type":"popupCtaClick","playerId":"player-1"}""",
            """{"type":"popupDismiss","playerId":"player-1"}""",
            """{"type":"promoLoad","state":"eligible","playerId":"player-1"}""",
            """{"type":"promoClick","state":"linked","playerId":"player-1"}""",
        ).sorted(), backend.events(key).map { it.toString() }.sorted())
    }

    @Test
    fun badTrackArgumentsKeepTheBridgesHandling() {
        initializeTo(""","logLevel":5""")
        // Malformed JSON is reported as unexpected, while an unknown state only logs a warning, at
        // logLevel 5, and raises no OnError.
        GartelorBridge.trackNotificationsShow("[1,")
        assertEquals("unexpected", nextError())
        messages.clear()
        // State names are matched case by case, so Linked is not accepted as linked.
        GartelorBridge.trackPromoClick("Linked")
        assertEquals("W/Gartelor.Bridge: trackPromoClick ignored - unknown state 'Linked'", next("OnNativeLog"))
        runLooper(300)
        // Neither bad call may have posted an event.
        assertEquals(emptyList<Any>(), backend.events(key))
        assertNone("OnError", 0)
    }

    @Test
    fun trackingBeforeInitializeIsInvalidState() {
        // This initialize fails, which leaves the bridge uninitialized; the next line takes that
        // error out of the way before tracking is tried.
        GartelorBridge.initialize(activity, """{"publisherApiKey":""}""")
        nextError()
        GartelorBridge.trackPopupShow()
        assertEquals("invalidState", nextError())
    }

    @Test
    fun nothingReachesUnityAfterThePlayerQuitsUntilTheNextInitialize() {
        initializeTo()
        // After quitting, both the showOffer error and the thrown exception must stay silent. A
        // new initialize turns messages back on, and the same exception then arrives as an
        // unexpected OnError that carries its message.
        GartelorBridge.notifyPlayerQuitting()
        GartelorBridge.showOffer(activity)
        GartelorBridge.launchThrowingForTest(IllegalStateException("boom"))
        assertNone("OnError", 500)
        initializeTo()
        GartelorBridge.launchThrowingForTest(IllegalStateException("boom"))
        assertEquals("""{"type":"unexpected","message":"boom"}""", next("OnError"))
    }
}
