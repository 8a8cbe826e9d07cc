// Stand-in for ItemsAdder's font images: plain text for the glyph, led by its pixel offset.
package dev.lone.itemsadder.api.FontImages

class FontImageWrapper(val namespacedID: String) {
    fun applyPixelsOffset(pixels: Int) = "[${pixels}px]:$namespacedID:"
}
