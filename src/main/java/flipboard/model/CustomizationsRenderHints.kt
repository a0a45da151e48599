/*
 * Holds per-item render settings: autoplay and sound, multipage span, overlays, gallery layout and
 * text, and click-out button text and URL pairs.
 */
package flipboard.model

import flipboard.base.BaseModel

/**
 * Only autoplayWithoutSound has a default (true), and overlays and galleryLayout are var, so both
 * lists can be replaced after construction.
 */
class CustomizationsRenderHints(
    val autoplay: Boolean,
    val autoplayWithoutSound: Boolean = true,
    val multipageSpan: Int,
    var overlays: List<OverlayCustomizations>?,
    val galleryLayoutBoxIndex: Int,
    val galleryTitle: String?,
    var galleryLayout: List<GalleryCustomizations>?,
    val galleryDescription: String?,
    val galleryClickOutButtonText: String?,
    val galleryClickOutButtonURL: String?,
    val clickOutButtonText: String?,
    val clickOutButtonURL: String?) : BaseModel()
