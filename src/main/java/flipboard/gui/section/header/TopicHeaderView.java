/*
 * Header for a topic section that shows the section title as hashtag text above a follower-count
 * line, each centered horizontally, with the pair centered vertically in the view. setItem sets
 * the title at once, then loads the section's sidebar groups and maps them on the computation
 * scheduler to a follower string. That string is applied on the main thread, and the count line is
 * hidden when no follower metric is found. Child views are bound in onFinishInflate, so setItem
 * must come after inflation.
 */
package flipboard.gui.section.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.Metric;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.StringUtil;

public class TopicHeaderView extends MarginViewGroup {

    @BindView(R.id.topic_header_tag)
    protected FLTextView topicTextView;

    @BindView(R.id.topic_header_follower_count)
    protected TextView followerCountTextView;

    public TopicHeaderView(Context context) {
        super(context);
    }

    public TopicHeaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public TopicHeaderView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildWithMargins(topicTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(followerCountTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // The wanted height includes vertical padding; e.g. a 50px title, 30px count line and 8px
        // padding top and bottom give 96.
        int minHeight = getOuterHeight(topicTextView) +
            getOuterHeight(followerCountTextView) +
            getPaddingTop() +
            getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(minHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int availableHeight = bottom - top - getPaddingTop() - getPaddingBottom();
        int totalHeight = getOuterHeight(topicTextView) + getOuterHeight(followerCountTextView);
        int paddingLeft = getPaddingLeft();
        int contentRight = right - left - getPaddingRight();
        int childTop = getPaddingTop();
        // Adds half the spare height so the two lines sit centered as a block; e.g. 120px
        // available and 80px of content move the block down 20px. If content is taller, the offset
        // goes negative and the block overflows both edges equally.
        childTop += (availableHeight - totalHeight) / 2;

        // layoutTopToBottom returns the height the title used, so childTop becomes the count
        // line's top.
        childTop += layoutTopToBottom(topicTextView, childTop, paddingLeft, contentRight, Gravity.CENTER_HORIZONTAL);
        layoutTopToBottom(followerCountTextView, childTop, paddingLeft, contentRight, Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Set the item
     *
     * @param section the section to read the title and follower count from
     */
    public void setItem(Section section) {
        topicTextView.setText(SectionCoverHelper.hashtagText(section.getDisplayTitle()));
        // Observing on the computation scheduler moves the group scan off whatever thread the load
        // emits on.
        section.loadSidebarGroups()
            .observeOn(Schedulers.computation())
            .map(sidebarGroups -> {
                String followerCountString = null;
                for (SidebarGroup group : sidebarGroups) {
                    // Only groups whose id contains "topic" and that carry a metrics list are
                    // searched.
                    if (group.groupId.contains("topic") && group.metrics != null) {
                        for (Metric metric : group.metrics) {
                            if (metric != null && "follower".equals(metric.getType())) {
                                // A raw count of exactly 1 picks the singular string, which takes
                                // no number. Any other count inserts the metric's display value
                                // into the plural format.
                                if (metric.getRaw() == 1) {
                                    followerCountString = getResources().getString(R.string.follower_header_view_placeholder_singular);
                                } else {
                                    followerCountString = Formatter.format(getResources().getString(R.string.follower_header_view_placeholder_format), metric.getValue());
                                }
                                // Returns at the first follower metric, so later groups and
                                // metrics are ignored.
                                return followerCountString;
                            }
                        }
                    }
                }
                // Stays null when no follower metric exists, which the subscriber treats as empty.
                return followerCountString;
            }).observeOn(AndroidSchedulers.mainThread())
            .subscribe(followerCountString -> {
                // GONE rather than INVISIBLE, so an absent count takes no space in the next
                // measure.
                if (StringUtil.isEmpty(followerCountString)) {
                    followerCountTextView.setVisibility(GONE);
                } else {
                    followerCountTextView.setVisibility(VISIBLE);
                    followerCountTextView.setText(followerCountString);
                }
            });
    }
}
