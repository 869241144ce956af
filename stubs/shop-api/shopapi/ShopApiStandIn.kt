package shopapi

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

/**
 * Stand-in for the shop's HTTP API (its server can't be had here): a loopback server for the
 * endpoints the app calls. It answers from what it is sent and from shop-api.json: the service
 * check, each customer's push topic config, and the push tokens customers send it.
 */
class ShopApiStandIn {

    /** A request as it arrived, for a look at its headers and fields. */
    class Request(val method: String, val path: String, val headers: Map<String, String>, val fields: Map<String, String>)

    private val data = Gson().fromJson(
        ShopApiStandIn::class.java.getResourceAsStream("shop-api.json")!!.reader(), JsonObject::class.java
    )

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val requests: MutableList<Request> = Collections.synchronizedList(mutableListOf())

    /** The service check's fields; VERSION_ANDROID_CUR above 29 asks for an update. */
    val serviceCheck = mutableMapOf<String, String>()

    /** Topic key to "1" (on) or "0" (off), per customer id; "" is a guest. */
    val topicsEnabled = mutableMapOf<String, MutableMap<String, String>>()

    /** The last push token each customer sent. */
    val tokens = mutableMapOf<String, String>()

    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}/"

    init {
        reset()
        server.createContext("/hybrid/checkService") { fields(it); reply(it, Gson().toJsonTree(serviceCheck).asJsonObject) }
        server.createContext("/hybrid/topicConfig") { reply(it, topicConfig(fields(it)["customerId"].orEmpty())) }
        server.createContext("/hybrid/refreshAndroidToken") { reply(it, refreshToken(fields(it))) }
        server.start()
    }

    @Synchronized
    fun reset() {
        requests.clear()
        tokens.clear()
        topicsEnabled.clear()
        serviceCheck.clear()
        data.getAsJsonObject("serviceCheck").entrySet().forEach { serviceCheck[it.key] = it.value.asString }
    }

    fun stop() = server.stop(0)

    private fun topicsOf(customerId: String) = topicsEnabled.getOrPut(customerId) {
        val defaults = data.getAsJsonObject(if (customerId.isEmpty()) "guestTopics" else "customerTopics")
        defaults.entrySet().associateTo(mutableMapOf()) { it.key to it.value.asString }
    }

    private fun topicConfig(customerId: String) = JsonObject().apply {
        addProperty("customerId", customerId.ifEmpty { null })
        add("PrivateMsg_enable", JsonObject())
        add("TopicsMsg_enable", Gson().toJsonTree(topicsOf(customerId)))
        add("androidArray", data.getAsJsonObject("androidArray"))
        addProperty("message", "")
        addProperty("success", 1)
    }

    private fun refreshToken(fields: Map<String, String>) = JsonObject().apply {
        val customerId = fields["customerId"].orEmpty()
        val token = fields["token"].orEmpty()
        addProperty("customerId", customerId)
        if (customerId.isEmpty() || token.isEmpty()) {
            addProperty("success", 0)
            addProperty("message", "customerId and token are required")
        } else {
            tokens[customerId] = token
            addProperty("success", 1)
            addProperty("message", "token saved")
        }
    }

    // Query fields for GET, form fields for the rest; the request is recorded.
    @Synchronized
    private fun fields(exchange: HttpExchange): Map<String, String> {
        val raw = if (exchange.requestMethod == "GET") exchange.requestURI.rawQuery.orEmpty()
        else exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val fields = raw.split("&").filter { it.isNotEmpty() }.associate {
            val (key, value) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val headers = exchange.requestHeaders.mapValues { it.value.joinToString(", ") }
        requests.add(Request(exchange.requestMethod, exchange.requestURI.path, headers, fields))
        return fields
    }

    @Synchronized
    private fun reply(exchange: HttpExchange, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
