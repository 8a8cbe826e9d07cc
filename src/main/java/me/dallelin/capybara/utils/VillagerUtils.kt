/*
 * Edits villager trade lists and sets a boolean flag in each edited villager's persistent data,
 * which isCustomizedVillager checks. Each edit copies the current recipes, changes the copy,
 * assigns it back and then sets the flag. makeVillager spawns an immobile, invisible, invulnerable
 * farmer that is already flagged.
 */
package me.dallelin.capybara.utils

import me.dallelin.capybara.CapybaraMachinery
import org.bukkit.Location
import org.bukkit.NamespacedKey
import org.bukkit.entity.Entity
import org.bukkit.entity.Villager
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.Merchant
import org.bukkit.inventory.MerchantRecipe
import org.bukkit.persistence.PersistentDataType

object VillagerUtils {

    /**
     * Built on first use from the plugin's namespace; the check and the mark share this one key.
     */
    private val customized by lazy {
        NamespacedKey(CapybaraMachinery.plugin, "villager")
    }

    fun Villager.addTrade(itemStack1: ItemStack, itemStack2: ItemStack?, result: ItemStack) {
        val merchant: Merchant = this
        val recipes: ArrayList<MerchantRecipe> = arrayListOf()
        // A max-uses value of 1 lets the trade be completed once.
        val recipe = MerchantRecipe(result, 1)
        recipes.addAll(merchant.recipes)
        recipe.addIngredient(itemStack1)
        if (itemStack2 != null) recipe.addIngredient(itemStack2)
        recipes.add(recipe)
        merchant.recipes = recipes
        markCustomizedVillager()
    }

    fun Villager.removeTrade(result: ItemStack) {
        val merchant: Merchant = this
        val recipes: ArrayList<MerchantRecipe> = arrayListOf()
        recipes.addAll(merchant.recipes)
        // Removes every trade whose result is similar to the given stack, ignoring amount, so
        // several trades may go at once.
        recipes.removeIf { it.result.isSimilar(result) }
        merchant.recipes = recipes
        markCustomizedVillager()
    }

    fun Villager.removeTrade(index: Int) {
        val merchant: Merchant = this
        val recipes: ArrayList<MerchantRecipe> = arrayListOf()
        recipes.addAll(merchant.recipes)
        // An out-of-range index throws before the recipes are assigned, which leaves the villager
        // unchanged.
        recipes.removeAt(index)
        merchant.recipes = recipes
        markCustomizedVillager()
    }

    fun Villager.clearTrade() {
        val merchant: Merchant = this
        merchant.recipes = emptyList()
        markCustomizedVillager()
    }

    fun Entity.isCustomizedVillager(): Boolean {
        // Tests only whether the key is present, not the stored value, so any entity type can be
        // checked.
        return persistentDataContainer.has(customized)
    }

    fun Villager.markCustomizedVillager() {
        persistentDataContainer.set(customized, PersistentDataType.BOOLEAN, true)
    }

    fun makeVillager(loc: Location): Villager {
        // The setup block runs before the villager is added to the world, and clearTrade also sets
        // the flag.
        return loc.world.spawn(loc, Villager::class.java) {
            it.profession = Villager.Profession.FARMER
            it.villagerType = Villager.Type.SNOW
            it.isInvulnerable = true
            it.isInvisible = true
            it.villagerLevel = 5
            it.setAI(false)
            it.setGravity(false)
            it.clearTrade()
        }
    }
}
