// Stand-in for the Paper server API (org.bukkit.attribute): entity attributes.
package org.bukkit.attribute

enum class Attribute { GENERIC_MAX_HEALTH }

class AttributeInstance(val attribute: Attribute, var baseValue: Double) {
    val value get() = baseValue
}
