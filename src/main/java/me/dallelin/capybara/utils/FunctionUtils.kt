/*
 * Helpers for maps of lists: putElement creates a one-element list for a new key, and
 * removeElement leaves emptied lists in the map.
 */
package me.dallelin.capybara.utils

object FunctionUtils {
    inline fun <K, T> MutableMap<K, MutableList<T>>.putElement(key: K, element: T) {
        this[key]?.add(element) ?: run { this[key] = arrayListOf(element) }
    }

    inline fun <K, T> MutableMap<K, MutableList<T>>.removeElement(key: K, element: T) {
        this[key]?.remove(element)
    }
}
