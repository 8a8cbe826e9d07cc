// Stand-in for Adyeshach's title trait: lines shown above an NPC (see ink/ptms/adyeshach/core/Adyeshach.kt).
package ink.ptms.adyeshach.impl.entity.trait.impl

import ink.ptms.adyeshach.core.entity.EntityInstance

fun EntityInstance.setTraitTitle(lines: List<String>?) = prop("title", lines)
fun EntityInstance.setTraitTitleHeight(height: Double) = prop("titleHeight", height)
