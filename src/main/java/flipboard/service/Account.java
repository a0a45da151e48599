/*
 * Wraps a UserService for one connected account and adds a small Meta record whose changes are
 * announced to the current user. An account is built either from a service record or from a
 * database row. For a row, the JSON descriptor and meta blob are decoded, falling back to plain
 * columns and a metadata cache when there is no descriptor. saveMeta marks meta as modified and
 * posts a META_MODIFIED event on a background thread, which then clears the flag. Most display and
 * drawer methods read straight from userService, so they need it to be non-null.
 */
package flipboard.service;

import flipboard.base.BaseModel;
import flipboard.base.JsonHelper;
import flipboard.model.ContentDrawerListItem;
import flipboard.model.UserService;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.StringUtil;

import java.util.List;
import java.util.Map;

public final class Account implements ContentDrawerListItem, Labeled {
	/**
	 * Database row id; stays 0 unless the account was read from the database.
	 */
	int id;

	public UserService userService;
	public Meta meta = new Meta();

	public Account(UserService userService) {
		this.userService = userService;
	}

	public Account(UserService userService, boolean isReadLaterService) {
		this(userService);

		// Meta is saved only when the flag actually changes; a new Meta starts false, so passing
		// false saves nothing.
		if (meta.isReadLaterService != isReadLaterService) {
			meta.isReadLaterService = isReadLaterService;
			saveMeta();
		}
	}

	public Account(DatabaseHandler cursor) {
		this((UserService) null);

		this.id = cursor.getInt("id");
		byte[] descriptor = cursor.getBlob("descriptor");
		// Whether the row has a JSON descriptor also decides below how meta is read.
		boolean hasJSON = (descriptor != null);
		if (hasJSON) {
			userService = JsonHelper.fromJsonBytes(descriptor, UserService.class);
		}
		// Fall back to the individual columns
		if (userService == null) {
			userService = new UserService(cursor.getString("email"), cursor.getString("name"), cursor.getString("profile"),
					null, cursor.getString("screenName"), cursor.getString("service"), cursor.getString("serviceId"),
					null, null, false, 0L, null, null, null, false, null, null);

		}

		byte[] data = cursor.getBlob("metaData");
		// With a descriptor but no meta blob, meta keeps its fresh default.
		if (hasJSON) {
			if (data != null) {
				meta = JsonHelper.fromJsonBytes(data, Meta.class);
			}
		} else {
			// Without a JSON descriptor, read the meta-data from the metadata blob
			MetadataCache metadata = new MetadataCache(this);
			metadata.restore(data);

			meta.isReadLaterService = StringUtil.getBoolean(metadata.getMetadata(), "isReadLaterService", false);
			meta.selectedShareTargets = StringUtil.getMap(metadata.getMetadata(), "selectedShareTargets");

			saveMeta();
		}
	}

	/**
	 * Per-account settings; equality and hashCode use only isReadLaterService and
	 * selectedShareTargets, so the tokens never make two records differ.
	 */
	public static class Meta extends BaseModel {
		public boolean isReadLaterService;
		public Map<String, Object> selectedShareTargets;
		public String accessToken;
		public String refreshToken;
		/**
		 * Marked transient; true from saveMeta until its background post has run.
		 */
		transient boolean modified;

		@Override
		public int hashCode() {
			int result = 7;
			// Example: read-later true with no share targets gives (7*79+1)*79 = 43766.
			result = result * 79 + (isReadLaterService ? 1 : 0);
			result = result * 79 + (selectedShareTargets == null ? 0 : selectedShareTargets.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Meta) {
				Meta that = (Meta) o;
				return that.isReadLaterService == isReadLaterService &&
						StringUtil.objectsEqual(that.selectedShareTargets, selectedShareTargets);
			}
			return false;
		}
	}

	public UserService getUserService() {
		return this.userService;
	}

	public Meta getMeta() {
		return this.meta;
	}

	public String getUserId() {
		return userService.getUserid();
	}

	public String getScreenName() {
		return userService.getScreenname();
	}

	public String getProfileImageUrl() {
		return userService.getProfileImageUrl();
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getLabel() {
		return "accounts";
	}

	@Override
	public boolean equals(Object o) {
		// Accounts are equal when their service records match and their meta records are equal or
		// both null.
		if (o instanceof Account) {
			Account that = (Account) o;
			return userService.equals(that.userService) && StringUtil.objectsEqual(this.meta, that.meta);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Null parts count as 0, so with both null the result is 41*205 = 8405.
		return 41 * (205 + (userService != null ? userService.hashCode() : 0)) + (meta != null ? meta.hashCode() : 0);
	}

	/**
	 * A null service or user id never matches.
	 */
	public boolean isAccountOf(String service, String userId) {
		return service != null && userId != null && service.equals(userService.getService()) &&
				userId.equals(userService.getUserid());
	}

	/**
	 * Keys take the form service:userid; a null part is written as null.
	 */
	public String getServiceKey() {
		return userService.getService() + ":" + userService.getUserid();
	}

	@Override
	public String toString() {
		return Formatter.format("Account[%s:%s: %s: meta=%s]",
				userService.getService(), userService.getUserid(), userService.getScreenname(), meta);
	}

	// ContentDrawerListItem methods

	public String getName() {
		return userService.getName();
	}

	public String getDescription() {
		return userService.getScreenname();
	}

	public String getIcon() {
		return userService.getProfileImageUrl();
	}

	public int getItemType() {
		return 2;
	}

	/**
	 * Only the two named services can have a subscription; for them any level other than none
	 * counts, including a missing level.
	 */
	public boolean hasSubscription() {
		boolean hasSubscription = false;
		if ("nytimes".equals(userService.getService())) {
			hasSubscription = true;
			if ("none".equals(userService.getSubscriptionLevel())) {
				hasSubscription = false;
			}
		} else if ("ft".equals(userService.getService())) {
			hasSubscription = true;
			if ("none".equals(userService.getSubscriptionLevel())) {
				hasSubscription = false;
			}
		}
		return hasSubscription;
	}

	/**
	 * For nytimes the level must be all or match the device type (smartphone on phones, tablet
	 * otherwise); for ft it must be premium; for other services any non-null level other than none
	 * qualifies.
	 */
	public boolean hasPremiumSubscription() {
		boolean premium = false;
		if ("nytimes".equals(userService.getService())) {
			if (FlipboardManager.getInstance().isPhone()) {
				premium = "all".equals(userService.getSubscriptionLevel()) || "smartphone".equals(userService.getSubscriptionLevel());
			} else {
				premium = "all".equals(userService.getSubscriptionLevel()) || "tablet".equals(userService.getSubscriptionLevel());
			}
		} else if ("ft".equals(userService.getService())) {
			premium = "premium".equals(userService.getSubscriptionLevel());
		} else {
			premium = userService.getSubscriptionLevel() != null && !"none".equals(userService.getSubscriptionLevel());
		}
		return premium;
	}

	public static boolean isSupportedService(String serviceId) {
		return "nytimes".equals(serviceId) || "ft".equals(serviceId);
	}

	public List<ContentDrawerListItem> getChildren() {
		return null;
	}

	public int getUnreadCount() {
		return 0;
	}

	public boolean isInvisible() {
		return false;
	}

	public void setIsInvisible(boolean invisible) {

	}

	public boolean isFolder() {
		return false;
	}

	public String getTitleSuffix() {
		return null;
	}

	public void setTitle(String title) {
		throw new RuntimeException("Cannot set title on an account!");
	}

	public String getTitle() {
		return userService.getName();
	}

	public boolean hideImageURL() {
		return false;
	}

	public boolean isVerified() {
		return false;
	}

	@Override
	public boolean isDisabled() {
		return false;
	}

	@Override
	public String getService() {
		return userService.getService();
	}

	/**
	 * The flag is set before the task is queued and cleared after the event is posted; the task
	 * requires a current user.
	 */
	public void saveMeta() {
		meta.modified = true;
		FlipboardManager.getInstance().runInBackground(new Runnable() {
			@Override
			public void run() {
				User user = FlipboardManager.getInstance().getCurrentUser();
				user.eventBus.post(new User.UserEventData(User.UserEventType.META_MODIFIED, user, Account.this));
				meta.modified = false;
			}
		});
	}

	@Override
	public boolean canEdit() {
		return true;
	}

	/** True when the service's content sits behind a subscription (a paywall). */
	public static boolean isPaywallService(String serviceId) {
		// Null or unknown service ids count as not a paywall.
		flipboard.model.ConfigService service = serviceId != null ? FlipboardManager.getInstance().getConfigService(serviceId) : null;
		return service != null && service.isSubscriptionService;
	}
}
