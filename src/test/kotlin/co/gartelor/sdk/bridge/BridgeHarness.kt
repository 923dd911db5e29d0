/*
 * Hosts the bridge against a BackendServer set up for the test key, on an activity marked
 * debuggable, and collects every message the bridge would send to Unity into messages. Tests
 * initialize, then pull messages with next, which drives the main looper until a match arrives and
 * removes it, so each message is read once. stopHost stops polling and runs the looper briefly
 * before resetting the bridge and stopping the server.
 */
package co.gartelor.sdk.bridge

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.backend.BackendServer
import unnamed.bridgeJson

/** Hosts the bridge as Unity would, against the backend replacement on a free local port. */
abstract class BridgeHarness {
    protected lateinit var backend: BackendServer
    protected lateinit var controller: ActivityController<Activity>
    protected val activity: Activity get() = controller.get()
    protected val messages = mutableListOf<Pair<String, String>>()
    protected val key = "test-key"
    protected val player = "player-1"

    @Before
    fun startHost() {
        backend = BackendServer(0).start()
        backend.app(key)
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        // A development build: the SDK keeps the local backend.
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        // Replaces the delivery to Unity, so every (method, message) pair is kept in arrival
        // order.
        GartelorBridge.deliverToUnity = { method, message -> messages += method to message }
    }

    @After
    fun stopHost() {
        GartelorBridge.stopNotificationPolling()
        // Lets queued main-thread work run before resetForTest.
        runLooper(100)
        GartelorBridge.resetForTest()
        backend.stop()
    }

    /**
     * Read on each use, because the port is known only after start.
     */
    protected val backendUrl get() = "http://127.0.0.1:${backend.port}"

    /** [extra] adds fields to the request, as `,"logLevel":3`. */
    protected fun initialize(extra: String = "") {
        GartelorBridge.initialize(activity, """{"publisherApiKey":"$key","playerId":"$player","backendUrl":"$backendUrl"$extra}""")
    }

    /** Initializes and returns the first status Unity gets. */
    protected fun initializeTo(extra: String = ""): JsonObject {
        initialize(extra)
        // Takes the first OnStatusChanged message; any later ones stay in the list.
        return json(next("OnStatusChanged"))
    }

    /** Runs the main looper, its clock in step with real time. */
    protected fun runLooper(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            // Advances the looper clock by 20 ms, then sleeps 20 ms, so delays in the code line up
            // with real network replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Waits for the next message to Unity by that method and takes it from the list. */
    protected fun next(method: String, timeoutMs: Long = 10_000): String {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            val index = messages.indexOfFirst { it.first == method }
            // Removing the match means a later next for the same method returns the following
            // message, while messages for other methods keep their order.
            if (index >= 0) return messages.removeAt(index).second
            runLooper(20)
        }
        throw AssertionError("No $method within ${timeoutMs}ms; got $messages")
    }

    /**
     * Gives the error's type field, e.g. "InvalidState"; a payload without type fails with a
     * NullPointerException.
     */
    protected fun nextError(timeoutMs: Long = 10_000): String = json(next("OnError", timeoutMs))["type"]!!.jsonPrimitive.content

    protected fun json(message: String) = bridgeJson.parseToJsonElement(message).jsonObject

    protected fun status(message: JsonObject) = message["status"]!!.jsonPrimitive.content

    protected fun startedPage(): Intent {
        // The page is opened from a coroutine, so the looper runs first; nextStartedActivity takes
        // the intent off the shadow's queue.
        runLooper(200)
        return shadowOf(activity.application).nextStartedActivity ?: throw AssertionError("No page was opened; got $messages")
    }

    /** The player's return to the game. */
    protected fun back() {
        // The resume fires onActivityResumed, which ends openPage's wait.
        controller.pause().resume()
    }

    protected fun post(url: String, body: String = ""): Int {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.responseCode
    }

    protected fun assertNone(method: String, ms: Long = 1_000) {
        runLooper(ms)
        // Comparing against an empty list makes a failure print the unexpected messages.
        assertEquals(emptyList<Pair<String, String>>(), messages.filter { it.first == method })
    }
}
