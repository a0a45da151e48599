/*
 * Renders a single-line, centred, bold topic tag whose text colour and background follow two
 * flags, selected and inverted, and opens the linked topic section when tapped. The constructors
 * and XML attributes pick the text size and three background drawables. setSelected and the
 * inverted setter call applyColors only when a flag actually changes. bindTopic sets the
 * uppercased text and installs a click handler that resolves the section at tap time.
 */
package flipboard.gui

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.support.v4.content.ContextCompat
import flipboard.usage.UsageTracker
import flipboard.app.AppAttrs
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.gui.section.SectionCoverHelper
import flipboard.util.Navigator
import flipboard.util.ScaleTouchHandler

class TopicTagView : FLTextView {
    var touchScalingEnabled = false

    /**
     * Changing this value repaints at once; assigning the current value does nothing.
     */
    var inverted: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                applyColors(value, selected)
            }
        }
    /**
     * Selection is kept in this field instead of the base view's state, and isSelected reports
     * this field.
     */
    private var selected = false
    private val defaultTextSize = 12f
    private val touchScaler = ScaleTouchHandler(this)
    /**
     * These are defaults that initAttributes can replace; the initializers run before any
     * constructor body, so the replacements are kept.
     */
    private var solidBackgroundRes = R.drawable.topic_tag_solid_red_selector
    private var borderGrayRes = R.drawable.topic_tag_border_gray_selector
    private var borderWhiteRes = R.drawable.topic_tag_border_white_selector

    init {
        gravity = Gravity.CENTER
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            letterSpacing = 0.05f
        }
        typeface = FlipboardManager.instance.boldTypeface
    }

    constructor(context: Context) : super(context) {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize)
        applyColors(inverted, selected)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs, 0) {
        initAttributes(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(attrs, defStyleAttr)
    }

    private fun initAttributes(attrs: AttributeSet, defStyleAttr: Int) {
        val a = context.theme.obtainStyledAttributes(attrs, AppAttrs.Styleable.TopicTagView, defStyleAttr, 0)
        // -1 marks a missing text-size attribute, which falls back to 12 dp.
        val textSizePx = a.getDimensionPixelSize(0, -1)
        if (textSizePx == -1) {
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, defaultTextSize)
        } else {
            setTextSizeDp(TypedValue.COMPLEX_UNIT_PX, textSizePx)
        }
        // Attribute indices 2, 3 and 1 map to the solid, gray-border and white-border drawables; a
        // missing attribute keeps its default.
        solidBackgroundRes = a.getResourceId(2, solidBackgroundRes)
        borderGrayRes = a.getResourceId(3, borderGrayRes)
        borderWhiteRes = a.getResourceId(1, borderWhiteRes)
        // Colours are applied after the drawables are read and before recycle, so custom
        // backgrounds show from the start.
        this.applyColors(inverted, selected)
        a.recycle()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchScalingEnabled) {
            // The scaler's return value is ignored; super always handles the event, so clicks
            // still fire.
            touchScaler.onTouchEvent(event)
        }
        return super.onTouchEvent(event)
    }

    override fun setSelected(selected: Boolean) {
        if (this.selected != selected) {
            this.selected = selected
            applyColors(inverted, selected)
        }
    }

    override fun isSelected(): Boolean {
        return this.selected
    }

    private fun applyColors(inverted: Boolean, selected: Boolean) {
        val textColor: Int
        val bg: Int
        // Selected wins over inverted: with both true, the tag gets white text on the solid
        // background instead of the white border.
        if (selected) {
            textColor = R.color.white
            bg = solidBackgroundRes
        } else if (inverted) {
            textColor = R.color.white
            bg = borderWhiteRes
        } else {
            textColor = R.color.topic_tag_text
            bg = borderGrayRes
        }
        setTextColor(ContextCompat.getColor(context, textColor))
        setBackgroundResource(bg)
    }

    fun setTopicText(topicDisplayName: String) {
        // Uses the configuration locale when no text locale is set, so "Tech" becomes "TECH"
        // before hashtag formatting.
        val locale = textLocale ?: context.resources.configuration.locale
        val upper = topicDisplayName.toUpperCase(locale)
        text = SectionCoverHelper.hashtagText(upper)
    }

    fun bindTopic(section: Section?, item: FeedItem, topicSectionLink: FeedSectionLink) {
        val title = topicSectionLink.title
        setTopicText(title)

        setOnClickListener {
            val topicSection = FlipboardManager.instance.currentUser.sectionForLink(topicSectionLink)
            val flintAd = item.flintAd
            // For ad items, the topic section gets the ad id as its sort order and the ad type as
            // its subtitle, plus the parent section's remote id as its description when there is a
            // parent section.
            if (flintAd != null) {
                topicSection.sortOrder = flintAd.ad_id
                topicSection.subtitle = UsageTracker.getAdType(flintAd)
                if (section != null) {
                    topicSection.description = section.tocSection.remoteid
                }
            }
            val intent = Navigator.createSectionIntent(context, topicSection.tocSection.remoteid, "topic_tag")
            context.startActivity(intent)
        }
    }
}
