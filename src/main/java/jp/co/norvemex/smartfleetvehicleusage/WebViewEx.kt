/*
 * WebView subclass that wraps the soft keyboard input connection so that the editor's Go action is
 * handled in code. onCreateInputConnection wraps the WebView's connection in MyConnection, which
 * invokes the SimpleCallback set through setEnterCallback.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.webkit.WebView

class WebViewEx : WebView {
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context) : super(context)

    /**
     * Stays null until setEnterCallback is called; Go presses before that do nothing beyond being
     * consumed.
     */
    private var enterCallback : SimpleCallback? = null

    // プログラムから指定可能なenter時コールバック
    fun setEnterCallback(function: SimpleCallback) {
        enterCallback = function
    }

    override fun onCreateInputConnection(ei: EditorInfo): InputConnection? {
        // When the WebView provides no connection, none is wrapped and the keyboard gets null.
        val connection = super.onCreateInputConnection(ei) ?: return null
        return MyConnection(connection)
    }

    // 内部クラス
    inner class MyConnection(wrapped: InputConnection) : InputConnectionWrapper(wrapped, false) {
        /**
         * Every action returns true without reaching the wrapped connection, so actions other than
         * Go are swallowed too.
         */
        override fun performEditorAction(action: Int): Boolean {
            when (action) {
                EditorInfo.IME_ACTION_GO -> {
                    // IME_ACTION_GOの場合の動作を以下に記す
                    enterCallback?.enteredExecuteKey()
                    return true
                }
            }
            return true
        }
    }
}
