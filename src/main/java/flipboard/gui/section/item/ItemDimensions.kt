@file:JvmName("ItemDimensions")

package flipboard.gui.section.item

/**
 * Height in dp kept free when measuring the big caption text.
 */
val spacing: Float = 200f
