// Stand-in for ItemsAdder's custom items (dev.lone.itemsadder.api): each id gives a PAPER item named after it.
package dev.lone.itemsadder.api

import net.kyori.adventure.text.Component
import org.bukkit.Material
import org.bukkit.inventory.ItemStack

class CustomStack private constructor(val namespacedID: String) {
    /** A fresh copy on every call. */
    val itemStack: ItemStack get() = ItemStack(Material.PAPER).apply { editMeta { it.displayName(Component.text(namespacedID)) } }

    companion object {
        @JvmStatic fun getInstance(id: String?) = id?.let(::CustomStack)
    }
}
