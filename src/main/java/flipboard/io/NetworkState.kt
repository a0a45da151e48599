/*
 * Base for NetworkAvailable and NetworkUnavailable, the states NetworkManager emits on
 * networkState.
 */
package flipboard.io

sealed class NetworkState
