/*
 * Holds the carousel's shared logger and the positions of its two fixed pages, which
 * HomeCarouselActivity moves to directly.
 */
package flipboard.gui.board

import flipboard.util.FlipLog

/**
 * Logs how the home carousel's pages are added, moved and removed.
 */
val carouselLog: FlipLog = FlipLog.getLogger("home carousel")

/**
 * The fixed pages at the start of the home carousel: the user's profile first, then the cover
 * stories, which is where the carousel rests by default ([HomeCarouselConfig.defaultPosition]).
 * The favourite sections follow from [coverStoriesPageIndex] + 1 on.
 */
const val profilePageIndex = 0
/**
 * The activity sends NavigationKeys.section here and the profile targets to profilePageIndex.
 */
const val coverStoriesPageIndex = 1
