/*
 * Holds the views of one home carousel cover card, each bound lazily by id through bindView: cover
 * image, overflow button, smart magazine icon, article title and publisher, sources and inside
 * text.
 */
package flipboard.gui.board

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.bindView

internal class HomeCarouselViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val backgroundImageView: FLMediaView by bindView(R.id.home_carousel_cover_image)
    val overflowButton: ImageView by bindView(R.id.home_carousel_cover_options)
    val smartIcon: ImageView by bindView(R.id.smart_mag_icon)
    val articleTitleView: TextView by bindView(R.id.home_carousel_article_title)
    val articlePublisherView: TextView by bindView(R.id.home_carousel_article_publisher)
    val sourcesView: TextView by bindView(R.id.home_carousel_sources)
    val insideTextView: TextView by bindView(R.id.home_carousel_inside_text)
}
