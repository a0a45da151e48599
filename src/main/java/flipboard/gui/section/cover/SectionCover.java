/*
 * Lays out and fills the cover page of a magazine section: a full-bleed background image with a
 * bottom gradient, title, subtitle, contributor byline with avatars, a metric bar, a privacy icon
 * and an attribution line. bind stores the feed item and calls setItem, which sets the text, the
 * metrics, the background image and the contributor click target. When the view is attached to a
 * window, it listens for contributor-loaded events for its section and starts a contributor
 * request. setContributors then updates the byline, the invite button and the face pile. Child
 * views are bound in onFinishInflate, so every other method assumes the view was inflated from a
 * layout.
 */
package flipboard.gui.section.cover;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import rx.functions.Func1;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.MetricBar;
import flipboard.gui.comments.OverlappingFacePileView;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.gui.section.item.SectionItemView;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.model.Metric;
import flipboard.service.FlapService;
import flipboard.service.Account;
import flipboard.service.ConfigAccess;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.ToolboxExtensionsKt;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;
import flipboard.util.SocialActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SectionCover extends MarginViewGroup implements SectionItemView {
    @BindView(R.id.section_cover_author)
    protected FLTextView authorTextView;
    @BindView(R.id.section_cover_background_image)
    protected FLMediaView backgroundImageView;
    @BindView(R.id.section_cover_bottom_gradient)
    protected View bottomGradient;
    @BindView(R.id.section_cover_contributor_avatars)
    protected OverlappingFacePileView contributorAvatars;
    @BindView(R.id.section_cover_contributors_info)
    protected LinearLayout contributorInfo;
    /**
     * Set by setContributors; the contributor click handler opens section details when it is above
     * 1 and the profile section otherwise.
     */
    int contributorCount = 0;
    /**
     * Item shown on the cover; set by bind, or taken from section.tocItem in setItem while still
     * null.
     */
    FeedItem item;
    @BindView(R.id.section_cover_invite_contributors)
    protected View inviteButton;
    @BindView(R.id.section_cover_info)
    protected FLTextView infoTextView;
    @BindView(R.id.section_cover_metric_bar)
    protected MetricBar metricBar;
    /**
     * Only whether it is null matters: when non-null, setBackgroundImageView loads a sized bitmap
     * itself instead of loading straight into the media view.
     */
    private OnCoverReadyListener readyListener;
    Section section;
    @BindView(R.id.section_cover_subtitle)
    protected FLTextView subtitleTextView;
    @BindView(R.id.section_cover_title)
    protected FLTextView titleTextView;
    @BindView(R.id.section_cover_privacy_icon)
    protected View privacyIcon;

    /**
     * Declares no methods; it serves only as the marker passed to setOnSectionCoverReadyListener.
     */
    public interface OnCoverReadyListener {
    }

    public SectionCover(Context context) {
        super(context);
    }

    public SectionCover(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public SectionCover(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding must come first, since the lines below use the bound child views.
        ButterKnife.bind(this);
        Context context = getContext();
        this.metricBar.setUnselectedTextColor(ContextCompat.getColor(context, R.color.white));
        this.bottomGradient.setBackground(SectionCoverHelper.getGradientDrawable(ContextCompat.getColor(context, R.color.gradient_base), Gravity.BOTTOM));
        this.contributorAvatars.setAvatarSize(getResources().getDimensionPixelSize(R.dimen.section_item_cover_facepile_avatar_size));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildWithMargins(this.backgroundImageView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(this.bottomGradient, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(this.titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(this.contributorInfo, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(this.subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(this.infoTextView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(this.privacyIcon, widthMeasureSpec, 0, heightMeasureSpec, 0);
        // The metric bar is measured with the privacy icon's outer width counted as used, because
        // both sit on the same row.
        measureChildWithMargins(this.metricBar, widthMeasureSpec, getOuterWidth(this.privacyIcon), heightMeasureSpec, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The background fills the whole cover and the gradient is pinned to its bottom edge.
        this.backgroundImageView.layout(left, top, right, bottom);
        this.bottomGradient.layout(left, bottom - this.bottomGradient.getMeasuredHeight(), right, bottom);
        int paddingLeft = getPaddingLeft();
        // right and bottom are turned into inner coordinates relative to this view, minus padding,
        // before the text blocks are placed.
        right -= left;
        right -= getPaddingRight();
        // The returned values are summed to stack the title, subtitle and contributor info
        // downward from the top.
        int titleBottom = layoutTopToBottom(this.titleTextView, 0, paddingLeft, right, Gravity.START) + 0;
        int subtitleBottom = titleBottom + layoutTopToBottom(this.subtitleTextView, titleBottom, paddingLeft, right, Gravity.START);
        layoutTopToBottom(this.contributorInfo, subtitleBottom, paddingLeft, right, Gravity.START);
        bottom -= top;
        bottom -= getPaddingBottom();
        // The info line sits on the bottom padding, and top becomes its upper edge; the metric bar
        // (start) and the privacy icon (end) share the row above it.
        top = bottom - layoutBottomToTop(this.infoTextView, bottom, paddingLeft, right, Gravity.CENTER_HORIZONTAL);
        layoutBottomToTop(this.metricBar, top, paddingLeft, right, Gravity.START);
        layoutBottomToTop(this.privacyIcon, top, paddingLeft, right, Gravity.END);
    }

    @Override
    public final void bind(Section section, FeedItem feedItem) {
        this.item = feedItem;
        setItem(section);
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getActionView(int action) {
        // The cover has no item actions, so the action methods return null or false and ignore
        // listeners.
        return null;
    }

    @Override
    public final void setActionClickListener(int action, OnClickListener onClickListener) {
    }

    @Override
    public final boolean isActionActive(int topOffset) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // With no item, no event subscription or contributor request is made.
        if (this.item != null) {
            Section.getEventBus().observe().filter(new Func1() {
                @Override
                public final Object call(Object sectionEvent) {
                    Section.SectionEvent event = (Section.SectionEvent) sectionEvent;
                    // Only contributor-loaded events for this cover's section pass; bindView ends
                    // the subscription when the view detaches.
                    return event instanceof Section.SectionEvent.ContributorsLoaded && event.section.sameAs(SectionCover.this.section);
                }
            }).compose(RxLifecycleAndroid.bindView(this)).map(new Func1() {
                @Override
                public final Object call(Object sectionEvent) {
                    return SectionCoverHelper.getContributors(((Section.SectionEvent) sectionEvent).section, SectionCover.this.item);
                }
            }).distinctUntilChanged().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new EmptyObserver() {
                @Override
                public void onNext(Object result) {
                    List contributors = (List) result;
                    SectionCover.this.setContributors(contributors);
                }
            });
            Section currentSection = this.section;
            // Requests the magazine's contributors on an IO thread, keyed by the TOC section's
            // remote id; results go to a ContributorsSubscriber for that section.
            ToolboxExtensionsKt.subscribeOnIo(FlipboardManager.getInstance().getFlapClient().getClient().magazineContributors(currentSection.tocSection.getRemoteid())).subscribe((rx.Observer) new Section.ContributorsSubscriber(currentSection));
        }
    }

    public void setItem(final Section section) {
        this.section = section;
        // bind sets the item before calling this, so the TOC item is only a fallback.
        if (this.item == null) {
            this.item = section.tocItem;
        }
        if (section.isPublicMagazine()) {
            this.privacyIcon.setVisibility(View.GONE);
        } else {
            this.privacyIcon.setVisibility(View.VISIBLE);
        }
        if (this.item != null) {
            // post defers the background load until queued UI work has run, when the media view
            // may already have a size; setBackgroundImageView falls back to the screen size while
            // it is 0.
            post(new Runnable() {
                @Override
                public final void run() {
                    SectionCover.this.setBackgroundImageView(SectionCover.this.item);
                }
            });
            // Metrics are fetched when none are cached or the item reports its activity as stale
            // at the current time; otherwise the cached ones are shown at once.
            if (this.item.getCommentary().profileMetrics == null || this.item.shouldFetchActivity(System.currentTimeMillis())) {
                FlipboardManager.getInstance().fetchCommentary(Collections.singletonList(this.item.getItemActivityId()), new FlapService.CommentaryCallback() {
                    @Override
                    public final void onSuccess(CommentaryResult result) {
                        final List<Metric> profileMetrics = result.getProfileMetrics();
                        if (profileMetrics != null) {
                            // The result is moved to the UI thread before the metric bar is
                            // touched; an error leaves the bar unchanged.
                            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    SectionCover.this.setMetrics(profileMetrics);
                                }
                            });
                        }
                    }

                    @Override
                    public final void onError(String errorMessage) {
                    }
                });
            } else {
                setMetrics(this.item.getCommentary().profileMetrics);
            }
            String title = this.item.getTitle();
            if (StringUtil.isEmpty(title)) {
                this.titleTextView.setVisibility(View.GONE);
            } else {
                // Allows 32dp of margin on each side of the title.
                int horizontalMargin = ScreenUtil.dpToPx(32.0f, getContext()) * 2;
                int maxSize = ScreenUtil.pxToDp(getResources().getDimensionPixelSize(R.dimen.section_item_cover_title), getContext());
                // The smallest size tried is 85% of the maximum, so a 40dp maximum gives sizes 40
                // down to 34.
                int minSize = (int) (((float) maxSize) * 0.85f);
                // The title stays invisible while trial sizes are applied, so no intermediate size
                // is shown, yet it keeps its layout space.
                this.titleTextView.setVisibility(View.INVISIBLE);
                this.titleTextView.setText(title);
                // shrink the title until it fits the screen width
                for (int size = maxSize; size >= minSize; size--) {
                    this.titleTextView.setTextSizeDp(TypedValue.COMPLEX_UNIT_DIP, size);
                    this.titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    // Stops at the first size whose unconstrained width plus both margins is
                    // narrower than the screen.
                    if (this.titleTextView.getMeasuredWidth() + horizontalMargin < ScreenUtil.getScreenWidth()) {
                        break;
                    }
                    this.titleTextView.setTextSizeDp(TypedValue.COMPLEX_UNIT_DIP, maxSize);
                }
                this.titleTextView.setVisibility(View.VISIBLE);
            }
            ScreenUtil.setTextOrHide(this.subtitleTextView, this.item.getDescription());
        }
        // The listener captures the section argument, so it acts on the section given to the most
        // recent setItem call.
        this.contributorInfo.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                // With several contributors, section details open only once the section's
                // contributor list is loaded and non-empty. Otherwise the profile section from the
                // meta's profile link opens, when that link exists.
                if (SectionCover.this.contributorCount > 1) {
                    if (section.contributors != null && !section.contributors.isEmpty()) {
                        Navigator.openSectionDetails(SectionCover.this.getContext(), section.tocSection.getRemoteid(), "magazine_cover");
                    }
                } else {
                    FeedSectionLink profileSectionLink = section.getMeta().getProfileSectionLink();
                    if (profileSectionLink != null) {
                        Section profileSection = FlipboardManager.getInstance().getCurrentUser().sectionForLink(profileSectionLink);
                        Navigator.openSection(SectionCover.this.getContext(), profileSection, "mag_cover");
                    }
                }
            }
        });
    }

    private void setMetrics(List<Metric> metrics) {
        // At most the first four metrics are shown, so a list of 6 passes items 0 to 3; the
        // callback returns false for every type.
        this.metricBar.addMetrics(metrics.subList(0, Math.min(4, metrics.size())), new kotlin.jvm.functions.Function1() {
            @Override
            public final Object invoke(Object type) {
                return false;
            }
        });
    }

    private void setInfoText(FeedItem feedItem) {
        String coverAttribution = SectionCoverHelper.getCoverAttribution(feedItem);
        ScreenUtil.setTextOrHide(this.infoTextView, coverAttribution);
        final String sourceURL = feedItem.getSourceURL();
        // Without a source URL, no click listener is set on the attribution line.
        if (sourceURL != null) {
            this.infoTextView.setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SectionCover.this.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sourceURL)));
                }
            });
        }
    }

    final void setContributors(List<Contributor> contributors) {
        boolean showInvite = true;
        // With several contributors, bylines built for counts 3, 2 and 1 are tried in turn. The
        // first one narrower than the screen minus both container margins is kept; if none fits,
        // the count-1 byline stays. The author view stays invisible during these trials.
        if (contributors.size() > 1) {
            int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.container_margin) * 2;
            this.authorTextView.setVisibility(View.INVISIBLE);
            for (int i = 3; i > 0; i--) {
                this.authorTextView.setText(SectionCoverHelper.buildByline(contributors, i));
                this.authorTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                if (this.authorTextView.getMeasuredWidth() + horizontalMargin < ScreenUtil.getScreenWidth()) {
                    break;
                }
            }
            this.authorTextView.setVisibility(View.VISIBLE);
        } else {
            ScreenUtil.setTextOrHide(this.authorTextView, SectionCoverHelper.buildByline(contributors, 1));
        }
        if (this.section.isMagazine()) {
            // A user who does not own the magazine may invite only when its magazine target
            // exists, the current user is a contributor to it and its meta lets contributors
            // invite others.
            boolean canInvite = this.section.getMeta().getMagazineTarget() != null
                    && FlipboardManager.getInstance().getCurrentUser().isContributorMagazine(this.section.getMeta().getMagazineTarget())
                    && this.section.getMeta().getMagazineContributorsCanInviteOthers();
            // Owners always see the invite button on a magazine; sections that are not magazines
            // never show it.
            if (!this.section.isOwnedBy(FlipboardManager.getInstance().getCurrentUser()) && !canInvite) {
                showInvite = false;
            }
        } else {
            showInvite = false;
        }
        this.inviteButton.setVisibility(showInvite ? View.VISIBLE : View.GONE);
        // contributorCount keeps the full count even though at most five faces are shown.
        this.contributorCount = contributors.size();
        this.contributorAvatars.setVisibility(View.VISIBLE);
        ArrayList<OverlappingFacePileView.Face> faces = new ArrayList<>(contributors.size());
        for (Contributor contributor : contributors) {
            // A contributor without an avatar gets a face with a null URL.
            String avatarUrl = contributor.avatar != null ? contributor.avatar.getSmallestUrl() : null;
            faces.add(new OverlappingFacePileView.Face(contributor.name, avatarUrl));
            // Stops at five faces, so with 8 contributors only the first 5 are shown.
            if (faces.size() >= 5) {
                break;
            }
        }
        this.contributorAvatars.setFacePileList(faces);
    }

    void setBackgroundImageView(FeedItem feedItem) {
        ImageManager.ImageRequest request;
        Image availableImage;
        // The image source is chosen in this order: the main item's available image, the item's
        // cover image, the first image item among the section's items, then the configured default
        // magazine image. Only the first three set the attribution line, each using the item the
        // image came from.
        FeedItem mainItem = feedItem.getMainItem();
        if (mainItem != null) {
            availableImage = mainItem.getAvailableImage();
        } else {
            availableImage = null;
        }
        if (availableImage != null) {
            request = ImageManager.createBuilder(getContext()).load(availableImage);
            setInfoText(mainItem);
        } else if (feedItem.getCoverImage() != null) {
            request = ImageManager.createBuilder(getContext()).load(feedItem.getCoverImage());
            setInfoText(feedItem);
        } else {
            FeedItem firstImageItem = SectionCoverHelper.findFirstImageItem(this.section.items);
            if (firstImageItem != null) {
                request = ImageManager.createBuilder(getContext()).load(firstImageItem.getAvailableImage());
                setInfoText(firstImageItem);
            } else {
                request = ImageManager.createBuilder(getContext()).load(ConfigAccess.getConfigSetting().DefaultMagazineImageURLString);
            }
        }
        if (this.readyListener != null) {
            // Width and height fall back to the screen dimensions while the view has not been laid
            // out yet and its size is 0.
            request.loadBitmap(this.backgroundImageView.getWidth() > 0 ? this.backgroundImageView.getWidth() : ScreenUtil.getScreenWidth(), this.backgroundImageView.getHeight() > 0 ? this.backgroundImageView.getHeight() : ScreenUtil.getScreenHeight()).subscribe(new EmptyObserver() {
                @Override
                public void onNext(Object result) {
                    Bitmap bitmap = (Bitmap) result;
                    SectionCover.this.backgroundImageView.setBitmap(bitmap);
                }

                @Override
                public void onCompleted() {
                }
            });
            return;
        }
        // Without a ready listener, the image manager loads straight into the media view.
        request.loadIntoMediaView(this.backgroundImageView);
    }

    public void setOnSectionCoverReadyListener(OnCoverReadyListener onCoverReadyListener) {
        this.readyListener = onCoverReadyListener;
    }

    @OnClick(R.id.section_cover_invite_contributors)
    public void inviteContributors() {
        // The view's context must be the activity type cast here, or this line throws
        // ClassCastException.
        final FlipboardActivity flipboardActivity = (FlipboardActivity) getContext();
        // The share flow runs in doOnNext; bindView ties the request to this view, and subscribing
        // starts it.
        FlipboardManager.getInstance().getFlapClient().shortenSection(flipboardActivity, this.section.tocSection.getRemoteid(), this.section.getDisplayTitle(), this.section.tocSection.getImageUrl(), true).doOnNext(new rx.functions.Action1() {
            @Override
            public final void call(Object shareUrls) {
                // The shortened links arrive as a pair: first is the invite URL, second is the
                // magazine URL.
                Pair pair = (Pair) shareUrls;
                String inviteUrl = (String) pair.first;
                String magazineUrl = (String) pair.second;
                Account accountForService = FlipboardManager.getInstance().getCurrentUser().getAccountForService("flipboard");
                // The invite button is hidden while closeAndInvite runs and shown again
                // afterwards.
                SectionCover.this.inviteButton.setVisibility(View.INVISIBLE);
                SocialActions.closeAndInvite(flipboardActivity, accountForService.getName(), SectionCover.this.section.getDisplayTitle(), inviteUrl, magazineUrl);
                SectionCover.this.inviteButton.setVisibility(View.VISIBLE);
                // Records the invite tap with the magazine id, the invite URL, the partner id and
                // email as the target.
                UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.magazine_id, SectionCover.this.section.tocSection.getRemoteid())
                        .set(UsageEvent.CommonEventData.url, inviteUrl)
                        .set(UsageEvent.CommonEventData.partner_id, SectionCover.this.section.getMeta().getPartnerId())
                        .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                        .set(UsageEvent.CommonEventData.nav_from, "magazine_cover").submit();
            }
        }).compose(RxLifecycleAndroid.bindView(this)).subscribe(new EmptyObserver());
    }
}
