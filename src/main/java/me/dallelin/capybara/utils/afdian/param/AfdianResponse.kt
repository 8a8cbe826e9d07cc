/*
 * Generic serializable wrapper pairing Int ec and String em with data of type T, which needs its
 * own serializer.
 */
package me.dallelin.capybara.utils.afdian.param

import kotlinx.serialization.Serializable

@Serializable
data class AfdianResponse<T>(
    var ec: Int,
    var em: String,
    var data: T,
)
