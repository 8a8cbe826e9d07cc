/*
 * Data class that kotlinx.serialization encodes, carrying user_id, a params string, a Long ts and
 * sign.
 */
package me.dallelin.capybara.utils.afdian.param

import kotlinx.serialization.Serializable

@Serializable
data class AfdianRequest(
    var user_id: String,

    var params: String,

    var ts: Long,

    var sign: String,
)
