/*
 * Serializable holder for a webhook body: an int ec, an optional em and optional data.
 */
package me.dallelin.capybara.utils.afdian.webhook

import kotlinx.serialization.Serializable

@Serializable
data class AfdianWebHookParam(

    var ec: Int,
    var em: String? = null,
    var data: AfdianWebHookDataParam? = null
)
