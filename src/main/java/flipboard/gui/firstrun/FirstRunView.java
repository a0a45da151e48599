/*
 * Builds the first-run flip container: a cover page is flipped as page 0, and any later page
 * counts as the category selector. The constructor picks one of two cover layouts. In the
 * category-cover variant it schedules an auto-flip hint that the first touch, the first flip,
 * leaving page 0 or detaching cancels for good. notifyIdle compares the settled page with the last
 * recorded PageType and submits paired exit/enter usage events when it changes. While attached,
 * the view watches config.json and re-shows the terms text whenever data arrives.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.app.R;
import flipboard.app.flip.FlipContainer;
import flipboard.app.flip.FlipManager;
import flipboard.gui.FLTextView;
import flipboard.gui.RefreshViewConfigFactory;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.WatchedFile;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.LinkSpan;
import flipboard.util.SpanClickAdapter;

/**
 * The first run experience view, starting with a cover page.
 */
public final class FirstRunView extends FlipContainer {

    /**
     * Set by outside code, since nothing here assigns it; showTerms does nothing while it is null.
     */
    public View coverView;
    /**
     * Also assigned from outside; setButtonEnabled needs it non-null.
     */
    public Button continueButton;
    /**
     * Volatile because AutoScrollTask.run reads it before hopping to the UI thread; once true it
     * is never reset, so the auto-flip cannot restart.
     */
    volatile boolean interacted = false;
    private final AutoScrollTask autoScroll;
    /**
     * The page type last reported by notifyIdle, used to detect a settled page change.
     */
    private PageType pageType;
    private WatchedFile configWatcher;
    private WatchedFile.Listener configListener;

    public FirstRunView(Context context) {
        super(context, RefreshViewConfigFactory.INSTANCE.createRefreshConfig());
        shouldFlipToRefresh = false;
        View view;
        if (FlipboardManager.getInstance().showsCategoryCover()) {
            view = inflate(context, R.layout.first_launch_cover_categories, null);
            final FLTextView firstLaunchCoverSignIn = (FLTextView) view.findViewById(R.id.first_launch_cover_sign_in);
            if (firstLaunchCoverSignIn != null) {
                firstLaunchCoverSignIn.setPaintFlags(firstLaunchCoverSignIn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        } else {
            view = inflate(context, R.layout.first_launch_cover_topics, null);
            // The topics cover makes only the trailing sign-in phrase of this text a tappable
            // link.
            TextView text = (FLTextView) view.findViewById(R.id.first_launch_cover_swipe_or_sign_in);

            // Casts the view's context, so this layout variant requires being created from
            // FirstLaunchCategoryPickerActivity.
            final View.OnClickListener signInClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((FirstLaunchCategoryPickerActivity)context).onSignInClicked(view);
                }
            };
            String logInText = FlipboardManager.getInstance().appContext.getString(R.string.first_launch_swipe_up_or_sign_in);
            String signInText = FlipboardManager.getInstance().appContext.getString(R.string.first_launch_cover_page_sign_in);
            String fullLegalText = StringUtil.format(logInText, signInText);
            SpannableString termsOfService = new SpannableString(fullLegalText);
            LinkSpan link = new LinkSpan(signInClickListener);
            // The sign-in text is assumed to be the tail of the formatted string, e.g. a 40-char
            // result ending in a 7-char phrase gives spans over 33..40.
            int signInCalltoActionStartIndex = fullLegalText.length()-signInText.length();
            termsOfService.setSpan(new ForegroundColorSpan(ContextCompat.getColor(text.getContext(), R.color.text_link_blue)), signInCalltoActionStartIndex, signInCalltoActionStartIndex+signInText.length(), 0);
            termsOfService.setSpan(link, signInCalltoActionStartIndex, signInCalltoActionStartIndex + signInText.length(), 0);
            // LinkMovementMethod is what lets the LinkSpan receive taps inside the TextView.
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setText(termsOfService, TextView.BufferType.SPANNABLE);
            text.setOnClickListener(new SpanClickAdapter(link));

            SectionCoverHelper.setTermsText((TextView) view.findViewById(R.id.first_run_terms));
        }
        addFlippableView(view);

        // The task is always created so cancel calls elsewhere are safe, but it is only posted,
        // after 1000 ms, for the category cover.
        autoScroll = new AutoScrollTask(this);
        if (FlipboardManager.getInstance().showsCategoryCover()) {
            FlipboardManager.getInstance().postDelayed(autoScroll, 1000);
        }

        pageType = getCurrentPageType();
    }

    @Override
    public void setCurrentViewIndex(int index) {
        super.setCurrentViewIndex(index);

        // Cancels the hint once the user has touched or the container is no longer on the cover
        // page.
        if (interacted || index != 0) {
            autoScroll.cancel();
        }

        pageType = getCurrentPageType();
    }

    @Override
    public void notifyIdle() {
        super.notifyIdle();

        // Runs when flipping settles; events fire only if the page type differs from the last one
        // recorded, so repeated idles on one page submit nothing.
        PageType curr = getCurrentPageType();

        if (pageType != curr) {
            UsageEvent eventExit = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
            eventExit.set(UsageEvent.CommonEventData.type, pageType);

            // Leaving the category selector counts as failure (0) and leaving the cover as success
            // (1).
            if (pageType == PageType.category_selector) {
                eventExit.set(UsageEvent.CommonEventData.success, 0);
            } else if (pageType == PageType.cover) {
                eventExit.set(UsageEvent.CommonEventData.success, 1);
            }

            UsageEvent eventEnter = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
            eventEnter.set(UsageEvent.CommonEventData.type, curr);

            if (PageType.cover == getCurrentPageType()) {
                // Entering the cover bumps a persisted counter and reports the new value, e.g. a
                // stored 2 becomes 3 and view_count 3 is sent.
                int count = FlipboardManager.getInstance().getPreferences().getInt("app_view_count", 0);
                FlipboardManager.getInstance().getPreferences().edit().putInt("app_view_count", ++count).apply();
                eventEnter.set(UsageEvent.CommonEventData.view_count, count);
            }

            boolean newUser = FlipboardManager.getInstance().getCurrentUser().hasNoFlipboardAccount();
            if (newUser) {
                eventExit.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                eventEnter.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
            } else {
                eventExit.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                eventEnter.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
            }

            // Exit is submitted before enter so the old page closes before the new one opens.
            eventExit.submit();
            eventEnter.submit();

            // Recording the new type here is what prevents duplicate events on the next idle.
            pageType = curr;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The first touch stops the auto scroll and continues the flip from the touch position
        if (!interacted) {
            interacted = true;
            autoScroll.cancel();
            // trackSize is half the view along the flip axis, so touchOffset measures distance
            // from the centre.
            float trackSize;
            float touchCoordinate;
            if (isVertical()) {
                trackSize = viewHeight / 2;
                touchCoordinate = ev.getY();
            } else {
                trackSize = viewWidth / 2;
                touchCoordinate = ev.getX();
            }
            // The offset is pushed to at least half a track away from the centre on its side, and
            // the rest becomes dragRemainder. E.g. a track of 500 and a touch at 600 give offset
            // 100, dragOffset 250, remainder -150.
            float touchOffset = StringUtil.clamp(touchCoordinate - trackSize, -trackSize, trackSize);
            if (touchOffset >= 0) {
                dragOffset = Math.max(touchOffset, trackSize / 2);
            } else {
                dragOffset = Math.min(touchOffset, trackSize / -2);
            }
            dragRemainder = touchOffset - dragOffset;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public synchronized void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        autoScroll.cancel();
        // Marks the view as interacted so an already-posted AutoScrollTask.run finds nothing to do
        // after detach.
        interacted = true;
        // Unregisters the listener added in onAttachedToWindow, pairing each attach with one
        // detach.
        if (configListener != null) {
            configWatcher.removeListener(configListener);
            configListener = null;
            configWatcher = null;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Failures and load errors are ignored, so the terms text keeps whatever it showed before.
        configListener = new WatchedFile.Listener() {
            @Override
            public void onFailure(String id) {
            }

            @Override
            public void onLoadError(String id) {
            }

            @Override
            public void onData(String id, byte[] data, boolean updated) {
                // Data callbacks may not arrive on the UI thread, so the view update is posted
                // there.
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showTerms();
                    }
                });
            }
        };
        configWatcher = FlipboardManager.getInstance().watchFile("config.json", configListener);
    }

    @Override
    public void onFlipStarted(FlipManager.Direction direction) {
        super.onFlipStarted(direction);
        // Any flip start, including one the task itself animated, stops further auto-scrolling.
        autoScroll.cancel();
    }

    public void setButtonEnabled(boolean enabled) {
        continueButton.setEnabled(enabled);
    }

    public void showTerms() {
        if (coverView != null) {
            FLTextView termsTextView = (FLTextView) coverView.findViewById(R.id.first_run_terms);
            termsTextView.setVisibility(View.VISIBLE);
            SectionCoverHelper.setTermsText(termsTextView);
        }
    }

    public PageType getCurrentPageType() {
        PageType curr;
        // Page 0 is the cover, and every other index maps to category_selector.
        switch (currentPage) {
            case 0:
                curr = PageType.cover;
                break;
            default:
                curr = PageType.category_selector;
        }
        return curr;
    }

    public enum PageType {
        cover,
        category_selector;
    }

    /**
     * Two-step hint: run checks interacted and posts ScrollRunnable to the UI thread, and that
     * runnable starts a 65-degree flip lasting 1500 ms.
     */
    class AutoScrollTask extends FlipTask {
        final FirstRunView firstRunView;
        /**
         * Holds the running flip animation so cancel can also stop a flip that has already
         * started.
         */
        FlipTask next;

        AutoScrollTask(FirstRunView firstRunView) {
            this.firstRunView = firstRunView;
        }

        public void run() {
            if (!firstRunView.interacted) {
                FlipboardManager.getInstance().runOnUiThread(new ScrollRunnable(this));
            }
        }

        @Override
        public void cancel() {
            if (next != null) {
                next.cancel();
            }
            super.cancel();
        }

        class ScrollRunnable implements Runnable {
            final AutoScrollTask autoScrollTask;

            ScrollRunnable(AutoScrollTask autoScrollTask) {
                this.autoScrollTask = autoScrollTask;
            }

            public void run() {
                autoScrollTask.next = autoScrollTask.firstRunView.animateFlip(65f, 1500);
            }
        }
    }
}
