// Stand-in for the donation site's open API (POST /api/open/query-sponsor), a billing service on
// 127.0.0.1: it checks each request's sign and answers from [sponsors], which only tests fill, so
// every query is unpaid otherwise. Start: AfdianApiServer(userId, token); point `afdian.url` at [url].
package afdian

import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class AfdianApiServer(val userId: String, val token: String, port: Int = 0) {
    data class Plan(val name: String, val expireTime: Long)

    /** Sponsor user_id -> their plans. */
    val sponsors: MutableMap<String, List<Plan>> = ConcurrentHashMap()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port get() = server.address.port
    val url get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/api/open/query-sponsor") { ex ->
            val out = answer(ex.requestMethod, ex.requestBody.readBytes().decodeToString()).toString().encodeToByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun error(ec: Int, em: String) = buildJsonObject {
        put("ec", ec); put("em", em); putJsonObject("data") { put("explain", em) }
    }

    private fun answer(method: String, body: String): JsonObject {
        if (method != "POST") return error(400001, "params incomplete")
        val (uid, params, ts, sign) = try {
            Json.parseToJsonElement(body).jsonObject.let { o -> listOf("user_id", "params", "ts", "sign").map { o[it]!!.jsonPrimitive.content } }
        } catch (e: Exception) { return error(400001, "params incomplete") }
        if (uid != userId || sign != md5(token + "params" + params + "ts" + ts + "user_id" + uid)) return error(400005, "sign validation failed")
        val p = try { Json.parseToJsonElement(params).jsonObject.mapValues { it.value.jsonPrimitive.content } } catch (e: Exception) { return error(400003, "params not valid json") }
        val all = sponsors.filterKeys { p["user_id"] == null || it == p["user_id"] }.toList()
        val per = p["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val page = p["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return buildJsonObject {
            put("ec", 200); put("em", "ok")
            putJsonObject("data") {
                put("total_count", all.size); put("total_page", (all.size + per - 1) / per)
                putJsonArray("list") {
                    all.drop((page - 1) * per).take(per).forEach { (id, plans) ->
                        addJsonObject {
                            putJsonArray("sponsor_plans") { plans.forEach { addJsonObject { put("name", it.name); put("expire_time", it.expireTime) } } }
                            putJsonObject("user") { put("user_id", id) }
                        }
                    }
                }
            }
        }
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
