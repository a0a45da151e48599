/*
 * Lets a carousel page be told when it becomes active or inactive.
 */
package flipboard.gui.section

interface CarouselActivatable {

    fun setCarouselPageActive(active: Boolean)

}
