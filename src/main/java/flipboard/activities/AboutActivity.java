package flipboard.activities;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.service.ConfigAccess;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.FlipboardUtils;
import flipboard.util.HelpshiftHelper;
import flipboard.util.Navigator;

public class AboutActivity extends FlipboardActivity {
    @BindView(R.id.about_build_date)
    FLTextView buildDate;
    @BindView(R.id.about_flipboard_copyright)
    FLTextView flipboardCopyright;
    @BindView(R.id.about_flipboard_version)
    FLTextView flipboardVersion;
    /**
     * Position of the last ACTION_DOWN, compared with the next ACTION_UP in dispatchTouchEvent.
     */
    private float lastTouchUpDownX;
    private float lastTouchUpDownY;
    /**
     * ACTION_DOWN events counted in the current swipe sequence; back to 0 after a failed or
     * finished sequence.
     */
    private int mNumHits;
    @BindView(R.id.about_udid)
    FLTextView udid;
    @BindView(R.id.about_userid)
    FLTextView userId;

    @Override
    protected void onCreate(Bundle bundle) {
        // Launch timing is recorded under this class name before super in onCreate, onStart and
        // onResume.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.AboutActivity");
        super.onCreate(bundle);
        // When super has already set the activity finishing, the layout is never set or bound.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.about_screen);
        // Binding must follow setContentView so the required views exist; a missing view makes
        // binding throw.
        ButterKnife.bind(this);
        FLTextView textView = this.flipboardVersion;
        Object[] formatArgs = new Object[2];
        formatArgs[0] = getString(R.string.flipboard_app_title);
        FlipboardManager.getInstance();
        formatArgs[1] = FlipboardManager.getInstance().getVersionName();
        textView.setText(Formatter.format("%s %s", formatArgs));
        this.flipboardCopyright.setText(Formatter.format("%s", getString(R.string.about_copyright_flipboard)));
        String buildDateText = ScreenUtil.getBuildDate(this);
        FlipboardManager.getInstance();
        // Reads as the build date, the build number and the word release, separated by commas.
        this.buildDate.setText(buildDateText + ", " + FlipboardManager.getInstance().getBuildNumber() + ", release");
        // handler is a field inherited from FlipboardActivity.
        this.udid.setText(this.handler.udid);
        String uid = this.handler.getCurrentUser().uid;
        this.userId.setVisibility(View.GONE);
    }

    @OnClick
    public void onClickFlipboardLogo() {
        HelpshiftHelper.showHelpCenter(this);
    }

    public void openTermsOfUse(View view) {
        String url = ConfigAccess.getConfigSetting().TermsOfUseURLString;
        // With no URL in the config setting nothing opens; openPrivacy behaves the same way.
        if (url != null) {
            FlipboardUtils.openDetailForResult(this, url);
        }
    }

    public void openPrivacy(View view) {
        String url = ConfigAccess.getConfigSetting().PrivacyPolicyURLString;
        if (url != null) {
            FlipboardUtils.openDetailForResult(this, url);
        }
    }

    public void openLicenses(View view) {
        Navigator.openLicenses(this, "about");
    }

    // A swipe down, then two swipes right open the about page
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Trace: a down at y=100 and an up at y=600 with under 50 px of sideways drift keeps
        // mNumHits at 1 and passes the events on. The next down makes it 2, and from then on every
        // event is swallowed with true. An up at least 100 px right of its down with under 50 px
        // of vertical drift keeps the count, and the third such swipe opens a fixed detail link.
        // Any other up resets the count to 0.
        int action = motionEvent.getAction();
        boolean handled = true;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Only the first pointer reports ACTION_DOWN; further fingers give
                // ACTION_POINTER_DOWN, which falls through the switch uncounted.
                this.mNumHits++;
                this.lastTouchUpDownX = motionEvent.getX();
                this.lastTouchUpDownY = motionEvent.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (this.mNumHits == 1 && Math.abs(motionEvent.getX() - this.lastTouchUpDownX) < 50.0f && motionEvent.getY() > this.lastTouchUpDownY + 400.0f) {
                    return super.dispatchTouchEvent(motionEvent);
                }
                if (this.mNumHits == 2 && Math.abs(motionEvent.getY() - this.lastTouchUpDownY) < 50.0f && motionEvent.getX() > this.lastTouchUpDownX + 100.0f) {
                    return true;
                }
                if (this.mNumHits == 3 && Math.abs(motionEvent.getY() - this.lastTouchUpDownY) < 50.0f && motionEvent.getX() > this.lastTouchUpDownX + 100.0f) {
                    FlipboardUtils.openDetail(this, "http://shortlink.example/about-android", null);
                }
                if (this.mNumHits > 1) {
                    this.mNumHits = 0;
                    return true;
                }
                this.mNumHits = 0;
                break;
        }
        // Moves and other actions land here as well, and they reach the views only while at most
        // one down is counted.
        if (this.mNumHits <= 1 && !super.dispatchTouchEvent(motionEvent)) {
            handled = false;
        }
        return handled;
    }

    @Override
    public final String getScreenName() {
        return "about";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.AboutActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.AboutActivity");
        super.onStart();
    }
}
