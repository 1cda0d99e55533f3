/*
 * Application subclass that, at process start, stores its context and instance in companion fields
 * and then calls setUp on Preferences, DeviceInfo, LocationService and FlareProperties in that
 * order.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.core.app.ActivityCompat

class App : Application()
{
    override fun onCreate()
    {
        super.onCreate()
        Log.i(TAG, "create App")

        // ApplicationContextをセット
        context = applicationContext
        application = this

        // Preferences初期化
        Preferences.setUp(context!!)
        // DeviceInfo初期化
        DeviceInfo.setUp(context!!)
        // LocationService初期化
        LocationService.setUp(context!!)
        // FlareProperties初期化
        FlareProperties.setUp(context!!)
    }

    companion object
    {
        private const val TAG = "App"
        // Null until onCreate runs; checkPermissions and the setUp calls use it with !!, so they
        // throw if reached earlier.
        var context: Context? = null
        var application: App? = null

        // パーミッションチェック
        fun checkPermissions(permission: String): Boolean = ActivityCompat.checkSelfPermission(context!!, permission) == android.content.pm.PackageManager.PERMISSION_GRANTED
    }
}
