package flipboard.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import kotlin.jvm.internal.Intrinsics;
import flipboard.activities.CommentsActivity;
import flipboard.activities.ContentDrawerTabletActivity;
import flipboard.activities.DetailActivity;
import flipboard.activities.DetailActivityStayOnRotation;
import flipboard.activities.FirstLaunchCategoryPickerActivity;
import flipboard.activities.FirstLaunchCoverActivity;
import flipboard.activities.FlipComposeActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.SearchTabletActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.SettingsActivity;
import flipboard.activities.TOCActivity;
import flipboard.app.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.discovery.SearchActivity;
import flipboard.model.Ad;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;
import flipboard.service.FeedItemCache;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.usage.SessionState;
import flipboard.usage.UsageTracker;

/**
 * Provides a centralized location for opening arbitrary content
 */
public final class Navigator {

	/**
	 * Show the find people screen.
	 */
	public static void openFindPeople(Context context, String userId, String navFrom) {
		// Screen 5 of GenericFragmentActivity, scoped to the given user.
		Intent intent = GenericFragmentActivity.createIntent(
				context, context.getString(R.string.find_people_to_follow_button), 5, navFrom);
		intent.putExtra("extra_user_id", userId);
		context.startActivity(intent);
	}

	public static void openSocialCard(Activity context, Section section, FeedItem item,
			String navFrom, boolean openKeyboard, boolean showPreview, String fromUser) {
		Intent intent = CommentsActivity.newIntent(context, section, item, navFrom);
		intent.putExtra("show_keyboard", openKeyboard);
		if (fromUser != null) {
			intent.putExtra("from_user", fromUser);
		}
		// A preview is requested only when the keyboard is not opened, so the two never show at
		// the same time.
		if (showPreview && !openKeyboard) {
			intent.putExtra("show_preview", true);
		}
		context.startActivity(intent);
		// No activity transition is used.
		context.overridePendingTransition(0, 0);
	}

	/**
	 * Creates an intent for viewing a specific feed item
	 */
	public static Intent createDetailIntent(Context context, String itemId, String sid, boolean stayOnRotation,
			boolean openedFromSectionFragment, String navFrom) {
		// The item id, sid and navFrom are added only when non-empty. The opened-from flag is
		// always set.
		Class<?> klass = stayOnRotation ? DetailActivityStayOnRotation.class : DetailActivity.class;
		Intent intent = new Intent(context, klass);
		if (!TextUtils.isEmpty(sid)) {
			intent.putExtra("sid", sid);
		}
		if (!TextUtils.isEmpty(itemId)) {
			intent.putExtra("extra_current_item", itemId);
		}
		intent.putExtra("extra_opened_from_section_fragment", openedFromSectionFragment);
		if (!TextUtils.isEmpty(navFrom)) {
			intent.putExtra("flipboard_nav_from", navFrom);
		}
		return intent;
	}

	public static boolean canReadItem(Context context, FeedItem item) {
		// Magazine items are readable only when metering reports NONE. Elsewhere this result is
		// passed as the stayOnRotation flag.
		if (item.isFlipmagItem()) {
			return MeteringHelper.checkReadAccess(context, item) == MeteringHelper.ReadAccess.NONE;
		} else {
			return true;
		}
	}

	public static void openFeedItem(Context context, FeedItem item, Section section, String navFrom) {
		// The section must be non-null. The item is marked opened before the activity starts.
		Intent intent = createDetailIntent(context, item.getId(), section.tocSection.getRemoteid(),
				canReadItem(context, item), false, navFrom);
		markItemOpened(item, section);
		context.startActivity(intent);
	}

	public static void openAd(Context context, String clickUrl, Ad ad, Section section) {
		// Ads open in a detail screen with no item id, which always uses the stay-on-rotation
		// variant, and the click URL is passed as the page to load.
		context.startActivity(createDetailIntent(context, null, section.tocSection.getRemoteid(), true, false, "advertisement")
				.putExtra("extra_referring_ad_id", ad.ad_id)
				.putExtra("extra_referring_ad_type", UsageTracker.getAdType(ad))
				.putExtra("detail_open_url", clickUrl)
		);
	}

	public static void startItemForResult(Activity activity, FeedItem item, Section section, Intent intent, int requestCode) {
		startItemForResult(activity, item, section, intent, requestCode, null);
	}

	/**
	 * Marks the item opened before starting the screen; options may be null.
	 */
	public static void startItemForResult(Activity activity, FeedItem item, Section section, Intent intent, int requestCode, Bundle options) {
		markItemOpened(item, section);
		activity.startActivityForResult(intent, requestCode, options);
	}

	/**
	 * Common logic for handling an item being opened.
	 */
	private static void markItemOpened(FeedItem item, Section section) {
		// Caches the item before reading any of its fields, so the item must be non-null even
		// though it is null-checked further down.
		FeedItemCache.INSTANCE.cacheItem(item);

		// only readable items that have not been read yet are updated
		if (item.getCanRead() && !item.isRead()) {
			FlipboardManager.getInstance().markItemRead(section, item);
			// The second call passes null after the real item.
			FlipboardManager.getInstance().markItemRead(section, (FeedItem) null);
		}

		// Items that came from a source magazine start a timed session keyed by the item id; every
		// other item clears the timestamp.
		if (item != null && item.getSourceMagazineURL() != null) {
			SessionState.timestamp = System.currentTimeMillis();
			SessionState.sessionId = item.getId();
		} else {
			SessionState.timestamp = 0;
		}
	}

	public static Intent createSectionIntent(Context context, String sid, String navFrom) {
		Intent intent;

		// A known service the user has no account for goes to login instead of the section; sid is
		// then sent as the service name.
		if (FlipboardManager.getInstance().isConfigServiceKnown(sid) &&
				!FlipboardManager.getInstance().getCurrentUser().hasAccountForService(sid)) {
			intent = new Intent(context, ServiceLoginActivity.class);
			intent.putExtra("service", sid);
			intent.putExtra("extra_usage_login_opened_from", navFrom);
		} else {
			intent = new Intent(context, SectionActivity.class);
			intent.putExtra("sid", sid);
			// Opened from within the app; a caller launching as another app sets it false after.
			intent.putExtra("launched_by_flipboard_activity", true);
			if (navFrom != null) {
				intent.putExtra("flipboard_nav_from", navFrom);
			}
		}
		return intent;
	}

	public static Intent createSectionPageIntent(Context context, String sid, String navFrom) {
		final Intent intent = new Intent(context, SectionActivity.class);
		intent.putExtra("sid", sid);
		// Opens at page index 1 rather than 0. navFrom is stored even if null.
		intent.putExtra("extra_initial_page_index", 1);
		intent.putExtra("flipboard_nav_from", navFrom);
		return intent;
	}

	public static void openSection(Context context, Section section, String navFrom) {
		String sid = section.tocSection.getRemoteid();
		// Adds the section to the user first, so the section screen can find it by sid.
		if (FlipboardManager.getInstance().getCurrentUser().findSection(sid) == null) {
			FlipboardManager.getInstance().getCurrentUser().addSection(section);
		}
		context.startActivity(createSectionIntent(context, sid, navFrom));
	}

	public static void openSectionLink(Context context, FeedSectionLink sectionLink, String navFrom) {
		// A link with no remoteid is reported as a non-fatal error and nothing opens.
		if (TextUtils.isEmpty(sectionLink.remoteid)) {
			CrashReporter.reportNonFatal(new IllegalArgumentException("Trying to open SectionLink with no remoteid"),
					"Section title: " + sectionLink.title);
		} else {
			Section section = FlipboardManager.getInstance().getCurrentUser().sectionForLink(sectionLink);
			context.startActivity(createSectionIntent(context, section.tocSection.getRemoteid(), navFrom));
		}
	}

	public static void addAndOpenSection(Context context, String sectionId, String feedType, String title,
			String service, String imageURL, String navFrom) {
		if (FlipboardManager.getInstance().getCurrentUser().findSection(sectionId) == null) {
			Section section = new Section(sectionId, feedType, title, service, imageURL, false);
			FlipboardManager.getInstance().getCurrentUser().addSection(section);
		}
		context.startActivity(createSectionIntent(context, sectionId, navFrom));
	}

	/**
	 * Open the Likes section for the given user
	 */
	public static void openLikes(Context context, String userId, String navFrom) {
		// The current user's likes use the auth path. Other users' likes add the user id as one
		// more encoded segment after "curator/likes".
		String remoteId = FlipboardManager.getInstance().getCurrentUser().uid.equals(userId)
				? "auth/flipboard/curator%2Flikes"
				: "flipboard/curator%2Flikes%2F" + userId;
		addAndOpenSection(context, remoteId, null, "Likes", null, null, navFrom);
	}

	public static void openMagazine(Context context, Magazine magazine, String navFrom) {
		// Dummy magazines open GenericFragmentActivity screen 12 instead of a section.
		if (magazine.isDummyMagazine) {
			context.startActivity(GenericFragmentActivity.createIntent(context, magazine.title, 12, navFrom));
		} else {
			addAndOpenSection(context, magazine.remoteid, magazine.feedType, magazine.title,
					magazine.service, magazine.imageURL, navFrom);
		}
	}

	/**
	 * Shows the Section Details screen.
	 * @param context the context used to show the screen
	 * @param sid The ID of the section to show.
	 */
	public static void openSectionDetails(Context context, String sid, String navFrom) {
		final Intent intent = GenericFragmentActivity.createIntent(context,
				null, 16, navFrom);
		intent.putExtra("extra_section_id", sid);
		context.startActivity(intent);
	}

	public static void openCompose(FlipboardActivity activity, FeedSectionLink sectionLink, String sectionId) {
		final Intent intent = new Intent(activity, FlipComposeActivity.class);
		intent.putExtra("remoteId", sectionId);
		if (sectionLink != null) {
			intent.putExtra("sectionLink", sectionLink.sourceURL);
		}
		activity.startActivity(intent);
	}

	/**
	 * Launches the Favorites section.
	 * @param context the context used to show the screen
	 */
	public static void openFavorites(Activity context, String navFrom) {
		// Phones route to the home carousel. Tablets reset to the TOC at page 1 and then open the
		// favorites drawer on top of it.
		if (FlipboardManager.getInstance().isPhone()) {
			context.startActivity(HomeCarouselActivity.createIntent(context, navFrom,
					new HomeCarouselActivity.NavTarget.HomeNavTarget()));
		} else {
			Intent intent = new Intent(context, TOCActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("extra_start_page_index", 1);
			context.startActivity(intent);
			ContentDrawerTabletActivity.launch(context, "content_drawer_category_favorites", navFrom);
		}
	}

	/**
	 * Launches the categories screen.
	 * @param context the context used to show the screen
	 */
	public static void openCategories(Activity context, String navFrom) {
		// On tablets this opens the same favorites drawer as openFavorites.
		if (FlipboardManager.getInstance().isPhone()) {
			context.startActivity(HomeCarouselActivity.createIntent(context, navFrom,
					new HomeCarouselActivity.NavTarget.DefaultHomeNavTarget()));
		} else {
			Intent intent = new Intent(context, TOCActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("extra_start_page_index", 1);
			context.startActivity(intent);
			ContentDrawerTabletActivity.launch(context, "content_drawer_category_favorites", navFrom);
		}
	}

	/**
	 * Launches the Search screen. On tablets a non-null {@code query} is passed on as the search term.
	 * @param context the context used to show the screen
	 * @param query if present, the query to search for
	 */
	public static void openSearch(Activity context, String query) {
		// On phones the query is ignored.
		boolean searchRequested = query != null;
		if (FlipboardManager.getInstance().isPhone()) {
			Intent intent = new Intent(context, SearchActivity.class);
			context.startActivity(intent);
			context.overridePendingTransition(0, 0);
		} else {
			Intent intent = new Intent(context, SearchTabletActivity.class);
			intent.putExtra("search_requested", searchRequested);
			if (searchRequested) {
				intent.putExtra("search_term", query);
			}
			FlipboardManager manager = FlipboardManager.getInstance();
			Activity currentActivity = manager.currentActivity;
			// start directly only when the TOC is the current activity
			if (Intrinsics.areEqual(currentActivity != null ? currentActivity.getClass() : null, TOCActivity.class)) {
				context.startActivity(intent);
			} else {
				TaskStackBuilder.create(context).addNextIntent(new Intent(context, TOCActivity.class)).addNextIntent(intent).startActivities();
			}
		}
	}

	public static void openFragmentSheet(Activity activity, String navFrom) {
		Intent intent = GenericFragmentActivity.createIntent(activity, null, 26, navFrom);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
	}

	public static void openServiceList(Context context, ConfigService service, String pageKey, String title) {
		Intent intent = new Intent(context, ServiceListActivity.class);
		intent.putExtra("key_account_id", service.id);
		intent.putExtra("key_pagekey", pageKey);
		intent.putExtra("key_title", title);
		context.startActivity(intent);
	}

	/**
	 * Opens the settings screen to the given section.
	 * @param context the context used to show the screen
	 * @param section the settings section to go to
	 * @param pref a pref string used to open a settings dialog.
	 */
	public static void openSettings(Context context, int section, String pref) {
		Intent intent = createSettingsIntent(context, section, pref);
		// When already inside settings, the broadcast lets the open screen switch section instead
		// of stacking another copy.
		if (context instanceof SettingsActivity) {
			// use a broadcast to change the settings intent in-place
			context.sendBroadcast(intent);
		} else {
			// open the settings activity
			context.startActivity(intent);
		}
	}

	/**
	 * Create intent for opening the settings screen to the given section.
	 * @param context the context used to show the screen
	 * @param section the settings section to go to
	 * @param pref a pref string used to open a settings dialog.
	 */
	public static Intent createSettingsIntent(Context context, int section, String pref) {
		Intent intent;
		if (context instanceof SettingsActivity) {
			// use a broadcast to change the settings intent in-place
			intent = new Intent("fl_settings_change");
		} else {
			// open the settings activity
			intent = new Intent(context, SettingsActivity.class);
		}
		intent.putExtra("pref_section_key", section);
		if (pref != null) {
			// NEW_TASK is added only when a dialog pref is given.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("pref_dialog", pref);
		}
		return intent;
	}

	/**
	 * Opens the Authorize screen.
	 * @param context the context used to show the screen
	 * @param token the authorization token, or {@code null}
	 */
	public static void openAuthorize(Context context, Uri token, String navFrom) {
		String title = FlipboardManager.getInstance().appContext.getString(R.string.authorize_web_login);
		Intent intent = GenericFragmentActivity.createIntent(context, title, 13, navFrom);
		if (token != null) {
			intent.putExtra("extra_token_uri", token);
		}
		context.startActivity(intent);
	}

	public static void openLicenses(Context context, String navFrom) {
		final Intent intent = GenericFragmentActivity.createIntent(
				context, context.getString(R.string.open_source_licenses), 15, navFrom);
		context.startActivity(intent);
	}

	/**
	 * Gets the intent for launching the first launch screen.
	 */
	public static Intent getFirstLaunchIntent(Context context) {
		// Tablets start with the category picker, and other devices with the cover screen.
		return FlipboardManager.getInstance().isTablet()
				? new Intent(context, FirstLaunchCategoryPickerActivity.class)
				: new Intent(context, FirstLaunchCoverActivity.class);
	}
}
