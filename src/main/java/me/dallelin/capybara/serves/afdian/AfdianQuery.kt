/*
 * Fetches one user's sponsor entry through a lazily built Afdian client and returns each plan of
 * the first listed entry as a name and expiry pair, or an empty list otherwise.
 */
package me.dallelin.capybara.serves.afdian

import me.dallelin.capybara.utils.afdian.http.Afdian

object AfdianQuery {
    private const val USER_ID = "YOUR_AFDIAN_USER_ID"
    private const val TOKEN = "YOUR_AFDIAN_TOKEN"
    private val afdian by lazy { Afdian(USER_ID, TOKEN) }

    fun queryUserPlans(user: String, limit: Int = 10): List<Pair<String, Int>> {
        afdian.querySponsor(
            mapOf(
                "user_id" to user,
                "per_page" to limit.toString(),
                "page" to "1"
            )
        )?.data?.let { data ->
            return ArrayList<Pair<String, Int>>().also { orders ->
                data.list.firstOrNull()?.let { sponsors ->
                    sponsors.sponsorPlans.forEach {
                        // A plan missing its name or expire time throws here rather than being
                        // skipped.
                        orders.add(Pair(it.name!!, it.expireTime!!))
                    }
                }
            }
        }
        return listOf()
    }
}
