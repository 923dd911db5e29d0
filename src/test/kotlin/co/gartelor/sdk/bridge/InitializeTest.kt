/*
 * Checks how GartelorBridge.initialize turns backend answers and bad input into the status and
 * error messages sent toward Unity. Each test first sets the app state for the key or the player
 * state, then initializes and reads the resulting OnStatusChanged or OnError message through the
 * harness's next helpers. Steps in one test reuse the same key and player, so the order of state
 * changes within a test matters. The last test calls TestBackendChecker directly and uses
 * Robolectric shadows to change the build flags and the install source.
 */
package co.gartelor.sdk.bridge

import android.content.pm.ApplicationInfo
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorBackend
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import unnamed.TestBackendChecker

@RunWith(RobolectricTestRunner::class)
class InitializeTest : BridgeHarness() {
    @Test
    fun initializeSendsTheStatusTheBackendHoldsForThePlayer() {
        backend.player(key, player).status = "linked"
        // Two names are given, but only offer is expected in disabledFeatures, so a name the SDK
        // does not recognise is not forwarded.
        val status = initializeTo(""","features":["offer","unknown"]""")
        assertEquals("linked", status(status))
        assertEquals(true, status["canShowRewardHub"]!!.jsonPrimitive.content.toBoolean())
        // The host turned the offer off: the backend is told, and the offer is not offered.
        assertEquals(false, status["canShowOffer"]!!.jsonPrimitive.content.toBoolean())
        // The whole query map is compared, so any added, dropped or renamed parameter fails this
        // check.
        assertEquals(mapOf("integrationKey" to key, "bundle" to activity.packageName, "platform" to "android", "disabledFeatures" to "offer"),
            backend.app(key).lastConfigRequest)
    }

    @Test
    fun eachBackendStateMapsToItsStatus() {
        // The same player record is reused at each step, so the state set here holds until a later
        // line changes it.
        backend.player(key, player).apply { status = "notAvailable"; reason = "region" }
        val notAvailable = initializeTo()
        assertEquals("notAvailable", status(notAvailable))
        assertEquals("region", notAvailable["notAvailableReason"]!!.jsonPrimitive.content)
        backend.player(key, player).status = "blocked"
        assertEquals("blocked", status(initializeTo()))
        // Turning the app off takes precedence over the player's blocked status and gives
        // disabled.
        backend.app(key).enabled = false
        assertEquals("disabled", status(initializeTo()))
        // A disabled SDK refuses every action.
        GartelorBridge.fetchNotifications()
        assertEquals("disabled", nextError())
        backend.app(key).enabled = true
        // This config has no playerId field, so the next OnStatusChanged is expected to be
        // notAvailable with reason noPlayerId.
        GartelorBridge.initialize(activity, """{"publisherApiKey":"$key","backendUrl":"$backendUrl"}""")
        assertEquals("noPlayerId", json(next("OnStatusChanged"))["notAvailableReason"]!!.jsonPrimitive.content)
    }

    @Test
    fun badRequestsAreInvalidConfiguration() {
        // A request with no publisherApiKey and one with a blank key both fail, and neither may
        // send a status, as the assertNone below requires.
        GartelorBridge.initialize(activity, """{"playerId":"p"}""")
        assertEquals("invalidConfiguration", nextError())
        GartelorBridge.initialize(activity, """{"publisherApiKey":" ","backendUrl":"$backendUrl"}""")
        assertEquals("invalidConfiguration", nextError())
        assertNone("OnStatusChanged")
    }

    @Test
    fun backendFailuresReachUnityAsTheirErrors() {
        // A key that the backend does not hold is expected to come back as serverError.
        GartelorBridge.initialize(activity, """{"publisherApiKey":"unknown","backendUrl":"$backendUrl"}""")
        assertEquals("serverError", nextError())
        // Every request is over the limit: retried after Retry-After, then given up.
        backend.app(key).requestsPerSecond = 0
        initialize()
        // The larger values passed to nextError here and below allow for the retries that happen
        // before the error arrives.
        assertEquals("rateLimited", nextError(15_000))
        // With the backend stopped, connections fail, and the expected error is networkFailure
        // rather than a server code.
        backend.stop()
        initialize()
        assertEquals("networkFailure", nextError(30_000))
    }

    @Test
    fun logLinesBelowTheLogLevelAreDropped() {
        // With logLevel 6, no log lines are expected at all. With 2, both the D and the V network
        // lines below must appear, which matches Android's priorities, where VERBOSE is 2 and
        // DEBUG is 3.
        initializeTo(""","logLevel":6""")
        assertEquals(emptyList<Pair<String, String>>(), messages.filter { it.first == "OnNativeLog" })
        initializeTo(""","logLevel":2""")
        val lines = messages.filter { it.first == "OnNativeLog" }.map { it.second }
        // Lines are matched exactly as level letter, tag and text, so any change to that format
        // fails here.
        assertTrue(lines.toString(), "D/Gartelor.Network: → GET /link-account/state" in lines)
        // Secrets stay out of the log.
        assertTrue(lines.toString(), "V/Gartelor.Network: → Header: X-Integration-Key: ***" in lines)
    }

    @Test
    fun aTestBackendIsWarnedAboutOnlyInStoreBuilds() {
        // The config with the default backend is checked only once, under the starting build
        // flags, and is expected to give null.
        val config = GartelorConfig(key, backend = GartelorBackend.custom(backendUrl))
        assertNull(TestBackendChecker.getStoreBuildWarning(GartelorConfig(key), activity))
        // Before the flags change, even the custom backend draws no warning.
        assertNull(TestBackendChecker.getStoreBuildWarning(config, activity))
        // Clearing FLAG_DEBUGGABLE and naming the Play Store as installer is the only combination
        // here that gives a warning, and that warning ends with PLAY_STORE.
        activity.applicationInfo.flags = activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, "com.android.vending", "com.android.vending")
        assertTrue(TestBackendChecker.getStoreBuildWarning(config, activity)!!.endsWith("PLAY_STORE"))
        // Installed from the shell instead, the same non-debuggable app gives no warning, so the
        // installer matters as well as the flag.
        shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, "com.android.shell", "com.android.shell")
        assertNull(TestBackendChecker.getStoreBuildWarning(config, activity))
    }
}
