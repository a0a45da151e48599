/*
 * Shows a pagebox that lists suggested profiles or topics to follow over a background image, with
 * a footer row that opens the find-people screen. bind must run before setPagebox, because
 * setPagebox reads the bound section. setPagebox turns each non-hidden group item into a
 * FeedSectionLink and inflates rows for the first visibleRowCount links. When a row is swiped or
 * its follow button is tapped, the row is refilled in place with the link at nextRowIndex; once
 * links run out, the row is hidden and moved to the end. While attached, the view observes the
 * current user and keeps follow state in suggestedLinks current.
 */
package flipboard.gui.section.item;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.swipe.SwipeTouchListener;
import flipboard.gui.swipe.SwipeableLinearLayout;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.SidebarGroup;
import flipboard.model.utils.ConversionHelper;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * View for rendering a list of suggested user to follow
 */

public class GenericSuggestedFollowItemView extends FrameLayout implements PageboxItemView, FlapService.ResultCallback, Observer {

    /**
     * Holds every converted link in display order. Indices below visibleRowCount start in rows,
     * and later ones feed refills through nextRowIndex. onEvent can insert into it.
     */
    protected final ArrayList<FeedSectionLink> suggestedLinks = new ArrayList<>();
    /**
     * Counts rows hidden because no link was left to refill them. draw subtracts it so hidden rows
     * get no divider.
     */
    int removedCount;
    /**
     * Index in suggestedLinks of the next link to load into a swiped row. It is incremented after
     * each refill.
     */
    int nextRowIndex;
    String usageType;
    /**
     * Keeps only the last callback made in setPagebox. Every row's follow button reuses it, which
     * works because each callback acts only on the view passed to it.
     */
    SwipeTouchListener.SwipeCallback swipeCallback;
    private Paint dividerPaint;
    private FeedItem pageboxItem;
    private Section section;
    private SidebarGroup.RenderHints renderHints;
    /**
     * Starts at 5 and is recomputed from the screen height in setPagebox.
     */
    private int visibleRowCount = 5;
    @BindView(R.id.suggested_users_list) protected SwipeableLinearLayout suggestedUserList;
    @BindView(R.id.suggested_follow_title) protected FLTextView headerTitle;
    @BindView(R.id.background_image) protected FLMediaView backgroundImage;
    @BindView(R.id.row_container) protected LinearLayout rowContainer;


    /**
     * Uses the default row count until setPagebox recomputes both fields.
     */
    public GenericSuggestedFollowItemView(Context context) {
        super(context);
        nextRowIndex = visibleRowCount;
    }

    public GenericSuggestedFollowItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        nextRowIndex = visibleRowCount;
    }

    /**
     * Binds views after inflation and prepares a 1dp divider paint. Without setWillNotDraw(false),
     * a ViewGroup may skip its own draw pass, and the dividers would not be painted.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        dividerPaint = new Paint();
        dividerPaint.setColor(ContextCompat.getColor(getContext(), R.color.divider_light));
        dividerPaint.setStyle(Paint.Style.FILL);
        dividerPaint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    /**
     * Paints a divider under each visible row. top begins at the height not taken by the list and
     * grows by one child height per step. The line is inset past the avatar column, so it lines up
     * with the footer text. Hidden rows sit at the end of the list, so the first visibleRowCount -
     * removedCount children are the visible ones. For example, 5 rows with 2 removed give 3 lines.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int top = getHeight() - suggestedUserList.getMeasuredHeight();
        int left = getResources().getDimensionPixelSize(R.dimen.item_space) * 2 + getResources().getDimensionPixelSize(R.dimen.recommended_user_avatar_size);
        //don't draw divider on last item
        for (int i = 0; i < visibleRowCount - removedCount; i++) {
            int right = getWidth();
            top += suggestedUserList.getChildAt(i).getMeasuredHeight();
            canvas.drawLine(left, top - getPaddingBottom(), right, top - getPaddingBottom(), dividerPaint);
        }
    }

    /**
     * Rebuilds the whole list from the group. Calling it again clears the old links and rows
     * first.
     */
    @Override
    public void setPagebox(SidebarGroup sidebarGroup) {

        usageType = sidebarGroup.usageType;
        // Wraps the group in a FeedItem, which carries the background image, the title, and the
        // group itself for the steps below.
        pageboxItem = new FeedItem();
        renderHints = sidebarGroup.getPageboxHints();
        pageboxItem.setImage(renderHints.backgroundImage);
        pageboxItem.setType(renderHints.type);

        pageboxItem.setId(sidebarGroup.groupId);
        pageboxItem.setGroupId(sidebarGroup.groupId);
        pageboxItem.setTitle(sidebarGroup.title);
        pageboxItem.setGroups(Collections.singletonList(sidebarGroup));
        // With an image, a darkening foreground is added over it; without one, the background is
        // plain white.
        if (pageboxItem.getImage() != null) {
            ImageManager.createBuilder(getContext())
                    .placeholder(R.color.true_black)
                    .load(pageboxItem.getImage())
                    .loadIntoMediaView(backgroundImage);
            backgroundImage.setForeground(ResourcesCompat.getDrawable(getResources(), R.color.image_foreground_darkening, null));
        }
        else {
            backgroundImage.setImageResource(R.color.white);
        }

        // Reads section, so it throws if bind was not called first. Sections other than cover
        // stories push the rows below the tab bar plus a small margin.
        if (!section.isCoverStories()) {
            int tabBarHeight = getResources().getDimensionPixelSize(R.dimen.tab_bar_height);
            int margin = getResources().getDimensionPixelSize(R.dimen.container_margin_small);
            rowContainer.setPadding(0, tabBarHeight + margin, 0, 0);

        }


        // Clears the old links and rows so repeated calls do not stack duplicates.
        suggestedLinks.clear();
        suggestedUserList.removeAllViews();
        if (pageboxItem == null || pageboxItem.getGroups() == null || pageboxItem.getGroups().isEmpty()) {
            setVisibility(GONE);
            return;
        }

        // Only the first group's items are used, with hidden items filtered out.
        List<FeedItem> sectionHeaderTileItems = FlipboardUtils.removeHiddenItems(pageboxItem.getGroups().get(0).items);
        if (sectionHeaderTileItems.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        String title = pageboxItem.getTitle();
        if (title != null) {
            headerTitle.setText(title.toUpperCase());
        } else {
            headerTitle.setVisibility(GONE);
        }
        // Fits as many rows as the screen allows below the header and action bar. For example,
        // height 1920, header 150, action bar 168 and row 200 give (1920-318)/200 = 8 with integer
        // division.
        int screenHeight = ScreenUtil.getScreenHeight(getContext());
        int headerHeight = getResources().getDimensionPixelSize(R.dimen.min_topic_recommendation_row_size);
        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        visibleRowCount = (screenHeight - (headerHeight + actionBarHeight)) / (getResources().getDimensionPixelSize(R.dimen.min_user_recommendation_row_size));

        int length = sectionHeaderTileItems.size();
        // Caps the count at the number of items, so 3 items give 3 rows even if 8 would fit.
        if (visibleRowCount > length) {
            visibleRowCount = length;
        }
        nextRowIndex = visibleRowCount;
        View view;
        // Every item is stored as a link, but only the first visibleRowCount get a row; the rest
        // wait for refills.
        for (int i = 0, sectionHeaderTileItemsSize = length; i < sectionHeaderTileItemsSize; i++) {
            FeedItem item = sectionHeaderTileItems.get(i);
            FeedSectionLink feedSectionLink = ConversionHelper.INSTANCE.feedItemToFeedSectionLink(item);
            suggestedLinks.add(feedSectionLink);
            if (i < visibleRowCount) {
                view = getOrCreateRow(i, null);
                swipeCallback = new SwipeTouchListener.SwipeCallback() {
                    @Override
                    public boolean canSwipe() {
                        return true;
                    }

                    @Override
                    public void onSwiped(final View view) {
                        // The fade-in targets the swiped row. The content swap runs when the
                        // animation starts, so the new link fades in.
                        Animator anim = AnimatorInflater.loadAnimator(view.getContext(), R.animator.swipe_fade_in);
                        anim.setTarget(view);
                        anim.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                if (suggestedLinks.isEmpty() || nextRowIndex >= suggestedLinks.size()) {
                                    //no more feed descriptions left to show, remove the view
                                    suggestedUserList.removeView(view);
                                    view.setVisibility(INVISIBLE);
                                    suggestedUserList.addView(view);
                                    removedCount++;
                                    invalidate();
                                } else {
                                    // Reuses the same row view for the next waiting link, then
                                    // advances the index.
                                    getOrCreateRow(nextRowIndex++, view);
                                }
                            }
                        });
                        anim.start();
                    }
                };
                suggestedUserList.addSwipeableView(view, swipeCallback);
            }
        }

        // The footer has the same height as the header. The second setPadding overrides the first,
        // so the left padding matches the divider inset.
        FLTextView footerView = new FLTextView(getContext());
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
        int padding = getResources().getDimensionPixelSize(R.dimen.item_space);
        footerView.setPadding(padding, 0, padding, 0);
        footerView.setLayoutParams(layoutParams);
        footerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.content_drawer_subtitle_textSize));
        footerView.setGravity(Gravity.CENTER_VERTICAL);
        footerView.setBackgroundResource(R.drawable.rich_item_grey_selector);
        Drawable chevron = ResourcesCompat.getDrawable(getResources(), R.drawable.chevron_right, null);
        // setCompoundDrawables uses the drawable's bounds, so they are set from its intrinsic size
        // first.
        chevron.setBounds(0, 0, chevron.getIntrinsicWidth(), chevron.getIntrinsicHeight());
        footerView.setCompoundDrawables(null, null, chevron, null);
        footerView.setPadding(padding * 2 + getResources().getDimensionPixelSize(R.dimen.recommended_user_avatar_size), 0, padding, 0);
        footerView.setTextColor(ContextCompat.getColor(getContext(), R.color.blue));
        footerView.setText(R.string.scrolling_toc_find_friends_header_title);

        // canSwipe returns false, so the footer cannot be swiped away like the rows.
        suggestedUserList.addSwipeableView(footerView, new SwipeTouchListener.SwipeCallback() {
            @Override
            public boolean canSwipe() {
                return false;
            }

            @Override
            public void onSwiped(View view) {

            }
        });

        footerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openFindPeople(getContext(), FlipboardManager.getInstance().getCurrentUser().uid, "pagebox");
            }
        });
    }

    /**
     * Stores the section that setPagebox and logUsageEvent read. The item is later replaced by the
     * one setPagebox builds.
     */
    @Override
    public void bind(Section section, FeedItem item) {
        pageboxItem = item;
        this.section = section;
    }

    @Override
    public FeedItem getItem() {
        return null;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public View getActionView(int actionId) {
        return null;
    }

    @Override
    public void setActionClickListener(int actionId, OnClickListener l) {

    }

    @Override
    public boolean isActionActive(int actionId) {
        return false;
    }

    @Override
    public boolean isHighlighted() {
        return false;
    }

    /**
     * With a null rowView, inflates a new row and caches its views in a RowHolder tag. Otherwise
     * it reuses the tag and clears the avatar so an old image is not shown while the new one
     * loads. index must be within suggestedLinks.
     */
    public View getOrCreateRow(int index, View rowView) {
        RowHolder holder;
        if (rowView == null) {
            rowView = View.inflate(getContext(), R.layout.user_row, null);
            rowView.setBackgroundResource(R.drawable.rich_item_grey_selector);
            holder = new RowHolder();
            holder.title = (TextView) rowView.findViewById(R.id.title);
            holder.description = (FLTextView) rowView.findViewById(R.id.description);
            holder.avatarImage = (ImageView) rowView.findViewById(R.id.avatar_image);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.avatarImage.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            holder.followButton = (FollowButton) rowView.findViewById(R.id.follow_button);
            FrameLayout.LayoutParams followButtonLayoutParams = (FrameLayout.LayoutParams) holder.followButton.getLayoutParams();

            followButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            rowView.setTag(holder);
        } else {
            holder = (RowHolder) rowView.getTag();
            holder.avatarImage.setImageDrawable(null);
        }
        final FeedSectionLink link = suggestedLinks.get(index);
        holder.link = link;
        // Profiles show the title, a description of up to 3 lines when present, and an avatar.
        // Topics show only an upper-cased title.
        if (link.isProfile()) {
            holder.title.setText(link.title);

            if (!StringUtil.isEmpty(link.description)) {
                holder.description.setVisibility(VISIBLE);
                holder.description.setText(link.description);
                holder.description.setMaxLines(3);
                holder.description.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                holder.description.setVisibility(GONE);
            }
            holder.avatarImage.setVisibility(VISIBLE);
            ImageManager.createBuilder(getContext())
                    .transform()
                    .load(link.image)
                    .placeholder(R.drawable.avatar_default)
                    .loadInto(holder.avatarImage);
        } else if (link.isTopic()) {
            final String title = link.title;
            if (title != null) {
                holder.title.setText(title.toUpperCase());
            }
            holder.avatarImage.setVisibility(GONE);
            holder.description.setVisibility(GONE);
            // Over a background image, topic rows and the header switch to white text and the
            // follow button is inverted so they stay readable.
            if (pageboxItem != null && pageboxItem.getImage() != null) {
                int textColor = ContextCompat.getColor(getContext(), R.color.white);
                headerTitle.setTextColor(textColor);
                holder.title.setTextSize(13);
                holder.title.setTextColor(textColor);
                holder.title.setBackgroundResource(R.drawable.topic_tag_border_white);
                holder.followButton.setInverted(true);
            } else {
                holder.title.setBackgroundResource(R.drawable.topic_tag_border_gray);
            }
        }

        // Points the follow button at the current user's section for this link and marks the
        // source as pagebox.
        holder.followButton.setSection(FlipboardManager.getInstance().getCurrentUser().sectionForLink(link));
        holder.followButton.setFrom("pagebox");
        final View finalRowView = rowView;
        // After a 300ms delay, the row fades out and is then passed to the shared swipe callback,
        // which refills or hides it as if it had been swiped. The tap is logged as a subscribe.
        holder.followButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Animator anim = AnimatorInflater.loadAnimator(v.getContext(), R.animator.swipe_fade_out);
                anim.setTarget(finalRowView);
                anim.setStartDelay(300);
                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationStart(animation);
                        if (swipeCallback != null) {
                            swipeCallback.onSwiped(finalRowView);
                        }
                    }
                });
                anim.start();
                logUsageEvent(link.remoteid, UsageEvent.EventAction.subscribe);
            }
        });
        // Navigation uses the link stored in the holder, with the navigation source derived from
        // usageType. The tap is logged as an enter.
        rowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RowHolder rowHolder = (RowHolder) v.getTag();
                logUsageEvent(link.remoteid, UsageEvent.EventAction.enter);
                Navigator.openSectionLink(v.getContext(), rowHolder.link, SidebarGroup.getPageboxNavFrom(usageType));
            }
        });
        return rowView;
    }

    @Override
    public void onSuccess(Object result) {

    }

    @Override
    public void onError(String errorMessage) {

    }

    /**
     * Observer registration is paired with detach, so the view receives user events only while it
     * is on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FlipboardManager.getInstance().getCurrentUser().addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FlipboardManager.getInstance().getCurrentUser().removeObserver(this);
    }

    /**
     * Handles only following changes, and does so on the UI thread. value is the changed Section.
     * Every link whose remote id matches gets its follow flag updated.
     */
    @Override
    public void onEvent(Object source, Object event, final Object value) {
        if (((User.UserEventType) event).equals(User.UserEventType.FOLLOWING_CHANGED)) {
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    flipboard.service.Section changedSection = (Section) value;
                    if (changedSection != null) {
                        boolean notFound = true;
                        for (int i = 0; i < suggestedLinks.size(); i++) {
                            FeedSectionLink link = suggestedLinks.get(i);
                            if (link.remoteid.equals(changedSection.tocSection.getRemoteid())) {
                                link.isFollowingAuthor = changedSection.isFollowed();
                                notFound = false;
                            }
                        }
                        // A newly followed section not in the list is queued next for refill; it
                        // only shows once a row is refilled or rebuilt.
                        if (notFound) {
                            if (changedSection.isFollowed()) {
                                FeedSectionLink link = ConversionHelper.INSTANCE.sectionToFeedSectionLink(changedSection, "user");
                                // The insert position is clamped to the list size. For example,
                                // with nextRowIndex 7 and 5 links, the new link is appended at
                                // index 5.
                                suggestedLinks.add(Math.min(nextRowIndex, suggestedLinks.size()), link);
                                suggestedUserList.invalidate();
                            }
                        }
                    }
                }
            });
        }
    }


    /**
     * Logs a pagebox tap in the section category with the section id, display style, usage type,
     * link count, page index, target id and method. Both section and renderHints must already be
     * set, so bind and setPagebox must have run.
     */
    final void logUsageEvent(String targetObjectID, UsageEvent.EventAction action) {
        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.pagebox_tap, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                .set(UsageEvent.CommonEventData.display_style, renderHints.type)
                .set(UsageEvent.CommonEventData.type, usageType)
                .set(UsageEvent.CommonEventData.number_items, suggestedLinks.size())
                .set(UsageEvent.CommonEventData.page_num, renderHints.pageIndex)
                .set(UsageEvent.CommonEventData.target_id, targetObjectID)
                .set(UsageEvent.CommonEventData.method, action);
        usageEvent.submit();
    }

    /**
     * Cached in each row's tag. link is the link the row currently shows and is replaced on each
     * refill.
     */
    static final class RowHolder {
        public FeedSectionLink link;
        public TextView title;
        public FLTextView description;
        public FollowButton followButton;
        public ImageView avatarImage;
    }
}
