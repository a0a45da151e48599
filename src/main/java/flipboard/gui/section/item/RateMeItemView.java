/*
 * Feed card asking the user to rate the app. ButterKnife binds its fields and click handlers when
 * inflation finishes. Yes records the "yes" state in preferences and on the current user, opens
 * the rating URL from config, logs a usage event and, after one second, swaps the prompt for
 * follow-up text. No records "no", logs a usage event, then animates the buttons and message out
 * and the follow-up text and an underlined support link in. The support link opens a help chat.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.service.ConfigAccess;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.HelpshiftHelper;

public class RateMeItemView extends FrameLayout implements SectionItemView {
    @BindView(R.id.rate_me_after_top)
    TextView afterTopTextView;
    @BindView(R.id.rate_me_after_bottom)
    TextView afterBottomTextView;
    private FeedItem item;
    @BindView(R.id.rate_me_yes_button)
    View yesButton;
    @BindView(R.id.rate_me_no_button)
    View noButton;
    @BindView(R.id.rate_me_message)
    View messageView;
    @BindView(R.id.rate_me_support_button)
    FLTextView supportText;

    public RateMeItemView(Context context) {
        super(context);
    }

    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RateMeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // Underline is OR-ed into the existing paint flags so the other flags are kept.
        supportText.setPaintFlags(supportText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.item = item;
        // Binding only keeps the item and paints the card's background; the section and the item's
        // content are not used.
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.brand_red));
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getActionView(int actionType) {
        return null;
    }

    @Override
    public final void setActionClickListener(int actionType, OnClickListener onClickListener) {
    }

    @Override
    public final boolean isActionActive(int top) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }

    @OnClick(R.id.rate_me_yes_button)
    public void rateMe() {
        SharedPreferences prefs = FlipboardManager.getInstance().getPreferences();
        // Stored twice: in shared preferences (written asynchronously by apply) and on the current
        // user object.
        prefs.edit().putString("rate_state", "yes").apply();
        FlipboardManager.getInstance().getCurrentUser().setRateState("yes");
        final Uri marketUri = Uri.parse(ConfigAccess.getConfigSetting().AppRatingURL);
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.type, "rate_app");
        event.set(UsageEvent.CommonEventData.target_id, "rate clicked");
        // The shown count defaults to 0 when never stored; here it is only read for the event, not
        // incremented.
        int rateMeShownCount = FlipboardManager.getInstance().getPreferences().getInt("rate_me_shown_count", 0);
        event.set(UsageEvent.CommonEventData.number_items, Integer.valueOf(rateMeShownCount));
        event.submit();

        // After 1000 ms the prompt is replaced. INVISIBLE rather than GONE keeps the hidden views'
        // space, so the card's size does not change.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                afterTopTextView.setText(getResources().getString(R.string.confirm_email_follow_up_completion_alert_title));
                afterBottomTextView.setText(getResources().getString(R.string.section_swipe_up_for_more_content));
                afterTopTextView.setVisibility(View.VISIBLE);
                afterBottomTextView.setVisibility(View.VISIBLE);
                yesButton.setVisibility(View.INVISIBLE);
                noButton.setVisibility(View.INVISIBLE);
                messageView.setVisibility(View.INVISIBLE);
            }
        }, 1000);
    }

    @OnClick(R.id.rate_me_no_button)
    public void noThanks() {
        SharedPreferences prefs = FlipboardManager.getInstance().getPreferences();
        prefs.edit().putString("rate_state", "no").apply();
        FlipboardManager.getInstance().getCurrentUser().setRateState("no");
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.type, "rate_app");
        event.set(UsageEvent.CommonEventData.target_id, "rate denied");
        int rateMeShownCount = FlipboardManager.getInstance().getPreferences().getInt("rate_me_shown_count", 0);
        event.set(UsageEvent.CommonEventData.number_items, Integer.valueOf(rateMeShownCount));
        event.submit();

        afterTopTextView.setText(getResources().getString(R.string.section_swipe_up_for_more_content));
        // The fade-out uses this 400 ms value; the fade-in below uses a literal 400, so both run
        // the same length.
        final long durationMillis = 400L;
        // Turning clipping off lets the children draw outside their bounds while they slide.
        setClipChildren(false);

        // Fade out buttons.
        yesButton.animate().translationY(yesButton.getHeight()).alpha(0f).setDuration(durationMillis).start();
        noButton.animate().translationY(noButton.getHeight()).alpha(0f).setDuration(durationMillis).start();

        // Move text message out of the way.
        messageView.animate().translationY(-messageView.getHeight()).alpha(0f).setDuration(durationMillis).start();
        afterTopTextView.setVisibility(View.VISIBLE);

        // Fade in support button.
        supportText.setVisibility(View.VISIBLE);
        // The follow-up text starts one own height lower and the support link one height higher,
        // and both slide back to 0 from opposite sides. A view not yet laid out has height 0 and
        // only fades.
        afterTopTextView.setTranslationY(afterTopTextView.getHeight());
        supportText.setTranslationY(-supportText.getHeight());

        afterTopTextView.setAlpha(0f);
        supportText.setAlpha(0f);
        afterTopTextView.animate().alpha(1f).translationY(0).setDuration(400).start();
        supportText.animate().alpha(1f).translationY(0).setDuration(400).start();

        // One redraw is requested once the animations have had their duration to finish.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                invalidate();
            }
        }, durationMillis);
    }

    @OnClick(R.id.rate_me_support_button)
    public void support() {
        // The cast requires the view's context to be an Activity.
        HelpshiftHelper.openChat((Activity) getContext(), "layout");
    }
}
