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

/**
 * Activity that Messenger opens. A static reference to it lets shareToMessenger reply to the
 * waiting thread.
 */
public class FacebookMessengerProxy extends FlipboardActivity {
	private int resumeCount;

	public static boolean messengerThreadActive;
	private static FacebookMessengerProxy activeInstance;
	@Override
	protected void onCreate(Bundle savedInstance) {
		AppStartTrace.setLauncherActivityOnCreateTime(FacebookMessengerProxy.class.getName());
		super.onCreate(savedInstance);

		final Intent intent = getIntent();
		// Only Messenger thread requests set messengerThreadActive and activeInstance. Other
		// launches only get the finish-on-stop hook below.
		if (Intent.ACTION_PICK.equals(intent.getAction())
				&& intent.hasCategory("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
			messengerThreadActive = true;

			com.facebook.messenger.a_2 targetData;

			Set<String> categories = intent.getCategories();
			if (categories != null && categories.contains("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
				Bundle appLinkData = a.a_2.a(intent);
				String threadToken = appLinkData.getString("com.facebook.orca.extra.THREAD_TOKEN");
				String metadata = appLinkData.getString("com.facebook.orca.extra.METADATA");
				String participants = appLinkData.getString("com.facebook.orca.extra.PARTICIPANTS");
				boolean isReply = appLinkData.getBoolean("com.facebook.orca.extra.IS_REPLY");
				boolean isCompose = appLinkData.getBoolean("com.facebook.orca.extra.IS_COMPOSE");
				int origin = com.facebook.messenger.a_2.a_3.c;
				if (isReply) {
					origin = com.facebook.messenger.a_2.a_3.a;
				} else if (isCompose) {
					origin = com.facebook.messenger.a_2.a_3.b;
				}
				targetData = new com.facebook.messenger.a_2(origin, threadToken, metadata,
						com.facebook.messenger.b_2.a(participants));
			} else {
				targetData = null;
			}

			SharePackage sharePack = JsonHelper.fromJson(targetData.c, SharePackage.class);

			// When a share package with a source URL is present, the short URL is lengthened and
			// opened. Otherwise the app starts at its launch screen.
			if (sharePack != null && sharePack.sourceURL != null) {
				// The URL has been shortened, lengthen it before opening
				FlipboardManager.getInstance().getFlapClient().lengthenUrl(sharePack.shortURL)
						.b(e.h.a_2.b())
						.a(e.a.b.a_2.a())
						.a(new EmptyObserver<LengthenURLResponse>() {
							@Override
							public void onNext(LengthenURLResponse lengthenURLResponse) {
								if (LengthenedUrlOpener.isValidResponse(lengthenURLResponse)) {
									LengthenedUrlOpener.openLengthenedUrl(FacebookMessengerProxy.this, lengthenURLResponse.result,
											"fb_messenger", null);
								} else {
									// An invalid response takes the same path as a network error:
									// show a toast, then finish.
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
				final Intent startIntent = LaunchActivity.createIntent(this);
				// NEW_TASK with CLEAR_TOP starts the launch screen fresh, clearing any activities
				// above an existing instance.
				startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(startIntent);
			}

			activeInstance = this;
		}

		// Finishes this proxy as soon as any tracked activity stops. The subscription ends with
		// this activity's lifecycle.
		ActivityTracker.instance.observeEvents()
				.a(LifecycleTransformers.bindActivityLifecycle(this))
				.c(new e.c.b_2() {
					@Override
					public void call(Object activityEvent) {
						if (activityEvent instanceof ActivityTracker.ActivityEvent.ActivityStopped) {
							finish();
						}
					}
				});
	}

	/**
	 * Does nothing unless a proxy opened by Messenger is still alive.
	 */
	public static void shareToMessenger(final Section section, final FeedItem item) {
		final FlipboardActivity flipboardActivity = activeInstance;
		if (flipboardActivity == null) {
			return;
		}

		SharePackageHelper.renderArticleImage(flipboardActivity, section, item, false)
				.d(new e.c.g() {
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
				.c(SharePackageHelper.createSharePackage(flipboardActivity, section, item))
				.d(new e.c.g() {
					@Override
					public Object call(Object value) {
						SharePackage sharePackage = (SharePackage) value;
						com.facebook.messenger.d_2 builder =
								com.facebook.messenger.c_2.a(sharePackage.imageUri, "image/jpeg");
						builder.c = JsonHelper.toJson(sharePackage);
						return new com.facebook.messenger.c_2(builder);
					}
				})
				.a(e.a.b.a_2.a())
				.b(new e.c.b_2() {
					@Override
					public void call(Object value) {
						com.facebook.messenger.c_2 shareData = (com.facebook.messenger.c_2) value;
						Activity context = flipboardActivity;
						Set<String> categories;
						Intent intent = context.getIntent();
						categories = intent.getCategories();
						// The reply goes back to Messenger with the thread token and the shared
						// image. Without the thread category, the request is cancelled.
						if (categories != null && categories.contains("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
							Bundle appLinkData = a.a_2.a(intent);
							Intent result = new Intent();
							if (categories.contains("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
								result.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 20150314);
								result.putExtra("com.facebook.orca.extra.THREAD_TOKEN",
										appLinkData.getString("com.facebook.orca.extra.THREAD_TOKEN"));
								result.setDataAndType(shareData.d, shareData.e);
								// Lets Messenger read the image URI, which it cannot otherwise
								// access.
								result.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								result.putExtra("com.facebook.orca.extra.APPLICATION_ID",
										com.facebook.l.i());
								result.putExtra("com.facebook.orca.extra.METADATA", shareData.f);
								result.putExtra("com.facebook.orca.extra.EXTERNAL_URI", shareData.g);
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
				.c(new e.c.a_2() {
					@Override
					public void a() {
						// Once the reply is sent, the app is asked to quit.
						FlipboardManager.getInstance().sendQuitBroadcast();
					}
				})
				.a(new EmptyObserver<Void>());
	}

	@Override
	protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime(FacebookMessengerProxy.class.getName());
		super.onResume();
		resumeCount++;

		// The first resume is the launch itself. Any later resume, such as returning from opened
		// content, closes the proxy.
		if (resumeCount > 1) {
			// Resumed a second time, so close this activity
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		messengerThreadActive = false;

		// Cleared so shareToMessenger never replies through a destroyed activity.
		activeInstance = null;
	}

	@Override
	public String getActivityName() {
		return "FacebookMessengerProxy";
	}

	@Override
	protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime(FacebookMessengerProxy.class.getName());
		super.onStart();
	}
}
