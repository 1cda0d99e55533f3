/*
 * Reads device, build and SIM details through a TelephonyManager that setUp must supply before any
 * telephony getter is called, and holds settings as properties whose setters write through to
 * Preferences. Those properties take their starting values from Preferences when the object is
 * first initialised, so Preferences must already be set up by then. deviceId also passes each new
 * value to Crashlytics as the user identifier.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.Date
import java.util.TimeZone

// デバイス情報提供 Object
object DeviceInfo
{
    private lateinit var telephonyManager: TelephonyManager
    fun setUp(context: Context)
    {
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    /** MCC : Mobile Country Code (3桁の数字) */
    fun getMcc(): String
    {
        // simOperator holds the MCC followed by the MNC, so the first three characters are the
        // MCC; e.g. "12345" gives "123" here and "45" from getMnc.
        return if (telephonyManager.simOperator.isNotBlank())
        {
            telephonyManager.simOperator.substring(0, 3)
        }
        else
        {
            ""
        }
    }

    /** MNC : Mobile Network Code (2桁の数字) */
    fun getMnc(): String
    {
        return if (telephonyManager.simOperator.isNotBlank())
        {
            telephonyManager.simOperator.substring(3)
        }
        else
        {
            ""
        }
    }

    /** 製品名 */
    fun getProductName(): String = Build.PRODUCT

    /** 端末モデル・機種名 */
    fun getDeviceModel(): String = Build.MODEL

    /** OSバージョン : "4.4.4" or "2.1.1" など */
    fun getOsVersion(): String = Build.VERSION.RELEASE

    /** アプリビルド番号 */
    val appBundleVersion: Int
        get() = BuildConfig.VERSION_CODE

    /** アプリバージョン */
    val appVersion: String
        get() = BuildConfig.VERSION_NAME

    /** キャリア */
    fun getCarrier(): String = telephonyManager.simOperatorName

    /** タイムゾーン */
    fun getTimeZone(): String = TimeZone.getDefault().id

    /** モバイルデータ接続 モバイルネットワークが有効かどうか 26未満では取得できない */
    fun isCellularEnabled(): Boolean? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
        telephonyManager.isDataEnabled
    }
    else
    {
        null
    }

    /** ネットワークタイプ */
    var networkType: Int = -1
        set(value)
        {
            // Any negative value is stored as -1, so -1 means not set; e.g. -5 becomes -1, while 0
            // stays 0.
            field = if(value < 0) -1 else value
        }

    /** 端末ID */
    var deviceId: String = Preferences.deviceId
        set(value)
        {
            // Each setter in this object persists to Preferences before updating the backing
            // field; this one also tags Crashlytics reports with the value.
            Preferences.deviceId = value

            // ユーザ識別用として設定
            FirebaseCrashlytics.getInstance().setUserId(value)

            field = value
        }

    /** 通知デバイストークン */
    var notificationId: String = Preferences.notificationId
        set(value)
        {
            Preferences.notificationId = value
            field = value
        }

    /** 最終起動日時 */
    val dtLastLaunched: String = Date().time.toString()

    /** 記録中 切り替えフラグ */
    var isRequestingLocationUpdates: Boolean = Preferences.getRequestingLocationUpdates()
        set(value)
        {
            Preferences.setRequestingLocationUpdates(value)
            field = value
        }

    /** 記録間隔変更値 */
    var locationUpdateInterval: Long = Preferences.getLocationUpdateInterval()
        set(value)
        {
            Preferences.setLocationUpdateInterval(value)
            field = value
        }

}
