/*
 * Sends the commentary request again for the retry callback's item ids, and that same callback
 * handles the answer.
 */
package flipboard.service

internal class CommentaryRefetchTask(private val retryCallback: CommentaryRetryCallback) : Runnable {
    override fun run() {
        retryCallback.flipboardManager.flapClientCore.getCommentary(
                retryCallback.flipboardManager.currentUser, retryCallback.itemIds, retryCallback)
    }
}
