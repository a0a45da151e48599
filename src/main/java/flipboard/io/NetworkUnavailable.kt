/*
 * The network-state event sent when there is no connection, when mobile data is disabled off
 * Wi-Fi, or when the app is in the background.
 */
package flipboard.io

class NetworkUnavailable : NetworkState()
