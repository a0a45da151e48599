/*
 * Shows a profile page view as this fragment's page and logs a usage entry each time the page is
 * shown while that view exists.
 */
package flipboard.activities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.board.ProfilePageView

class GuideFragment : PageFragment() {
    private var guideView: ProfilePageView? = null

    companion object {
        val argumentNavFrom = "argument_nav_from"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        guideView = ProfilePageView(inflater.context)
        return guideView!!
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference after the view is destroyed keeps onPageShown from logging an
        // entry for a page that has no view.
        guideView = null
    }

    override fun onPageShown(back: Boolean) {
        super.onPageShown(back)
        if (guideView != null) {
            // Uses a fixed source name when no argument_nav_from argument was supplied.
            val nav = arguments?.getString(argumentNavFrom) ?: "simple_content_guide"
            ProfilePageView.trackEnter(nav)
        }
    }

}
