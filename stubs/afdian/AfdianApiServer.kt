// Stand-in for the donation site's open API (POST /api/open/query-sponsor), a billing service on
// 127.0.0.1: it checks each request's sign and answers every good query unpaid, with no sponsor.
// Start: AfdianApiServer(userId, token); point `afdian.url` at [url].
package afdian

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.net.InetSocketAddress
import java.security.MessageDigest

class AfdianApiServer(val userId: String, val token: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/open/query-sponsor") { ex ->
            val out = answer(ex.requestMethod, ex.requestBody.readBytes().decodeToString()).toString().encodeToByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
    }

    private fun error(ec: Int, em: String) = buildJsonObject {
        put("ec", ec); put("em", em); putJsonObject("data") { put("explain", em) }
    }

    private fun answer(method: String, body: String): JsonObject {
        if (method != "POST") return error(400001, "params incomplete")
        val (uid, params, ts, sign) = try {
            Json.parseToJsonElement(body).jsonObject.let { o -> listOf("user_id", "params", "ts", "sign").map { o[it]!!.jsonPrimitive.content } }
        } catch (e: Exception) { return error(400001, "params incomplete") }
        if (uid != userId || sign != md5(token + "params" + params + "ts" + ts + "user_id" + uid)) return error(400005, "sign validation failed")
        try { Json.parseToJsonElement(params).jsonObject } catch (e: Exception) { return error(400003, "params not valid json") }
        return buildJsonObject {
            put("ec", 200); put("em", "ok")
            putJsonObject("data") { put("total_count", 0); put("total_page", 0); putJsonArray("list") {} }
        }
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
