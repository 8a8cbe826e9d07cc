/*
 * Serializable shapes of a query-sponsor answer: the data holds a list of sponsors, each with its
 * plans.
 */
package me.dallelin.capybara.utils.afdian.param

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The `data` of a query-sponsor answer. */
@Serializable
data class AfdianSponsorData(var list: List<AfdianSponsor> = listOf())

@Serializable
data class AfdianSponsor(@SerialName("sponsor_plans") var sponsorPlans: List<AfdianSponsorPlan> = listOf())

/**
 * expire_time is read as an Int, and fields missing from the answer stay null.
 */
@Serializable
data class AfdianSponsorPlan(var name: String? = null, @SerialName("expire_time") var expireTime: Int? = null)
