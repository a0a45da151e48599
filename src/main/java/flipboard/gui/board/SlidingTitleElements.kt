/*
 * Adapts the carousel's page queries to TitleProvider. Each TitleProvider method forwards to one
 * member here, so an adapter that gives page titles and the find-passion checks drives the strip's
 * titles, highlight, width and inset.
 */
package flipboard.gui.board

/**
 * The titles of the home carousel pages as the [SlidingTitleLayout] shows them. The find-passion
 * page (the last one) gets a title across the whole strip; in the US its title keeps the
 * unselected colour, since the page shows its own header there. [titleOffsetValue] moves the
 * titles in from the strip's leading edge.
 */
interface SlidingTitleElements : TitleProvider {

    fun isFindPassionPage(position: Int): Boolean

    fun isUsFindPassionPage(position: Int): Boolean

    fun getPageTitle(position: Int): CharSequence?

    fun getPageCount(): Int

    val titleOffsetValue: Int

    /**
     * Only the US find-passion page is highlighted, which is how its title keeps the unselected
     * colour.
     */
    override fun isHighlighted(position: Int): Boolean = isUsFindPassionPage(position)

    override fun isFullWidth(position: Int): Boolean = isFindPassionPage(position)

    override fun getTitle(position: Int): CharSequence? = getPageTitle(position)

    override fun getEdgeInset(): Int = titleOffsetValue
}
