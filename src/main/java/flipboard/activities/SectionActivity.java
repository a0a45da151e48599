/*
 * Hosts a section feed in a SectionFragment2 tagged "section", adding it on first create and
 * finding it again by tag after recreation. On first launch a layout with a bottom bar is used;
 * the bar switches from a swipe hint to a create-account prompt once the user flips past the first
 * page, and the "has_swiped_in_section" preference keeps that choice for later visits. Layout
 * click handlers go to the fragment's presenter or open compose, audio, share and detail screens.
 * Activity results are passed on to the fragment with the request code cut to its low 16 bits.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.perf.metrics.AppStartTrace;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

import flipboard.app.R;
import flipboard.app.flip.FlipManager;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.gui.section.SectionFragment2;
import flipboard.gui.section.SectionView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.rx.ErrorLoggingSubscriber;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.util.Navigator;
import flipboard.util.ResultCallback;
import flipboard.util.SocialActions;

import java.util.List;

public class SectionActivity extends SectionActivity2 {
    /**
     * The three bound views exist only in the first-launch layout and stay null otherwise.
     */
    @BindView(R.id.section_bottom_bar_save_account) View bottomBarCreateAccountView;

    @BindView(R.id.section_bottom_bar_swipe_hint) TextView swipeHintView;

    @BindView(R.id.section_bottom_bar_viewflipper) ViewSwitcher bottomBarViewFlipper;

    /**
     * Set when the create-account prompt is tapped and cleared again in onResume.
     */
    boolean createAccountClicked;

    /**
     * Null until onCreate adds or finds the fragment; later read by getSectionId and the click
     * handlers.
     */
    public SectionFragment2 sectionFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.SectionActivity");
        // When finishing, the superclass gets null state so nothing is restored, and the rest of
        // setup is skipped.
        boolean shouldSetUp = !isFinishing() && !finishing;
        super.onCreate(shouldSetUp ? savedInstanceState : null);
        if (shouldSetUp) {
            Intent intent = getIntent();
            this.bottomSheetEnabled = true;

            if (FlipboardManager.getInstance().isFirstLaunch()) {
                setContentView(R.layout.section_activity_view);
                ButterKnife.bind(this);
                bottomBarCreateAccountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        startActivity(Navigator.getFirstLaunchIntent(SectionActivity.this));
                        createAccountClicked = true;
                    }
                });
                // Gives the prompt a pressed-state background built from the blue_dark color.
                this.bottomBarCreateAccountView.setBackground(SectionCoverHelper.createPressDrawable(android.support.v4.content.ContextCompat.getColor(this, R.color.blue_dark)));
                // The tablet wording of the hint is used only when landscape is not in use.
                if (!FlipboardManager.getInstance().shouldUseLandscape()) {
                    swipeHintView.setText(R.string.first_launch_category_picker_keep_flipping_to_continue_tablet);
                }
                // After an earlier swipe the prompt shows at once; checking the current view first
                // stops showNext from cycling back to the hint.
                if (FlipboardManager.getInstance().getPreferences().getBoolean("has_swiped_in_section", false) && bottomBarViewFlipper.getCurrentView() != bottomBarCreateAccountView) {
                    bottomBarViewFlipper.showNext();
                } else {
                    // switch the bottom bar once the user has flipped past the first page
                    Observable observable = FlipManager.getFlipEvents().filter(new Func1() {
                        @Override
                        public final Object call(Object flipEvent) {
                            FlipManager.FlipEvent event = (FlipManager.FlipEvent)flipEvent;
                            // Only flips about to complete and idle events pass; the stream is
                            // tied to this activity's lifecycle.
                            return event.type == FlipManager.FlipEventType.FLIP_WILL_COMPLETE ||
                                    event.type == FlipManager.FlipEventType.FLIPS_IDLE;
                        }
                    }).compose(LifecycleTransformers.bindActivityLifecycle(this)).subscribeOn(AndroidSchedulers.mainThread());
                    observable.subscribe(new ErrorLoggingSubscriber<FlipManager.FlipEvent>() {
                        @Override
                        public final void onNext(FlipManager.FlipEvent flipEvent) {
                            // pageIndex above 0 means the user is past the first page; the switch
                            // is saved to preferences and the subscriber unsubscribes so it
                            // happens once.
                            if (flipEvent.pageIndex > 0 && bottomBarViewFlipper.getCurrentView() != bottomBarCreateAccountView) {
                                bottomBarViewFlipper.showNext();
                                FlipboardManager.getInstance().getPreferences().edit()
                                        .putBoolean("has_swiped_in_section", true).apply();
                                unsubscribe();
                            }
                        }
                    });
                }
            } else {
                setContentView(R.layout.fragment_container);
            }

            // First create: the fragment is built from the "sid" and "flipboard_nav_from" extras,
            // with the flag true when openedFromSeneca, launched from Samsung, or not
            // launchedByFlipboard.
            if (savedInstanceState == null) {
                String sectionId = intent.getStringExtra("sid");
                String navFrom = intent.getStringExtra("flipboard_nav_from");
                boolean launchedFromSamsung = intent.getBooleanExtra("extra_launched_from_samsung", false);
                sectionFragment = SectionFragment2.Factory.newInstance(sectionId, navFrom,
                        openedFromSeneca || launchedFromSamsung || !launchedByFlipboard);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.fragment_container, sectionFragment, "section")
                        .commit();
            } else {
                // After recreation the fragment manager has restored the fragment, so it is looked
                // up by tag instead of added twice.
                sectionFragment = (SectionFragment2) getSupportFragmentManager().findFragmentByTag("section");
            }
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.SectionActivity");
        super.onResume();
        createAccountClicked = false;
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.SectionActivity");
        super.onStart();
        if (getIntent().getExtras().getBoolean("should_finish_other_section_activites")) {
            // shortly after this one starts, finish every other SectionActivity instance
            FlipboardManager.getInstance().postDelayed(300L, new Runnable() {
                @Override
                public final void run() {
                    forEachInstance(SectionActivity.class, new ResultCallback<SectionActivity>() {
                        @Override
                        public final void onResult(SectionActivity instance) {
                            // Every SectionActivity instance except this one is finished.
                            if (instance != SectionActivity.this) {
                                instance.finish();
                            }
                        }
                    });

                    // remove the extra so this is only done once
                    getIntent().getExtras().remove("should_finish_other_section_activites");

                }
            });

        }
    }

    /**
     * Replaces the current fragment with a new one for the same section, using "recreate" as the
     * nav-from value.
     */
    protected final void recreateSectionFragment() {
        sectionFragment = SectionFragment2.Factory.newInstance(getSectionId(), "recreate", false);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, sectionFragment, "section")
                .commit();
    }

    @Override
    protected final String getSectionId() {
        Section section = null;
        if (sectionFragment != null) {
            section = sectionFragment.getSectionPresenter().getSection();
        }
        return (section != null ? section.tocSection.getRemoteid() : super.getSectionId());
    }

    public void onPageboxClick(View button) {
        // Ignored while the manager's tap guard is set or when called without a view.
        if (FlipboardManager.getInstance().clicksDisabled() || button == null) {
            return;
        }
        sectionFragment.getSectionPresenter().onPageboxClick(button);
    }

    public void onComposeClicked(View button) {
        Intent intent = new Intent(this, ComposeActivity.class);
        // Compose gets the section id only when a section is known.
        if (section != null) {
            intent.putExtra("extra_section_id",
                    section.tocSection.getRemoteid());
        }
        this.startActivity(intent);
    }

    public void onAudioControlClicked(View button) {
        startActivity(new Intent(this, AudioPlayerActivity.class));
    }

    @Override
    public final void onFeedItemSelected(FeedItem feedItem) {
        super.onFeedItemSelected(feedItem);
        SectionView sectionView = sectionFragment.getSectionPresenter();
    }

    public void onSectionButton(View button) {
        SocialActions.openDetailSection((FeedItem) button.getTag(), this, "item-album");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (sectionFragment != null) {
            // The support FragmentActivity packs a fragment index into the upper 16 bits of codes
            // started from fragments; for example 0x10005 becomes 5 here.
            sectionFragment.onActivityResult(requestCode & 0xFFFF, resultCode, intent);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Tablets open the search screen and report the request handled; other devices use the
        // default behaviour.
        if (FlipboardManager.getInstance().isTablet()) {
            startActivity(new Intent(this, SearchTabletActivity.class));
            return true;
        }
        return super.onSearchRequested();
    }

    public void onShareClicked(View button) {
        // Shares only when the button's tag is a FeedItem; instanceof also rejects a null tag.
        if (button.getTag() != null && button.getTag() instanceof FeedItem) {
            SocialActions.shareItem(this, (FeedItem)button.getTag(), section, "layout");
        }
    }

    @Override
    public final String getScreenName() {
        return "section";
    }

    public final List<FeedItem> getFeedItems() {
        // Returns the fragment class's static feed items only once a fragment exists, null before
        // that.
        return sectionFragment != null ? SectionFragment2.getFeedItems() : null;
    }

    @Override
    protected void onDestroy() {
        // The section's adMetrics are dropped before the superclass tears down the activity.
        if (section != null) {
            section.adMetrics = null;
        }
        super.onDestroy();
    }
}
