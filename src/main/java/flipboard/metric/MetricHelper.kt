package flipboard.metric

import flipboard.app.R
import flipboard.model.CommentaryResult
import flipboard.model.Metric
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.toolbox.isNotNullOrEmpty

object MetricHelper {

    /** Returns `true` if the given [account] has liked the [commentaryItem]. */
    @JvmStatic
    fun hasLikeFrom(commentaryItem: CommentaryResult.Item, account: Account?): Boolean {
        // With a null account nothing matches, so the result is false.
        account?.let { thisAccount ->
            val likeCommentaries = commentaryItem.commentary.filter { commentary ->
                "like" == commentary.type
                        && thisAccount.isAccountOf(commentary.service, commentary.userid)
            }
            // Any number of matching likes from this user counts, including duplicates.
            if (likeCommentaries.isNotNullOrEmpty()) {
                return true
            }
        }
        return false
    }

    /** Returns `true` if the given [account] has shared the [commentaryItem]. */
    @JvmStatic
    fun hasShareFrom(commentaryItem: CommentaryResult.Item, account: Account?): Boolean {
        account?.let { thisAccount ->
            val shareCommentaries = commentaryItem.commentary.filter { commentary ->
                "share" == commentary.type
                        && thisAccount.isAccountOf(commentary.service, commentary.userid)
            }
            if (shareCommentaries.isNotNullOrEmpty()) {
                return true
            }
        }
        return false
    }

    /**
     * Get a default label for the given metric type.
     *
     * @return a label corresponding to the given [type] or an empty string if the type is unknown.
     */
    @JvmStatic
    fun getMetricLabel(type: String?, count: Int): String {
        // Only exactly 1 takes the singular form. Zero and negative counts get the plural label.
        val isSingular = count == 1
        val resId = when {
            type == Metric.TYPE_ARTICLES -> if (isSingular) R.string.profile_metric_article_singular else R.string.profile_metric_articles_plural
            type == Metric.TYPE_MAGAZINE_COUNT -> if (isSingular) R.string.profile_metric_magazines_singular else R.string.profile_metric_magazines_plural
            type == Metric.TYPE_FAVORITE -> if (isSingular) R.string.profile_metric_likes_singular else R.string.profile_metric_likes_plural
            type == Metric.TYPE_FOLLOWING -> if (isSingular) R.string.profile_metric_following_singular else R.string.profile_metric_following_plural
            else -> 0
        }
        // An unknown or null type maps to 0 and returns an empty string without touching
        // resources.
        return if (resId == 0)
            ""
        else
            FlipboardManager.instance.resources.getString(resId)
    }
}
