/*
 * Immutable bundle of placement and styling options for an overlay: insets on four sides,
 * alignments, font settings, text, an optional image with maximum width and height, a click-out
 * URL and a target multipage index.
 */
package flipboard.model

import flipboard.base.BaseModel

/**
 * Parameters are positional, and many share a type (six Float, three Int, six String?), so swapped
 * arguments still compile; callers must keep this exact order.
 */
class OverlayCustomizations(imageMaxHeight: Float, bottomInset: Float, verticalAlignment: String?, rightInset: Float, fontWeight: String?, fontType: String?, topInset: Float, image: Image?, horizontalAlignment: String?, leftInset: Float, fontSize: Int, lineHeightMultiple: Int, imageMaxWidth: Float, text: String?, clickOutURL: String?, targetMultipageIndex: Int) : BaseModel() {
    val imageMaxHeight: Float
    val bottomInset: Float
    val verticalAlignment: String?
    val rightInset: Float
    val fontWeight: String?
    val fontType: String?
    val topInset: Float
    val image: Image?
    val horizontalAlignment: String?
    val leftInset: Float
    val fontSize: Int
    val lineHeightMultiple: Int
    val imageMaxWidth: Float
    val text: String?
    val clickOutURL: String?
    val targetMultipageIndex: Int

    /**
     * Each argument is copied unchanged into the property of the same name, with no checks, so
     * null strings or image and zero or negative numbers pass straight through.
     */
    init {
        this.imageMaxHeight = imageMaxHeight
        this.bottomInset = bottomInset
        this.verticalAlignment = verticalAlignment
        this.rightInset = rightInset
        this.fontWeight = fontWeight
        this.fontType = fontType
        this.topInset = topInset
        this.image = image
        this.horizontalAlignment = horizontalAlignment
        this.leftInset = leftInset
        this.fontSize = fontSize
        this.lineHeightMultiple = lineHeightMultiple
        this.imageMaxWidth = imageMaxWidth
        this.text = text
        this.clickOutURL = clickOutURL
        this.targetMultipageIndex = targetMultipageIndex
    }
}
