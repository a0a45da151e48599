/*
 * Defines the fixed page layouts. Each is a SectionPageTemplate with a name, a description, a tag
 * list, an extra number in most cases, and a list of areas. Going by the numbers used, the first
 * four values of an area act as left, top, width and height fractions of the page. Some layouts
 * also carry areasLandscape, a second arrangement for landscape pages. Three layouts sit in their
 * own fields and are reused inside templates, which feeds findTemplates, while allTemplates adds
 * two layouts that findTemplates never returns; because fields read earlier fields while the
 * object initializes, their order matters.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate

object SectionPageTemplates {
    /**
     * One area covers the whole page, from 0,0 with width and height 1, so a single item fills it.
     * It passes two extra true flags on that area, sets both useHeaderItems and allowFullBleed,
     * and heads the templates list.
     */
    @JvmField
    val backupTemplate = SectionPageTemplate(
            "Backup", "Backup 1up layout", listOf("1up"),
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 1f, true, true)
            ),
            useHeaderItems = true,
            allowFullBleed = true
    )
    /**
     * Two full-width bands: the second area starts at 0.5, exactly where the first one's height of
     * 0.5 ends, so together they cover the page top to bottom with no gap or overlap.
     */
    @JvmField
    val doubleTeamTemplate = SectionPageTemplate(
            "Double Team", "2up layout", listOf("2up, halves"),
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.5f),
                    SectionPageTemplate.Area(0f, 0.5f, 1f, 0.5f)
            ),
            useHeaderItems = true
    )
    @JvmStatic
    val pillarsTemplate = SectionPageTemplate(
            "Pillars", "4up layout, all portrait", listOf("4up"), 550, maxFrequency = 0.25f,
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 0.5f, 0.5f),
                    SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.5f),
                    SectionPageTemplate.Area(0f, 0.5f, 0.5f, 0.5f),
                    SectionPageTemplate.Area(0.5f, 0.5f, 0.5f, 0.5f)
            ),
            areasLandscape = listOf(
                    SectionPageTemplate.Area(0f, 0f, 0.25f, 1f, landscapeArea = true),
                    SectionPageTemplate.Area(0.25f, 0f, 0.25f, 1f, landscapeArea = true),
                    SectionPageTemplate.Area(0.5f, 0f, 0.25f, 1f, landscapeArea = true),
                    SectionPageTemplate.Area(0.75f, 0f, 0.25f, 1f, landscapeArea = true)
            )
    )
    /**
     * This list must stay below backupTemplate, doubleTeamTemplate and pillarsTemplate, since
     * object properties initialize top to bottom and it reads them. It holds 16 layouts, and every
     * layout's areas tile the page up to float rounding. In Tempo the left column stacks
     * 0.66666667 over 0.33333334 and the right 0.6 over 0.4, each summing to 1. ZigZag mirrors a
     * 0.6/0.4 top row with a 0.4/0.6 bottom row. Tweetie lists its tall right-hand area first,
     * before the left stack and the full-width bottom strip at 0.7.
     */
    @JvmField
    val templates: List<SectionPageTemplate> = listOf(
            backupTemplate,
            doubleTeamTemplate,
            SectionPageTemplate(
                    "Winning", "2up layout", listOf("2up"), 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.55f, true),
                            SectionPageTemplate.Area(0f, 0.55f, 1f, 0.45f)
                    )
            ),
            SectionPageTemplate(
                    "Uneven team", "2up layout", listOf("2up"), 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.65f, true),
                            SectionPageTemplate.Area(0f, 0.65f, 1f, 0.35f)
                    )
            ),
            SectionPageTemplate(
                    "Narrow team", "2up layout for portrait items", listOf("narrow"), 550, maxFrequency = 0.25f,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 0.5f, 1.0f),
                            SectionPageTemplate.Area(0.5f, 0f, 0.5f, 1.0f)
                    )
            ),
            SectionPageTemplate(
                    "Head", "3up with main item", listOf("3up, halves"), 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.5f, true),
                            SectionPageTemplate.Area(0f, 0.5f, 0.5f, 0.5f),
                            SectionPageTemplate.Area(0.5f, 0.5f, 0.5f, 0.5f)
                    ),
                    useHeaderItems = true,
                    allowFullBleed = true
            ),
            SectionPageTemplate(
                    "Party of 3", "3up even split", listOf("3up, halves"),
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.33333334f),
                            SectionPageTemplate.Area(0f, 0.33333334f, 1f, 0.33333334f),
                            SectionPageTemplate.Area(0f, 0.33333334f * 2f, 1f, 0.33333334f)
                    ),
                    useHeaderItems = true
            ),
            SectionPageTemplate(
                    "Power picture", "3up", listOf("hugeLeft"), 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.7f, true),
                            SectionPageTemplate.Area(0f, 0.7f, 0.5f, 0.3f),
                            SectionPageTemplate.Area(0.5f, 0.7f, 0.5f, 0.3f)
                    ),
                    useHeaderItems = true,
                    allowFullBleed = true
            ),
            SectionPageTemplate(
                    "Power picture, right", "3up", listOf("3up"), 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.6f, true),
                            SectionPageTemplate.Area(0f, 0.6f, 0.6f, 0.4f),
                            SectionPageTemplate.Area(0.6f, 0.6f, 0.4f, 0.4f)
                    ),
                    useHeaderItems = true,
                    allowFullBleed = true
            ),
            SectionPageTemplate(
                    "Trio", "3up, one bigger two smaller", listOf("3up, thirds"), 320,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.5f),
                            SectionPageTemplate.Area(0f, 0.5f, 1f, 0.25f),
                            SectionPageTemplate.Area(0f, 0.75f, 1f, 0.25f)
                    ),
                    areasLandscape = listOf(
                            SectionPageTemplate.Area(0f, 0f, 0.4f, 1f, landscapeArea = true),
                            SectionPageTemplate.Area(0.4f, 0f, 0.6f, 0.5f, landscapeArea = true),
                            SectionPageTemplate.Area(0.4f, 0.5f, 0.6f, 0.5f, landscapeArea = true)
                    ),
                    useHeaderItems = true
            ),
            SectionPageTemplate(
                    "Trio alt", "3up, 1 landscape 2 portrait split in portrait", listOf("3up"), 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.4f, true),
                            SectionPageTemplate.Area(0f, 0.4f, 0.5f, 0.6f),
                            SectionPageTemplate.Area(0.5f, 0.4f, 0.5f, 0.6f)
                    ),
                    areasLandscape = listOf(
                            SectionPageTemplate.Area(0f, 0f, 0.33333334f, 1f, landscapeArea = true),
                            SectionPageTemplate.Area(0.33333334f, 0f, 0.33333334f, 1f, landscapeArea = true),
                            SectionPageTemplate.Area(0.33333334f * 2, 0f, 0.33333334f, 1f, landscapeArea = true)
                    )
            ),
            SectionPageTemplate(
                    "Tempo", "4up layout, 2 square", listOf("4up"), 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 0.5f, 0.66666667f),
                            SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.6f),
                            SectionPageTemplate.Area(0f, 0.66666667f, 0.5f, 0.33333334f),
                            SectionPageTemplate.Area(0.5f, 0.6f, 0.5f, 0.4f)
                    ),
                    areasLandscape = listOf(
                            SectionPageTemplate.Area(0f, 0f, 0.33333334f, 1f, landscapeArea = true),
                            SectionPageTemplate.Area(0.33333334f, 0f, 0.33333334f, 1f, landscapeArea = true),
                            SectionPageTemplate.Area(0.66666667f, 0f, 0.33333334f, 0.5f, landscapeArea = true),
                            SectionPageTemplate.Area(0.66666667f, 0.5f, 0.33333334f, 0.5f, landscapeArea = true)
                    )
            ),
            pillarsTemplate,
            SectionPageTemplate(
                    "ZigZag", "4up layout", listOf("4up"), 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 0.6f, 0.5f),
                            SectionPageTemplate.Area(0.6f, 0f, 0.4f, 0.5f),
                            SectionPageTemplate.Area(0f, 0.5f, 0.4f, 0.5f),
                            SectionPageTemplate.Area(0.4f, 0.5f, 0.6f, 0.5f)
                    )
            ),
            SectionPageTemplate(
                    "Tweetie", "status item layout", listOf("status"), 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.7f),
                            SectionPageTemplate.Area(0f, 0f, 0.5f, 0.35f),
                            SectionPageTemplate.Area(0f, 0.35f, 0.5f, 0.35f),
                            SectionPageTemplate.Area(0f, 0.7f, 1f, 0.3f)
                    ),
                    areasLandscape = listOf(
                            SectionPageTemplate.Area(0.65f, 0f, 0.35f, 1f, landscapeArea = true),
                            SectionPageTemplate.Area(0f, 0f, 0.65f, 0.33333333333f, landscapeArea = true),
                            SectionPageTemplate.Area(0f, 0.33333333333f, .65f, 0.33333333333f, landscapeArea = true),
                            SectionPageTemplate.Area(0f, 0.33333333333f * 2f, .65f, 0.33333333333f, landscapeArea = true)
                    ),
                    useHeaderItems = true,
                    tweetList = true
            ),
            SectionPageTemplate(
                    "Adagio", "5up layout, 4 square", listOf("5up"), 550,
                    areas = listOf(
                            SectionPageTemplate.Area(0f, 0f, 1f, 0.33333334f),
                            SectionPageTemplate.Area(0f, 0.33333334f, 0.5f, 0.33333334f),
                            SectionPageTemplate.Area(0.5f, 0.33333334f, 0.5f, 0.33333334f),
                            SectionPageTemplate.Area(0f, 0.66666667f, 0.5f, 0.33333334f),
                            SectionPageTemplate.Area(0.5f, 0.66666667f, 0.5f, 0.33333334f)
                    )
            )
    )

    /**
     * A 0.6-tall full-width top area sits over two halves of the remaining 0.4. It is left out of
     * templates, so findTemplates never returns it, and code reaches it only through this field or
     * allTemplates.
     */
    @JvmField
    val homeFeedCoverTemplate = SectionPageTemplate(
            "Home Feed Cover Side By Side", "1 huge item with two side-by-side items", listOf("3up"),
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.6f),
                    SectionPageTemplate.Area(0f, 0.6f, 0.5f, 0.4f),
                    SectionPageTemplate.Area(0.5f, 0.6f, 0.5f, 0.4f)
            )
    )

    /**
     * Ten equal cells sit in two columns of five, each 0.5 wide and 0.2 tall. The left column is
     * listed top to bottom at y = 0, 0.2, 0.4, 0.6 and 0.8, then the right column repeats those
     * offsets at x = 0.5. Like the home feed cover, it stays out of templates.
     */
    @JvmField
    val nytMostEmailedTemplate = SectionPageTemplate(
            "NYTMostEmailed", "10 up 2x5 partitioned equally", listOf("10up"), 550,
            areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0f, 0.2f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0f, 0.4f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0f, 0.6f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0f, 0.8f, 0.5f, 0.2f),

                    SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.5f, 0.2f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.5f, 0.4f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.5f, 0.6f, 0.5f, 0.2f),
                    SectionPageTemplate.Area(0.5f, 0.8f, 0.5f, 0.2f)
            )
    )

    @JvmStatic
    val allTemplates = templates + homeFeedCoverTemplate + nytMostEmailedTemplate

    /**
     * Picks, from templates only and never the two extra layouts in allTemplates, those whose
     * stored size bounds admit the given page size in dp, keeping their order. If none qualify,
     * the result is empty.
     */
    @JvmStatic
    fun findTemplates(widthDp: Int, heightDp: Int): List<SectionPageTemplate> {
        // filter builds a new list on each call and leaves templates unchanged.
        return templates.filter {
            // All four checks are strict, and both axes must pass. For a template with minWidthDp
            // 550 and no other limit in the way, a width of 550 is rejected while 551 passes.
            widthDp > it.minWidthDp && widthDp < it.maxWidthDp &&
                    heightDp > it.minHeightDp && heightDp < it.maxHeightDp
        }
    }
}
