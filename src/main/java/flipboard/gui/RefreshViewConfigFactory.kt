package flipboard.gui

import android.support.v4.content.ContextCompat
import flipboard.app.R
import flipboard.app.flip.FlipContainer
import flipboard.service.FlipboardManager

object RefreshViewConfigFactory {

    /**
     * Builds new params on each call. `hasShadow` follows the landscape setting at the time of the
     * call.
     */
    fun createRefreshConfig(): FlipContainer.FlipParams {
        val manager = FlipboardManager.instance

        val params = FlipContainer.FlipParams().apply {
            pageWidth = ContextCompat.getColor(manager.appContext, R.color.background_light)
            frontSubtitle = manager.appContext.getString(R.string.flip_up_to_load_more)
            backSubtitle = manager.appContext.getString(R.string.release_to_load_more)
            frontDrawable = manager.getDrawable(R.drawable.background_pattern)
            backDrawable = manager.getDrawable(R.drawable.pull_refresh)
            frontTitle = manager.appContext.getString(R.string.flip_down_to_refresh)
            backTitle = manager.appContext.getString(R.string.release_to_refresh)
            pageHeight = manager.resources.getDimensionPixelSize(R.dimen.item_space)
            titleTypeface = manager.mediumTypeface
            frontFlag = false
            hasShadow = manager.shouldUseLandscape()
        }

        return params
    }

}
