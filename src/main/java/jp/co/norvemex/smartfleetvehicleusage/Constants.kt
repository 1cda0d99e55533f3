package jp.co.norvemex.smartfleetvehicleusage

/**
 * Event codes are grouped: 8xx are network types and 9xx are error kinds.
 * DEFAULT_INTERVAL_UPDATE_LOCATION is in milliseconds, so 1000 means one second.
 */
object Constants
{
    /** スキーマ : ブラウザ */
    const val SCHEME_BROWSER = "https"

    /** スキーマ : メール */
    const val SCHEME_MAILTO = "mailto"

    /** スキーマ : 電話 */
    const val SCHEME_TEL = "tel"

    /** BroadCast発行アクション : トークン更新成功 */
    const val ACTION_TOKEN_CHANGED = "ACTION_TOKEN_CHANGED"

    /** GPS通信エラー */
    const val EVENT_ERROR_GPS = 901

    /** NW通信エラー */
    const val EVENT_ERROR_NW = 902

    /** BT/NFC通信エラー */
    const val EVENT_ERROR_BT = 903

    /** HW通信エラー */
    const val EVENT_ERROR_HW = 904

    /** APPエラー */
    const val EVENT_ERROR_APP = 905

    /** OSエラー */
    const val EVENT_ERROR_OS = 906

    /** デバイス故障 */
    const val EVENT_ERROR_DEVICE = 999


    /** 位置情報取得間隔 */
    const val DEFAULT_INTERVAL_UPDATE_LOCATION: Long = 1000

    /** 2G */
    const val EVENT_NETWORK_2G = 801

    /** 3G */
    const val EVENT_NETWORK_3G = 802

    /** 4G(LTE含) */
    const val EVENT_NETWORK_4G = 803

    /** Wi-Fi */
    const val EVENT_NETWORK_WIFI = 804

    /** LAN */
    const val EVENT_NETWORK_LAN = 805

    /** 不明 */
    const val EVENT_NETWORK_UNKNOWN = 809
}
