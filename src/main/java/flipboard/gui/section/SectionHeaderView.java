/*
 * Lays out a section page's top area as a toolbar, one optional header view and a bottom divider
 * line, and builds that header from section data as a topic, profile or franchise header. Each add
 * method inflates a layout, fills it, adds it as a child and stores it in headerView, which
 * onMeasure and onLayout then position. Only the profile form sets sideBySide, which switches
 * measurement from stacking the toolbar over the header to taking the taller of the two. The
 * toolbar comes from outside through setToolbar. bottomLineView is bound in onFinishInflate, and
 * the topic and profile add methods depend on that having run.
 */
package flipboard.gui.section;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.app.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.MetricBar;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.BoardEditor;
import flipboard.gui.board.ProfileHeaderView;
import flipboard.gui.followers.FollowersListView;
import flipboard.gui.section.header.TopicHeaderView;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemRenderHints;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.model.SidebarGroup;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ToolboxExtensionsKt;
import flipboard.usage.UsageTracker;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;

/**
 * The view at the top of a section page. It contains the bar at the top of the section presentation and an optional section header.
 */
public class SectionHeaderView extends MarginViewGroup {
    /**
     * ButterKnife fills this in onFinishInflate from the inflated layout. The topic and profile
     * add methods make it visible; the franchise form leaves its visibility as it was.
     */
    @BindView(R.id.bottom_line) View bottomLineView;

    // The optional bottom content, such as a topic header, profile header, or franchise header.
    View headerView;

    /**
     * Set only through setToolbar. It is measured first and laid out from the top padding edge
     * down.
     */
    private FLToolbar toolbar;
    /**
     * True only after addProfileHeader. onMeasure then treats the header and toolbar as sharing
     * vertical space instead of stacking them.
     */
    private boolean sideBySide;

    /**
     * Children added without their own layout params, such as the topic header inflated with no
     * parent, get full width and wrap-content height as MarginLayoutParams, so margin fields are
     * available to them.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public SectionHeaderView(Context context) {
        super(context);
    }

    public SectionHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binding has to follow inflation because bottom_line is a child of the inflated layout; until
     * it runs, bottomLineView is null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildNoPadding(toolbar, widthMeasureSpec, heightMeasureSpec);
        measureChildNoPadding(headerView, widthMeasureSpec, heightMeasureSpec);
        measureChildNoPadding(bottomLineView, widthMeasureSpec, heightMeasureSpec);

        int height;
        if (sideBySide) {
            // The header view and the toolbar are side by side, so the height is the greater of the two.
            height = Math.max(getOuterHeight(toolbar), getOuterHeight(headerView) + getOuterHeight(bottomLineView));
        } else {
            // The header view is beneath the toolbar, so the height is the sum.
            height = getOuterHeight(toolbar) + getOuterHeight(headerView) + getOuterHeight(bottomLineView);
        }

        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, height);
    }

    /**
     * Coordinates are relative to this view, so the content box runs from the left padding to the
     * width minus the right padding. The toolbar is placed from the top down, the line from the
     * bottom up, and the header from the line's top edge upward.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int xPadding = getPaddingLeft();
        int contentRight = right - left - getPaddingRight();

        // Layout the bar at the top
        layoutTopToBottom(toolbar, getPaddingTop(), xPadding, contentRight, Gravity.CENTER_HORIZONTAL);

        // Layout the bottom line at the bottom.
        int totalHeight = bottom - top - getPaddingBottom();
        // Subtracting the value returned for the line anchors the header that follows above the
        // line instead of on it.
        totalHeight -= layoutBottomToTop(bottomLineView, totalHeight, xPadding, contentRight, Gravity.CENTER_HORIZONTAL);

        // Layout the header view just above the bottom line.
        layoutBottomToTop(headerView, totalHeight, xPadding, contentRight, Gravity.CENTER_HORIZONTAL);
    }

    /**
     * The layout is inflated with no parent, so the root's XML layout_ attributes are dropped and
     * generateDefaultLayoutParams supplies params when it is added. sideBySide is left unchanged,
     * so this header stacks under the toolbar.
     */
    public final void addTopicHeader(Section section) {
        TopicHeaderView topicHeaderView = (TopicHeaderView) LayoutInflater.from(getContext()).inflate(R.layout.section_header_topic, null);
        topicHeaderView.setItem(section);
        addView(topicHeaderView);
        bottomLineView.setVisibility(VISIBLE);

        // Storing the view lets onMeasure and onLayout find it. The field keeps only the most
        // recently added header.
        headerView = topicHeaderView;
    }

    /**
     * Wires metric taps and follower taps, starts an asynchronous load of the sidebar metrics,
     * fills the avatar, name, username and bio from the section meta, and then switches to
     * side-by-side measurement.
     */
    public final void addProfileHeader(final Section section) {
        // Inflated against this group with attachToRoot false, so the XML layout params are kept
        // but the view is added explicitly further down.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.section_header_profile, this, false);
        final ProfileHeaderView profileHeaderView = (ProfileHeaderView) view.findViewById(R.id.section_header_profile_header);

        final MetricBar metricBar = (MetricBar) view.findViewById(R.id.section_header_profile_metric_bar);
        // Only the favorite and magazineCount metric types navigate; any other type falls through
        // and does nothing.
        metricBar.setOnMetricClickListener(new kotlin.jvm.functions.Function1() {
            @Override
            public Object invoke(Object metricType) {
                String type = (String) metricType;
                switch (type) {
                    case "favorite":
                        Context context = getContext();
                        Navigator.openLikes(context, section.tocSection.getUserid(), "profile");
                        break;
                    case "magazineCount":
                        context = getContext();
                        // Opens a generic fragment screen titled with the section name, passing 10
                        // and "profile" as given, and puts the section's remote id in the extras.
                        Intent intent = GenericFragmentActivity.createIntent(context, section.getDisplayTitle(), 10, "profile");
                        intent.putExtra("extra_section_id", section.tocSection.getRemoteid());
                        context.startActivity(intent);
                        break;
                }
                return null;
            }
        });

        // Runs when the sidebar groups arrive, possibly after the header is already on screen. For
        // each group with metrics, the follower metric sets the header's follower count, and the
        // first four other metrics, in order, go to the metric bar. Example: follower, articles,
        // magazineCount, favorite, likes, shares yields a bar of articles, magazineCount,
        // favorite, likes, and shares is dropped.
        section.loadSidebarGroups().subscribe(new rx.functions.Action1() {
            @Override
            @SuppressWarnings("unchecked")
            public void call(Object result) {
                List<SidebarGroup> sidebarGroups = (List<SidebarGroup>) result;
                if (sidebarGroups != null) {
                    for (SidebarGroup sidebarGroup : sidebarGroups) {
                        if (sidebarGroup.metrics != null) {
                            // The cap restarts at four for every group, and each such group adds
                            // its own metrics to the bar.
                            int numberOfMetricsItems = 4;
                            List<Metric> remainingMetrics = new ArrayList<>(sidebarGroup.metrics.size());

                            for (Metric metric : sidebarGroup.metrics) {
                                if ("follower".equals(metric.getType())) {
                                    // The follower value is formatted into the placeholder string
                                    // and does not count against the four-item cap.
                                    profileHeaderView.setFollowersCount(Formatter.format(getResources().getString(R.string.follower_header_view_placeholder_format), metric.getValue()));
                                } else if (numberOfMetricsItems > 0) {
                                    remainingMetrics.add(metric);
                                    --numberOfMetricsItems;
                                }
                            }

                            // The predicate picks out the articles entry, and the next call also
                            // names articles as the selected metric.
                            metricBar.addMetrics(remainingMetrics, new kotlin.jvm.functions.Function1() {
                                @Override
                                public Object invoke(Object type) {
                                    return "articles".equals(type);
                                }
                            });
                            metricBar.setSelectedMetric("articles");
                        }
                    }
                }
            }
        });

        // Each tap builds a new bottom sheet holding a followers list for the profile's user id
        // and author name.
        profileHeaderView.setOnFollowersClickListener(new kotlin.jvm.functions.Function0() {
            @Override
            public Object invoke() {
                Context context = getContext();
                android.support.design.widget.BottomSheetDialog profileFollowerDialog = new android.support.design.widget.BottomSheetDialog(context);
                FollowersListView followerList = new FollowersListView(context, section.tocSection.getUserid(), section.getAuthorDisplayName());
                profileFollowerDialog.setContentView(followerList.getContentView());
                profileFollowerDialog.show();
                return null;
            }
        });

        // Without a profile section link, the username, verified type, avatar image and
        // description all stay null, leaving only the author name and a generated avatar.
        String authorName = section.getAuthorDisplayName();
        FeedSectionLink profileSectionLink = section.getMeta().getProfileSectionLink();
        Image avatarImage;
        String verifiedType;
        String username;
        String description = null;
        if (profileSectionLink != null) {
            avatarImage = profileSectionLink.image;
            verifiedType = profileSectionLink.verifiedType;
            username = "@" + profileSectionLink.username;
            description = profileSectionLink.description;
        } else {
            username = null;
            verifiedType = null;
            avatarImage = null;
        }

        // The generated avatar, built from the author name at the header's avatar size, is the
        // placeholder during a remote load and the final image when there is no remote image.
        Drawable defaultAvatar = DefaultAvatars.create(profileHeaderView.getContext(), authorName, profileHeaderView.getProfileAvatarSize());
        if (avatarImage != null) {
            Context avatarContext = profileHeaderView.getContext();
            ImageManager.ImageRequestBuilder avatarLoader = ImageManager.createBuilder(avatarContext);
            avatarLoader.placeholder(defaultAvatar).load(avatarImage).loadInto(profileHeaderView.getAvatarImageView());
        } else {
            profileHeaderView.getAvatarImageView().setImageDrawable(defaultAvatar);
        }

        ToolboxExtensionsKt.setTextOrHide(profileHeaderView.getNameTextView(), authorName);
        // Any non-null verified type, whatever its value, adds the VIP badge at the right of the
        // name, spaced by the header's verified padding.
        if (verifiedType != null) {
            profileHeaderView.getNameTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.vip_account, 0);
            profileHeaderView.getNameTextView().setCompoundDrawablePadding(profileHeaderView.getVerifiedIconPadding());
        }
        ToolboxExtensionsKt.setTextOrHide(profileHeaderView.getUsernameTextView(), username);
        ToolboxExtensionsKt.setTextOrHide(profileHeaderView.getBioTextView(), description);

        addView(view);
        // Switches onMeasure to the max-height rule; no code in this view sets it back.
        sideBySide = true;
        bottomLineView.setVisibility(VISIBLE);

        headerView = view;
    }

    /**
     * Builds a promoted-group header from the feed item state: an upper-cased title, an optional
     * opt-out button, a header image, a promoted note, and a read-more action keyed by the state's
     * section remote id. It changes neither sideBySide nor the bottom line, so the header stacks
     * under the toolbar and the line keeps its current visibility. sectionTitle must be non-null
     * because it is always upper-cased.
     */
    public final void addFranchiseHeader(final Section section, final FeedItemState feedItemState) {
        final Context context = getContext();

        // Inflate layout
        View view = LayoutInflater.from(context).inflate(R.layout.actionbar_franchise_components, this, false);
        FLTextView promotedTextView = (FLTextView) view.findViewById(R.id.actionbar_franchise_promoted_text);
        FLTextView titleTextView = (FLTextView) view.findViewById(R.id.actionbar_franchise_title);
        FLTextView moreTextView = (FLTextView) view.findViewById(R.id.actionbar_franchise_more_text);
        final FLChameleonImageView optOutBtnView = (FLChameleonImageView) view.findViewById(R.id.actionbar_franchise_opt_out);

        FLChameleonImageView headerImageView = (FLChameleonImageView) view.findViewById(R.id.actionbar_franchise_header_image);

        final String titleString = feedItemState.sectionTitle;
        // This holds the remote id of the section the read-more action opens; null disables that
        // action.
        final String subtitleString = feedItemState.sectionRemoteId;
        FeedItem.Note promotedText = feedItemState.item.getReason();
        final FeedItem item = feedItemState.item;
        titleTextView.setVisibility(VISIBLE);
        // toUpperCase without a locale argument uses the device's default locale.
        titleTextView.setText(titleString.toUpperCase());

        final FeedSectionLink optOutSectionLink = item.getOptOutSectionLink();
        // The button is shown only when the item carries an opt-out link; otherwise its visibility
        // stays as inflated.
        if (optOutSectionLink != null) {
            optOutBtnView.setVisibility(VISIBLE);
            optOutBtnView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (section != null) {
                        // The cast requires the hosting context to be a FlipboardActivity. The
                        // null check skips the confirmation when no host section was passed.
                        BoardEditor.confirmHideFranchise((FlipboardActivity) getContext(), section, item, optOutSectionLink, titleString);
                    }
                }
            });
        }

        // Load in any header images
        FeedItemRenderHints hints = item.getGroupRenderHints();
        // The header image appears only when both the group render hints and their header image
        // are present.
        if (hints != null) {
            Image headerImage = hints.headerImage;
            if (headerImage != null) {
                headerImageView.setVisibility(VISIBLE);
                ImageManager.createBuilder(context).load(headerImage).loadInto(headerImageView);
            }
        }

        // Show the promoted text if there is one.
        if (promotedText != null && promotedText.getText() != null) {
            // With a promoted note, the more text is bottom-aligned within its LinearLayout
            // parent, which the cast below requires.
            promotedTextView.setText(promotedText.getText());
            promotedTextView.setVisibility(VISIBLE);
            ((LinearLayout.LayoutParams) moreTextView.getLayoutParams()).gravity = Gravity.BOTTOM;
        }

        // Without a target id, the more text is removed from layout entirely. With one, the whole
        // header gets a pressable background and the more text opens the section.
        if (subtitleString == null) {
            moreTextView.setVisibility(GONE);
        } else {
            // Give the whole header a clickable background
            view.setBackgroundResource(R.drawable.rich_item_white_selector);
            moreTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reuses the user's existing section for this id, or creates one with the
                    // title and adds it to the user, so later taps find the same section.
                    Section promotedSection = FlipboardManager.getInstance().getCurrentUser().findSection(subtitleString);
                    if (promotedSection == null) {
                        promotedSection = new Section(subtitleString, null, titleString, null, null, false);
                        FlipboardManager.getInstance().getCurrentUser().addSection(promotedSection);
                    }

                    // For an ad item, the opened section carries ad data in reused fields: the ad
                    // id in sortOrder, the ad type in subtitle, and the hosting section's remote
                    // id in description. This path reads section.tocSection, so it needs a
                    // non-null section.
                    if (item.getFlintAd() != null) {
                        Ad ad = item.getFlintAd();
                        promotedSection.sortOrder = ad.ad_id;
                        promotedSection.subtitle = UsageTracker.getAdType(ad);
                        promotedSection.description = section.tocSection.getRemoteid();
                    }

                    Navigator.openSection(context, promotedSection, "franchiseReadMore");
                    // The click is tracked after navigation starts, using the item's click value,
                    // tracking urls and ad; the ad can be null here.
                    AdManager.trackAdClick(item.getClickValue(), item.getClickTrackingUrls(), item.getFlintAd());
                }
            });
        }

        addView(view);
        headerView = view;
    }

    public FLToolbar getToolbar() {
        return toolbar;
    }

    /**
     * Removes any earlier toolbar before adding the new one, so only one toolbar is measured and
     * drawn; the new one goes last in child order.
     */
    public void setToolbar(FLToolbar toolbar) {
        if (this.toolbar != null) {
            removeView(this.toolbar);
        }

        this.toolbar = toolbar;
        addView(toolbar);
    }
}
