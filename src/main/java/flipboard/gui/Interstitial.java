package flipboard.gui;

import android.content.Context;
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

/**
 * A full-page view for a service. Its children come from the inflated layout, are found in
 * onFinishInflate, and are positioned by hand.
 */
public class Interstitial extends ViewGroup implements Activatable, MeteringTarget {
    public int index;
    public String serviceName;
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
    private boolean displayed = false;
    private MeteringHelper.ExitPath exitPath = MeteringHelper.ExitPath.cancel;

    public Interstitial(Context context) {
        super(context);
    }

    public Interstitial(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public Interstitial(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    public String getService() {
        return this.serviceName;
    }

    @Override
    public MeteringHelper.ViewType getViewType() {
        return MeteringHelper.ViewType.interstitialPage;
    }

    /**
     * Only a true argument sets displayed. A later false never clears it, and the argument is
     * returned unchanged.
     */
    @Override
    public final boolean setActive(boolean z) {
        if (z) {
            this.displayed = true;
        }
        return z;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Report the page only if it was actually shown
        if (this.displayed) {
            // Reports the display together with the most recent exit path, which defaults to
            // cancel if setExitPath was never called.
            UsageEvent.create(UsageEvent.EventAction.display_page, UsageEvent.EventCategory.partner).set(UsageEvent.CommonEventData.target_id, this.serviceName).set(UsageEvent.CommonEventData.display_style, MeteringHelper.ViewType.interstitialPage).set(UsageEvent.CommonEventData.method, this.exitPath).submit();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.toolbar = (FLToolbar) findViewById(R.id.road_block_toolbar);
        this.backgroundImageView = (FLMediaView) findViewById(R.id.background_image);
        this.readCountTextView = (FLStaticTextView) findViewById(R.id.read_count);
        this.signInLinkView = (FLTextView) findViewById(R.id.sign_in_link);
        // Flag 8 is Paint.UNDERLINE_TEXT_FLAG, which underlines the link text.
        this.signInLinkView.setPaintFlags(this.signInLinkView.getPaintFlags() | 8);
        // The view is tagged with this interstitial so that a click handler can reach it from the
        // link view.
        this.signInLinkView.setTag(this);
        this.sectionTextView = (FLStaticTextView) findViewById(R.id.section);
        this.titleTextView = (FLStaticTextView) findViewById(R.id.title);
        this.bylineTextView = (FLStaticTextView) findViewById(R.id.byline);
        this.coverFlipHintView = findViewById(R.id.cover_flip_hint);
        this.nextUpView = findViewById(R.id.next_up);
        this.signInView = findViewById(R.id.sign_in);
        this.subscribeLinkView = findViewById(R.id.subscribe_link);
        // subscribe_link must be an FLTextView in the layout, or this cast throws.
        FLTextView fLTextView = (FLTextView) this.subscribeLinkView;
        fLTextView.setPaintFlags(fLTextView.getPaintFlags() | 8);
        fLTextView.setTag(this);
        this.spacing = getResources().getDimensionPixelSize(R.dimen.item_space_overflow);
        this.dividerView = findViewById(R.id.divider);
        // Binding runs last and only fills serviceLogo. Every other field was already set by
        // findViewById.
        ButterKnife.bind(this);
    }

    @Override
    protected void onLayout(boolean z, int i, int i2, int i3, int i4) {
        int i5 = i3 - i;
        int i6 = i4 - i2;
        this.backgroundImageView.layout(0, 0, i5, i6);
        this.toolbar.layout(0, 0, this.toolbar.getMeasuredWidth(), this.toolbar.getMeasuredHeight());
        // The hint is pinned to the right edge and centered vertically.
        int measuredWidth2 = (i5 - this.coverFlipHintView.getMeasuredWidth()) - 0;
        int measuredHeight = (i6 / 2) - (this.coverFlipHintView.getMeasuredHeight() / 2);
        this.coverFlipHintView.layout(measuredWidth2, measuredHeight, measuredWidth2 + this.coverFlipHintView.getMeasuredWidth(), this.coverFlipHintView.getMeasuredHeight() + measuredHeight);
        // The title is centered vertically; views above it are stacked upwards from it
        int measuredHeight2 = (i6 / 2) - (this.titleTextView.getMeasuredHeight() / 2);
        this.titleTextView.layout(this.spacing, measuredHeight2, this.spacing + this.titleTextView.getMeasuredWidth(), this.titleTextView.getMeasuredHeight() + measuredHeight2);
        int i7 = measuredHeight2 - this.spacing;
        int measuredHeight3 = i7 - this.sectionTextView.getMeasuredHeight();
        // The section view is measured and placed only on large tablets. Elsewhere next_up sits
        // directly above the title, without the extra spacing.
        if (getResources().getBoolean(R.bool.is_tablet_large)) {
            this.sectionTextView.layout(this.spacing, measuredHeight3, this.spacing + this.sectionTextView.getMeasuredWidth(), i7);
            measuredHeight3 -= this.spacing;
        }
        int measuredHeight4 = measuredHeight3 - this.nextUpView.getMeasuredHeight();
        this.nextUpView.layout(this.spacing, measuredHeight4, this.spacing + this.nextUpView.getMeasuredWidth(), measuredHeight3);
        int i8 = measuredHeight4 - this.spacing;
        int measuredHeight5 = i8 - this.dividerView.getMeasuredHeight();
        this.dividerView.layout(this.spacing, measuredHeight5, this.spacing + this.dividerView.getMeasuredWidth(), i8);
        int i9 = measuredHeight5 - this.spacing;
        int measuredHeight6 = i9 - this.readCountTextView.getMeasuredHeight();
        this.readCountTextView.layout(this.spacing, measuredHeight6, this.spacing + this.readCountTextView.getMeasuredWidth(), i9);
        // The byline hangs below the title, separated by one spacing.
        int measuredHeight7 = measuredHeight2 + this.titleTextView.getMeasuredHeight() + this.spacing;
        this.bylineTextView.layout(this.spacing, measuredHeight7, this.spacing + this.bylineTextView.getMeasuredWidth(), measuredHeight7 + this.bylineTextView.getMeasuredHeight());
        int measuredWidth3 = (i5 - this.signInView.getMeasuredWidth()) / 2;
        // Sign-in is centered horizontally one spacing above the bottom, and the subscribe link is
        // stacked one spacing above it.
        int i10 = i6 - this.spacing;
        int measuredHeight8 = i10 - this.signInView.getMeasuredHeight();
        this.signInView.layout(measuredWidth3, measuredHeight8, measuredWidth3 + this.signInView.getMeasuredWidth(), i10);
        int measuredWidth4 = (i5 - this.subscribeLinkView.getMeasuredWidth()) / 2;
        int i11 = measuredHeight8 - this.spacing;
        int measuredHeight9 = i11 - this.subscribeLinkView.getMeasuredHeight();
        this.subscribeLinkView.layout(measuredWidth4, measuredHeight9, measuredWidth4 + this.subscribeLinkView.getMeasuredWidth(), i11);
    }

    @Override
    protected void onMeasure(int i, int i2) {
        int size = View.MeasureSpec.getSize(i);
        int size2 = View.MeasureSpec.getSize(i2);
        // Integer.MIN_VALUE is MeasureSpec.AT_MOST. Children may use up to the width less one
        // spacing on each side.
        int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(size - (this.spacing * 2), Integer.MIN_VALUE);
        int makeMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(size2, Integer.MIN_VALUE);
        this.coverFlipHintView.measure(makeMeasureSpec, makeMeasureSpec2);
        // The title is limited to half the height and to the width left after three spacings and
        // the hint. For example, 1080 − 3×16 − 100 = 932 px.
        this.titleTextView.measure(View.MeasureSpec.makeMeasureSpec((size - (this.spacing * 3)) - this.coverFlipHintView.getMeasuredWidth(), Integer.MIN_VALUE), View.MeasureSpec.makeMeasureSpec(size2 / 2, Integer.MIN_VALUE));
        if (getResources().getBoolean(R.bool.is_tablet_large)) {
            this.sectionTextView.measure(makeMeasureSpec, makeMeasureSpec2);
        }
        this.bylineTextView.measure(makeMeasureSpec, makeMeasureSpec2);
        this.nextUpView.measure(makeMeasureSpec, makeMeasureSpec2);
        // 1073741824 is MeasureSpec.EXACTLY. The toolbar and background are forced to the full
        // width.
        this.toolbar.measure(View.MeasureSpec.makeMeasureSpec(size, 1073741824), makeMeasureSpec2);
        this.signInView.measure(makeMeasureSpec, makeMeasureSpec2);
        this.subscribeLinkView.measure(makeMeasureSpec, makeMeasureSpec2);
        this.readCountTextView.measure(makeMeasureSpec, makeMeasureSpec2);
        // The divider matches the read count's width, so the read count must be measured first.
        // Its height comes from its layout params and must be an exact pixel value.
        this.dividerView.measure(View.MeasureSpec.makeMeasureSpec(this.readCountTextView.getMeasuredWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(this.dividerView.getLayoutParams().height, 1073741824));
        this.backgroundImageView.measure(View.MeasureSpec.makeMeasureSpec(size, 1073741824), View.MeasureSpec.makeMeasureSpec(size2, 1073741824));
        // Takes the full spec size in both directions, whatever the mode.
        setMeasuredDimension(size, size2);
    }

    @Override
    public void setExitPath(MeteringHelper.ExitPath exitPath) {
        this.exitPath = exitPath;
    }
}
