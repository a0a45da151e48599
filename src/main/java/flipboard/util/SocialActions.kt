/*
 * Gathers the item actions behind static entry points for Java and Kotlin callers. Actions that
 * need an account first go through promptLoginThen: it shows a dialog, opens the sign-in screen
 * through loginThenCallback, and runs the same action again on success. Network actions go through
 * the flap client on the io scheduler and report back on the main thread with toasts. Screen
 * actions build intents with string extras for the target activities. Usage events are submitted
 * alongside the share, flip, block and cover actions.
 */
package flipboard.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.view.View
import flipboard.activities.CommentsActivity
import flipboard.activities.ComposeActivity
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.ShareActivity
import flipboard.app.R
import flipboard.gui.Toaster
import flipboard.gui.dialog.FLAlertDialog
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FeedItemCache
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.ItemLikeSetter
import flipboard.service.LikeResultHandler
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import rx.Subscriber
import java.io.IOException

/**
 * The social actions on items: like, share, flip into a magazine, open the comments (social card),
 * flag, mute a domain, block a user, and the sign-in they may need first.
 */
object SocialActions {

    /**
     * The request codes sent with the sign-in and detail intents, so their results can be told
     * apart from the activity's other results.
     */
    private const val REQUEST_LOGIN = 7301
    private const val REQUEST_DETAIL = 7302

    /** Told whether the sign-in to a service worked, with the service signed in to. */
    interface LoginResultListener {
        fun onLoginResult(success: Boolean, service: ConfigService)
    }

    @JvmStatic
    fun getFlipboardInstance(): FlipboardManager = FlipboardManager.instance

    // ---- sign in

    /**
     * Opens the sign-in screen of the service; the listener hears whether it succeeded once the
     * screen closes.
     */
    @JvmStatic
    fun loginThenCallback(activity: FlipboardActivity, service: ConfigService, listener: LoginResultListener) {
        val intent = Intent(activity, ServiceLoginActivity::class.java)
                .putExtra("service", service.id)
                .putExtra("viewSectionAfterSuccess", false)
                .putExtra("extra_usage_login_opened_from", activity.screenName)
        // RESULT_OK alone does not count as success; the user must also now hold an account for
        // the service.
        activity.startActivityForResultWithListener(intent, REQUEST_LOGIN) { resultCode, _ ->
            val success = resultCode == Activity.RESULT_OK
                    && FlipboardManager.instance.currentUser.getAccountForService(service.id) != null
            listener.onLoginResult(success, service)
        }
    }

    /** Asks the user to sign in to the service first (message given), then runs the action. */
    private fun promptLoginThen(activity: FlipboardActivity, serviceId: String, message: String, action: () -> Unit) {
        val service = FlipboardManager.instance.getConfigService(serviceId)
        activity.showAlertDialog(FLAlertDialog.AlertBuilder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok_button) { _, _ ->
                    loginThenCallback(activity, service, object : LoginResultListener {
                        override fun onLoginResult(success: Boolean, service: ConfigService) {
                            // On failure or cancel the action is dropped; the user can start it
                            // again.
                            if (success) {
                                action()
                            }
                        }
                    })
                }
                .setNegativeButton(R.string.cancel_button, null))
    }

    // ---- like

    /**
     * Likes the item, or unlikes it when the user already likes it. [itemForLike] is the item the
     * like goes to on the server (the item itself, or its post on the app's own service). The like
     * shows at once and is taken back when the server refuses it.
     */
    @JvmStatic
    fun likeItem(activity: FlipboardActivity, section: Section, item: FeedItem, itemForLike: FeedItem, navFrom: String) {
        val serviceId = itemForLike.socialServiceName()
        // With no social service on the item, sign-in to the app's own "flipboard" service is
        // asked for instead.
        if (serviceId == null || !FlipboardManager.instance.currentUser.hasAccountForService(serviceId)) {
            val serviceName = FlipboardManager.instance.getConfigService(serviceId).displayName()
            promptLoginThen(activity, serviceId ?: "flipboard",
                    activity.getString(R.string.login_alert_like_item_msg_format, serviceName)) {
                // Calling likeItem again after sign-in repeats the account check, so the like
                // proceeds only if the account now exists.
                likeItem(activity, section, item, itemForLike, navFrom)
            }
            return
        }
        // The state before the toggle decides which request is sent and what onError restores.
        val wasLiked = itemForLike.isLiked
        ItemLikeSetter(itemForLike, wasLiked).call(null)
        val network = FlipboardManager.instance.flapClient.client
        // Unlikes when the item was liked and likes otherwise; both requests go to the item's
        // social id.
        val request = if (wasLiked) network.unlikeItem(itemForLike.getSocialId(), null) else network.likeItem(itemForLike.getSocialId(), null)
        request.subscribeOnIo()
                .observeOnMainThread()
                .subscribe(object : Subscriber<FlapObjectResult<*>>() {
                    override fun onNext(result: FlapObjectResult<*>) {
                        // An unsuccessful answer throws, and the subscriber's onError puts the item back.
                        LikeResultHandler(!wasLiked, section, item, itemForLike, navFrom).call(result)
                    }

                    // Nothing to do here; onNext handles the answer.
                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        // The server did not take it: show the item as it was.
                        ItemLikeSetter(itemForLike, !wasLiked).call(null)
                        // The message matches the action the user tried: the unlike error when
                        // undoing a like.
                        Toaster.showFailToast(activity, activity.getString(if (wasLiked) R.string.unlike_error_title else R.string.like_error_title))
                    }
                })
    }

    /** Likes or unlikes the item where the app's likes of it go. */
    @JvmStatic
    fun toggleLike(item: FeedItem, activity: FlipboardActivity, section: Section, navFrom: String) {
        // item stays the item shown and logged, while itemForFlipboardLike is where the like is
        // sent.
        likeItem(activity, section, item, item.itemForFlipboardLike, navFrom)
    }

    // ---- comments and detail

    /** Opens the item's social card: its comments, likes and shares. */
    @JvmStatic
    fun openComments(item: FeedItem, section: Section, activity: Activity, navFrom: String) {
        // The intent carries only ids, so the item is put into FeedItemCache before the screen
        // starts.
        FeedItemCache.cacheItem(item)
        val intent = Intent(activity, CommentsActivity::class.java)
                .putExtra("sid", section.remoteId)
                .putExtra("item_id_string", item.idString)
                .putExtra("flipboard_nav_from", navFrom)
        activity.startActivity(intent)
        // Zero for both animations, so the screen switches with no transition.
        activity.overridePendingTransition(0, 0)
    }

    /** A comment the user may act on (flag, block) though it is not theirs: another app user's. */
    @JvmStatic
    fun isOtherFlipboardComment(comment: Commentary): Boolean {
        val account = FlipboardManager.instance.currentUser.getAccountForService("flipboard")
        // True only for a comment on the app's own service that has a user id and is not the
        // signed-in account's; with no account, every such comment counts as another user's.
        return "flipboard" == comment.service && comment.userid != null
                && (account == null || comment.userid != account.userId)
    }

    /**
     * A detail screen in a section made around the item (added to the user when missing). An
     * album's pictures join that section, and the screen opens on the first and pages through them.
     */
    private fun detailIntent(item: FeedItem, activity: Activity, navFrom: String): Intent {
        FeedItemCache.cacheItem(item)
        val user = FlipboardManager.instance.currentUser
        // Finds the section by the item's id, or creates one from the item and adds it to the
        // user; opening the item again reuses that section.
        val section = user.findSection(item.id) ?: Section(item).also { user.addSection(it) }
        // Sub-items without an id are left out, because they can't be put in the id array or
        // looked up.
        val subItems = item.items.orEmpty().filter { it.id != null }
        // Only sub-items the section doesn't already hold are added, so opening the same album
        // twice adds no duplicates.
        section.items.addAll(subItems.filter { section.findItem(it.id) == null })
        // Opens on the first sub-item if there is one and on the item itself otherwise; an album
        // of three photos opens on the first and pages through all three ids.
        val intent = Intent(activity, DetailActivity::class.java)
                .putExtra("sid", section.tocSection.remoteid)
                .putExtra("extra_current_item", subItems.firstOrNull()?.id ?: item.id)
                .putExtra("flipboard_nav_from", navFrom)
        // Without sub-items the screen gets no id list and shows only the item.
        if (subItems.isNotEmpty()) {
            intent.putExtra("extra_item_ids", subItems.map { it.id }.toTypedArray())
        }
        return intent
    }

    /** Opens an item made of other items (an album) in a detail screen of its own. */
    @JvmStatic
    fun openDetailSection(item: FeedItem, activity: Activity, navFrom: String) {
        activity.startActivity(detailIntent(item, activity, navFrom))
    }

    /** Like [openDetailSection], with the result coming back to the opening screen. */
    @JvmStatic
    fun openDetailForResult(item: FeedItem, activity: Activity, navFrom: String) {
        // REQUEST_DETAIL lets the opening activity recognise this result in onActivityResult.
        activity.startActivityForResult(detailIntent(item, activity, navFrom), REQUEST_DETAIL)
    }

    @JvmStatic
    fun openInBrowser(activity: FlipboardActivity, item: FeedItem) {
        // With no source URL there is nothing to open, and no message is shown.
        val url = item.sourceURL ?: return
        try {
            // ACTION_VIEW lets any app that handles the URL open it; if no app can, the catch
            // shows a toast.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toaster.showFailToast(activity, activity.getString(R.string.share_error_generic))
        }
    }

    // ---- flip

    /** Flips the item into one of the user's magazines (the flip sheet of the share screen). */
    @JvmStatic
    fun flipItem(activity: FlipboardActivity, view: View, section: Section?, item: FeedItem, navFrom: String) {
        // A flip shares the source URL, so an item without one can't be flipped.
        val url = item.sourceURL
        if (url == null) {
            Toaster.showFailToast(activity, activity.getString(R.string.flip_error_generic))
            return
        }
        // The tap is logged before the share screen opens, whether or not the user finishes the
        // flip.
        UsageTracker.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_flip, section, item, item.service)
                .set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
        // setClass aims the ACTION_SEND intent at the app's own ShareActivity, so no chooser
        // appears.
        val intent = Intent(Intent.ACTION_SEND).setClass(view.context, ShareActivity::class.java)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url)
                .putExtra("flipboard.extra.navigating.from", navFrom)
        if (section != null) {
            // The section id is sent only when a section is given; without one, the bare URL is
            // still flipped.
            intent.putExtra("extra_section_id", section.remoteId)
        }
        activity.startActivity(intent)
    }

    /** Flips a link to a section (made into an item) into one of the user's magazines. */
    @JvmStatic
    fun flipInto(activity: FlipboardActivity, view: View, section: Section, item: FeedItem, navFrom: String) {
        // Flips exactly as flipItem does, with the section always given.
        flipItem(activity, view, section, item, navFrom)
    }

    // ---- share

    /** Shares the item through another app (the system share chooser). */
    @JvmStatic
    fun shareItem(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
        // Shares exactly as share does.
        share(activity, item, section, navFrom)
    }

    /** Shares the item's title and link through another app (the system share chooser). */
    @JvmStatic
    fun share(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String) {
        val url = item.sourceURL
        if (url == null) {
            Toaster.showFailToast(activity, activity.getString(R.string.share_error_generic))
            return
        }
        val title = item.title
        // Two templates: with no title only the URL is filled in, otherwise the title and then the
        // URL.
        val text = if (title.isNullOrEmpty()) activity.getString(R.string.share_package_story_no_section, url)
        else activity.getString(R.string.share_package_story_no_section_with_title, title, url)
        // The subject is the title as it is, which may be null.
        val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, text)
        UsageTracker.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_share, section, item, item.service)
                .set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
        // createChooser makes the system ask every time which app to share with, titled with the
        // share button's label.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_button)))
    }

    /**
     * Shares the item with a comment on the user's linked services (the compose screen); the user
     * signs in to the app's own service first when needed.
     */
    @JvmStatic
    fun shareWithLogin(activity: FlipboardActivity, section: Section, item: FeedItem, navFrom: String) {
        // As in likeItem, the action runs again after sign-in, so the account check repeats.
        if (FlipboardManager.instance.currentUser.hasNoFlipboardAccount()) {
            promptLoginThen(activity, "flipboard", activity.getString(R.string.accept_invite_flipboard_account_required_alert_title)) {
                shareWithLogin(activity, section, item, navFrom)
            }
            return
        }
        // The compose screen receives the item's fields one by one as reference extras, not the
        // item itself.
        val intent = Intent(activity, ComposeActivity::class.java)
                .putExtra("extra_nav_from", navFrom)
                .putExtra("extra_section_id", section.remoteId)
                .putExtra("launched_by_flipboard_activity", true)
                .putExtra("flipboard.extra.reference", item.getSocialId())
                .putExtra("flipboard.extra.reference.title", item.title)
                .putExtra("flipboard.extra.reference.author", item.authorDisplayName)
                .putExtra("flipboard.extra.reference.link", item.sourceURL)
                .putExtra("flipboard.extra.reference.service", item.service)
                .putExtra("flipboard.extra.reference.type", item.type)
        UsageTracker.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_share, section, item, item.service)
                .set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
        activity.startActivity(intent)
    }

    /** Opens the user's mail app with the (html) message. */
    @JvmStatic
    fun shareByEmail(context: Context, subject: String, body: String) {
        // ACTION_SENDTO with a bare mailto: URI matches only mail apps and leaves the recipient to
        // the user; Html.fromHtml turns the body's markup into styled text.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body))
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Only an app activity can show the toast; with any other context, a missing mail app
            // goes unreported.
            if (context is FlipboardActivity) {
                Toaster.showFailToast(context, context.getString(R.string.activity_to_resolve_email_intent_not_found))
            }
        }
    }

    // ---- invite contributors

    /**
     * Invites people by email to contribute to a magazine: the invitee reads who owns it, its
     * title and the invite link (the short link that makes them a contributor; the magazine's
     * own link when there is none).
     */
    @JvmStatic
    fun inviteToContribute(activity: FlipboardActivity, ownerName: String?, magazineTitle: String?, inviteUrl: String?, magazineUrl: String?) {
        val subject = activity.getString(R.string.confirm_accept_invite_prompt_title_format, ownerName, magazineTitle)
        // inviteUrl is used when present and the magazine URL otherwise; if both are null, the
        // format gets null.
        val body = activity.getString(R.string.message_invite_to_contribute_body, magazineTitle, inviteUrl ?: magazineUrl)
        shareByEmail(activity, subject, body)
    }

    /** The invite from a magazine's cover, by the owner (named by their account) of the magazine. */
    @JvmStatic
    fun closeAndInvite(activity: FlipboardActivity, accountName: String?, magazineTitle: String?, inviteUrl: String?, magazineUrl: String?) {
        // Sends the same invite as inviteToContribute, with the account name as the owner.
        inviteToContribute(activity, accountName, magazineTitle, inviteUrl, magazineUrl)
    }

    // ---- feedback: flag, mute, block

    /**
     * Asks before reporting the item; [showThanks] thanks the user once the report went through.
     * [onConfirm] and [onCancel] hear which way the user chose.
     */
    @JvmStatic
    fun confirmReport(activity: FlipboardActivity, section: Section, item: FeedItem, type: String, showThanks: Boolean,
                      onConfirm: () -> Unit, onCancel: () -> Unit) {
        FlagHelper.flagItem(activity, section, item, type, showThanks, onConfirm, onCancel)
    }

    /**
     * A nested object, so Java callers can reach the flag dialog as FlagHelper.flagItem.
     */
    object FlagHelper {
        /** Asks before flagging the item with the type ("inappropriate", "nsfw" ...) and flags it. */
        @JvmStatic
        fun flagItem(activity: FlipboardActivity, section: Section, item: FeedItem, type: String, showThanks: Boolean,
                      onConfirm: (() -> Unit)?, onCancel: (() -> Unit)?) {
            activity.showAlertDialog(FLAlertDialog.AlertBuilder(activity)
                    .setTitle(R.string.flag_inappropriate)
                    .setPositiveButton(R.string.ok_button) { _, _ ->
                        FlipboardManager.instance.flapClient.client
                                .flagItem(item.getSocialId(), section.remoteId, item.sourceURL, type)
                                .subscribeOnIo()
                                .observeOnMainThread()
                                .subscribe(object : Subscriber<FlipboardBaseResponse>() {
                                    // With showThanks false, a successful flag shows nothing.
                                    override fun onNext(response: FlipboardBaseResponse) {
                                        if (showThanks) {
                                            Toaster.showCheckToast(activity, activity.getString(R.string.thank_you_feedback))
                                        }
                                    }

                                    override fun onCompleted() {
                                    }

                                    override fun onError(e: Throwable) {
                                        Toaster.showFailToast(activity, activity.getString(R.string.generic_social_error_message_generic))
                                    }
                                })
                        // onConfirm runs as soon as the request starts, not after the server
                        // answers, so the caller can update its UI at once.
                        onConfirm?.invoke()
                    }
                    .setNegativeButton(R.string.cancel_button) { _, _ -> onCancel?.invoke() })
        }
    }

    /** Asks before muting the item's source domain; a muted domain's items are no longer shown. */
    @JvmStatic
    fun confirmMuteDomain(activity: FlipboardActivity, item: FeedItem, onConfirm: () -> Unit, onCancel: () -> Unit) {
        // An item without a source domain has nothing to mute, so no dialog is shown.
        val domain = item.sourceDomain ?: return
        activity.showAlertDialog(FLAlertDialog.AlertBuilder(activity)
                .setTitle(activity.getString(R.string.less_like_this_mute_domain, domain))
                .setPositiveButton(R.string.ok_button) { _, _ ->
                    FlipboardManager.instance.currentUser.muteDomain(domain)
                    // The mute is stored on the user before the caller is told.
                    onConfirm()
                }
                .setNegativeButton(R.string.cancel_button) { _, _ -> onCancel() })
    }

    /**
     * Blocks the user whose profile the section is, or unblocks them when they are blocked
     * already (as the server's list of blocked users says).
     */
    @JvmStatic
    fun toggleBlockUser(section: Section, activity: FlipboardActivity) {
        // Only a section with a user id, a profile, can be blocked; otherwise nothing happens.
        val userId = section.tocSection.userid ?: return
        // The app's own service is used when the section names none.
        val service = section.service ?: "flipboard"
        val network = FlipboardManager.instance.flapClient.client
        // Reads the current block list first, so the toggle follows the server's state, not a
        // local one.
        network.blocks(service)
                .flatMap { blocked ->
                    val isBlocked = blocked.items?.any { it.userID == userId } ?: false
                    val users = listOf(userId)
                    val request = if (isBlocked) network.unblock(users, service) else network.block(users, service)
                    // Pairs the new state with the result, so true means the request was to block;
                    // the toast and event below follow that.
                    request.map { result -> Pair(!isBlocked, result) }
                }
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribe(object : Subscriber<Pair<Boolean, FlapObjectResult<*>>>() {
                    override fun onNext(outcome: Pair<Boolean, FlapObjectResult<*>>) {
                        val (blocked, result) = outcome
                        if (result.success) {
                            // The block event is logged only for a block, never for an unblock.
                            if (blocked) {
                                UsageEvent.create(UsageEvent.EventAction.block, UsageEvent.EventCategory.general)
                                        .set(UsageEvent.CommonEventData.target_id, userId).submit()
                            }
                            Toaster.showCheckToast(activity, activity.getString(
                                    if (blocked) R.string.block_user_with_name else R.string.unblock_user_with_name, section.title))
                        } else {
                            // An unsuccessful result gets the same error toast as a network
                            // failure.
                            onError(IOException(result.errormessage))
                        }
                    }

                    override fun onCompleted() {
                    }

                    override fun onError(e: Throwable) {
                        Toaster.showFailToast(activity, activity.getString(R.string.generic_social_error_message_generic))
                    }
                })
    }
    // ---- read later, magazine items

    /**
     * Saves the item to the user's read-later service (the one linked in the read-later settings)
     * and tells how it went.
     */
    @JvmStatic
    fun saveToReadLater(item: FeedItem, activity: FlipboardActivity) {
        val user = FlipboardManager.instance.currentUser
        // Without a linked read-later service, nothing happens.
        val service = user.getReadLaterService() ?: return
        FlipboardManager.instance.flapClientCore.SaveItemRequest(user).saveItem(service.id, item,
                object : FlapService.ResultCallback<Map<String, Any>> {
                    override fun onSuccess(result: Map<String, Any>) {
                        Toaster.showCheckToast(activity, activity.getString(R.string.saved_to_service_format, service.displayName()))
                    }

                    override fun onError(errorMessage: String) {
                        Toaster.showFailToast(activity, activity.getString(R.string.save_to_service_failed_format, service.displayName()))
                    }
                })
    }

    /** Removes the item from the magazine (the section), then from the section's items. */
    @JvmStatic
    fun removeFromMagazine(activity: FlipboardActivity, item: FeedItem, section: Section) {
        // The local item list changes only after the server confirms the removal.
        ShareHelper.removeItemFromMagazine(section, item, object : FlapService.ResultCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                FlipboardManager.instance.runOnUiThread {
                    // When the section has no item list, nothing is removed but the success toast
                    // still shows.
                    section.items?.remove(item)
                    Toaster.showCheckToast(activity, activity.getString(R.string.item_removed_from_magazine))
                }
            }

            override fun onError(errorMessage: String) {
                Toaster.showFailToast(activity, activity.getString(R.string.remove_from_magazine_failed))
            }
        })
    }

    /** Makes the item the cover of the magazine (the section). */
    @JvmStatic
    fun promoteToCover(activity: FlipboardActivity, item: FeedItem, section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        // Promotion goes through addItemToMagazine; the usage event and the toast follow only on
        // success.
        ShareHelper.addItemToMagazine(section, item, object : FlapService.ResultCallback<Map<String, Any>> {
            override fun onSuccess(result: Map<String, Any>) {
                // The edit event records the change_cover type with the magazine and item ids, the
                // method and where the user came from.
                UsageEvent.create(UsageEvent.EventAction.edit, UsageEvent.EventCategory.magazine)
                        .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.change_cover)
                        .set(UsageEvent.CommonEventData.method, method)
                        .set(UsageEvent.CommonEventData.magazine_id, section.remoteId)
                        .set(UsageEvent.CommonEventData.item_id, item.id)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit()
                Toaster.showCheckToast(activity, activity.getString(R.string.magazine_cover_updated))
            }

            override fun onError(errorMessage: String) {
                Toaster.showFailToast(activity, activity.getString(R.string.promote_to_cover_failed))
            }
        })
    }
}
