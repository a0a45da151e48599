// Stand-in for the maker's library com.flipboard.bottomsheet (BottomSheetLayout), which no registry
// serves. Written from its callers (CommentsActivity, ShareActivity, BoardEditor.kt, ContentGuide.kt,
// TopicCustomizeView.kt, BottomSheetScaleListener): a FrameLayout whose first child is the content
// view and that shows a sheet view sliding up from its bottom. A shown sheet is PEEKED at the peek
// translation (or EXPANDED when that already shows all of it), expandSheet shows all of it, and
// dismissSheet slides it out, removes it and tells the dismissed listeners. Tapping outside the
// sheet dismisses it. State listeners are told of every state change; the view transformer (the
// sheet's own, else the default one) is called each time the sheet moves. Short names used by
// callers: a() = expandSheet(), c() = dismissSheet(), a(view, transformer) = show with a
// transformer, a/b(OnSheetStateChangeListener) and a/b(b_2) add/remove listeners.
package com.flipboard.bottomsheet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Flipboard's bottomsheet library, this stub reads no touches on the sheet: it can't be
 * dragged or flung, and it moves only when shown, through expandSheet, through dismissSheet, or on
 * a tap on the dim view.
 */
public class BottomSheetLayout extends FrameLayout {

    public enum State {
        HIDDEN,
        PEEKED,
        EXPANDED
    }

    public interface OnSheetStateChangeListener {
        void onSheetStateChanged(State state);
    }

    private static final long ANIMATION_DURATION = 250;
    /** Alpha of the dim over the content view when the sheet is fully shown. */
    private static final float MAX_DIM_ALPHA = 0.7f;

    private final List<OnSheetStateChangeListener> stateChangeListeners = new ArrayList<>();
    private final List<OnSheetDismissedListener> dismissedListeners = new ArrayList<>();
    private final List<b_2> shortDismissedListeners = new ArrayList<>();
    /** Runnables given to dismissSheet, run once the sheet is gone. */
    private final List<Runnable> runAfterDismiss = new ArrayList<>();

    private View sheetView;
    private View dimView;
    private a_2 sheetViewTransformer;
    private a_2 defaultViewTransformer;
    private State state = State.HIDDEN;
    private float sheetTranslation;
    private float peekSheetTranslation;
    private boolean shouldDimContentView;
    private boolean pendingShow;
    /** expandSheet was called before the sheet was laid out. */
    private boolean expandOnShow;
    /** dismissSheet has started sliding the sheet out. */
    private boolean dismissing;
    private ValueAnimator currentAnimator;

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setPeekSheetTranslation(float peekSheetTranslation) {
        this.peekSheetTranslation = peekSheetTranslation;
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
        updateDim();
    }

    /**
     * The transformer used for sheets shown without one of their own; null for none.
     */
    public void setDefaultViewTransformer(a_2 defaultViewTransformer) {
        this.defaultViewTransformer = defaultViewTransformer;
    }

    public void showWithSheetView(View sheetView) {
        a(sheetView, null);
    }

    /**
     * Shows the sheet view, moving the content view through the given transformer (the default one
     * when null). A sheet already shown is taken away first.
     */
    public void a(View sheetView, a_2 viewTransformer) {
        if (this.sheetView != null) {
            removeSheet();
        }
        this.sheetView = sheetView;
        this.sheetViewTransformer = viewTransformer;

        dimView = new View(getContext());
        dimView.setBackgroundColor(Color.BLACK);
        dimView.setAlpha(0f);
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSheet();
            }
        });
        addView(dimView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The sheet keeps the width and height it was given (inflated with this layout as parent),
        // else fills the width and wraps its content; it always sits at the bottom.
        ViewGroup.LayoutParams given = sheetView.getLayoutParams();
        int width = given != null ? given.width : ViewGroup.LayoutParams.MATCH_PARENT;
        int height = given != null ? given.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        addView(sheetView, new LayoutParams(width, height, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        // The sheet stays out of sight until it has been laid out; then it slides in (onLayout).
        sheetTranslation = 0;
        sheetView.setVisibility(INVISIBLE);
        pendingShow = true;
        requestLayout();
    }

    /** Same as expandSheet(). */
    public void a() {
        expandSheet();
    }

    public void expandSheet() {
        if (sheetView == null) {
            return;
        }
        if (dismissing) {
            return;
        }
        if (pendingShow) {
            expandOnShow = true;
            return;
        }
        animateSheetTranslation(maxSheetTranslation(), null);
        setState(State.EXPANDED);
    }

    /** Same as dismissSheet(). */
    public void c() {
        dismissSheet();
    }

    public void dismissSheet() {
        dismissSheet(null);
    }

    /**
     * Slides the sheet out and removes it; then the dismissed listeners are told and the runnable
     * (if any) runs. Without a sheet the runnable runs at once.
     */
    public void dismissSheet(Runnable runAfterDismiss) {
        if (sheetView == null) {
            if (runAfterDismiss != null) {
                runAfterDismiss.run();
            }
            return;
        }
        if (runAfterDismiss != null) {
            this.runAfterDismiss.add(runAfterDismiss);
        }
        pendingShow = false;
        dismissing = true;
        animateSheetTranslation(0, new Runnable() {
            @Override
            public void run() {
                removeSheet();
            }
        });
    }

    public void addOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateChangeListeners.add(listener);
    }

    public void removeOnSheetStateChangeListener(OnSheetStateChangeListener listener) {
        stateChangeListeners.remove(listener);
    }

    /** Same as addOnSheetStateChangeListener. */
    public void a(OnSheetStateChangeListener listener) {
        addOnSheetStateChangeListener(listener);
    }

    /** Same as removeOnSheetStateChangeListener. */
    public void b(OnSheetStateChangeListener listener) {
        removeOnSheetStateChangeListener(listener);
    }

    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.add(listener);
    }

    public void removeOnSheetDismissedListener(OnSheetDismissedListener listener) {
        dismissedListeners.remove(listener);
    }

    /** Adds a listener told (through b_2.a) when a sheet has been dismissed. */
    public void a(b_2 listener) {
        shortDismissedListeners.add(listener);
    }

    /** Removes a listener added with a(b_2). */
    public void b(b_2 listener) {
        shortDismissedListeners.remove(listener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (sheetView == null) {
            return;
        }
        if (pendingShow && sheetView.getHeight() > 0) {
            // Laid out: the sheet slides in to its peek translation, or all the way when that
            // shows all of it.
            pendingShow = false;
            final boolean expanded = expandOnShow || peekTranslation() >= maxSheetTranslation();
            expandOnShow = false;
            setSheetTranslation(0);
            sheetView.setVisibility(VISIBLE);
            final float target = expanded ? maxSheetTranslation() : peekTranslation();
            post(new Runnable() {
                @Override
                public void run() {
                    if (sheetView != null && !dismissing) {
                        animateSheetTranslation(target, null);
                    }
                }
            });
            setState(expanded ? State.EXPANDED : State.PEEKED);
        } else if (!pendingShow && changed) {
            // After a layout change an expanded sheet stays fully shown, a peeked one where it was.
            setSheetTranslation(state == State.EXPANDED && currentAnimator == null ? maxSheetTranslation() : Math.min(sheetTranslation, maxSheetTranslation()));
        }
    }

    /** The peek translation; unset (0 or less) means the whole sheet. */
    private float peekTranslation() {
        return peekSheetTranslation > 0 ? peekSheetTranslation : maxSheetTranslation();
    }

    /** How far the sheet can be shown: all of it, at most the layout's height. */
    private float maxSheetTranslation() {
        if (sheetView == null) {
            return 0;
        }
        return getHeight() > 0 ? Math.min(sheetView.getHeight(), getHeight()) : sheetView.getHeight();
    }

    private void animateSheetTranslation(float target, final Runnable onEnd) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        ValueAnimator animator = ValueAnimator.ofFloat(sheetTranslation, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator(1.6f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSheetTranslation((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (currentAnimator == animation) {
                    currentAnimator = null;
                }
                if (!canceled && onEnd != null) {
                    onEnd.run();
                }
            }
        });
        currentAnimator = animator;
        animator.start();
    }

    private void setSheetTranslation(float translation) {
        sheetTranslation = translation;
        if (sheetView == null) {
            return;
        }
        sheetView.setTranslationY(sheetView.getHeight() - translation);
        updateDim();
        a_2 transformer = sheetViewTransformer != null ? sheetViewTransformer : defaultViewTransformer;
        View contentView = getContentView();
        if (transformer != null && contentView != null) {
            transformer.a(translation, peekTranslation(), this, contentView);
        }
    }

    private void updateDim() {
        if (dimView == null) {
            return;
        }
        float max = maxSheetTranslation();
        dimView.setAlpha(shouldDimContentView && max > 0 ? MAX_DIM_ALPHA * Math.min(sheetTranslation / max, 1f) : 0f);
    }

    /** The view behind the sheet: the first child that is neither the sheet nor its dim. */
    private View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != sheetView && child != dimView) {
                return child;
            }
        }
        return null;
    }

    /**
     * Takes the sheet away at once, then tells the listeners that it was dismissed and runs what
     * dismissSheet was given.
     */
    private void removeSheet() {
        if (sheetView == null) {
            return;
        }
        if (currentAnimator != null) {
            currentAnimator.cancel();
            currentAnimator = null;
        }
        setSheetTranslation(0);
        removeView(sheetView);
        removeView(dimView);
        sheetView = null;
        dimView = null;
        sheetViewTransformer = null;
        pendingShow = false;
        expandOnShow = false;
        dismissing = false;
        setState(State.HIDDEN);
        for (OnSheetDismissedListener listener : new ArrayList<>(dismissedListeners)) {
            listener.onDismissed(this);
        }
        for (b_2 listener : new ArrayList<>(shortDismissedListeners)) {
            listener.a(this);
        }
        List<Runnable> runnables = new ArrayList<>(runAfterDismiss);
        runAfterDismiss.clear();
        for (Runnable runnable : runnables) {
            runnable.run();
        }
    }

    private void setState(State state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        for (OnSheetStateChangeListener listener : new ArrayList<>(stateChangeListeners)) {
            listener.onSheetStateChanged(state);
        }
    }
}
