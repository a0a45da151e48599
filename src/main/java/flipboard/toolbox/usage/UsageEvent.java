/*
 * Builds, fills and hands off usage events, reusing instances from a shared object pool. create
 * takes an event from recycleBin or builds a new one and stamps action, category and product type;
 * set adds key-value pairs to event_data, and submit passes the event to the lazily resolved
 * UsageManager. recycle returns events to the pool, and onRemoveFromBin resets data and properties
 * on a pooled instance. Either sharedUsageManager or the supplier getUsageManager must be set
 * before the first create or submit. The enums and string constants supply keys and values stored
 * in events.
 */
package flipboard.toolbox.usage;

import android.support.v4.util.ArrayMap;

import rx.functions.Func0;

import flipboard.toolbox.ObjectPool;

import java.util.List;

public class UsageEvent implements ObjectPool.Poolable {

    /**
     * Key-value payload of the event; set writes it, and onRemoveFromBin clears it for reuse.
     */
    public ArrayMap<String, Object> event_data;
    public EventAction event_action;
    public EventCategory event_category;
    public ProductType prod_type;
    public Properties properties;
    /**
     * Cached manager filled from the supplier on first use; being public, assigning it directly
     * skips the supplier.
     */
    public static UsageManager sharedUsageManager;
    /**
     * Read only while sharedUsageManager is null; if that happens and this is unset, call() throws
     * NullPointerException.
     */
    public static Func0<UsageManager> getUsageManager;
    /**
     * Pool shared by every event; obtain and release both key it by UsageEvent.class.
     */
    private static final ObjectPool<Class> recycleBin;

    /**
     * Synchronized so concurrent first callers reach the supplier once; if the supplier returns
     * null, the next call asks it again.
     */
    private static synchronized UsageManager getUsageManager() {

        if (sharedUsageManager == null) {

            sharedUsageManager = getUsageManager.call();
        }

        return sharedUsageManager;
    }

    /**
     * Takes the product type from the manager, so this form resolves the manager before the pool
     * is even asked.
     */
    public static UsageEvent create(EventAction event_action, EventCategory event_category) {
        ProductType productType = getUsageManager().getProductType();
        return create(event_action, event_category, productType);
    }

    public static UsageEvent create(EventAction event_action, EventCategory event_category, ProductType prod_type) {

        UsageEvent event;

        // When obtain returns null a fresh event is built below; otherwise event_data and
        // properties keep whatever state the pooled instance holds, which onRemoveFromBin is there
        // to reset.
        event = recycleBin.obtain(UsageEvent.class, UsageEvent.class);

        if (event == null) {

            event = new UsageEvent();
            event.properties = new Properties(getUsageManager());
            event.event_data = new ArrayMap();
        }

        // Overwritten on both paths, so a reused event carries no earlier action, category or
        // product type.
        event.event_action = event_action;
        event.event_category = event_category;
        event.prod_type = prod_type;

        return event;
    }

    /**
     * Private, so create is the only way to get an instance.
     */
    @Deprecated
    private UsageEvent() {

    }

    /**
     * Null key: no change. Null value: the key is removed. Otherwise put replaces any old value.
     * Returns this, so set("a", 1).set("a", null) leaves no "a" entry.
     */
    public UsageEvent set(String key, Object value) {
        if (key != null) {
            if (value == null) {
                this.event_data.remove(key);
            } else {
                this.event_data.put(key, value);
            }
        }
        return this;
    }

    /**
     * The key is the constant's name, since CommonEventData does not override toString:
     * set(CommonEventData.page_num, 3) stores "page_num" to 3. A null data throws
     * NullPointerException.
     */
    public UsageEvent set(CommonEventData data, Object value) {
        return set(data.toString(), value);
    }

    /**
     * Does not put the event back in the pool; that happens only through recycle.
     */
    public void submit() {

        getUsageManager().submit(this);
    }

    /**
     * Empty: entering the pool leaves event_data and properties as they are; cleanup happens in
     * onRemoveFromBin.
     */
    @Override
    public void onAddToBin(ObjectPool objectPool) {

    }

    /**
     * Resets a pooled event for reuse: empties or creates event_data and reinitialises or creates
     * properties against the current manager, so the manager must be resolvable here too.
     */
    @Override
    public void onRemoveFromBin(ObjectPool objectPool) {

        if (this.event_data != null) {

            this.event_data.clear();
        } else {

            this.event_data = new ArrayMap();
        }

        if (this.properties != null) {

            this.properties.init(getUsageManager());
        } else {

            this.properties = new Properties(getUsageManager());
        }
    }

    /**
     * Puts each event back in the pool; an event must not be used afterwards, since a later create
     * may hand it out again with new data. An empty list does nothing.
     */
    public static void recycle(List<UsageEvent> usageEvents) {

        for (UsageEvent event : usageEvents) {

            recycleBin.release(UsageEvent.class, event);
        }
    }

    /**
     * Plain string values to store with set; equal strings are indistinguishable whichever
     * constant produced them, e.g. NAV_FROM_EMAIL and SOURCE_EMAIL are both "email".
     */
    public static final String NAV_FROM_BACKGROUND = "background";
    public static final String NAV_FROM_BIG_CAPTION = "big_caption";
    public static final String NAV_FROM_DETAIL = "detail";
    public static final String NAV_FROM_DETAIL_PAGE_FLIP = "detail_page_flip";
    public static final String NAV_FROM_EXTERNAL_LINK = "external_link";
    public static final String NAV_FROM_FACEBOOK_APP = "facebook_app";
    public static final String NAV_FROM_FLIPBOARD_DATA_LIB = "flipboard_data_lib";
    public static final String NAV_FROM_FOLLOWERS_LIST = "followers_list";
    public static final String NAV_FROM_HELP = "help";
    public static final String NAV_FROM_LAYOUT = "layout";
    public static final String NAV_FROM_LAYOUT_BUTTON = "layout_button";
    public static final String NAV_FROM_LAYOUT_ITEM = "layout_item";
    public static final String NAV_FROM_LAYOUT_OVERFLOW = "layout_overflow";
    public static final String NAV_FROM_LAYOUT_VIDEO_INDICATOR = "layout_video_indicator";
    public static final String NAV_FROM_MAGAZINE_COVER = "magazine_cover";
    public static final String NAV_FROM_NOTIFICATION = "notification";
    public static final String NAV_FROM_PROFILE = "profile";
    public static final String NAV_FROM_PUSH_NOTIFICATION = "push_notification";
    public static final String NAV_FROM_SELF_FOLLOWERS_LIST = "self_followers_list";
    public static final String NAV_FROM_SETTINGS = "settings";
    public static final String NAV_FROM_SOCIAL_CARD = "social_card";
    public static final String NAV_FROM_SOCIAL_CARD_VIEW = "social_card_view";
    public static final String NAV_FROM_SUBTOPIC_PICKER = "subtopic_picker";
    public static final String NAV_FROM_SYSTEM_SETTINGS = "system_settings";
    public static final String NAV_FROM_TOC = "toc";
    public static final String NAV_FROM_MAGAZINE_MENU = "magazine_menu";
    public static final String NAV_FROM_BOARDS = "boards";
    public static final String NAV_FROM_INVITE = "invite";
    public static final String NAV_FROM_MAGAZINE_CONTRIBUTORS = "magazine_contributors";
    public static final String NAV_FROM_MAGAZINE_CREATE = "magazine_create";

    public static final String NAV_FROM_OTHER_APP = "other_app";

    /**
     * Constant names are the keys set(CommonEventData, Object) writes, so renaming one changes the
     * stored key.
     */
    public enum CommonEventData {
        ad_id,
        ad_type,
        ads_tracking_id,
        display_style,
        duration,
        flip_count,
        item_density_override,
        item_id,
        item_partner_id,
        item_sponsored_campaign,
        item_type,
        // latitude
        lat,
        layout_time_spent,
        limit_ads_tracking,
        // longitude
        lon,
        magazine_category,
        // id of a magazine
        magazine_id,
        magazine_list,
        magazine_name,
        magazine_settings,
        magazine_type,
        method,
        nav_from,
        /**
         * num_items and number_items are distinct keys; setting one leaves the other untouched.
         */
        num_items,
        number_items,
        page_num,
        partner_id,
        partner_paywall_access_level,
        partner_paywall_status,
        referring_section_id,
        search_term,
        section_id,
        server_properties,
        source,
        stream_id,
        success,
        tap_count,
        target_id,
        time_spent,
        type,
        url,
        view_count
    }

    /**
     * Constant names are also their string form through the default toString; personalize also
     * appears in MethodEventData as a separate type.
     */
    public enum EventDataType {
        add_another_magazine,
        add_to_home,
        category_selector,
        change_cover,
        connect,
        create_account,
        delete,
        edit_privacy,
        edit_title_description,
        edit_sources,
        empty_token,
        no_network,
        personalize,
        private_mag,
        public_mag,
        remove_from_home,
        // Used with profile overflow menu
        tap_profile_overflow_button_follow,
        tap_profile_overflow_button_magazine,
        user_cancelled,
        user_cancelled_smartlock
    }

    public enum MethodEventData {
        anonymous_user,
        existing_user,
        content_guide,
        cover,
        favorites_full,
        long_press,
        new_user,
        overflow_menu,
        personalize,
        unknown
    }

    /**
     * Category passed to create and stored in event_category.
     */
    public enum EventCategory {
        app,
        alert,
        email,
        firstlaunch,
        general,
        item,
        magazine,
        partner,
        performance,
        profile,
        push_message,
        search,
        section,
        social,
        system_notification,
        toc,
        widget
    }

    /**
     * Type stored in prod_type; the two-argument create takes it from
     * UsageManager.getProductType().
     */
    public enum ProductType {
        android,
        briefing,
        notification,
        seneca
    }

    /**
     * Action passed to create and stored in event_action; push_message and system_notification
     * also exist in EventCategory, a different enum.
     */
    public enum EventAction {
        accept_contributor_invite,
        activated,
        ad_screen_size,
        add_to_cart,
        article_sent,
        block,
        click,
        click_notification,
        comment,
        compose,
        connect_find_friends,
        crash_report,
        create,
        disable_notifications,
        display,
        display_error,
        display_item,
        display_page,
        edit,
        edit_home,
        enable_notifications,
        end_of_feed,
        enter,
        enter_bar,
        enter_signin,
        enter_signup,
        exit,
        exit_signin,
        exit_signup,
        favorite,
        flap_timer,
        flip,
        follow,
        follow_all_find_friends,
        hint,
        hint_dismiss,
        hint_tap,
        init,
        install_attribution,
        interact,
        invite_contributor,
        like,
        login,
        long_click,
        mute,
        navigate,
        network_usage,
        open_flipboard,
        open_helpshift_chat,
        pagebox_display,
        pagebox_tap,
        playback,
        preload_article_data,
        preview,
        push_message,
        read_later,
        receive,
        receive_contributor_invite,
        reload,
        report,
        save_image,
        schedule_notification,
        share,
        share_image_data,
        show_find_friends,
        show_hidden_comment,
        show_less,
        show_user_profile,
        social_card_view,
        subscribe,
        swipe,
        system_notification,
        tap,
        tap_action,
        tap_adds,
        tap_create,
        tap_fast_section_switcher,
        tap_edit,
        tap_flip,
        tap_followers,
        tap_following,
        tap_invite_contributor,
        tap_item_overflow,
        tap_likes,
        tap_logo,
        tap_magazines,
        tap_mute_site,
        tap_overflow,
        tap_report,
        tap_save,
        tap_share,
        tap_show_less,
        tap_view_on_web,
        timing,
        toggle_on,
        trigger_notification,
        unfavorite,
        unfollow,
        unlike,
        unsubscribe,
        unwanted,
        use_preloaded_data,
        view_cart,
        viewed,
        vote_comment
    }

    /**
     * Single constant, a distinct type from EventCategory.email and the string SOURCE_EMAIL.
     */
    public enum InviteTarget {
        email
    }

    /**
     * More string values for set; NAV_FROM_WIDGET is "widget", the same text as the name of
     * EventCategory.widget.
     */
    public static final String NAV_FROM_NOTIFICATION_LIST = "notification_list";
    public static final String NAV_FROM_STARTUP = "startup";
    public static final String NAV_FROM_FLIP_FEED = "flip_feed";
    public static final String NAV_FROM_APP_LINK = "app_link";
    public static final String NAV_FROM_ADVERTISEMENT = "advertisement";
    public static final String NAV_FROM_SIGNUP = "signup";
    public static final String NAV_FROM_SIGNIN = "signin";
    public static final String NAV_FROM_SOCIAL_LOGIN = "social_login";
    public static final String NAV_FROM_FLIP_COMPOSE = "flip_compose";
    public static final String NAV_FROM_RECENT_SEARCH = "recent_search";
    public static final String NAV_FROM_BRIEFING = "briefing";
    public static final String NAV_FROM_FOLLOW_DISCOVERY = "follow_discovery";
    public static final String NAV_FROM_REMINDER_NOTIFICATION = "reminder_notification";
    public static final String NAV_FROM_MAIN_SEARCH = "main_search";
    public static final String NAV_FROM_TYPEAHEAD_SEARCH = "typeahead_search";
    public static final String NAV_FROM_TRENDING_SEARCH = "trending_search";
    public static final String NAV_FROM_AUTO_SEARCH = "auto_search";
    public static final String NAV_FROM_SECTION_ITEM = "section_item";
    public static final String NAV_FROM_TOPIC_TAG = "topic_tag";
    public static final String NAV_FROM_CONTINUE = "continue";
    public static final String NAV_FROM_AVATAR = "avatar";
    public static final String NAV_FROM_WIDGET = "widget";
    public static final String NAV_FROM_PARTNER_END_CARD = "partner_end_card";
    public static final String NAV_FROM_SSTREAM = "sstream";
    public static final String NAV_FROM_SSTREAM_DEFAULT = "sstream_default";
    public static final String NAV_FROM_BRIEFING_DEFAULT = "briefing_default";
    public static final String NAV_FROM_FIND_YOUR_PASSION = "find_your_passion";
    public static final String NAV_FROM_SIMPLE_CONTENT_GUIDE = "simple_content_guide";
    public static final String NAV_FROM_HOME_CAROUSEL = "home_carousel";
    public static final String NAV_FROM_TOPIC_PICKER = "topic_picker";
    public static final String NAV_FROM_ENDCARD = "endcard";
    public static final String NAV_FROM_ABOUT = "about";
    public static final String NAV_FROM_FIND_FRIENDS = "find_friends";
    public static final String NAV_FROM_FIND_FRIENDS_FACEBOOK = "find_friends_facebook";
    public static final String NAV_FROM_FIND_FRIENDS_TWITTER = "find_friends_twitter";
    public static final String NAV_FROM_FIND_FRIENDS_WEIBO = "find_friends_weibo";
    public static final String NAV_FROM_FIND_FRIENDS_FLIPBOARD = "find_friends_flipboard";
    public static final String NAV_FROM_FIND_FRIENDS_GOOGLEPLUS = "find_friends_googleplus";
    public static final String NAV_FROM_FIND_FRIENDS_CONTACTS = "find_friends_contacts";
    public static final String NAV_FROM_PAGEBOX = "pagebox";
    public static final String NAV_FROM_SPOTLIGHT = "spotlight";
    public static final String NAV_FROM_DEFAULT_TOC = "default_toc";
    public static final String NAV_FROM_FIRSTLAUNCH = "firstlaunch";
    public static final String NAV_FROM_EMAIL = "email";
    public static final String NAV_FROM_FAST_SECTION_SWITCHER = "fast_section_switcher";
    public static final String NAV_FROM_SWIPE_RIGHT = "swipe_right";
    public static final String NAV_FROM_DETAIL_BUTTON = "detail_button";

    /**
     * Camel case, so "pushNotification" does not equal NAV_FROM_PUSH_NOTIFICATION's
     * "push_notification".
     */
    public static final String SOURCE_NOTIFICATION = "pushNotification";
    public static final String SOURCE_SINGLE_ITEM_BACK = "single_item_back";
    public static final String SOURCE_EMAIL = "email";

    public static final String NAV_FROM_TOC_TOPICS = "toc_topics";

    public static final String NAV_FROM_TOC_PEOPLE = "toc_people";

    /**
     * Two method values whose names are their string form via the default toString.
     */
    public enum EventDataMethod {
        with_caption,

        without_caption
    }

    /**
     * Constant names give string keys through toString; the trailing comma after service_id is
     * legal in an enum.
     */
    public enum SourceData {
        id,

        original_id,

        original_service_id,

        service_id,
    }
    
    static {
        // Runs when the class initialises, before any static method body, so recycleBin exists by
        // the time create or recycle uses it.
        recycleBin = new ObjectPool<Class>(1, 15);
    }
}
