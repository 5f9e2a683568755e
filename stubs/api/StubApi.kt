// Stand-in for the app's backend, which can't be had here: an HTTP server on 127.0.0.1 over data.json,
// answering from that data and the request. The tests start it.
package stubs.api

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID

object StubApi {
    lateinit var data: JsonObject
    private var base = ""

    /** Closes every connection unanswered. */
    var unreachable = false
    var requests = 0

    /** Reloads data.json; starts the server once and points tvb.api.url at it. */
    @Synchronized
    fun start() {
        data = JsonParser.parseString(File("stubs/api/data.json").readText()).asJsonObject
        if (base.isNotEmpty()) return
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { synchronized(this) { handle(it) } }
        server.start()
        base = "http://127.0.0.1:${server.address.port}/"
        System.setProperty("tvb.api.url", base)
    }

    fun user() = data["users"].asJsonArray[0].asJsonObject

    fun video(id: Int) = data["videos"].asJsonArray.map { it.asJsonObject }.find { v ->
        v["vod_id"].asInt == id || v["episodes"].asJsonArray.any { it.asJsonObject["vod_id"].asInt == id }
    }

    private fun episodes(video: JsonObject) = video["episodes"].asJsonArray.map {
        it.asJsonObject.deepCopy().apply { addProperty("vod_play_url", "${base}v/${get("vod_id")}.mp4") }
    }

    private fun entries(ids: Iterable<JsonElement>?) = ids?.map { id ->
        mapOf("vod_id" to id, "vod_name" to video(id.asInt)!!["vod_name"])
    }

    private fun handle(exchange: HttpExchange) {
        requests++
        if (unreachable) return exchange.close()
        val query = exchange.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val user = data["users"].asJsonArray.map { it.asJsonObject }.find { it["token"].asString == exchange.requestHeaders.getFirst("token") }
        val video = query["id"]?.toIntOrNull()?.let { video(it) }
        val history = user?.get("history")?.asJsonArray
        val answer: Any? = when (exchange.requestURI.path) {
            "/user/info" -> user?.let { mapOf("user_name" to it["user_name"]) }
            "/user/token" -> user?.let { UUID.randomUUID().toString().also { token -> it.addProperty("token", token) } }
            "/user/profile" -> user?.let { mapOf("user_name" to it["user_name"], "history_count" to history!!.size()) }
            "/user/history" -> entries(history?.take(query["limit"]!!.toInt()))
            "/advert" -> entries(data["adverts"].asJsonObject[query["type"]]?.asJsonArray)
            "/recommend" -> entries(data["recommend"].asJsonArray)
            "/video/detail" -> video?.let { mapOf("vod_info" to it, "episodes" to episodes(it), "recommend" to entries(it["recommend"].asJsonArray)) }
            "/video/heat" -> video?.let {
                it.addProperty("vod_hits", it["vod_hits"].asInt + 1)
                history?.remove(it["vod_id"])
                user?.add("history", JsonArray().apply { add(it["vod_id"]); history!!.forEach(::add) })
                it["vod_hits"]
            }
            else -> null
        }
        val body = Gson().toJson(if (answer == null) mapOf("code" to 1, "msg" to "not found") else mapOf("code" to 0, "data" to answer))
        exchange.sendResponseHeaders(200, 0)
        exchange.responseBody.use { it.write(body.toByteArray()) }
    }
}
