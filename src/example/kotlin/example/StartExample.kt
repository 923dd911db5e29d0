/*
 * Host example: does Unity's part under Robolectric. It creates an activity, initializes the
 * bridge against the backend given by -Dbackend, then runs the calls file given by -Dcalls, one
 * bridge call with its argument a line, letting the main looper run between them. UnityPlayer's
 * stand-in prints each message to Unity; this prints each started intent.
 * Host steps in the calls file: `confirm` posts the last opened page's form as the player would,
 * `back` brings the player back to the game, `wait <seconds>`, and `post <backend path> <json>`
 * changes what the backend holds, as its operator would.
 */
package example

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Looper
import co.gartelor.sdk.bridge.GartelorBridge
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() {
        val backend = System.getProperty("backend") ?: error("-Dbackend=<URL of the backend replacement> is missing")
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        // A Unity development build is debuggable, so the SDK keeps a backend on this machine.
        activity.applicationInfo.flags = activity.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val request = buildJsonObject {
            put("publisherApiKey", System.getProperty("key", "demo-key"))
            put("playerId", System.getProperty("player", "player-1"))
            put("logLevel", System.getProperty("logLevel", "4").toInt())
            put("backendUrl", backend)
        }
        println("> initialize $request")
        GartelorBridge.initialize(activity, request.toString())
        var lastPage: String? = null
        // Runs the main looper, its clock in step with real time, for at least minMs and until it
        // has been quiet for 2s, then prints the intents started meanwhile.
        fun settle(minMs: Long = 0) {
            val start = System.currentTimeMillis()
            var quietSince = start
            val looper = shadowOf(Looper.getMainLooper())
            while (System.currentTimeMillis() - start < minMs || System.currentTimeMillis() - quietSince < 2_000) {
                if (!looper.isIdle) quietSince = System.currentTimeMillis()
                looper.idleFor(Duration.ofMillis(50))
                Thread.sleep(50)
            }
            generateSequence { shadowOf(activity.application).nextStartedActivity }.forEach { intent ->
                println("startActivity ${intent.action} ${intent.dataString} package=${intent.`package`}")
                lastPage = intent.dataString
            }
        }
        settle()
        val calls = System.getProperty("calls")?.let { File(it).readLines() }.orEmpty()
        for (line in calls.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val name = line.substringBefore(' ')
            val argument = line.substringAfter(' ', "")
            when (name) {
                "confirm" -> post(lastPage ?: error("no page was opened"), "")
                "back" -> controller.pause().resume()
                "wait" -> settle(argument.toLong() * 1_000)
                "post" -> post(backend + argument.substringBefore(' '), argument.substringAfter(' ', ""))
                else -> {
                    val method = GartelorBridge::class.java.methods.first { it.name == name }
                    val arguments = method.parameterTypes.map { if (it == Context::class.java) activity else argument }
                    method.invoke(GartelorBridge, *arguments.toTypedArray())
                }
            }
            settle()
        }
    }

    private fun post(url: String, body: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        println("backend ${connection.responseCode} ${(connection.errorStream ?: connection.inputStream).reader().readText()}")
    }
}
