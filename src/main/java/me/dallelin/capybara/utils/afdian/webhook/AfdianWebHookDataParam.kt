/*
 * Declares a serializable class that has no properties.
 */
package me.dallelin.capybara.utils.afdian.webhook

import kotlinx.serialization.Serializable

@Serializable
class AfdianWebHookDataParam
