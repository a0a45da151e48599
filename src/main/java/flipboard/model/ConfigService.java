/*
 * Holds one service's configuration: icons, capability flags, string keys, call-to-action and
 * paywall text, login window sizes and metering defaults. Most text getters hand a stored key to
 * FlipboardManager.getInstance().resolveApiValue and return whatever that lookup gives; the
 * call-to-action and state getters first use a boolean to pick between a field and its NoSub twin.
 * The ContentDrawerListItemBase overrides present the service as a folder item, pick the largest
 * available icon and build a name from title, display name or id. copy() returns a clone, or null
 * if cloning fails.
 */
package flipboard.model;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringUtil;

import java.util.List;

/**
 * Configuration for a single service (Twitter, Wordpress).
 */
public class ConfigService extends ContentDrawerListItemBase implements Cloneable {

    private static final int DEFAULT_LOGIN_WINDOW_SIZE = 500;
    /**
     * getName falls back to this, via StringUtil.toDisplayName, when neither title nor
     * displayName() gives a name.
     */
    public String id;

    /**
     * Resolved by displayName() only when the displayName field is null.
     */
    public String displayNameKey;

    /**
     * Being transient, default Java serialization leaves this out, so a deserialized instance
     * reads false.
     */
    public transient boolean fromServer;
    /**
     * Read through getVerifiedImageURLOrDefault, which substitutes a fixed image when this is
     * null.
     */
    public String verifiedImageURL;

    /**
     * The sized icon URLs, largest first, are the fallbacks getIcon tries in this order after the
     * inherited icon.
     */
    public String icon128URL;

    public String icon96URL;

    public String icon64URL;

    public String icon48URL;

    public String icon32URL;

    public String icon24URL;

    public String icon16URL;

    public String pluralGenericItemStringKey;

    public String singularGenericItemStringKey;

    public String icon64OpaqueURL;

    /**
     * Starts true, as do showSignIn, supportsLike and supportsUnlike; every other boolean field
     * declared here starts false.
     */
    public boolean canRead = true;

    public boolean canCompose;

    public boolean canShare;

    public boolean isSubscriptionService;

    public boolean showSignIn = true;

    public String subscribeWebLink;

    public boolean supportsUnreadCounts;

    /**
     * List fields stay null unless the data provides them; nothing in this class gives them a
     * default.
     */
    public List<String> contentDomainURLs;

    public List<String> androidShareAppPackageName;

    /**
     * A non-null value here is returned by displayName() without any lookup.
     */
    public String displayName;

    public String authenticationUserNameKey;

    public String authenticationMode;

    public String shareItemPlaceholderStringKey;

    public String likeIconStyle;

    public String shareIconStyle;

    public String authenticationEndPoint;

    /**
     * Portrait and landscape tablet login sizes each start at DEFAULT_LOGIN_WINDOW_SIZE, so an
     * unset width and height pair gives a square page of that size.
     */
    public int loginPageTabletPortraitWidth = DEFAULT_LOGIN_WINDOW_SIZE;

    public int loginPageTabletPortraitHeight = DEFAULT_LOGIN_WINDOW_SIZE;

    public int loginPageTabletLandscapeWidth = DEFAULT_LOGIN_WINDOW_SIZE;

    public int loginPageTabletLandscapeHeight = DEFAULT_LOGIN_WINDOW_SIZE;

    public boolean hideLikesInSocialCard;

    public String tocSignInTextKey;

    public String tocServiceTileColor;

    public String subsectionMethodName;

    public boolean newestCommentsFirst;

    public boolean supportsLike = true;

    public boolean defaultShareTextEnabled;

    public String primaryShareButtonTitleKey;

    public String secondaryShareButtonTitleKey;

    public String pastTenseLikeAlertTitleKey;

    public String singularShareItemStringKey;

    public String pluralShareItemStringKey;

    public String pluralShareTargetDisplayNameKey;

    public String pastTenseShareAlertTitleKey;

    public boolean supportsUnlike = true;

    public boolean supportsMultipleSelectedShareTargets;

    public boolean supportsShareTargets;

    public String likeActionType;

    public String shareActionType;

    /**
     * Used when the subscription-tab flag passed to the matching getter is true; each has a NoSub
     * twin further down.
     */
    public String callToActionLeadPromptSignIn;

    public String callToActionLeadPromptSignInBoldSubstring;

    public String callToActionLeadPromptUpgrade;

    public String callToActionLeadPromptUpgradeBoldSubstring;

    public String callToActionLeadPromptSubscribe;

    public String callToActionLeadPromptSubscribeBoldSubstring;

    /**
     * Button titles are resolved as keys, but the two button link fields below are returned raw by
     * their getters.
     */
    public String callToActionButtonTitleForNonAuthenticated;

    public String callToActionButtonTitleForNonSubscriber;

    public String callToActionButtonLinkForNonAuthenticated;

    public String callToActionButtonLinkForNonSubscriber;

    public String callToActionSubscribePrompt;

    public String callToActionSubscribePromptForTabletNonAuthenticated;

    public String callToActionSubscribePromptForSmartphoneNonAuthenticated;

    public String callToActionSubscribePromptForTabletAuthenticated;

    public String callToActionSubscribePromptForSmartphoneAuthenticated;

    public String callToActionUpgradePromptForTablet;

    public String callToActionUpgradePromptForSmartphone;

    /**
     * Per-device HTML for three reader states; the getters pass the chosen one through
     * resolveApiValue.
     */
    public String stateNonAuthenticatedTabletHTML;

    public String stateNonAuthenticatedSmartphoneHTML;

    public String stateAuthenticatedNonSubscriberTabletHTML;

    public String stateAuthenticatedNonSubscriberSmartphoneHTML;

    public String stateAuthenticatedNonEntitledTabletHTML;

    public String stateAuthenticatedNonEntitledSmartphoneHTML;

    /**
     * NoSub twins of the fields above, chosen when a getter receives false for the
     * subscription-tab flag; callToActionSubscribePrompt has no twin.
     */
    public String callToActionLeadPromptSignInNoSub;
    public String callToActionLeadPromptSignInBoldSubstringNoSub;
    public String callToActionLeadPromptUpgradeNoSub;
    public String callToActionLeadPromptUpgradeBoldSubstringNoSub;
    public String callToActionLeadPromptSubscribeNoSub;
    public String callToActionLeadPromptSubscribeBoldSubstringNoSub;
    public String callToActionButtonTitleForNonAuthenticatedNoSub;
    public String callToActionButtonTitleForNonSubscriberNoSub;
    /**
     * These link twins are returned without lookup, like their subscription-tab counterparts.
     */
    public String callToActionButtonLinkForNonAuthenticatedNoSub;
    public String callToActionButtonLinkForNonSubscriberNoSub;
    public String callToActionSubscribePromptForTabletNonAuthenticatedNoSub;
    public String callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub;
    public String callToActionSubscribePromptForTabletAuthenticatedNoSub;
    public String callToActionSubscribePromptForSmartphoneAuthenticatedNoSub;
    public String callToActionUpgradePromptForTabletNoSub;
    public String callToActionUpgradePromptForSmartphoneNoSub;
    /**
     * HTML twins for the no-subscription-tab case; each pairs with the state field of the same
     * reader state and device.
     */
    public String stateNonAuthenticatedTabletNoSubHTML;
    public String stateNonAuthenticatedSmartphoneNoSubHTML;
    public String stateAuthenticatedNonSubscriberTabletNoSubHTML;
    public String stateAuthenticatedNonSubscriberSmartphoneNoSubHTML;
    public String stateAuthenticatedNonEntitledTabletNoSubHTML;
    public String stateAuthenticatedNonEntitledSmartphoneNoSubHTML;

    /**
     * Metering settings; the initial values below apply until the data supplies others.
     */
    public Image meteringPartnerLogo;

    public boolean meteringShowRoadblockViewsEverywhere;

    public String meteringTimeUnit = "day";

    public int meteringUnitsPerSession = 1;

    public int meteringMaxArticleCountPerSession = 3;

    public int minimumReadArticlesBeforeMeteringShown = 0;

    public long meteringReadArticleExpirationTime = 2592000;

    /**
     * Default background images for the metering interstitial and roadblock screens.
     */
    public String meteringInterstitialBackgroundUrl = "http://cdn.example/assets/partner/interstitial.jpg";

    public String meteringRoadblockBackgroundUrl = "http://cdn.example/assets/partner/roadblock.jpg";

    public String displayName() {
        // A literal displayName wins; otherwise displayNameKey is resolved, so with both null the
        // lookup receives null.
        if (displayName != null) {
            return displayName;
        } else {
            return FlipboardManager.getInstance().resolveApiValue(displayNameKey);
        }
    }

    /**
     * This getter and the ten after it resolve their stored key on each call and cache no result.
     */
    public String primaryShareButtonTitle() {
        return FlipboardManager.getInstance().resolveApiValue(primaryShareButtonTitleKey);
    }

    public String secondaryShareButtonTitle() {
        return FlipboardManager.getInstance().resolveApiValue(secondaryShareButtonTitleKey);
    }

    public String pastTenseLikeAlertTitle() {
        return FlipboardManager.getInstance().resolveApiValue(pastTenseLikeAlertTitleKey);
    }

    public String singularShareItemString() {
        return FlipboardManager.getInstance().resolveApiValue(singularShareItemStringKey);
    }

    public String pluralShareItemString() {
        return FlipboardManager.getInstance().resolveApiValue(pluralShareItemStringKey);
    }

    public String pastTenseShareAlertTitle() {
        return FlipboardManager.getInstance().resolveApiValue(pastTenseShareAlertTitleKey);
    }

    public String shareItemPlaceholderString() {
        return FlipboardManager.getInstance().resolveApiValue(shareItemPlaceholderStringKey);
    }

    public String tocSignInText() {
        return FlipboardManager.getInstance().resolveApiValue(tocSignInTextKey);
    }

    public String pluralShareTargetDisplayName() {
        return FlipboardManager.getInstance().resolveApiValue(pluralShareTargetDisplayNameKey);
    }

    public String singularGenericItemString() {
        return FlipboardManager.getInstance().resolveApiValue(singularGenericItemStringKey);
    }

    public String pluralGenericItemString() {
        return FlipboardManager.getInstance().resolveApiValue(pluralGenericItemStringKey);
    }

    public String callToActionLeadPromptSignIn(boolean flipboardHasSubscriptionTab) {
        // The flag picks the field before lookup: true resolves callToActionLeadPromptSignIn,
        // false resolves callToActionLeadPromptSignInNoSub even if the other is set; the getters
        // down to stateAuthenticatedNonEntitledSmartphoneHTML follow this pattern except the two
        // link getters and callToActionSubscribePrompt.
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? callToActionLeadPromptSignIn : callToActionLeadPromptSignInNoSub);
    }

    public String callToActionLeadPromptSignInBoldSubstring(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? callToActionLeadPromptSignInBoldSubstring : callToActionLeadPromptSignInBoldSubstringNoSub);
    }

    public String callToActionLeadPromptUpgrade(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? callToActionLeadPromptUpgrade : callToActionLeadPromptUpgradeNoSub);
    }

    public String callToActionLeadPromptUpgradeBoldSubstring(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? callToActionLeadPromptUpgradeBoldSubstring : callToActionLeadPromptUpgradeBoldSubstringNoSub);
    }

    public String callToActionLeadPromptSubscribe(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? callToActionLeadPromptSubscribe : callToActionLeadPromptSubscribeNoSub);
    }

    public String callToActionLeadPromptSubscribeBoldSubstring(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? callToActionLeadPromptSubscribeBoldSubstring : callToActionLeadPromptSubscribeBoldSubstringNoSub);
    }

    /**
     * Titles go through resolveApiValue, unlike the two link getters that follow.
     */
    public String callToActionButtonTitleForNonAuthenticated(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? callToActionButtonTitleForNonAuthenticated : callToActionButtonTitleForNonAuthenticatedNoSub);
    }

    public String callToActionButtonTitleForNonSubscriber(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? callToActionButtonTitleForNonSubscriber : callToActionButtonTitleForNonSubscriberNoSub);
    }

    public String callToActionButtonLinkForNonAuthenticated(boolean flipboardHasSubscriptionTab) {
        // Links skip resolveApiValue and return the chosen field as stored, null included.
        return flipboardHasSubscriptionTab ? callToActionButtonLinkForNonAuthenticated : callToActionButtonLinkForNonAuthenticatedNoSub;
    }

    public String callToActionButtonLinkForNonSubscriber(boolean flipboardHasSubscriptionTab) {
        return flipboardHasSubscriptionTab ? callToActionButtonLinkForNonSubscriber : callToActionButtonLinkForNonSubscriberNoSub;
    }

    public String callToActionSubscribePrompt() {
        // Takes no flag because callToActionSubscribePrompt has no NoSub twin.
        return FlipboardManager.getInstance().resolveApiValue(callToActionSubscribePrompt);
    }

    public String callToActionSubscribePromptForTabletNonAuthenticated(boolean flipboardHasSubscriptionTab) {
        // Tablet and smartphone prompts are separate fields; the caller picks the device by
        // picking the method, and the flag picks the NoSub twin.
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? callToActionSubscribePromptForTabletNonAuthenticated : callToActionSubscribePromptForTabletNonAuthenticatedNoSub);
    }


    public String callToActionSubscribePromptForSmartphoneNonAuthenticated(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? callToActionSubscribePromptForSmartphoneNonAuthenticated : callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub);
    }


    public String callToActionSubscribePromptForTabletAuthenticated(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? callToActionSubscribePromptForTabletAuthenticated : callToActionSubscribePromptForTabletAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneAuthenticated(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? callToActionSubscribePromptForSmartphoneAuthenticated : callToActionSubscribePromptForSmartphoneAuthenticatedNoSub);
    }

    public String callToActionUpgradePromptForTablet(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? callToActionUpgradePromptForTablet : callToActionUpgradePromptForTabletNoSub);
    }

    public String callToActionUpgradePromptForSmartphone(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? callToActionUpgradePromptForSmartphone : callToActionUpgradePromptForSmartphoneNoSub);
    }

    public String stateNonAuthenticatedTabletHTML(boolean flipboardHasSubscriptionTab) {
        // Example: passing false resolves stateNonAuthenticatedTabletNoSubHTML, so a service that
        // sets only the subscription-tab version yields resolveApiValue(null).
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? stateNonAuthenticatedTabletHTML : stateNonAuthenticatedTabletNoSubHTML);
    }

    public String stateNonAuthenticatedSmartphoneHTML(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? stateNonAuthenticatedSmartphoneHTML : stateNonAuthenticatedSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberTabletHTML(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? stateAuthenticatedNonSubscriberTabletHTML : stateAuthenticatedNonSubscriberTabletNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberSmartphoneHTML(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? stateAuthenticatedNonSubscriberSmartphoneHTML : stateAuthenticatedNonSubscriberSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledTabletHTML(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? stateAuthenticatedNonEntitledTabletHTML : stateAuthenticatedNonEntitledTabletNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledSmartphoneHTML(boolean flipboardHasSubscriptionTab) {
        return FlipboardManager.getInstance().resolveApiValue(flipboardHasSubscriptionTab ? stateAuthenticatedNonEntitledSmartphoneHTML : stateAuthenticatedNonEntitledSmartphoneNoSubHTML);
    }

    @Override
    public boolean isFolder() {
        // Reports a folder whatever the service's fields hold.
        return true;
    }

    @Override
    public String getIcon() {
        // The inherited icon wins; otherwise the largest non-null sized URL is used, e.g. only
        // icon48URL and icon16URL set gives icon48URL; all null gives null. icon64OpaqueURL is not
        // among the candidates.
        return icon != null ? icon :
                icon128URL != null ? icon128URL
                        : icon96URL != null ? icon96URL
                        : icon64URL != null ? icon64URL
                        : icon48URL != null ? icon48URL
                        : icon32URL != null ? icon32URL
                        : icon24URL != null ? icon24URL
                        : icon16URL != null ? icon16URL : null;
    }

    @Override
    public int getItemType() {
        // Fixed item type code returned for every service entry, independent of its fields.
        return 5;
    }

    @Override
    public String getName() {
        // Order: inherited title, then displayName(), then StringUtil.toDisplayName(id) only when
        // displayName() returns null.
        String name = null;
        if (title != null) {
            name = title;
        } else {
            name = displayName();
            if (name == null) {
                // toDisplayName receives id as it is, null included when the service has no id.
                name = StringUtil.toDisplayName(id);
            }
        }

        return name;
    }

    public String getVerifiedImageURLOrDefault() {
        // Falls back to a fixed default badge image when the service sends none.
        if (verifiedImageURL != null) {
            return verifiedImageURL;
        } else {
            return "http://cdn.example/serviceIcons/twitter-verified-small.png";
        }
    }

    /**
     * Whether list and Image fields end up shared with this instance depends on the clone() this
     * call reaches.
     */
    public ConfigService copy() {
        ConfigService copy = null;
        try {
            // The class implements Cloneable, so the catch is not expected to run; if it did, copy
            // stays null and callers get null.
            copy = (ConfigService) clone();
        } catch (CloneNotSupportedException ignored) {
        }
        return copy;
    }

    /** End-of-article HTML for signed-out readers when the service gives none per device. */
    public String stateNonAuthenticatedHTML;
}
