/*
 * Callback fired when the Go key is pressed in WebViewEx.
 */
package jp.co.norvemex.smartfleetvehicleusage

interface SimpleCallback {
    fun enteredExecuteKey()
}
