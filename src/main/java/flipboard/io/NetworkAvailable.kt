/*
 * The network-state event for a usable network, recording whether it is Wi-Fi.
 */
package flipboard.io

data class NetworkAvailable(val isWifi: Boolean) : NetworkState()
