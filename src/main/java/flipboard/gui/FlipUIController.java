/*
 * Drives the flip sheet that puts a feed item into one of the user's magazines with an optional
 * comment and share toggles. The constructor inflates and binds the sheet, fills the magazine
 * grid, sets the share toggles from the user's compose accounts and listens for newly added
 * magazines. A grid tap goes through onTileClick to flipToMagazine. That method may first upload a
 * local image, replacing sourceUrl and clearing needsStoragePermission before calling itself
 * again, or first create a magazine flagged isDummyMagazine on the server. submitFlip then builds
 * the usage event and target list, sends the flip and shows a confirmation toast.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.base.JsonHelper;
import flipboard.create_magazine.CreateCustomMagazineActivity;
import flipboard.gui.section.adapter.MagazineGridController;
import flipboard.gui.section.adapter.MagazineGridItem;
import flipboard.io.FavoritesManager;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.service.Account;
import flipboard.service.AdManager;
import flipboard.service.FeedUpdater;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageTracker;
import flipboard.util.FlipboardUtils;
import flipboard.util.ShareHelper;
import flipboard.util.StringPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A controller class for the "FLIP" UI that lets you choose various targets and enter a comment
 * when flipping an item into a {@link flipboard.model.Magazine}.
 */
public class FlipUIController implements MagazineGridController.OptionsListener {

  public interface OnCommentaryFocusListener {
    void onCommentaryFocus();
  }
  public interface OnFlipFinishedListener {
    void onFlipFinished();
  }

  /**
   * Optional, because both the commentary click handler and the focus handler check it for null.
   */
  public OnCommentaryFocusListener commentaryListener;
  /**
   * Inflated with the bottom sheet as parent only for its layout params and not attached, so the
   * caller must add it.
   */
  public final View rootView;
  final FlipboardActivity activity;
  final String navFrom;

  @BindView(R.id.flip_ui_commentary)
  FLMentionEditText commentary;

  @BindColor(R.color.gray_medium)
  int grayMedium;
  @BindColor(R.color.gray)
  int gray;

  @BindView(R.id.flip_ui_share_facebook)
  FLChameleonToggleButton facebookShareToggle;

  @BindView(R.id.flip_ui_share_twitter)
  FLChameleonToggleButton twitterShareToggle;

  @BindView(R.id.flip_ui_grid)
  RecyclerView magazineGridRecyclerView;

  @BindView(R.id.flip_ui_floating_action_button)
  FloatingActionButton createMagazineFab;

  /**
   * Called without a null check after each flip starts, so it must be supplied.
   */
  OnFlipFinishedListener listener;

  private final Section section;
  private final FeedItem feedItem;
  /**
   * Starts as the item's source URL and is replaced by the uploaded image URL for local images.
   */
  String sourceUrl;
  /**
   * True for images whose source is not a network URL. Until it is cleared, a flip waits for the
   * storage permission and an upload.
   */
  boolean needsStoragePermission;

  public FlipUIController(final FlipboardActivity activity, Section section, final FeedItem feedItem, String navFrom, OnFlipFinishedListener listener) {
    rootView = LayoutInflater.from(activity).inflate(R.layout.flip_ui, activity.bottomSheet, false);
    ButterKnife.bind(this, rootView);

    this.activity = activity;
    this.section = section;
    this.feedItem = feedItem;
    this.navFrom = navFrom;
    this.commentary.watchMentions(activity, "flipboard", null);
    // Starts the comment field empty.
    this.commentary.setText(null);
    this.listener = listener;
    this.sourceUrl = feedItem.getSourceURL();
    this.needsStoragePermission = feedItem.isImage() && !URLUtil.isNetworkUrl(sourceUrl);

    // Add the MagazineGridController to the RecyclerView.
    MagazineGridController magazineGridController = new MagazineGridController(magazineGridRecyclerView, false, false, null);
    // The grid shows the user's own magazines plus those the user contributes to, and taps come
    // back through optionsListener to onTileClick.
    magazineGridController.setMagazines(FlipboardManager.getInstance().getCurrentUser().getMagazines(), FlipboardManager.getInstance().getCurrentUser().contributorMagazines, null);
    magazineGridController.optionsListener = this;
    // Tint the create-magazine button and open the magazine creation screen when it is tapped.
    int color = android.support.v4.content.ContextCompat.getColor(activity, R.color.white);
    createMagazineFab.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    createMagazineFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CreateCustomMagazineActivity.Companion.start(activity, CreateCustomMagazineActivity.Type2.Magazine, false, "flip_ui", 2732);
      }
    });

    // Look at the current UI and the selected share targets. See if one of the ToggleButtons match that target.
    List<Account> composeAccounts = new ArrayList<>(FlipboardManager.getInstance().getComposeAccounts());
    User user = FlipboardManager.getInstance().getCurrentUser();
    // With no user state, no service counts as selected, so both toggles start unchecked.
    List<String> services = user.state != null ? user.state.getSelectedShareServices() : null;
    for (Account account : composeAccounts) {
      String accountName = account.getService();
      int serviceColor;
      // Only facebook and twitter accounts are handled; other services are skipped, and an
      // unmatched toggle keeps the layout's visibility.
      switch (accountName) {
        case "facebook":
          // The configured tile color gets full alpha from the "#FF" prefix, so for example
          // "1A2B3C" becomes "#FF1A2B3C".
          serviceColor = Color.parseColor("#FF" + FlipboardManager.getInstance().getConfigService("facebook").tocServiceTileColor);
          facebookShareToggle.setAllColors(grayMedium, serviceColor, gray, serviceColor);
          facebookShareToggle.setChecked(services != null && services.contains("facebook"));
          facebookShareToggle.setVisibility(View.VISIBLE);
          break;
        case "twitter":
          serviceColor = Color.parseColor("#FF" + FlipboardManager.getInstance().getConfigService("twitter").tocServiceTileColor);
          twitterShareToggle.setAllColors(grayMedium, serviceColor, gray, serviceColor);
          twitterShareToggle.setChecked(services != null && services.contains("twitter"));
          twitterShareToggle.setVisibility(View.VISIBLE);
          break;
      }
    }

    // Notify the listener when the commentary field is tapped or gains focus.
    commentary.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (commentaryListener != null) {
          commentaryListener.onCommentaryFocus();
        }
      }
    });
    commentary.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean hasFocus) {
        if (commentaryListener != null && hasFocus) {
          commentaryListener.onCommentaryFocus();
        }
      }
    });

    // The subscription lasts as long as rootView stays attached and delivers events on the main
    // thread.
    FavoritesManager.favoritesSubject.observe().compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(rootView)).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new EmptyObserver<FavoritesManager.FavoritesEvent>() {
      @Override
      public void onNext(FavoritesManager.FavoritesEvent event) {
        super.onNext(event);
        // Only added events are handled: a magazine made with the create button is looked up in
        // the user's magazines and flipped into as the finished action.
        if (event instanceof FavoritesManager.FavoritesEvent.SectionAddedEvent) {
          String remoteId = ((FavoritesManager.FavoritesEvent.SectionAddedEvent) event).getRemoteId();

          Magazine mag = null;
          for (Magazine magazine : FlipboardManager.getInstance().getCurrentUser().getAllMagazines()) {
            // Matches on remote id, which assumes every magazine has a non-null remoteid.
            if (magazine.remoteid.equals(remoteId)) {
              mag = magazine;
              break;
            }
          }

          if (mag == null) {
            return; // Couldn't find the magazine to flip to.
          }

          // Flip to this magazine and notify the listener.
          submitFlip(mag);
          listener.onFlipFinished();
        }
      }
    });

  }

  @Override
  public void onTileClick(MagazineGridItem item) {
    // Assumes every grid tile is a magazine list item; any other item type fails the cast.
    MagazineGridItem.MagazineListItem magazineListItem = (MagazineGridItem.MagazineListItem) item;
    flipToMagazine(magazineListItem.getMagazine());
  }

  void flipToMagazine(final Magazine magazine) {
    if (needsStoragePermission) {
      final String sourceUrl = this.sourceUrl;

      // The permission result feeds a chain that reserves an upload URL, uploads the prepared
      // image and then retries the flip with the new URL.
      activity.requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
          .flatMap(new rx.functions.Func1<Boolean, rx.Observable<StringPair>>() {
            @Override
            public rx.Observable<StringPair> call(Boolean didGetPermission) {
              if (didGetPermission) {
                return rx.Observable.create(new rx.Observable.OnSubscribe<StringPair>() {
                  @Override
                  public void call(final rx.Subscriber<? super StringPair> subscriber) {

                    // Runs on subscription: the prepared image data is paired with the reserved
                    // URL, which is read from the "result" key of the response.
                    final String mediaData = ShareHelper.prepareShareImage(activity, sourceUrl);
                    FlipboardManager flipboardManager = FlipboardManager.getInstance();
                    subscriber.onStart();
                    flipboardManager.reserveUrl(new FlapService.ResultCallback<Map<String, Object>>() {
                      @Override
                      public void onSuccess(Map<String, Object> result) {
                        String imageUrl = StringUtil.getString(result, "result");
                        subscriber.onNext(new StringPair(imageUrl, mediaData));
                      }

                      @Override
                      public void onError(String errorMessage) {
                        subscriber.onError(new RuntimeException(errorMessage));
                      }
                    });
                  }
                });
              } else {
                // Thrown inside flatMap, so a denial reaches onError below and shows the failure
                // toast.
                throw new RuntimeException("User denied permission!");
              }
            }
          })
          .flatMap(new rx.functions.Func1<StringPair, rx.Observable<String>>() {
            @Override
            public rx.Observable<String> call(StringPair stringPair) {
              return FlipboardManager.getInstance().getFlapClient().uploadImage(stringPair);
            }
          })
          .compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(rootView))
          .compose(activity.getLifecycleProvider().bindToLifecycle())
          .subscribe(new EmptyObserver<String>() {
            @Override
            public void onNext(String newSourceUrl) {
              // With the new URL set and the flag cleared, the recursive call takes the direct
              // branch.
              FlipUIController.this.sourceUrl = newSourceUrl;
              needsStoragePermission = false;
              flipToMagazine(magazine);
            }

            @Override
            public void onError(Throwable e) {
              Toaster.showFailToast(activity, activity.getResources().getString(R.string.flip_error_generic));
            }
          });

    } else {
      // A magazine flagged isDummyMagazine is created on the server first. The "magazine" map in
      // the response becomes a Magazine, which is added to the user and then flipped into on the
      // UI thread.
      if (magazine.isDummyMagazine) {
        final FlipboardManager flipboardManager = FlipboardManager.getInstance();
        FlapService.ResultCallback<Map<String, Object>> callback = new FlapService.ResultCallback<Map<String, Object>>() {
          @Override
          public void onSuccess(Map<String, Object> result) {
            Map<String, Object> r = StringUtil.getMap(result, "magazine");
            if (r != null) {
              // Round-trips the map through JSON to get a typed Magazine.
              String json = JsonHelper.toJson(r);
              final Magazine magazine = JsonHelper.fromJson(json, Magazine.class);
              if (magazine != null) {
                FlipboardUtils.trackMagazineOpen(magazine, navFrom);
                flipboardManager.getCurrentUser().addMagazine(magazine);
                FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    submitFlip(magazine);
                  }
                });
              }
            }
          }

          @Override
          public void onError(final String errorMessage) {
            flipboardManager.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Uses offline wording when the network is down and generic wording otherwise.
                String errorText = !FlipboardManager.getInstance().getNetworkManager().isConnected() ? activity.getString(R.string.flip_error_offline) : activity.getString(R.string.flip_error_generic);
                activity.getStatusBanner().showWithIcon(R.drawable.progress_fail, errorText);
              }
            });
          }
        };
        String draftEdition = magazine.link != null ? magazine.link.toString() : null;
        flipboardManager.flapClientCore.new CreateMagazineRequest(flipboardManager.getCurrentUser()).createMagazine(magazine.title, magazine.magazineVisibility, draftEdition, callback);
      } else {
        submitFlip(magazine);
      }
      // Notifies the listener as soon as the flip is started, so for a dummy magazine this runs
      // before the server answers. The permission path notifies nothing until its retry reaches
      // this point.
      FlipboardManager.getInstance().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          listener.onFlipFinished();
        }
      });
    }
  }

  void submitFlip(final Magazine magazine) {

    final List<MentionLink> mentions = commentary.getMentions();
    final String comment = commentary.getStrippedText();

    final UsageEvent event = UsageTracker.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, feedItem, null);
    final String magazineId = magazine.getAuthStrippedRemoteId();
    List<String> selectedAccountIds = new ArrayList<>();
    // Share services are added only when the comment is non-empty, with twitter before facebook.
    if (commentary.length() > 0) {
      if (twitterShareToggle.isChecked()) {
        selectedAccountIds.add("twitter");
      }
      if (facebookShareToggle.isChecked()) {
        selectedAccountIds.add("facebook");
      }
    }
    event.set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag);
    event.set(UsageEvent.CommonEventData.magazine_name, magazine.title);
    event.set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory == null ? "" : magazine.magazineCategory);
    event.set(UsageEvent.CommonEventData.magazine_id, magazineId);
    event.set(UsageEvent.CommonEventData.method, comment.length() == 0 ? UsageEvent.EventDataMethod.without_caption : UsageEvent.EventDataMethod.with_caption);
    event.set(UsageEvent.CommonEventData.target_id, selectedAccountIds);
    // number_items carries the comment length and tap_count carries the number of mentions.
    event.set(UsageEvent.CommonEventData.number_items, comment.length());
    event.set(UsageEvent.CommonEventData.tap_count, mentions.size());
    event.set(UsageEvent.CommonEventData.nav_from, navFrom);

    AdMetricValues adMetricValues = feedItem.getAdMetricValues();
    if (adMetricValues != null) {
      AdManager.trackAdView(adMetricValues.flip, feedItem.getFlintAd(), true);
    }
    if (magazine.magazineIsDefault) {
      // A default magazine is reported as "default_" joined with its title, for example
      // "default_Tech".
      String magazineTitle = ScreenUtil.concat("default_", magazine.title);
      event.set(UsageEvent.CommonEventData.magazine_type, magazineTitle);
    }

    String remoteId = null;

    // Without a section, no source section id is sent.
    if (section != null) {
      remoteId = section.tocSection.getRemoteid();
    }

    // The magazine target comes first, then the selected services, for example [magazineTarget,
    // "twitter", "facebook"].
    final List<String> targets = new ArrayList<>();
    targets.add(magazine.magazineTarget);
    targets.addAll(selectedAccountIds);

    String sourceUrl = this.sourceUrl;
    // The map step runs on the IO scheduler. Only on success does it refresh the magazine's
    // section if loaded, increment the local flip count and submit the usage event. A false
    // success flag becomes an error, which shows the offline or generic toast on the main thread.
    FlipboardManager.getInstance().getFlapClient().getClient().compose(comment, magazine.service, sourceUrl, remoteId, targets, mentions).subscribeOn(rx.schedulers.Schedulers.io()).map(new rx.functions.Func1<FlapObjectResult, String>() {
      @Override
      public String call(FlapObjectResult flapResult) {
        if (flapResult.success) {
          // Flap report is successful
          Section section = FlipboardManager.getInstance().getCurrentUser().findSection(magazine.remoteid);
          if (section != null) {
            FeedUpdater.refreshSectionAuto(section, false);
          }
          FlipboardManager.getInstance().getCurrentUser().updateLocalFlipCount(true);
          // Track flipped item
          event.submit();
          return (String) flapResult.result;
        }
        throw new RuntimeException("Flap returned false");
      }
    }).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new EmptyObserver<String>() {

      @Override
      public void onNext(String s) {
        // Track flip.
        Ad flintAd = feedItem.getFlintAd();
        // On success, the flip is tracked again against the item's flint ad, if there is one.
        if (flintAd != null) {
          AdMetricValues adMetricValues = flintAd.getMetricValues();
          if (adMetricValues != null) {
            AdManager.trackAdView(adMetricValues.flip, flintAd, true);
          }
        }
      }

      @Override
      public void onError(Throwable ex) {
        Context context = FlipboardManager.getInstance().appContext;
        new Toaster(context).showWithIcon(R.drawable.progress_fail, !FlipboardManager.getInstance().getNetworkManager().getConnected() ? context.getString(R.string.flip_error_offline) : context.getString(R.string.flip_error_generic));
      }
    });

    // Shown right away, before the server answers.
    Toaster.show(activity, String.format(activity.getString(R.string.flipped_into_format), magazine.title));
  }

}
