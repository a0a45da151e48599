package flipboard.service

import flipboard.model.BoardsResponse
import flipboard.base.JsonHelper
import flipboard.util.CrashReporter
import rx.functions.Action1

/**
 * A [Action1] to handle BoardsResponse
 */
object BoardsResultHandler : Action1<Any?> {
    /**
     * Creates or updates a board section for each result and stores its root topic.
     */
    override fun call(response: Any?) {
        response as BoardsResponse
        for (item in response.results) {
            // Don't create the board if remoteid or boardId is empty.
            if (item.remoteid.isEmpty() || item.boardId.isNullOrEmpty()) {
                CrashReporter.reportNonFatal(
                    IllegalStateException("board remoteid or boardId should not be null or empty"),
                    JsonHelper.toJson(item)
                )
                continue
            }
            var section = FlipboardManager.instance.currentUser.findSection(item.remoteid)
            if (section === null) {
                // A board the user does not have yet is created as a board feed section and kept
                // among the user's sections, so that opening it finds its board id.
                section = Section(item.remoteid, Section.boardFeedType, item.title, item.service, null, false)
                FlipboardManager.instance.currentUser.addSection(section, false)
            }
            section.tocSection.boardId = item.boardId
            section.meta.setRootTopic(item.rootTopic?.remoteid)
            section.save()
        }
    }
}
