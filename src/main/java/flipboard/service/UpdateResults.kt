/*
 * Mutable update result holding a revision number and a new-user-id flag, defaulting to 0 and
 * false.
 */
package flipboard.service

data class UpdateResults(
        var discoveredNewRevision: Int = 0,
        var foundNewUserId: Boolean = false
)
