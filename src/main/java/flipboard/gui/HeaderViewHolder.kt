/*
 * Row holder for drawer section headers that inflates the header layout and sets its title's font
 * and size once at creation.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.app.R
import flipboard.service.FlipboardManager

class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.content_drawer_row_header, parent, false)) {

    val title: FLTextView by bindView(R.id.title)

    init {
        // The dimension is read already in pixels, which is why the unit passed is
        // COMPLEX_UNIT_PX.
        title.setTextSizeDp(TypedValue.COMPLEX_UNIT_PX, parent.resources.getDimensionPixelSize(R.dimen.row_header_text_smaller))
        title.typeface = FlipboardManager.instance.normalTypeface
    }
}
