/*
 * Holds the row that offers to reveal hidden comments. Construction binds the views and sets the
 * fixed prompt text. A separate click listener, made per item, forwards clicks with that item to
 * the optional HiddenCommentsListener.
 */
package flipboard.gui.comments.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import butterknife.ButterKnife
import flipboard.app.R
import flipboard.gui.bindView
import flipboard.gui.comments.HiddenCommentsItem

class HiddenCommentsViewHolder(private val listener: HiddenCommentsListener?, itemView: View) : RecyclerView.ViewHolder(itemView) {
    companion object {
        val layoutRes = R.layout.commentary_viewholder_comment_overflow
    }

    interface HiddenCommentsListener {
        fun onHiddenCommentsClicked(item: HiddenCommentsItem)
    }

    private val displayMessageTextView: TextView by bindView(R.id.global_commentary_remainder_display_message)
    val overflowCountTextView: TextView by bindView(R.id.global_commentary_comment_overflow_count)

    /**
     * Carries the item itself because the holder stores none. With a null listener on the holder,
     * a click does nothing.
     */
    class HiddenCommentsClickListener(private val viewHolder: HiddenCommentsViewHolder, private val item: HiddenCommentsItem) : View.OnClickListener {
        override fun onClick(v: View) {
            viewHolder.listener?.onHiddenCommentsClicked(item)
        }
    }

    init {
        ButterKnife.bind(this, itemView)
        displayMessageTextView.text = itemView.context.resources.getString(R.string.show_hidden_comments)
    }

}
