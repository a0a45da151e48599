/*
 * Holds the "show more" row of a comment list. It exposes its count text, its progress bar and a
 * mutable item slot for whoever binds it. ShowMoreClickListener passes the whole holder to the
 * listener, so the listener can read the item and update those views.
 */
package flipboard.gui.comments.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.bindView
import flipboard.model.CommentaryResult

class ShowMoreViewHolder(var listener: ShowMoreViewHolder.ShowMoreListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface ShowMoreListener {
        fun onShowMore(viewHolder: ShowMoreViewHolder)
    }

    var item: CommentaryResult.Item? = null

    val remainderDisplay: TextView by bindView(R.id.global_commentary_comment_overflow_count)
    val progressBar: ProgressBar by bindView(R.id.global_commentary_show_more_progress_bar)

    class ShowMoreClickListener(private val viewHolder: ShowMoreViewHolder) : View.OnClickListener {
        override fun onClick(v: View) {
            viewHolder.listener?.onShowMore(viewHolder)
        }
    }
}
