/*
 * A full-screen interstitial page for a partner service, and a metering target. After inflation it
 * finds its children by id. It then lays them out by hand: the background fills the page, the
 * toolbar sits at the top and the cover-flip hint is at the right edge. The title is centred
 * vertically, with the section, next-up, divider and read count stacked above it and the byline
 * below. Sign-in and subscribe links sit at the bottom centre. setActive(true) marks the page as
 * shown. On detach, a shown page submits a display_page usage event that records the service name
 * and the exit path.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.toolbox.activation.Activatable;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.MeteringHelper;
import flipboard.util.MeteringTarget;

public class Interstitial extends ViewGroup implements Activatable, MeteringTarget {
    public int index;
    public String serviceName;
    /**
     * A pixel gap read from item_space_overflow. It is used as the left margin and as the vertical
     * gap between stacked views.
     */
    private int spacing;
    public FLMediaView backgroundImageView = null;
    public FLStaticTextView readCountTextView = null;
    public FLTextView signInLinkView = null;
    public FLStaticTextView titleTextView = null;
    public FLStaticTextView bylineTextView = null;
    public FLStaticTextView sectionTextView = null;
    private View coverFlipHintView = null;
    private View nextUpView = null;
    private View signInView = null;
    private View subscribeLinkView = null;
    private View dividerView = null;
    private FLToolbar toolbar = null;
    @BindView(R.id.interstitial_logo)
    public FLMediaView serviceLogo = null;
    /**
     * Set by setActive(true) and never reset. It decides whether onDetachedFromWindow reports the
     * page.
     */
    private boolean displayed = false;
    /**
     * Stays cancel unless setExitPath is called before the view is detached, and it is sent as the
     * event's method.
     */
    private MeteringHelper.ExitPath exitPath = MeteringHelper.ExitPath.cancel;

    public Interstitial(Context context) {
        super(context);
    }

    public Interstitial(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public Interstitial(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public String getService() {
        return this.serviceName;
    }

    @Override
    public MeteringHelper.ViewType getViewType() {
        return MeteringHelper.ViewType.interstitialPage;
    }

    @Override
    public final boolean setActive(boolean active) {
        if (active) {
            this.displayed = true;
        }
        return active;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Report the page only if it was actually shown
        if (this.displayed) {
            UsageEvent.create(UsageEvent.EventAction.display_page, UsageEvent.EventCategory.partner).set(UsageEvent.CommonEventData.target_id, this.serviceName).set(UsageEvent.CommonEventData.display_style, MeteringHelper.ViewType.interstitialPage).set(UsageEvent.CommonEventData.method, this.exitPath).submit();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every lookup expects the id to be present, because onMeasure and onLayout use each of
        // these views without a null check.
        this.toolbar = (FLToolbar) findViewById(R.id.road_block_toolbar);
        this.backgroundImageView = (FLMediaView) findViewById(R.id.background_image);
        this.readCountTextView = (FLStaticTextView) findViewById(R.id.read_count);
        this.signInLinkView = (FLTextView) findViewById(R.id.sign_in_link);
        this.signInLinkView.setPaintFlags(this.signInLinkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Each link is tagged with this Interstitial, so it can be reached from the link view
        // through getTag.
        this.signInLinkView.setTag(this);
        this.sectionTextView = (FLStaticTextView) findViewById(R.id.section);
        this.titleTextView = (FLStaticTextView) findViewById(R.id.title);
        this.bylineTextView = (FLStaticTextView) findViewById(R.id.byline);
        this.coverFlipHintView = findViewById(R.id.cover_flip_hint);
        this.nextUpView = findViewById(R.id.next_up);
        this.signInView = findViewById(R.id.sign_in);
        this.subscribeLinkView = findViewById(R.id.subscribe_link);
        // The subscribe_link view has to be an FLTextView, or this cast throws.
        FLTextView subscribeLinkTextView = (FLTextView) this.subscribeLinkView;
        subscribeLinkTextView.setPaintFlags(subscribeLinkTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        subscribeLinkTextView.setTag(this);
        this.spacing = getResources().getDimensionPixelSize(R.dimen.item_space_overflow);
        this.dividerView = findViewById(R.id.divider);
        // Runs after the findViewById calls and fills serviceLogo, the only field bound through
        // ButterKnife.
        ButterKnife.bind(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // The background fills the whole page, and the toolbar takes its measured size at the
        // top-left corner.
        this.backgroundImageView.layout(0, 0, width, height);
        this.toolbar.layout(0, 0, this.toolbar.getMeasuredWidth(), this.toolbar.getMeasuredHeight());
        // The hint sits flush against the right edge and is centred vertically.
        int hintLeft = (width - this.coverFlipHintView.getMeasuredWidth()) - 0;
        int hintTop = (height / 2) - (this.coverFlipHintView.getMeasuredHeight() / 2);
        this.coverFlipHintView.layout(hintLeft, hintTop, hintLeft + this.coverFlipHintView.getMeasuredWidth(), this.coverFlipHintView.getMeasuredHeight() + hintTop);
        // The title is centered vertically; views above it are stacked upwards from it
        int titleTop = (height / 2) - (this.titleTextView.getMeasuredHeight() / 2);
        this.titleTextView.layout(this.spacing, titleTop, this.spacing + this.titleTextView.getMeasuredWidth(), this.titleTextView.getMeasuredHeight() + titleTop);
        // For example, with height 1000, a 100 px title and spacing 16, titleTop is 450 and the
        // section's bottom is at 434.
        int sectionBottom = titleTop - this.spacing;
        int sectionTop = sectionBottom - this.sectionTextView.getMeasuredHeight();
        // Only large tablets lay out the section and add a further gap above it. Elsewhere the
        // section view is neither measured nor laid out, and nextUpView is still placed above the
        // sectionTop worked out from the section's measured height.
        if (getResources().getBoolean(R.bool.is_tablet_large)) {
            this.sectionTextView.layout(this.spacing, sectionTop, this.spacing + this.sectionTextView.getMeasuredWidth(), sectionBottom);
            sectionTop -= this.spacing;
        }
        // Next-up, divider and read count are each placed above the previous one, with a spacing
        // gap between them.
        int nextUpTop = sectionTop - this.nextUpView.getMeasuredHeight();
        this.nextUpView.layout(this.spacing, nextUpTop, this.spacing + this.nextUpView.getMeasuredWidth(), sectionTop);
        int dividerBottom = nextUpTop - this.spacing;
        int dividerTop = dividerBottom - this.dividerView.getMeasuredHeight();
        this.dividerView.layout(this.spacing, dividerTop, this.spacing + this.dividerView.getMeasuredWidth(), dividerBottom);
        int readCountBottom = dividerTop - this.spacing;
        int readCountTop = readCountBottom - this.readCountTextView.getMeasuredHeight();
        this.readCountTextView.layout(this.spacing, readCountTop, this.spacing + this.readCountTextView.getMeasuredWidth(), readCountBottom);
        // The byline starts one gap below the title's bottom.
        int bylineTop = titleTop + this.titleTextView.getMeasuredHeight() + this.spacing;
        this.bylineTextView.layout(this.spacing, bylineTop, this.spacing + this.bylineTextView.getMeasuredWidth(), bylineTop + this.bylineTextView.getMeasuredHeight());
        // Sign-in is centred horizontally one gap above the bottom edge, and the subscribe link is
        // centred one gap above sign-in.
        int signInLeft = (width - this.signInView.getMeasuredWidth()) / 2;
        int signInBottom = height - this.spacing;
        int signInTop = signInBottom - this.signInView.getMeasuredHeight();
        this.signInView.layout(signInLeft, signInTop, signInLeft + this.signInView.getMeasuredWidth(), signInBottom);
        int subscribeLinkLeft = (width - this.subscribeLinkView.getMeasuredWidth()) / 2;
        int subscribeLinkBottom = signInTop - this.spacing;
        int subscribeLinkTop = subscribeLinkBottom - this.subscribeLinkView.getMeasuredHeight();
        this.subscribeLinkView.layout(subscribeLinkLeft, subscribeLinkTop, subscribeLinkLeft + this.subscribeLinkView.getMeasuredWidth(), subscribeLinkBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are used whatever the spec mode, and the page takes exactly that size.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Children may use at most the width less a margin on each side.
        int childWidthSpec = View.MeasureSpec.makeMeasureSpec(width - (this.spacing * 2), View.MeasureSpec.AT_MOST);
        int childHeightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST);
        this.coverFlipHintView.measure(childWidthSpec, childHeightSpec);
        // The title also leaves room for the hint and a third gap: width 1080, spacing 16 and a 60
        // px hint give 972. Its height is capped at half the page.
        this.titleTextView.measure(View.MeasureSpec.makeMeasureSpec((width - (this.spacing * 3)) - this.coverFlipHintView.getMeasuredWidth(), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height / 2, View.MeasureSpec.AT_MOST));
        if (getResources().getBoolean(R.bool.is_tablet_large)) {
            // The section is measured only on large tablets, which matches where onLayout places
            // it.
            this.sectionTextView.measure(childWidthSpec, childHeightSpec);
        }
        this.bylineTextView.measure(childWidthSpec, childHeightSpec);
        this.nextUpView.measure(childWidthSpec, childHeightSpec);
        this.toolbar.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), childHeightSpec);
        this.signInView.measure(childWidthSpec, childHeightSpec);
        this.subscribeLinkView.measure(childWidthSpec, childHeightSpec);
        this.readCountTextView.measure(childWidthSpec, childHeightSpec);
        // The divider is exactly as wide as the read count, so the read count has to be measured
        // first. Its height comes straight from its layout params as an exact size.
        this.dividerView.measure(View.MeasureSpec.makeMeasureSpec(this.readCountTextView.getMeasuredWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(this.dividerView.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        this.backgroundImageView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    public void setExitPath(MeteringHelper.ExitPath exitPath) {
        this.exitPath = exitPath;
    }
}
