package flipboard.activities

object ImageExtras {
    /**
     * A request code; it must not clash with other request codes used by the same caller.
     */
    val transitionCode = 33

    /**
     * intent string extra: the URL of the image to display
     */
    val imageUrlExtra = "extra_image_url"

    /**
     * intent string extra: the source URL of the image
     */
    val sourceUrlExtra = "extra_source_url"

    /**
     * intent extra: the bounds of the image view used as the transition start point
     */
    val imageRectExtra = "extra_image_rect"

    /**
     * intent extra: the background color shown around the image
     */
    val backgroundColorExtra = "extra_background_color"
}
