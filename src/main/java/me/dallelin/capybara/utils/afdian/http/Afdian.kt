/*
 * Sends one signed query-sponsor request to the donation site's open API and decodes the JSON
 * answer. querySponsor JSON-encodes the filter map, signs that text with the token, the current
 * second and the user id, posts the envelope, and reads the answer into AfdianResponse. All calls
 * of one Afdian share its HTTP client and Json instance. The base address is read again on every
 * call.
 */
package me.dallelin.capybara.utils.afdian.http

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import me.dallelin.capybara.utils.afdian.param.AfdianRequest
import me.dallelin.capybara.utils.afdian.param.AfdianResponse
import me.dallelin.capybara.utils.afdian.param.AfdianSponsorData
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.security.MessageDigest

/**
 * Client of the donation site's open API for one creator account. The base address is the system
 * property `afdian.url` (default the real site).
 */
class Afdian(private val userId: String, private val token: String) {
    /**
     * One OkHttp client serves every call of this object, so its connections are reused between
     * queries.
     */
    private val client = OkHttpClient()
    /**
     * ignoreUnknownKeys lets the answer carry fields that the param classes do not declare.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** One page of sponsors matching [params]; null when the call or the site fails. */
    fun querySponsor(params: Map<String, String>): AfdianResponse<AfdianSponsorData>? {
        try {
            val p = json.encodeToString(params)
            val ts = System.currentTimeMillis() / 1000
            // The signature is the hex MD5 of the token, then each key name followed by its value,
            // in the order params, ts, user_id.
            val sign = md5(token + "params" + p + "ts" + ts + "user_id" + userId)
            val body = json.encodeToString(AfdianRequest(userId, p, ts, sign))
                .toRequestBody("application/json".toMediaType())
            // The property is read on each call, so a test can point it at a local server. A
            // trailing slash is trimmed before the path is added.
            val url = System.getProperty("afdian.url", "https://afdian.net").trimEnd('/') + "/api/open/query-sponsor"
            val text = client.newCall(Request.Builder().url(url).post(body).build()).execute().use { it.body!!.string() }
            val response = json.decodeFromString<AfdianResponse<AfdianSponsorData>>(text)
            // ec is the site's own status code. Any value other than 200 gets the same null as a
            // failed call.
            if (response.ec != 200) {
                return null
            }
            return response
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    /**
     * Formats each digest byte as two lowercase hex digits, so the result is always 32 characters.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
