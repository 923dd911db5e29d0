/*
 * Small working replacement of the Gartelor backend, for tries and tests on this machine. It keeps
 * integration keys, players and their link state, notifications and tracked events in memory and
 * answers the SDK from them; the linking page completes a link as its form is posted, and /admin
 * adds apps, players and notifications and shows everything held.
 * Start: mvn -q compile exec:java -Dexec.mainClass=stubs.backend.BackendServerKt -Dexec.args=<port>
 */
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class BackendServer(port: Int) {
    class App(val integrationKey: String) {
        var enabled = true
        var pollingIntervalSeconds = 10L
        /** Requests allowed per second; null for no limit. */
        var requestsPerSecond: Int? = null
        var lastConfigRequest: Map<String, String> = emptyMap()
        val players = linkedMapOf<String, Player>()
        val events = mutableListOf<JsonObject>()
        var window = 0L
        var requestsInWindow = 0
    }

    class Player(val playerId: String) {
        var status = "eligible"
        var reason: String? = null
        var canShowRewardHub = true
        var canShowOffer = true
        val token: String = UUID.randomUUID().toString()
        val notifications = mutableListOf<Notification>()
    }

    class Notification(val data: JsonObject) {
        val id get() = data["id"]!!.jsonPrimitive.content
        val grantId get() = (data["rewardGrant"] as? JsonObject)?.get("grantId")?.jsonPrimitive?.content
        var shown = false
        var grantDelivered = false
    }

    private class Reply(val code: Int, val body: String, val type: String = "application/json", val headers: Map<String, String> = emptyMap())

    private val apps = linkedMapOf<String, App>()
    private var nextNotification = 1
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    fun app(integrationKey: String): App = apps.getOrPut(integrationKey) { App(integrationKey) }

    @Synchronized
    fun player(integrationKey: String, playerId: String): Player = app(integrationKey).players.getOrPut(playerId) { Player(playerId) }

    /** Adds a notification for the player, with an id of its own when it has none. */
    @Synchronized
    fun addNotification(integrationKey: String, playerId: String, notification: JsonObject): Notification {
        val data = if ("id" in notification) notification
            else JsonObject(notification + ("id" to JsonPrimitive("n${nextNotification++}")))
        return Notification(data).also { player(integrationKey, playerId).notifications += it }
    }

    @Synchronized
    fun events(integrationKey: String): List<JsonObject> = app(integrationKey).events.toList()

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val reply = try {
            route(exchange)
        } catch (e: Exception) {
            error(400, "Bad request: ${e.message}", "badRequest")
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        val bytes = reply.body.toByteArray()
        exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (name, value) = (it.split("=", limit = 2) + "")
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val body = exchange.requestBody.readBytes().decodeToString()
        val base = "http://${exchange.requestHeaders.getFirst("Host")}"
        if (path.startsWith("/admin")) return admin(method, path, body)
        if (path == "/link" || path.startsWith("/dashboard/")) return page(method, path, query)

        val key = query["integrationKey"] ?: exchange.requestHeaders.getFirst("X-Integration-Key")
        val app = apps[key] ?: return error(401, "Unknown integration key", "unknownIntegrationKey")
        val second = System.currentTimeMillis() / 1000
        if (app.window != second) { app.window = second; app.requestsInWindow = 0 }
        if (app.requestsPerSecond?.let { ++app.requestsInWindow > it } == true) {
            return error(429, "Too many requests", "rateLimited", mapOf("Retry-After" to "1"))
        }
        val playerId = exchange.requestHeaders.getFirst("X-Player-Id")
        return when ("$method $path") {
            "GET /link-account/config" -> {
                app.lastConfigRequest = query
                json(buildJsonObject {
                    put("enabled", app.enabled)
                    put("linkingUrl", "$base/link")
                    put("dashboardUrl", "$base/dashboard")
                    put("pollingIntervalSeconds", app.pollingIntervalSeconds)
                })
            }
            "GET /link-account/state" -> {
                if (playerId == null) return json(buildJsonObject { put("status", "notAvailable"); put("reason", "noPlayerId") })
                val player = player(app.integrationKey, playerId)
                json(buildJsonObject {
                    put("status", player.status)
                    put("reason", player.reason)
                    put("canShowRewardHub", player.canShowRewardHub)
                    put("canShowOffer", player.canShowOffer)
                    put("token", player.token)
                })
            }
            "GET /notifications" -> {
                val player = app.players[playerId ?: return error(400, "No player id", "noPlayerId")]
                val pending = player?.notifications.orEmpty().filter { !it.shown && !it.grantDelivered }
                json(buildJsonObject { put("notifications", buildJsonArray { pending.forEach { add(it.data) } }) })
            }
            "POST /events" -> {
                val player = player(app.integrationKey, playerId ?: return error(400, "No player id", "noPlayerId"))
                val event = Json.parseToJsonElement(body).jsonObject
                app.events += JsonObject(event + ("playerId" to JsonPrimitive(playerId)))
                when (event["type"]?.jsonPrimitive?.content) {
                    "inGameRewardGrantDelivered" -> {
                        val grantId = event["grantId"]?.jsonPrimitive?.content
                        player.notifications.filter { it.grantId == grantId }.forEach { it.grantDelivered = true }
                    }
                    "notificationsShow" -> {
                        val ids = event["notificationIds"]!!.jsonArray.map { it.jsonPrimitive.content }
                        player.notifications.filter { it.id in ids }.forEach { it.shown = true }
                    }
                }
                Reply(204, "")
            }
            else -> error(404, "No such endpoint: $method $path", "notFound")
        }
    }

    /** The pages the SDK opens in a browser; posting the linking page's form links the player. */
    private fun page(method: String, path: String, query: Map<String, String>): Reply {
        val token = query["token"]
        val found = apps.values.firstNotNullOfOrNull { app -> app.players.values.firstOrNull { it.token == token }?.let { app to it } }
            ?: return Reply(404, "<p>Unknown token</p>", "text/html")
        val (app, player) = found
        return when {
            path == "/link" && method == "POST" -> {
                if (player.status != "eligible") return Reply(409, "<p>Player ${player.playerId} is ${player.status}</p>", "text/html")
                player.status = "linked"
                app.events += buildJsonObject { put("type", "linked"); put("playerId", player.playerId) }
                Reply(200, "<p>Account of ${player.playerId} linked. Back to the game: ${query["redirectUri"].orEmpty()}</p>", "text/html")
            }
            path == "/link" -> Reply(200, "<form method=\"post\"><p>Link the account of ${player.playerId}</p>" +
                "<button>Link</button></form>", "text/html")
            player.status != "linked" -> Reply(403, "<p>Player ${player.playerId} is not linked</p>", "text/html")
            else -> Reply(200, "<h1>${path.removePrefix("/dashboard/")}</h1><p>Player ${player.playerId}</p>", "text/html")
        }
    }

    private fun admin(method: String, path: String, body: String): Reply {
        if (method == "GET") return json(dump())
        val request = Json.parseToJsonElement(body).jsonObject
        fun string(name: String) = request[name]?.jsonPrimitive?.contentOrNull
        val key = string("integrationKey") ?: return error(400, "integrationKey is missing", "badRequest")
        when (path) {
            "/admin/apps" -> app(key).apply {
                request["enabled"]?.jsonPrimitive?.booleanOrNull?.let { enabled = it }
                request["pollingIntervalSeconds"]?.jsonPrimitive?.longOrNull?.let { pollingIntervalSeconds = it }
                if ("requestsPerSecond" in request) requestsPerSecond = request["requestsPerSecond"]!!.jsonPrimitive.intOrNull
            }
            "/admin/players" -> player(key, string("playerId") ?: return error(400, "playerId is missing", "badRequest")).apply {
                string("status")?.let { status = it }
                if ("reason" in request) reason = string("reason")
                request["canShowRewardHub"]?.jsonPrimitive?.booleanOrNull?.let { canShowRewardHub = it }
                request["canShowOffer"]?.jsonPrimitive?.booleanOrNull?.let { canShowOffer = it }
            }
            "/admin/notifications" -> addNotification(key, string("playerId") ?: return error(400, "playerId is missing", "badRequest"),
                request["notification"]!!.jsonObject)
            else -> return error(404, "No such endpoint: $method $path", "notFound")
        }
        return json(dump())
    }

    private fun dump(): JsonElement = buildJsonObject {
        apps.values.forEach { app ->
            put(app.integrationKey, buildJsonObject {
                put("enabled", app.enabled)
                put("pollingIntervalSeconds", app.pollingIntervalSeconds)
                put("requestsPerSecond", app.requestsPerSecond)
                put("lastConfigRequest", JsonObject(app.lastConfigRequest.mapValues { JsonPrimitive(it.value) }))
                put("players", buildJsonObject {
                    app.players.values.forEach { player ->
                        put(player.playerId, buildJsonObject {
                            put("status", player.status)
                            put("reason", player.reason)
                            put("canShowRewardHub", player.canShowRewardHub)
                            put("canShowOffer", player.canShowOffer)
                            put("notifications", buildJsonArray {
                                player.notifications.forEach { n ->
                                    add(buildJsonObject { put("id", n.id); put("shown", n.shown); put("grantDelivered", n.grantDelivered) })
                                }
                            })
                        })
                    }
                })
                put("events", buildJsonArray { app.events.forEach { add(it) } })
            })
        }
    }

    private fun json(body: JsonElement) = Reply(200, body.toString())

    private fun error(code: Int, message: String, errorCode: String, headers: Map<String, String> = emptyMap()) =
        Reply(code, buildJsonObject { put("error", message); put("errorCode", errorCode) }.toString(), headers = headers)
}

fun main(args: Array<String>) {
    val server = BackendServer(args.firstOrNull()?.toInt() ?: 8787)
    server.app("demo-key")
    server.start()
    println("Gartelor backend replacement on http://127.0.0.1:${server.port} (integration key demo-key); GET /admin shows what it holds")
}
