/*
 * Builds the action and feedback menus for a single feed item and sends each choice on to sharing,
 * saving, preference or report calls, along with usage logging. showOverflowMenu is the entry
 * point. Its show-less and flag entries open showLessDialog and showReportDialog, which lead on to
 * showTuneLessDialog, showOffTopicDialog and showInfringementDialog. The selection dialogs collect
 * the rows the user toggles in a local set and act on that set only when the confirm button is
 * pressed, sending one background request per selection. Results are recorded through logShowLess
 * and logReport, and item-level outcomes are posted as FeedbackEvent on the current user's
 * messageBus.
 */
package flipboard.gui.section

import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.PopupMenuHelper
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User.FeedbackEvent
import flipboard.service.User.FeedbackReason
import flipboard.toolbox.Formatter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.ErrorLoggingSubscriber
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.usage.UsageTracker
import flipboard.util.ActionItemViewHolder
import flipboard.util.BottomActionSheet
import flipboard.util.FlipboardUtils
import flipboard.util.ImageSaver
import flipboard.util.ImageSavePolicy
import flipboard.util.SocialActions
import rx.schedulers.Schedulers

object FeedItemActions {
    /** Show the FeedItem's overflow menu, covering all actions applicable to this FeedItem */
    @JvmStatic
    fun showOverflowMenu(activity: FlipboardActivity, attachTo: View, item: FeedItem, parentSection: Section) {
        // The overflow tap is logged before the menu is built, so it is counted even if the user
        // then dismisses the menu without picking anything.
        UsageTracker.itemEvent(
                EventCategory.item, EventAction.tap_item_overflow, parentSection, item, null
        ).submit()

        // Entries appear in the order they are added below, and the menu is only displayed at the
        // final show call, after every conditional entry has been decided.
        val actionSheet = PopupMenuHelper(activity, attachTo)

        // Share
        if (item.canShareUrl()) {
            actionSheet.addActionItem(R.string.share_button) {
                // If FacebookMessengerProxy reports an active thread, sharing goes through it
                // instead of the generic share flow. The "layout_overflow" label passed on marks
                // this menu as the source in usage data.
                if (FacebookMessengerProxy.messengerThreadActive) {
                    FacebookMessengerProxy.shareToMessenger(parentSection, item)
                } else {
                    SocialActions.shareItem(activity, item, parentSection, "layout_overflow")
                }
            }
        }

        // Open in browser
        actionSheet.addActionItem(R.string.view_on_web_popover) {
            // The browser is opened first and tap_view_on_web is logged afterwards, tagged with
            // the item's service and nav_from "layout_overflow".
            SocialActions.openInBrowser(activity, item)
            UsageTracker.itemEvent(
                    EventCategory.item, EventAction.tap_view_on_web, parentSection, item, item.service
            ).set(CommonEventData.nav_from, "layout_overflow").submit()
        }

        // Save image
        if (ImageSavePolicy.isSaveable(item)) {
            // This entry exists only when ImageSavePolicy accepts the item, so items without a
            // saveable image never offer it.
            actionSheet.addActionItem(R.string.save_image_to_device) {
                ImageSaver.saveImage(activity, item, parentSection)
            }
        }

        // Save for later
        if (!SocialActions.getFlipboardInstance().currentUser.hasNoFlipboardAccount()) {
            // Find the user's active configservice so we can say "save to <service>"
            val configService = FlipboardManager.instance.currentUser.getReadLaterService()
            // The entry is added only when the user has an account, a read-later service is
            // configured, and that service has a non-null display name. For a display name "X",
            // the label is save_to_service_format filled with "X".
            configService?.let {
                if (configService.displayName() != null) {
                    val readLaterLabel = Formatter.format(
                            activity.getString(R.string.save_to_service_format),
                            configService.displayName())
                    actionSheet.addActionItem(readLaterLabel) {
                        SocialActions.saveToReadLater(item, activity)
                        UsageTracker.itemEvent(
                                EventCategory.item, EventAction.read_later, parentSection, item, item.service
                        ).submit()
                    }
                }
            }
        }

        // Show less
        actionSheet.addActionItem(R.string.show_less_like_this) {
            // The dialog logs its own tap_show_less with nav_from, so the event logged here comes
            // on top of that one.
            showLessDialog(activity, item, parentSection, "layout_overflow")
            UsageTracker.itemEvent(
                    EventCategory.item, EventAction.tap_show_less, parentSection, item, null
            ).submit()
        }
        // Mute domain
        val domain = item.sourceDomain
        // A null domain and an empty domain both skip the mute entry.
        if (!domain.isNullOrEmpty()) {
            actionSheet.addActionItem(R.string.show_less_mute_domain) {
                // The first callback logs a successful "mute_domain" show-less and posts
                // MUTED_ITEM so listeners can react to the muted item. The second callback only
                // logs the attempt as unsuccessful.
                SocialActions.confirmMuteDomain(activity, item,
                        {
                            logShowLess(item, parentSection, true, "mute_domain", null, "layout_overflow")
                            FlipboardManager.instance.currentUser.messageBus.post(FeedbackEvent(FeedbackReason.MUTED_ITEM, item))
                        },
                        { logShowLess(item, parentSection, false, "mute_domain", null, "layout_overflow") })
            }
        }

        // Flag inappropriate content
        actionSheet.addActionItem(R.string.flag_inappropriate) {
            // Opening the report dialog from here adds no tap event of its own, because
            // showReportDialog logs tap_report itself.
            showReportDialog(activity, item, parentSection, "layout_overflow")
        }

        val currentUser = FlipboardManager.instance.currentUser
        val ownsMagazine = parentSection.isOwnedBy(currentUser)
        // Authorship is checked separately from magazine ownership, so a contributor can remove
        // their own item from a magazine someone else owns.
        val ownsItem = item.isAuthor(FlipboardManager.instance.currentUser)
        val target = FlipboardUtils.getMagazineTarget(parentSection, item)

        // Remove needs ownership or authorship and also a non-null magazine target. For example,
        // an author with no resolvable target gets neither Remove nor Promote.
        if ((ownsMagazine || ownsItem) && target != null) {
            // Remove
            actionSheet.addActionItem(R.string.action_sheet_remove) {
                SocialActions.removeFromMagazine(activity, item, parentSection)
            }

            // Promote to cover
            if (ownsMagazine) {
                // Promote to cover requires owning the magazine. Being the item's author alone is
                // not enough.
                actionSheet.addActionItem(R.string.action_sheet_promote_to_cover) {
                    SocialActions.promoteToCover(activity, item, parentSection, MethodEventData.overflow_menu, "layout_overflow")
                }
            }
        }

        actionSheet.popupMenu.show()
    }

    /**
     * Show the "show less" dialog. Choices are: "Not Interesting," optionally "That's not on topic" if
     * the article has any topics associated with it, optionally "Mute domain" if the article has a
     * domain, and "report."
     */
    @JvmStatic
    fun showLessDialog(activity: FlipboardActivity, item: FeedItem, parentSection: Section,
                       navFrom: String) {
        // Every opening of this dialog is logged with the caller's navFrom, whichever entry point
        // it comes from.
        UsageTracker.itemEvent(EventCategory.item, EventAction.tap_show_less, parentSection, item,
                null).set(CommonEventData.nav_from, navFrom).submit()
        val actionSheet = BottomActionSheet.create(activity)
        actionSheet.addActionFromResources(R.string.less_like_this_not_interesting) {
            // The URL-level negative preference is sent on the io scheduler as fire-and-forget,
            // and errors are only logged. It goes out before the branch below, so it is recorded
            // even if the follow-up tune-less dialog is cancelled.
            FlipboardManager.instance.flapClient.client.negativePreferences(
                    "url", item.sourceURL, parentSection.tocSection.remoteid,
                    System.currentTimeMillis(), false)
                    .subscribeOn(Schedulers.io())
                    .subscribe(ErrorLoggingSubscriber())
            // When the item has related topics, the DISINTEREST event is left to the tune-less
            // dialog's confirm button. Without topics it is posted right away.
            if (item.getRelatedTopics().isNotEmpty()) {
                showTuneLessDialog(activity, item, parentSection, navFrom)
            } else {
                FlipboardManager.instance.currentUser.messageBus.post(FeedbackEvent(FeedbackReason.DISINTEREST, item))
            }
        }
        // The section's root topic is put first so it wins the de-duplication below. Example:
        // related topics A(id "a") and B(id "b"), with root topic "b" in a section titled "Tech",
        // give [b/Tech, a/A, b/B], which becomes [b/Tech, a/A].
        val topics = item.getRelatedTopics().map { TopicEntry(it.remoteid, it.title) }.toMutableList()
        parentSection.meta.rootTopic?.let {
            // A section without a title falls back to "…" as the label.
            topics.add(0, TopicEntry(it, parentSection.title ?: "…"))
        }
        // The off-topic entry is shown only when at least one topic is left after de-duplicating
        // by remoteId.
        val reportableTopics = topics.distinctBy { it.remoteId }.toList()
        if (reportableTopics.isNotEmpty()) {
            actionSheet.addActionFromResources(R.string.less_like_this_off_topic) {
                showOffTopicDialog(activity, item, parentSection, navFrom, reportableTopics)
            }
        }
        val domain = item.sourceDomain
        if (!domain.isNullOrEmpty()) {
            // The label fills the mute format string with the item's domain. The callbacks match
            // the overflow menu's, except that they carry this dialog's navFrom.
            val muteDomain = Formatter.format(activity.getString(R.string.less_like_this_mute_domain, item.sourceDomain))
            actionSheet.addActionWithDefaults(muteDomain, null) {
                SocialActions.confirmMuteDomain(activity, item,
                        {
                            logShowLess(item, parentSection, true, "mute_domain", null, navFrom)
                            FlipboardManager.instance.currentUser.messageBus.post(FeedbackEvent(FeedbackReason.MUTED_ITEM, item))
                        },
                        { logShowLess(item, parentSection, false, "mute_domain", null, navFrom) })
            }
        }
        actionSheet.addActionFromResources(R.string.flag_inappropriate) {
            showReportDialog(activity, item, parentSection, navFrom)
        }
        // Cancelling the sheet without a choice records an unsuccessful "show_less".
        actionSheet.setOnCancelListener {
            logShowLess(item, parentSection, false, "show_less", null, navFrom)
        }
        actionSheet.show()
    }

    /**
     * Show a popup listing all topics for this article with toggle buttons that can be used to
     * "Tune less". Tapping one of the buttons changes the button text to "Undo. If the user taps "Done",
     * negative preferences are recorded for all of the topics marked "Tune less."
     * @param activity the FlipboardActivity to show the dialog
     * @param item FeedItem we're reporting on
     * @param parentSection Section containing the FeedItem
     * @param navFrom where this action originated from
     */
    @JvmStatic
    fun showTuneLessDialog(activity: FlipboardActivity, item: FeedItem, parentSection: Section, navFrom: String) {
        // This collects the topics currently marked "Tune less". Nothing is sent until the confirm
        // button is pressed.
        val toMute = mutableSetOf<FeedSectionLink>()
        val actionSheet = BottomActionSheet.create(activity)
        actionSheet.addInfoHeader(R.string.tune_less_description_with_topics)
        for (topic in item.getRelatedTopics()) {
            val actionItemRow = actionSheet.inflateActionView(R.layout.item_action_topic_disinterest_submenu_list_item)
            val topicNameTextView = actionItemRow.findViewById<View>(R.id.topic_name) as FLTextView
            topicNameTextView.text = topic.title
            val actionButtonTextView = actionItemRow.findViewById<View>(R.id.topic_select) as FLTextView
            actionButtonTextView.setText(R.string.tune_show_less)
            // Each tap flips the row's selected state, its colour and its button label between
            // "Tune less" and "Undo", and adds the topic to or removes it from toMute. Tapping
            // twice therefore leaves the topic unselected.
            actionButtonTextView.setOnClickListener {
                //select this row!
                actionItemRow.isSelected = !actionItemRow.isSelected
                val selected = actionItemRow.isSelected
                topicNameTextView.setTextColor(ContextCompat.getColor(activity,
                        if (selected) R.color.brand_red else R.color.text_black))
                actionButtonTextView.text = activity.resources.getString(
                        if (selected) R.string.undo_button else R.string.tune_show_less)
                if (selected) {
                    toMute.add(topic)
                } else {
                    toMute.remove(topic)
                }
            }
            actionSheet.addView(actionItemRow)
        }
        actionSheet.setConfirmClickListener {
            // The topics are joined using the toString of each FeedSectionLink. An empty selection
            // gives "", which logShowLess does not attach as target_id.
            val csv = toMute.joinToString(",")
            // Confirming with nothing selected is still logged, but with success 0 and reason
            // "not_interesting".
            logShowLess(item, parentSection, !toMute.isEmpty(), "not_interesting", csv, navFrom)
            // One topic-level negative preference request is sent per selected topic, each running
            // independently on io.
            for (topic in toMute) {
                subscribeOnIo(
                        FlipboardManager.instance.flapClient.client.negativePreferences(
                                "topic", topic.remoteid, parentSection.tocSection.remoteid, System.currentTimeMillis(), false)
                ).subscribe(ErrorLoggingSubscriber())
            }
            // DISINTEREST is posted on confirm even when no topic was selected, because "not
            // interesting" was already chosen. Cancelling this dialog posts nothing.
            FlipboardManager.instance.currentUser.messageBus.post(FeedbackEvent(FeedbackReason.DISINTEREST, item))
            actionSheet.dialog.dismiss()
        }
        actionSheet.show()
    }

    /**
     * Show a dialog for reporting a story that is off topic. The caller is responsible for determining
     * the full list of topics that are eligible for this action.
     * @param activity the FlipboardActivity to show the dialog
     * @param item FeedItem we're reporting on
     * @param parentSection Section containing the FeedItem
     * @param navFrom where this action originated from
     * @param reportableTopics List<TopicEntry> of topics that can be reported.
     */
    @JvmStatic
    fun showOffTopicDialog(activity: FlipboardActivity, item: FeedItem, parentSection: Section, navFrom: String, reportableTopics: List<TopicEntry>) {
        // TopicEntry compares by identity. Add and remove still match because every tap on a row
        // passes the same instance.
        val toReport = mutableSetOf<TopicEntry>()
        val actionSheet = BottomActionSheet.create(activity)
        actionSheet.addInfoHeader(R.string.how_is_this_off_topic)
        for (topic in reportableTopics) {
            val actionLabel = Formatter.format(activity.resources.getString(R.string.this_story_wrong_topic_format, topic.title))
            actionSheet.addActionWithDefaults(actionLabel, null) {
                // The action callback gets the row's view holder, which is cast so its selection
                // state, title colour and check icon can be toggled.
                val vh = it as ActionItemViewHolder
                vh.itemView.isSelected = !vh.itemView.isSelected
                val isSelected = vh.itemView.isSelected
                vh.titleView.setTextColor(ContextCompat.getColor(activity,
                        if (isSelected) R.color.brand_red else R.color.black))
                vh.selectedIconView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
                if (isSelected) {
                    toReport.add(topic)
                } else {
                    toReport.remove(topic)
                }
            }
        }
        actionSheet.setConfirmClickListener {
            // Unlike the tune-less dialog, the logged target list here is made of topic titles,
            // not links.
            val csv = toReport.map { it.title }.joinToString(",")
            logShowLess(item, parentSection, !toReport.isEmpty(), "off_topic", csv, navFrom)
            // Each selected topic is flagged separately as "offtopic" against the item's activity
            // id and source URL.
            for (topic in toReport) {
                subscribeOnIo(
                        FlipboardManager.instance.flapClient.client.flagItem(
                                item.itemActivityId, topic.remoteId, item.sourceURL, "offtopic")
                ).subscribe(ErrorLoggingSubscriber())
            }
            // OFF_TOPIC is posted only when at least one topic was reported, although the confirm
            // is logged either way.
            if (toReport.isNotEmpty()) {
                FlipboardManager.instance.currentUser.messageBus.post(FeedbackEvent(FeedbackReason.OFF_TOPIC, item))
            }
            actionSheet.dialog.dismiss()
        }
        actionSheet.show()
    }

    /**
     * The "flag inappropriate content" dialog.
     */
    @JvmStatic
    fun showReportDialog(activity: FlipboardActivity, item: FeedItem, parentSection: Section, navFrom: String) {
        // Every opening of the report dialog logs tap_report, whether or not a reason is chosen
        // afterwards.
        UsageTracker.itemEvent(EventCategory.item, EventAction.tap_report, parentSection, item, null)
                .set(CommonEventData.nav_from, navFrom).submit()
        val actionSheet = BottomActionSheet.create(activity)
        actionSheet.addActionFromResources(R.string.report_content_type_offensive) {
            confirmReport(activity, item, parentSection, navFrom, "offensive", "offensive")
        }
        actionSheet.addActionFromResources(R.string.report_content_type_explicit) {
            confirmReport(activity, item, parentSection, navFrom, "nsfw", "nsfw")
        }
        actionSheet.addActionFromResources(R.string.report_content_type_objectionable) {
            confirmReport(activity, item, parentSection, navFrom, "objectionable", "objectionable")
        }
        actionSheet.addActionFromResources(R.string.report_content_type_infringement) {
            showInfringementDialog(activity, item, parentSection, navFrom)
        }
        actionSheet.addActionFromResources(R.string.report_content_type_intrusive_ads) {
            // The type sent to the server and the usage type can differ: the server gets
            // "intrusiveads" while usage data records "intrusive_ad".
            confirmReport(activity, item, parentSection, navFrom, "intrusiveads", "intrusive_ad")
        }
        // Cancelling without a reason logs an unsuccessful report with a null reason.
        actionSheet.setOnCancelListener {
            logReport(item, parentSection, false, null, navFrom)
        }
        actionSheet.show()
    }

    /**
     * This overload passes true to SocialActions.confirmReport and only logs the outcome. The
     * overload taking a url passes false and shows a snackbar on success.
     */
    @JvmStatic
    fun confirmReport(activity: FlipboardActivity, item: FeedItem, parentSection: Section, navFrom: String, type: String, usageType: String) {
        SocialActions.confirmReport(activity, parentSection, item, type, true,
                { logReport(item, parentSection, true, usageType, navFrom) },
                { logReport(item, parentSection, false, usageType, navFrom) })
    }

    // Logs when an item is shown less
    @JvmStatic
    fun logShowLess(item: FeedItem, parentSection: Section, success: Boolean,
                    reason: String?, reportableTopics: String?, navFrom: String?) {
        // success is recorded as 1 or 0, and reason goes into the method field.
        val showLessEvent = UsageTracker.itemEvent(EventCategory.item,
                EventAction.show_less, parentSection, item, null)
                .set(CommonEventData.success, if (success) 1 else 0)
                .set(CommonEventData.method, reason)
                .set(CommonEventData.nav_from, navFrom)
        // Both a null and an empty topic list leave target_id unset, so a confirm with no
        // selection logs no target.
        reportableTopics?.takeUnless { it.isEmpty() }?.let {
            showLessEvent.set(CommonEventData.target_id, reportableTopics)
        }
        showLessEvent.submit()
    }

    // Logs when an item is reported
    @JvmStatic
    fun logReport(item: FeedItem, parentSection: Section, success: Boolean, reason: String?, navFrom: String?) {
        // For reports, the reason is stored in target_id, and success is again 1 or 0.
        UsageTracker.itemEvent(
                EventCategory.item, EventAction.report, parentSection, item, null
        ).set(CommonEventData.success, if (success) 1 else 0)
                .set(CommonEventData.nav_from, navFrom)
                .set(CommonEventData.target_id, reason)
                .submit()
    }

    @JvmStatic
    fun showInfringementDialog(activity: FlipboardActivity, item: FeedItem,
                               parentSection: Section, navFrom: String) {
        // Both infringement choices go through the url overload, so a confirmed report leads on to
        // the matching policy page.
        val actionSheet = BottomActionSheet.create(activity)
        actionSheet.addActionFromResources(R.string.report_content_type_infringement_copyright) {
            confirmReport(activity, item, parentSection, navFrom,
                    "infringe/copyright", "infringe_copyright", "https://about.example/copyright/")

        }
        actionSheet.addActionFromResources(R.string.report_content_type_infringement_ip) {
            confirmReport(activity, item, parentSection, navFrom,
                    "infringe/trademark", "infringe_ip", "https://about.example/trademark/")

        }
        // Cancelling here also logs an unsuccessful report with a null reason, the same as the
        // parent report dialog.
        actionSheet.setOnCancelListener {
            logReport(item, parentSection, false, null, navFrom)
        }
        actionSheet.show()
    }

    @JvmStatic
    fun confirmReport(activity: FlipboardActivity, item: FeedItem, parentSection: Section, navFrom: String,
                      type: String, usageType: String, url: String) {
        // On confirmation, the success is logged and a thank-you snackbar is shown. The policy
        // page opens only after the snackbar is dismissed.
        SocialActions.confirmReport(activity, parentSection, item, type, false, {
            FlipboardUtils.showStyledSnackbar(
                    activity.contentContainer,
                    activity,
                    R.string.thank_you_feedback,
                    object : Snackbar.Callback() {
                        // This runs for any dismissal event, so the page opens whether the
                        // snackbar times out or is swiped away.
                        override fun onDismissed(snackbar: Snackbar, event: Int) {
                            FlipboardUtils.openDetailForResult(activity, url)
                        }
                    })
            logReport(item, parentSection, true, usageType, navFrom)
        },
                { logReport(item, parentSection, false, usageType, navFrom) })
    }

    /**
     * TopicEntry is a plain class, not a data class, so two entries with the same remoteId are
     * still different set members. That is why showLessDialog de-duplicates the list explicitly by
     * remoteId.
     */
    class TopicEntry constructor(val remoteId: String, val title: String)
}
