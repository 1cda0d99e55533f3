/*
 * Foreground service that drives location updates while it runs. onCreate sets up MqttService and
 * asks LocationService for the last location. Each onStartCommand creates the notification channel
 * on O and later, promotes the service to the foreground with a low-priority notification that
 * opens MainActivity, and requests location updates. onDestroy removes the updates and releases
 * MqttService resources, undoing that setup.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * フォアグラウンド時の位置情報更新Service（位置情報送信）
 */
class ForegroundLocationService : Service()
{
    companion object
    {
        private const val TAG = "ForegroundLocationService"
        private const val CHANNEL_ID = "channel_02" // 記録中サービスに使用するChannelID
        private const val NOTIFICATION_ID = 1
    }

    override fun onBind(intent: Intent?): IBinder?
    {
        TODO("not implemented")
    }

    override fun onCreate()
    {
        // MqttService初期化
        MqttService.setUp(this)

        Log.i(TAG, "onCreate")
        // 位置情報の取得
        LocationService.getLastLocation()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        Log.i(TAG, "onStartCommand")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // 通知チャネル
            val notificationChannel = NotificationChannel(CHANNEL_ID, getString(R.string.channel_updating_location), NotificationManager.IMPORTANCE_DEFAULT)
            notificationChannel.setSound(null, null)
            notificationChannel.enableVibration(false)
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(notificationChannel)
        }

        // フォアグラウンドサービス開始
        startForeground(NOTIFICATION_ID, getNotification())

        // 位置情報の要求
        LocationService.requestLocationUpdates()

        // Asks the system to recreate the service and deliver the last intent again if its process
        // is killed, so location updates are requested again.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy()
    {
        Log.i(TAG, "onDestroy")
        // 位置情報の削除
        LocationService.removeLocationUpdates()
        // 通信リソースの開放
        MqttService.unregisterResources()

        super.onDestroy()
    }

    private fun getNotification(): Notification
    {
        // ステータスバー通知
        val intentMain = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity; from API 31 a PendingIntent must declare
        // mutability, hence FLAG_IMMUTABLE.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, 0, intentMain, PendingIntent.FLAG_IMMUTABLE)

        val bigTextStyle = NotificationCompat.BigTextStyle()
            .setBigContentTitle(getString(R.string.updating_location_title))
            .bigText(getString(R.string.updating_location_body))

        val builder = NotificationCompat.Builder(this, CHANNEL_ID).apply {
            setSmallIcon(R.drawable.ic_stat_notification)
            setStyle(bigTextStyle)
            setColor(getColor(R.color.colorPrimary))
            setColorized(true)
            setContentIntent(pendingIntent)
            // Low priority together with the silent channel keeps the ongoing notification quiet;
            // setWhen stamps it with the build time.
            setPriority(NotificationCompat.PRIORITY_LOW)
            setWhen(System.currentTimeMillis())
        }
        return builder.build()
    }

}
