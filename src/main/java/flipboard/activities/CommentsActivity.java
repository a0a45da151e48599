/*
 * Shows the comment thread for one feed item and lets the user post a comment or reply. newIntent
 * caches the item and passes only ids, and onCreate uses them to look up the section and item,
 * then chooses the config service and wires a CommentsView, the mention input and the floating
 * send button. On tablets the comments view sits in a bottom sheet, and the sheet's slide position
 * drives the input and button animations. Tapping the button runs addNewComment, which posts
 * through the flap client and refreshes the list on success. finish saves unsent text in a static
 * comment cache, and onCreate restores it when the same item is reopened.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.jakewharton.rxbinding.widget.RxTextView;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import flipboard.app.R;
import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.SocialItemPreview;
import flipboard.gui.comments.CommentDisplayMode;
import flipboard.gui.comments.ReplyHandler;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FlapObjectResult;
import flipboard.service.AdManager;
import flipboard.service.Account;
import flipboard.service.ActivityDialogs;
import flipboard.service.ConfigAccess;
import flipboard.service.FeedItemCache;
import flipboard.service.FeedItemUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageTracker;
import flipboard.util.AccountLoginPrompt;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;
import flipboard.util.SocialActions;
import flipboard.util.VideoLauncher;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CommentsActivity extends FlipboardActivity {
	@BindView(R.id.comments_input_fab) FloatingActionButton fab;
	@BindView(R.id.comments_input) FLMentionEditText input;
	@BindView(R.id.comments_input_container) View inputContainer;
	@BindDimen(R.dimen.action_bar_height) int actionbarSize;
	@BindDimen(R.dimen.container_margin) int containerMargin;

	Section section;
	FeedItem item;
	/**
	 * Result of item.getPrimaryItem(); the reply capability, the mention prefill, the comment post
	 * and the usage events all use it rather than item.
	 */
	FeedItem primaryItem;
	/**
	 * Holds the reply mode, target comment and reply item; it is created in onCreate, shared with
	 * commentsView, and read by addNewComment and finish.
	 */
	ReplyHandler commentaryHandler;
	String itemIdString;
	String fromUser;
	/**
	 * Service whose account is required to comment; addNewComment replaces it with the service
	 * returned by a successful login.
	 */
	ConfigService configService;
	CommentsView commentsView;
	boolean showPreview;

	/**
	 * Puts the item into FeedItemCache and sends only the section remote id, the item id string
	 * and the navigation source as extras.
	 */
	public static Intent newIntent(Context context, Section section, FeedItem item, String navFrom) {
		FeedItemCache.INSTANCE.cacheItem(item);
		Intent intent = new Intent(context, CommentsActivity.class);
		intent.putExtra("sid", section.tocSection.getRemoteid());
		intent.putExtra("item_id_string", item.getIdString());
		intent.putExtra("flipboard_nav_from", navFrom);
		return intent;
	}

	@Override protected final void onCreate(Bundle savedInstanceState) {
		AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.CommentsActivity");
		super.onCreate(savedInstanceState);
		bottomSheetEnabled = false;
		setContentView(R.layout.comments_screen);
		ViewStub commentsContentStub = (ViewStub) findViewById(R.id.comments_content_stub);
		// Tablets inflate comments_content and phones inflate commentary_view, so the later
		// lookups of comments_bottomsheet and comments_view_global depend on this choice.
		commentsContentStub.setLayoutResource(FlipboardManager.getInstance().isTablet() ? R.layout.comments_content : R.layout.commentary_view);
		commentsContentStub.inflate();
		if (FlipboardManager.getInstance().isTablet()) {
			// Outside touches do not close the tablet window; on tablets the activity finishes
			// when the bottom sheet reaches HIDDEN.
			setFinishOnTouchOutside(false);
		}
		// Binding runs after the stub is inflated, so views from either content layout can be
		// found.
		ButterKnife.bind(this);
		supportInvalidateOptionsMenu();

		final Intent intent = getIntent();
		String sectionId = intent.getStringExtra("sid");
		if (sectionId != null) {
			section = flipboardManager.getCurrentUser().findSection(sectionId);
			if (section == null) {
				// No section is stored for this id, so create one for it.
				section = new Section(sectionId, null, null, "flipboard", null, false);
				FlipboardManager.getInstance().getCurrentUser().addSection(section);
			}
		}
		fromUser = intent.getStringExtra("from_user");
		if (!TextUtils.isEmpty(fromUser)) {
			input.setHint(String.format(getString(R.string.reply_to_user_button_title), fromUser));
		}

		itemIdString = intent.getStringExtra("item_id_string");
		// The item is resolved only when both the id and the section exist, and any activity
		// wrapper is removed from it.
		if (itemIdString != null && section != null) {
			item = section.findItem(itemIdString);
			item = FeedItemUtil.unwrapActivityItem(item);
		}
		// If the section or the item could not be resolved, the else branch at the end finishes
		// the activity without building any UI.
		if (item != null && section != null) {
			primaryItem = item.getPrimaryItem();
			// Items with social context, or items for which isGoogleReaderItem returns true,
			// comment through their own service; all other items use the "flipboard" config.
			if (item.hasSocialContext() || item.isGoogleReaderItem()) {
				configService = FlipboardManager.getInstance().getConfigService(primaryItem.getService());
			} else {
				configService = FlipboardManager.getInstance().getConfigService("flipboard");
			}

			if (primaryItem.getCanReply()) {
				inputContainer.setVisibility(View.VISIBLE);
				// Posted so that it runs after layout, when the button's measured width is known;
				// the right padding grows by that width plus the margin, so typed text stays clear
				// of the button. For example, padding 8, button 56 and margin 16 give a right
				// padding of 80.
				input.post(new Runnable() {
					@Override public void run() {
						input.setPadding(input.getPaddingLeft(), input.getPaddingTop(), input.getPaddingRight() + fab.getMeasuredWidth() + containerMargin, input.getPaddingBottom());
					}
				});
				prefillMentions();
			} else {
				inputContainer.setVisibility(View.GONE);
				fab.setVisibility(View.GONE);
			}

			input.watchMentions(this, primaryItem.getService(), commentaryHandler);
			showPreview = intent.getBooleanExtra("show_preview", false);
			final BottomSheetLayout layout;
			if (FlipboardManager.getInstance().isTablet()) {
				layout = (BottomSheetLayout) findViewById(R.id.comments_bottomsheet);
			} else {
				layout = null;
			}
			commentsView = (CommentsView) (FlipboardManager.getInstance().isTablet() ? getLayoutInflater().inflate(R.layout.commentary_view, layout, false) : findViewById(R.id.comments_view_global));

			// Wraps the input; addNewComment reads its replyItem, mode and comment to decide which
			// item and which parent comment a new comment goes to.
			commentaryHandler = new ReplyHandler(input);

			// Set up the comments view for this item.
			CommentsView commentsView = this.commentsView;
			Section section = this.section;
			FeedItem item = this.item;
			String fromUser = this.fromUser;
			ReplyHandler commentaryHandler = this.commentaryHandler;
            boolean showPreview = this.showPreview;

			commentsView.setSection(section);

			FeedItem primaryItem = item.getPrimaryItem();
			commentsView.item = primaryItem;
			commentsView.commentaryHandler = commentaryHandler;
			// Registers the view as a commentary observer of the primary item, so commentary
			// changes on that item reach the list.
			primaryItem.addObserver((FeedItem.CommentaryChangedObserver) commentsView);

			if (primaryItem.hasSocialContext() || primaryItem.isGoogleReaderItem()) {
				commentsView.setService(FlipboardManager.getInstance().getConfigService(primaryItem.getService()));
			} else {
				commentsView.setService(FlipboardManager.getInstance().getConfigService("flipboard"));
			}

			// The preview is shown only when the show_preview extra is true and the item is not a
			// status; otherwise it is hidden.
			if (showPreview && !item.isStatus()) {
				commentsView.getPreview().setVisibility(View.VISIBLE);
				SocialItemPreview preview = commentsView.getPreview();
				if (item != null) {
					preview.titleView.setText(item.getTitle());
					preview.sourceView.setText(item.getSourceDomain());
					String imageURL;
					if (item.getAvailableImage() != null) {
						preview.imageView.setVisibility(View.VISIBLE);
						// Picks the image URL that best fits the preview's measured size; when
						// there is no image, or the URL is empty, the configured default magazine
						// image is used.
						imageURL = item.getAvailableImage().getBestFitUrl(preview.getMeasuredWidth(), preview.getMeasuredHeight());
						if (TextUtils.isEmpty(imageURL)) {
							imageURL = ConfigAccess.getConfigSetting().DefaultMagazineImageURLString;
						}
					} else {
						imageURL = ConfigAccess.getConfigSetting().DefaultMagazineImageURLString;
					}
					ImageManager.createBuilder(preview.getContext()).load(imageURL).loadIntoMediaView(preview.imageView);
				}
			} else {
				commentsView.getPreview().setVisibility(View.GONE);
			}
			commentsView.showComments(false, fromUser);
			commentsView.setPreviewClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					Activity context = CommentsActivity.this;
					FeedItem currentItem = CommentsActivity.this.item;
					FeedItemCache.INSTANCE.cacheItem(currentItem);
					// Section items with at least one section link open their first link, videos
					// go to the video launcher, and any other item opens a detail screen for a
					// Section built from the item.
					if (currentItem.isSection() && currentItem.getSectionLinks() != null && currentItem.getSectionLinks().size() > 0) {
						Navigator.openSectionLink(context, currentItem.getSectionLinks().get(0), "social_card");
					} else if (currentItem.isVideo()) {
						VideoLauncher.openItem((FlipboardActivity) context, null, currentItem, null, "layout", true);
					} else {
						Section itemSection = new Section(currentItem);
						// The Section is added to the current user only if no section with that
						// remote id exists yet, so repeated taps do not add duplicates.
						if (FlipboardManager.getInstance().getCurrentUser().findSection(itemSection.tocSection.getRemoteid()) == null) {
							FlipboardManager.getInstance().getCurrentUser().addSection(itemSection);
						}
						context.startActivity(Navigator.createDetailIntent(context, currentItem.getId(), itemSection.tocSection.getRemoteid(), false, false, "social_card"));
					}
				}
			});

			// Keep the list's bottom padding clear of the input container whenever its layout changes.
			final RecyclerView recyclerView = this.commentsView.getCommentaryRecyclerView();
			// Captured once, before any layout change, so padding does not build up across
			// repeated layout passes; for example, base 8, container height 120 and button height
			// 56 give a list bottom padding of 8 + 120 + 28 = 156.
			final int paddingBottom = inputContainer.getPaddingBottom();
			inputContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
					recyclerView.setPadding(
							recyclerView.getPaddingLeft(),
							recyclerView.getPaddingTop(),
							recyclerView.getPaddingRight(),
							paddingBottom + v.getMeasuredHeight()
									+ (fab.getMeasuredHeight() / 2)); // FAB will overlap with the comment list
				}
			});

			CommentsView.SocialCardComment commentCache = CommentsView.getCommentCache();
			// The draft is restored only when the cache holds this same item instance (reference
			// equality), together with the reply target that was saved with it.
			if (commentCache != null && commentCache.getSocialCardItem() == this.item) {
				input.setText(commentCache.getComment());
				commentaryHandler.setReplyFeedItem(commentCache.getParentItem());
			}

			if (layout != null) {
				// The sheet peeks at two thirds of the screen height; for example, a 1920 px
				// screen gives 1280.
				layout.setPeekSheetTranslation(ScreenUtil.getScreenHeight() * 2/3);
				layout.setShouldDimContentView(true);
				// The button starts transparent; the slide callback below raises its alpha as the
				// sheet opens.
				fab.setAlpha(0);
				layout.post(new Runnable() {
					@Override
					public void run() {
						layout.a(CommentsActivity.this.commentsView, new com.flipboard.bottomsheet.a_2() {

							// visibility divided by peekTranslation, clamped to 0..1, gives the
							// shown ratio; the input container slides up from a full-height offset
							// and the button moves from half its height to zero while fading in.
							// For example, visibility 640 and peek 1280 give a ratio of 0.5; a 100
							// px container is then offset by 50, and a 56 px button uses fraction
							// 0.75, offset 14 and alpha 0.5.
							@Override public void a(float visibility, float peekTranslation, BottomSheetLayout bottomSheet, View sheet) {
							if (inputContainer.getVisibility() != View.GONE) {
								float sheetShownRatio = StringUtil.clamp(visibility / peekTranslation, 0f, 1f);
								float inputContainerTranslation = inputContainer.getHeight() - inputContainer.getHeight() * sheetShownRatio;
								inputContainer.setTranslationY(inputContainerTranslation);
								float animationFraction = (0.5f + sheetShownRatio / 2);
								float animationOffset = (fab.getHeight() - fab.getHeight() * (animationFraction));
								fab.setTranslationY(animationOffset);

								// While the sheet is between closed and its full height, the
								// button is hidden from accessibility services; at either end it
								// returns to automatic.
								if (visibility != 0 && visibility != bottomSheet.getHeight()) {
									ScreenUtil.setImportantForAccessibility(fab, View.IMPORTANT_FOR_ACCESSIBILITY_NO);
								} else {
									ScreenUtil.setImportantForAccessibility(fab, View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
								}
								fab.setAlpha(sheetShownRatio);
							}
							}
						});
					}
				});
				layout.a(new BottomSheetLayout.OnSheetStateChangeListener() {
					@Override public void onSheetStateChanged(BottomSheetLayout.State state) {
						// Reaching HIDDEN is how the tablet screen closes, since outside touches
						// are disabled.
						if (state == BottomSheetLayout.State.HIDDEN) {
							finish();
							layout.b(this);
						}
					}
				});
			}

			String navFrom = getIntent().getStringExtra("flipboard_nav_from");
			UsageTracker.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view, this.section, this.primaryItem, null)
					.set(UsageEvent.CommonEventData.nav_from, navFrom)
					.submit();

			final AccelerateInterpolator interpolator =  new AccelerateInterpolator();
			// Each text change is mapped to whether the input is empty, and distinctUntilChanged
			// lets the button animate only when the text moves between empty and non-empty; the
			// subscription is bound to the activity lifecycle.
			RxTextView.textChanges(input).map(new Func1<CharSequence, Boolean>() {
				@Override public Boolean call(CharSequence charSequence) {
					return TextUtils.isEmpty(charSequence);
				}
			}).distinctUntilChanged().compose(LifecycleTransformers.bindActivityLifecycle(this)).subscribe(new Action1<Boolean>() {
				@Override public void call(Boolean isEmpty) {
					if (isEmpty) {
						// Empty text shrinks the button over 100 ms, then makes it INVISIBLE and
						// resets its scale to 1.
						ViewCompat.animate(fab)
								.scaleX(0f) // Scale X
								.scaleY(0f) // Scale Y.
								.setDuration(100)
								.setInterpolator(interpolator)
								.setListener(new ViewPropertyAnimatorListenerAdapter() {
									@Override public void onAnimationEnd(View view) {
										fab.setVisibility(View.INVISIBLE);
										fab.setScaleX(1f);
										fab.setScaleY(1f);
									}
								})
								.start();
					} else {
						// Cancelling first stops a running shrink from hiding the button after it
						// reappears; the listener is cleared to null because the view's animator
						// keeps a set listener for later animations, which would hide the button
						// again when the grow animation ends.
						ViewCompat.animate(fab).cancel();
						fab.setScaleX(0);
						fab.setScaleY(0);
						fab.setVisibility(View.VISIBLE);
						ViewCompat.animate(fab)
								.scaleX(1f) // Scale X
								.scaleY(1f) // Scale Y.
								.setDuration(100)
								.setInterpolator(interpolator)
								.setListener((ViewPropertyAnimatorListener) null)
								.start();
					}
				}
			});

			// The show_keyboard extra focuses the input and asks the window to show the soft
			// keyboard.
			if (intent.getBooleanExtra("show_keyboard", false)) {
				input.requestFocus();
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		} else {
			finish();
		}
	}

	private void prefillMentions() {
		ScreenUtil.hideSoftKeyboard(this);
		input.clear();
		Editable currentText = input.getText();
		if (currentText != null) {
			currentText.clear();
		}
		if (configService.defaultShareTextEnabled) {
			FeedItem currentItem = this.primaryItem;
			Set<String> alreadyMentioned = new HashSet<>();
			Account twitterAccount = FlipboardManager.getInstance().getCurrentUser().getAccountForService("twitter");
			if (twitterAccount != null) {
				alreadyMentioned.add(twitterAccount.getScreenName());
			}
			StringBuilder initialString = new StringBuilder();
			if (currentItem.getAuthorUsername() != null) {
				String authorUsername = currentItem.getAuthorUsername();
				if (alreadyMentioned.add(authorUsername)) {
					initialString.append(Formatter.format("@%s ", authorUsername));
				}
			}
			if (currentItem.getSectionLinks() != null) {
				for (FeedSectionLink link : currentItem.getSectionLinks()) {
					if (link.username != null) {
						String linkUsername = link.username;
						if (alreadyMentioned.add(linkUsername)) {
							initialString.append(Formatter.format("@%s ", linkUsername));
						}
					}
				}
			}
			String mentions = initialString.toString();
			input.setText(mentions);
			input.setSelection(mentions.length());
		}
	}

	/**
	 * Without an account for the service, this tap only prompts for an account ("flipboard") or
	 * starts a login (other services) and posts nothing; the user must tap again after signing in.
	 */
	@OnClick(R.id.comments_input_fab) public final void addNewComment() {
		if (flipboardManager.getCurrentUser().getAccountForService(configService.id) == null) {
			if ("flipboard".equals(configService.id)) {
				AccountLoginPrompt.showAccountRequiredPrompt(this, "social_card_view");
			} else {
				SocialActions.loginThenCallback(this, configService, new SocialActions.LoginResultListener() {
					@Override
					public void onLoginResult(boolean result, ConfigService newService) {
						if (result) {
							configService = newService;
						}
					}
				});
			}
		} else {
			final List<flipboard.model.MentionLink> mentions = input.getMentions();
			final String commentaryText = input.getStrippedText();
			// A reply item set on the handler takes precedence over the primary item as the target
			// of the post.
			FeedItem feedItem = commentaryHandler.replyItem != null ? commentaryHandler.replyItem : primaryItem;
			String parentCommentSocialId = null;
			Commentary commentary =  commentaryHandler.comment;
			// In REPLY mode the parent id is the comment's parentCommentId when present, otherwise
			// its own id, so a reply to a nested comment is attached to the same parent.
			if (commentaryHandler.mode == CommentDisplayMode.REPLY && commentary != null) {
				parentCommentSocialId = commentary.parentCommentId != null ? commentary.parentCommentId : commentary.id;
			}
			// The request runs on the io scheduler and its result is handled on the main thread,
			// where the views are updated.
			FlipboardManager.getInstance().getFlapClient().getClient().comment(feedItem.getSocialId(), String.valueOf(commentaryText), mentions, parentCommentSocialId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new EmptyObserver<FlapObjectResult>() {
				@Override public void onNext(FlapObjectResult result) {
					// On success, a usage event with the mention count is sent, the ad comment
					// metric is tracked when present, and the list is reloaded; a "relogin" action
					// in the result opens ServiceLoginActivity for the service instead.
					if (result.success) {
						UsageTracker.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment, section, primaryItem, primaryItem.getService())
								.set(UsageEvent.CommonEventData.tap_count, mentions.size())
								.submit();
						AdMetricValues metrics = item.getAdMetricValues();
						if (metrics != null) {
							AdManager.trackAdView(metrics.comment, item.getFlintAd(), true);
						}
						commentsView.showComments(true, getIntent().getStringExtra("from_user"));
					} else if (result.result != null && "relogin".equals(((Map) result.result).get("action"))) {
						Intent intent = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
						intent.putExtra("service", configService.getService());
						intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
						startActivity(intent);
					}
				}

				@Override public void onError(Throwable e) {
					// Show error
					String msg;
					String title;
					// The error message depends on connectivity: offline gets the offline text,
					// and otherwise a generic one; both use the same title.
					if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
						msg = getString(R.string.reply_to_error_generic);
						title = getString(R.string.social_action_reply_to_error_title);
					} else {
						msg = getString(R.string.reply_to_error_offline);
						title = getString(R.string.social_action_reply_to_error_title);
					}
					ActivityDialogs.showErrorDialog(CommentsActivity.this, title, msg, false);
				}
			});
			// Runs right after subscribing, not after the result, so the input is cleared and
			// refilled at once whether or not the post later succeeds.
			prefillMentions();
		}
	}

	@Override public final String getScreenName() {
		return "social_card";
	}

	/**
	 * Non-empty input is saved with its stripped text and reply item so onCreate can restore it
	 * for the same item; empty input clears the cache. Tablets then switch off the closing
	 * transition.
	 */
	@Override public final void finish() {
		super.finish();
		if (!input.getText().toString().isEmpty()) {
			CommentsView.setCommentCache(
					new CommentsView.SocialCardComment(
							item,
							input.getStrippedText(),
							commentaryHandler.replyItem
					));
		} else {
			CommentsView.setCommentCache(null);
		}
		if (FlipboardManager.getInstance().isTablet()) {
			overridePendingTransition(0, 0);
		}
	}

    @Override 
	protected final void onResume() {
	    AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.CommentsActivity");
		super.onResume();
	}

    @Override 
	protected final void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.CommentsActivity");
		super.onStart();
	}
}
