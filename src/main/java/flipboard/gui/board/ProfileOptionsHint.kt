/*
 * Defines the two profile hints about tile option buttons. Each entry pairs a hint id string with
 * the board tab it needs, the id of the view it anchors to, its text resource and the usage event
 * data type attached to it.
 */
package flipboard.gui.board

import android.support.annotation.IdRes
import android.support.annotation.StringRes
import flipboard.app.R
import flipboard.model.HintType
import flipboard.toolbox.usage.UsageEvent

internal enum class ProfileOptionsHint(@HintType.Id val hintType: String, val requiredContentPage: BoardTab,
                              @IdRes val anchorViewId: Int, @StringRes val hintStringResId: Int, val usageType: UsageEvent.EventDataType) {

    TOC_TILE_OPTIONS("hint_profile_toc_tile_options", BoardTab.TOC, R.id.toc_grid_tile_options,
            R.string.edu_profile_more_button_title, UsageEvent.EventDataType.tap_profile_overflow_button_follow),

    MAGAZINE_TILE_OPTIONS("hint_profile_toc_magazine_options", BoardTab.MAGAZINES, R.id.magazine_tile_options,
            R.string.edu_profile_magazine_options, UsageEvent.EventDataType.tap_profile_overflow_button_magazine)
}
