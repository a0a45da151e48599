/*
 * Assembles FlipContainer bookend settings from FlipboardManager's app context, drawables,
 * dimensions and typeface. The start edge gets the flip-to-refresh titles and the end edge gets
 * the flip-to-load-more titles.
 */
package flipboard.gui

import android.support.v4.content.ContextCompat
import flipboard.app.R
import flipboard.app.flip.FlipContainer
import flipboard.service.FlipboardManager

object RefreshViewConfigFactory {

    /**
     * Builds new params on each call. `vertical` follows the landscape setting at the time of the
     * call.
     */
    fun createRefreshConfig(): FlipContainer.FlipParams {
        val manager = FlipboardManager.instance

        return FlipContainer.FlipParams().apply {
            // ContextCompat resolves the color in a way that works on both older and newer API
            // levels.
            backgroundColor = ContextCompat.getColor(manager.appContext, R.color.background_light)
            endTitle = manager.appContext.getString(R.string.flip_up_to_load_more)
            endReleaseTitle = manager.appContext.getString(R.string.release_to_load_more)
            background = manager.getDrawable(R.drawable.background_pattern)
            arrow = manager.getDrawable(R.drawable.pull_refresh)
            startTitle = manager.appContext.getString(R.string.flip_down_to_refresh)
            startReleaseTitle = manager.appContext.getString(R.string.release_to_refresh)
            bookendPadding = manager.resources.getDimensionPixelSize(R.dimen.item_space)
            titleTypeface = manager.mediumTypeface
            endFlipToRefresh = false
            vertical = manager.shouldUseLandscape()
        }
    }

}
