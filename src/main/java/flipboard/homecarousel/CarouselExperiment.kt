package flipboard.homecarousel

import flipboard.experiments.ExperimentBucketing
import flipboard.experiments.ExperimentTracker
import flipboard.service.FlipboardManager
import flipboard.toolbox.ScreenUtil

/**
 *  Defines what home cover experiment group the user is in.
 */
internal object CarouselExperiment {

    /**
     * Buckets are inclusive ranges out of 100; the ranges must not overlap, because only the first
     * matching group is taken and recorded.
     */
    private enum class ExperimentGroup(val lowerBound: Int, val upperBound: Int, val groupId: Int, val showArticlesInHomeCover: Boolean) {
        CENTER_HOME_CAROUSEL_PAGES(1, 10, 1, true), //1-10
        CONTROL_1(81, 90, 2, false), //81-90
        CONTROL_2(91, 100, 3, false) //91-100
    }

    /**
     * Determine if the user is in a group that shows articles in the home cover on a wide enough screen.
     */
    internal fun isHomeCoverEnabled() : Boolean {
        val udid = FlipboardManager.instance.udid
        //record the matching group so the assignment can be tracked later
        val group = ExperimentGroup.values().firstOrNull { experimentGroup ->
            ExperimentBucketing.isInBucketRange(EXPERIMENT_ID, udid, 100, experimentGroup.lowerBound, experimentGroup.upperBound).apply {
                if (this) {
                    // The group is recorded only for the first match, since firstOrNull stops
                    // evaluating once a group returns true.
                    ExperimentTracker.setClientExperiment(EXPERIMENT_ID.toString(), experimentGroup.groupId.toString())
                }
            }
        }
        // Users with no group, or a control group, always get false, whatever the screen width.
        return group?.showArticlesInHomeCover == true && ScreenUtil.screenWidth() > TABLET_WIDTH_REQUIREMENT
    }

    private val TABLET_WIDTH_REQUIREMENT = 500f
    private val EXPERIMENT_ID = 331
}
