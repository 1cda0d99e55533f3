/*
 * Converts raw values into the formats this code emits: UTC timestamps, a network type code from
 * the active connection and its label, battery status codes, and update intervals in milliseconds
 * from a frequency level. setUp must run before getNetworkTypeCode, which reads the lateinit
 * ConnectivityManager. The other functions are pure conversions that need no setup.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.telephony.TelephonyManager
import android.util.Log
import jp.co.norvemex.smartfleetvehicleusage.Constants.DEFAULT_INTERVAL_UPDATE_LOCATION
import jp.co.norvemex.smartfleetvehicleusage.Constants.EVENT_NETWORK_2G
import jp.co.norvemex.smartfleetvehicleusage.Constants.EVENT_NETWORK_3G
import jp.co.norvemex.smartfleetvehicleusage.Constants.EVENT_NETWORK_4G
import jp.co.norvemex.smartfleetvehicleusage.Constants.EVENT_NETWORK_LAN
import jp.co.norvemex.smartfleetvehicleusage.Constants.EVENT_NETWORK_UNKNOWN
import jp.co.norvemex.smartfleetvehicleusage.Constants.EVENT_NETWORK_WIFI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Flare向け共通情報提供Class
 */
object FlareProperties
{
    private const val TAG = "FlareProperties"

    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var telephonyManager: TelephonyManager
    fun setUp(context: Context)
    {
        Log.i(TAG, "start setup")
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    fun getDate(ms: Long = -1): String
    {
        // Zero or negative ms, including the default -1, means the current time; e.g. getDate(0)
        // returns now, not the epoch.
        val date = if(ms > 0)Date(ms) else Date()
        val df = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        // Always formatted in UTC with millisecond precision, whatever the device zone; a new
        // formatter is built on each call.
        df.timeZone = TimeZone.getTimeZone("UTC")
        return df.format(date)
    }

    fun getNetworkTypeCode(): Int
    {
        // ネットワーク種別を取得
        val caps: NetworkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?: return EVENT_NETWORK_UNKNOWN
        // When no capabilities are returned the result is UNKNOWN. Wi-Fi is checked first, so a
        // network with both transports reports WIFI. Any cellular link is reported as 4G, so the
        // 2G and 3G codes are never returned here.
        return when
        {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> EVENT_NETWORK_WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> EVENT_NETWORK_4G
            else -> EVENT_NETWORK_UNKNOWN
        }
    }

    fun getNetworkTypeName(networkTypeCode: Int): String
    {
        return when(networkTypeCode)
        {
            // Codes outside the six known constants, such as -1, map to "NONE", which differs from
            // "UNKNOWN" for 809.
            EVENT_NETWORK_2G -> "2G"
            EVENT_NETWORK_3G -> "3G"
            EVENT_NETWORK_4G  -> "4G"
            EVENT_NETWORK_WIFI -> "WIFI"
            EVENT_NETWORK_LAN -> "LAN"
            EVENT_NETWORK_UNKNOWN -> "UNKNOWN"
            else -> "NONE"
        }
    }

    fun getBatteryStatus(status: Int): String
    {
        // NOT_CHARGING shares "1" with DISCHARGING, and any unlisted status also yields "0".
        return when (status)  // StatusList
        {
            BatteryManager.BATTERY_STATUS_UNKNOWN -> "0" // Unknown
            BatteryManager.BATTERY_STATUS_CHARGING -> "2" // Charging
            BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "1" // Discharging, NOT_Charging
            BatteryManager.BATTERY_STATUS_FULL -> "3" // Full
            else -> "0" // Unknown
        }
    }

    fun getIntervalFromInfofreqConfig(level: Int, second: Long): Long
    {
        return when(level)  // カテゴリごと
        {
            //1 → 3秒間隔
            //2 → 10秒間隔
            //3 → 30秒間隔
            //4 → 1分間隔
            //5 → 3分間隔
            //6 → 5分間隔
            //7 → 15分間隔
            //8 → 30分間隔
            //9 → 60分間隔
            //99 → N秒
            1 -> 3000L
            2 -> 10000L
            3 -> 30000L
            4 -> 60000L
            5 -> 180000L
            6 -> 300000L
            7 -> 900000L
            8 -> 1800000L
            9 -> 3600000L
            // Level 99 uses the caller's seconds, e.g. 45 gives 45000 ms. second is ignored for
            // every other level, and unknown levels fall back to 1000 ms.
            99 -> second * 1000
            else -> DEFAULT_INTERVAL_UPDATE_LOCATION // デフォルト 1000msとする
        }
    }

}
