/*
 * Acts as the Messenger entry point. Started by Messenger with a pick action, it either opens the
 * link that a shared package points to or starts the app. Later it returns a rendered article to
 * the Messenger thread. onCreate records itself in the static activeInstance, which
 * shareToMessenger needs, and a share call does nothing without it. The share result is set on
 * that same activity, which then finishes. Both statics are cleared in onDestroy. The activity
 * also finishes on its second resume or when an activity-stopped event arrives.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.app.R;
import flipboard.base.JsonHelper;
import flipboard.gui.Toaster;
import flipboard.model.FeedItem;
import flipboard.model.LengthenURLResponse;
import flipboard.sharepackages.SharePackage;
import flipboard.sharepackages.SharePackageHelper;
import flipboard.toolbox.ActivityTracker;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.util.LengthenedUrlOpener;

import java.util.Set;

public class FacebookMessengerProxy extends FlipboardActivity {
	/**
	 * Counts onResume calls; the first resume follows the launch.
	 */
	private int resumeCount;

	/**
	 * True from a Messenger pick launch until this activity is destroyed.
	 */
	public static boolean messengerThreadActive;
	private static FacebookMessengerProxy activeInstance;
	@Override
	protected void onCreate(Bundle savedInstance) {
		AppStartTrace.setLauncherActivityOnCreateTime(FacebookMessengerProxy.class.getName());
		super.onCreate(savedInstance);

		final Intent intent = getIntent();
		// Only a pick launch with the Messenger thread category sets the shared state; every
		// launch still gets the stop-event subscription below.
		if (Intent.ACTION_PICK.equals(intent.getAction())
				&& intent.hasCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
			messengerThreadActive = true;

			// Null without the thread category; otherwise the thread token, metadata, participants
			// and reply/compose origin from the app link data.
			com.facebook.messenger.MessengerThreadParams targetData =
					com.facebook.messenger.MessengerUtils.getMessengerThreadParamsForIntent(intent);

			// The thread metadata holds the JSON form of a SharePackage, the same form
			// shareToMessenger writes into the metadata extra.
			SharePackage sharePack = JsonHelper.fromJson(targetData.metadata, SharePackage.class);

			// The lengthening request runs on an io thread and its result is handled on the main
			// thread.
			if (sharePack != null && sharePack.sourceURL != null) {
				// The URL has been shortened, lengthen it before opening
				FlipboardManager.getInstance().getFlapClient().lengthenUrl(sharePack.shortURL)
						.subscribeOn(rx.schedulers.Schedulers.io())
						.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(new EmptyObserver<LengthenURLResponse>() {
							@Override
							public void onNext(LengthenURLResponse lengthenURLResponse) {
								if (LengthenedUrlOpener.isValidResponse(lengthenURLResponse)) {
									LengthenedUrlOpener.openLengthenedUrl(FacebookMessengerProxy.this, lengthenURLResponse.result,
											"fb_messenger", null);
								} else {
									// An invalid response takes the same path as a failed request:
									// a toast, then finish.
									onError(new RuntimeException());
								}
							}

							@Override
							public void onError(Throwable e) {
								Toaster toaster = new Toaster(FacebookMessengerProxy.this);
								toaster.setText(R.string.compose_url_shorten_error);
								toaster.show();
								FacebookMessengerProxy.this.finish();
							}
						});
			} else {
				// Without a usable package, the launch screen is started in a new task, clearing
				// activities above an existing instance.
				final Intent startIntent = LaunchActivity.createIntent(this);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startIntent);
			}

			activeInstance = this;
		}

		// Bound to this activity's lifecycle; finishes the activity on any activity-stopped event
		// it receives.
		ActivityTracker.INSTANCE.observeEvents()
				.compose(LifecycleTransformers.bindActivityLifecycle(this))
				.subscribe(new rx.functions.Action1() {
					@Override
					public void call(Object activityEvent) {
						if (activityEvent instanceof ActivityTracker.ActivityEvent.ActivityStopped) {
							finish();
						}
					}
				});
	}

	/**
	 * Renders the article image, builds a share package around it and turns it into Messenger
	 * share params with image/jpeg type and the package as JSON metadata. On the main thread the
	 * result is set on activeInstance. It is OK with the thread token and share data when the
	 * launching intent has the thread category, and CANCELED otherwise. Either way the activity
	 * finishes. A quit broadcast is sent once the stream completes or fails.
	 */
	public static void shareToMessenger(final Section section, final FeedItem item) {
		final FlipboardActivity flipboardActivity = activeInstance;
		if (flipboardActivity == null) {
			return;
		}

		SharePackageHelper.renderArticleImage(flipboardActivity, section, item, false)
				.map(new rx.functions.Func1() {
					@Override
					public Object call(Object value) {
						Uri uri = (Uri) value;
						SharePackage sharePackage = new SharePackage();
						sharePackage.imageUri = uri;
						sharePackage.id = item.getIdString();
						sharePackage.sourceURL = item.getSourceURL();
						return sharePackage;
					}
				})
				.flatMap(SharePackageHelper.createSharePackage(flipboardActivity, section, item))
				.map(new rx.functions.Func1() {
					@Override
					public Object call(Object value) {
						SharePackage sharePackage = (SharePackage) value;
						com.facebook.messenger.ShareToMessengerParamsBuilder builder =
								com.facebook.messenger.ShareToMessengerParams.newBuilder(sharePackage.imageUri, "image/jpeg");
						builder.setMetaData(JsonHelper.toJson(sharePackage));
						return builder.build();
					}
				})
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.doOnNext(new rx.functions.Action1() {
					@Override
					public void call(Object value) {
						com.facebook.messenger.ShareToMessengerParams shareData = (com.facebook.messenger.ShareToMessengerParams) value;
						Activity context = flipboardActivity;
						Set<String> categories;
						Intent intent = context.getIntent();
						categories = intent.getCategories();
						if (categories != null && categories.contains("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
							// The thread token comes from the app link data of the launching
							// intent.
							Bundle appLinkData = bolts.AppLinks.getAppLinkData(intent);
							Intent result = new Intent();
							if (categories.contains("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
								result.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 20150314);
								result.putExtra("com.facebook.orca.extra.THREAD_TOKEN",
										appLinkData.getString("com.facebook.orca.extra.THREAD_TOKEN"));
								result.setDataAndType(shareData.uri, shareData.mimeType);
								// Grants Messenger read access to the rendered image URI.
								result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								result.putExtra("com.facebook.orca.extra.APPLICATION_ID",
										com.facebook.FacebookSdk.getApplicationId());
								result.putExtra("com.facebook.orca.extra.METADATA", shareData.metaData);
								result.putExtra("com.facebook.orca.extra.EXTERNAL_URI", shareData.externalUri);
							} else {
								throw new RuntimeException();
							}
							context.setResult(Activity.RESULT_OK, result);
							context.finish();
						} else {
							context.setResult(Activity.RESULT_CANCELED, null);
							context.finish();
						}
					}
				})
				.doOnTerminate(new rx.functions.Action0() {
					@Override
					public void call() {
						FlipboardManager.getInstance().sendQuitBroadcast();
					}
				})
				.subscribe(new EmptyObserver<Void>());
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime(FacebookMessengerProxy.class.getName());
		super.onResume();
		resumeCount++;

		if (resumeCount > 1) {
			// Resumed a second time, so close this activity
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared here so later share calls do not use a destroyed activity.
		messengerThreadActive = false;

		activeInstance = null;
	}

	@Override
	public String getScreenName() {
		return "FacebookMessengerProxy";
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime(FacebookMessengerProxy.class.getName());
		super.onStart();
	}
}
