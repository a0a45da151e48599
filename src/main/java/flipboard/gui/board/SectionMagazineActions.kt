package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.Toaster
import flipboard.model.TocSection
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.ServiceStateException
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ErrorLoggingSubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import rx.Observable

/**
 * What the user does to a section or magazine from its menus (add to or remove from home, edit,
 * delete, create), and the usage events those actions report. Each event carries success 1 when
 * the change went through and 0 when it failed.
 */
object SectionMagazineActions {

    /**
     * Runs a change of the user's home sections (adding or removing [section]) and reports it as
     * an edit of kind [type]. A failure is shown to the user: a full home screen when the server
     * refuses a section for that reason, otherwise a request to try again later.
     */
    @JvmStatic
    fun runSectionRequest(request: Observable<List<Section>>, activity: FlipboardActivity, section: Section,
                          type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        request.subscribeOnIo()
                .observeOnMainThread()
                .subscribe(object : ErrorLoggingSubscriber<List<Section>>() {
                    override fun onNext(sections: List<Section>) {
                        trackSectionEdit(section, type, navMethod, navFrom, 1)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        trackSectionEdit(section, type, navMethod, navFrom, 0)
                        val message = if (e is ServiceStateException) R.string.home_maximum_number_error_message else R.string.please_try_again_later
                        Toaster.showFailToast(activity, activity.getString(message))
                    }
                })
    }

    @JvmStatic
    fun showDeleteError(activity: FlipboardActivity) {
        Toaster.showFailToast(activity, activity.getString(R.string.delete_section_error_message))
    }

    /**
     * An edit of [section] of kind [type] (added to or removed from home, sources, title,
     * deleted...), made from [navMethod]; [success] is 1 or 0.
     */
    @JvmStatic
    fun trackSectionEdit(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String, success: Int) {
        UsageTracker.sectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.edit, section)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.method, navMethod)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, success)
                .submit()
    }

    /**
     * A section of kind [type] (for example "bag_feed", a board) was created as [tocSection].
     */
    @JvmStatic
    fun trackSectionEvent(type: String, success: Int, navFrom: String, tocSection: TocSection) {
        createEvent(UsageEvent.EventCategory.section, type, success, navFrom)
                .set(UsageEvent.CommonEventData.section_id, tocSection.remoteid)
                .submit()
    }

    /**
     * Creating a section of kind [type] failed.
     */
    @JvmStatic
    fun trackSectionError(type: String, navFrom: String) {
        createEvent(UsageEvent.EventCategory.section, type, 0, navFrom).submit()
    }

    /**
     * Creating a magazine of the given [visibility] failed.
     */
    @JvmStatic
    fun trackVisibilityEvent(visibility: MagazineVisibility, navFrom: String) {
        createEvent(UsageEvent.EventCategory.magazine, visibilityType(visibility), 0, navFrom).submit()
    }

    /**
     * A magazine of the given [visibility] was created: [magazineId] and [magazineName] are its id
     * and title.
     */
    @JvmStatic
    fun trackVisibilityResult(visibility: MagazineVisibility, success: Int, navFrom: String, magazineId: String?, magazineName: String?) {
        createEvent(UsageEvent.EventCategory.magazine, visibilityType(visibility), success, navFrom)
                .set(UsageEvent.CommonEventData.magazine_id, magazineId)
                .set(UsageEvent.CommonEventData.magazine_name, magazineName)
                .submit()
    }

    private fun createEvent(category: UsageEvent.EventCategory, type: Any, success: Int, navFrom: String): UsageEvent {
        return UsageEvent.create(UsageEvent.EventAction.create, category)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.success, success)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
    }

    private fun visibilityType(visibility: MagazineVisibility): UsageEvent.EventDataType {
        return if (visibility == MagazineVisibility.privateMagazine) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag
    }
}
