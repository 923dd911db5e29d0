/*
 * Checks the bridge calls that open web pages for the player. Each one starts an ACTION_VIEW
 * intent whose URL carries the player's backend token, with OnScreenPresented and
 * OnScreenDismissed reported around it. Linking is completed by posting to the opened page before
 * going back, which is what makes OnLinkCompleted and a linked status follow. Which pages may open
 * depends on the status and flags read by the last initialize, so tests initialize again after
 * changing the backend state.
 */
package co.gartelor.sdk.bridge

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreensTest : BridgeHarness() {
    /**
     * A getter, so every use reads the current backend record for the harness player.
     */
    private val token get() = backend.player(key, player).token

    @Test
    fun startLinkingOpensTheLinkingPageAndReportsTheLink() {
        initializeTo(""","customTabPackageName":"com.browser","customTabScheme":"game","customTabHost":"home","customTabLinkingPath":"/linked"""")
        // The placement somewhere does not appear in the URL; placement=popup is expected instead,
        // so an unknown placement falls back to popup.
        GartelorBridge.startLinking(activity, "somewhere")
        val page = startedPage()
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("com.browser", page.`package`)
        assertEquals("$backendUrl/link?token=$token&placement=popup&redirectUri=game%3A%2F%2Fhome%2Flinked", page.dataString)
        next("OnScreenPresented")
        // The player links on the page, then comes back to the game.
        assertEquals(200, post(page.dataString!!))
        back()
        next("OnScreenDismissed")
        next("OnLinkCompleted")
        assertEquals("linked", status(json(next("OnStatusChanged"))))
        // Once the player is linked, a second linking attempt is refused with invalidState.
        GartelorBridge.startLinking(activity, "popup")
        assertEquals("invalidState", nextError())
    }

    @Test
    fun linkingLeftUnfinishedFails() {
        initializeTo()
        GartelorBridge.startLinking(activity, "popup")
        startedPage()
        // Going back without posting leaves the player unlinked, so linkingFailed follows the
        // dismissal and no OnLinkCompleted is sent.
        back()
        next("OnScreenDismissed")
        assertEquals("linkingFailed", nextError())
        assertNone("OnLinkCompleted", 200)
    }

    @Test
    fun engageDoesWhatTheStatusAllows() {
        initializeTo()
        GartelorBridge.engage(activity)
        // No custom-tab fields were given, so the linking URL for an eligible player has no
        // redirectUri; once linked, engage opens the reward hub instead.
        val page = startedPage().dataString!!
        assertEquals("$backendUrl/link?token=$token&placement=popup", page)
        post(page)
        back()
        next("OnLinkCompleted")
        GartelorBridge.engage(activity)
        assertEquals("$backendUrl/dashboard/reward-hub?token=$token", startedPage().dataString)
        back()
        backend.player(key, player).status = "blocked"
        // A blocked player gets neither page, only invalidState, and the bridge sees the new
        // status only after it initializes again.
        initializeTo()
        GartelorBridge.engage(activity)
        assertEquals("invalidState", nextError())
    }

    @Test
    fun rewardHubOpensWhenLinkedAllowsIt() {
        backend.player(key, player).status = "linked"
        initializeTo(""","dashboardBaseUrl":"https://dash.example","customTabScheme":"game","customTabHost":"home"""")
        GartelorBridge.showRewardHub(activity)
        assertEquals("https://dash.example/reward-hub?token=$token&redirectUri=game%3A%2F%2Fhome", startedPage().dataString)
        next("OnScreenPresented")
        back()
        next("OnScreenDismissed")
        // An eligible player is not linked, so the reward hub is refused.
        backend.player(key, player).status = "eligible"
        initializeTo()
        GartelorBridge.showRewardHub(activity)
        assertEquals("invalidState", nextError())
    }

    @Test
    fun offerOpensWhenLinkedAllowsIt() {
        backend.player(key, player).status = "linked"
        initializeTo()
        GartelorBridge.showOffer(activity)
        assertEquals("$backendUrl/dashboard/offer?token=$token", startedPage().dataString)
        next("OnScreenPresented")
        back()
        next("OnScreenDismissed")
        // Even for a linked player, canShowOffer set to false on the backend blocks the offer.
        backend.player(key, player).canShowOffer = false
        initializeTo()
        GartelorBridge.showOffer(activity)
        assertEquals("invalidState", nextError())
    }
}
