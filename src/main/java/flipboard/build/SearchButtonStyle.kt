/*
 * Lists the icon choices for the search button; AppVariant picks SEARCH.
 */
package flipboard.build

/**
 * The icon the home header's search button shows.
 */
enum class SearchButtonStyle {
    SEARCH,
    EXPLORE,
    PLAYLIST_ADD,
    PUBLIC
}
