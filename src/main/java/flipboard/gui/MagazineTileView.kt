/*
 * Lays out a square magazine tile from an inflated layout: a background image filling the content
 * area, an options icon at the top right, a title beside it with a subtitle below, and a
 * bottom-right row holding a spacer, a type icon and a private icon. onMeasure sizes the children
 * in dependency order, so later children can reserve the space that earlier ones took. onLayout
 * places them using the amounts the parent class's layout helpers return, subtracting those
 * amounts from a right edge or adding them to a top edge.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R

class MagazineTileView(context: Context) : MarginViewGroup(context) {
    val backgroundImageView: FLMediaView by bindView(R.id.magazine_tile_image)
    val titleTextView: TextView by bindView(R.id.magazine_tile_title)
    val subtitleTextView: TextView by bindView(R.id.magazine_tile_subtitle)
    val typeIconView: ImageView by bindView(R.id.magazine_tile_type_icon)
    val privateIconView: ImageView by bindView(R.id.magazine_tile_private_icon)
    val iconsSpacerView: View by bindView(R.id.magazine_tile_icons_right_spacer)
    val optionsIconView: ImageView by bindView(R.id.magazine_tile_options)

    /**
     * Inflating with this view as the root attaches the layout's children directly to the tile, so
     * bindView can then find them by ID.
     */
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.magazine_tile, this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the width is read, and both child specs use it with EXACTLY, so the tile is square;
        // a 300 px wide spec gives 300 x 300.
        val size = View.MeasureSpec.getSize(widthMeasureSpec)
        val childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)
        val childHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

        measureChildNoPadding(backgroundImageView,
                              childWidthMeasureSpec,
                              childHeightMeasureSpec)
        // The options icon is measured before the title because the title reserves the icon's
        // outer width.
        measureChildNoPadding(optionsIconView,
                              childWidthMeasureSpec,
                              childHeightMeasureSpec)
        // The options icon's outer width is passed as used width, so the title wraps before the
        // icon instead of running under it.
        measureChildWithMargins(titleTextView,
                                childWidthMeasureSpec,
                                getOuterWidth(optionsIconView),
                                childHeightMeasureSpec,
                                0)
        measureChildNoPadding(iconsSpacerView,
                              childWidthMeasureSpec,
                              childHeightMeasureSpec)
        measureChildNoPadding(typeIconView,
                              childWidthMeasureSpec,
                              childHeightMeasureSpec)
        measureChildNoPadding(privateIconView,
                              childWidthMeasureSpec,
                              childHeightMeasureSpec)
        // The used height is the title plus the taller of the two icons, so the subtitle fits
        // between the title and the bottom icon row; in a 300 px tile with a 60 px title and 24 px
        // icons, at most 216 px remain before padding and margins.
        measureChildWithMargins(subtitleTextView,
                                childWidthMeasureSpec,
                                0,
                                childHeightMeasureSpec,
                                getOuterHeight(titleTextView) + Math.max(getOuterHeight(typeIconView),
                                                                         getOuterHeight(privateIconView)))

        // The square specs are passed on in place of the incoming ones.
        super.onMeasure(childWidthMeasureSpec, childHeightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        // Right and bottom are converted to the view's own coordinates: l=100, r=400 and
        // paddingRight=10 give contentRight 290.
        val contentRight = r - l - paddingRight
        val contentBottom = b - t - paddingBottom

        layoutCentered(backgroundImageView,
                       paddingLeft,
                       paddingTop,
                       contentRight,
                       contentBottom)
        // The returned amount is subtracted so the title ends at the options icon's left edge: 290
        // - 40 = 250.
        val titleRight = contentRight - layoutRightToLeft(optionsIconView,
                                                          contentRight,
                                                          paddingTop,
                                                          contentBottom,
                                                          Gravity.TOP)
        // Adding the title's returned amount to the top padding gives the top of the subtitle.
        val subtitleTop = paddingTop + layoutTopToBottom(titleTextView,
                                                         paddingTop,
                                                         paddingLeft,
                                                         titleRight,
                                                         Gravity.START)

        layoutTopToBottom(subtitleTextView,
                          subtitleTop,
                          paddingLeft,
                          contentRight,
                          Gravity.START)
        // The bottom row is placed right to left, spacer first, then the type icon and then the
        // private icon. Each starts from the previous right edge minus the amount that was
        // returned.
        val typeIconRight = contentRight - layoutRightToLeft(iconsSpacerView,
                                                             contentRight,
                                                             paddingTop,
                                                             contentBottom,
                                                             Gravity.BOTTOM)
        val privateIconRight = typeIconRight - layoutRightToLeft(typeIconView,
                                                                 typeIconRight,
                                                                 paddingTop,
                                                                 contentBottom,
                                                                 Gravity.BOTTOM)
        layoutRightToLeft(privateIconView,
                          privateIconRight,
                          paddingTop,
                          contentBottom,
                          Gravity.BOTTOM)
    }
}
