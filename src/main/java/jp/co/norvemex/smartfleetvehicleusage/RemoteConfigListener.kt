/*
 * Callback for code that wants to know when a remote config fetch has succeeded.
 */
package jp.co.norvemex.smartfleetvehicleusage

interface RemoteConfigListener {
    fun didFetchRemoteConfig()
}
