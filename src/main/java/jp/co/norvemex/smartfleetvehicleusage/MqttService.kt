/*
 * Publishes location JSON to an MQTT broker over SSL with the Paho Android client. setUp builds
 * the client for DeviceInfo.deviceId and starts connecting. The connection listener then turns on
 * the disconnected buffer, or on failure schedules another connect on the main looper every
 * RETRY_DELAY until one succeeds. sendLocation publishes each payload with QoS 2 to a topic ending
 * in the device id and needs setUp to have run. unregisterResources cancels pending retries and
 * releases the client's service binding.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONObject

object MqttService {
    enum class MqttQos(val value: Int) {
        QOS0(0),
        QOS1(1),
        QOS2(2)}

    private val TAG = MqttService::class.simpleName

    private const val TOPIC_SET_LOCATION = "/loc/v3/"
    private const val BROKER_PRD = "ssl://mqtt.production.example:41883"
    private const val BROKER_STG = "ssl://mqtt.staging.example:41883"
    /**
     * The staging broker is used for every flavor other than "production".
     */
    private val BROKER = if ("production" == BuildConfig.FLAVOR) BROKER_PRD else BROKER_STG
    private const val USER = "MQTT_USER_PLACEHOLDER"
    private const val PASSWORD = "MQTT_PASSWORD_PLACEHOLDER"
    private const val RETRY_DELAY = 10000L    // msec

    private lateinit var mqttAndroidClient: MqttAndroidClient
    private lateinit var mqttConnectOptions: MqttConnectOptions
    private val handler = Handler(Looper.getMainLooper())

    fun setUp(context: Context) {
        Log.i(TAG, "start setup")
        mqttAndroidClient = MqttAndroidClient(context, BROKER, DeviceInfo.deviceId)
        try {
            mqttAndroidClient.unregisterResources()
            mqttAndroidClient.setCallback(mqttCallback)

            // set options
            mqttConnectOptions = MqttConnectOptions()
            // With a clean session the broker keeps no subscriptions or queued messages for this
            // client id between connections.
            mqttConnectOptions.isCleanSession = true
            mqttConnectOptions.connectionTimeout = 30       // sec
            mqttConnectOptions.keepAliveInterval = 60       // sec
            mqttConnectOptions.userName = USER
            mqttConnectOptions.password = PASSWORD.toCharArray()
            // Caps how many QoS 1 and 2 publishes may wait for acknowledgement at once.
            mqttConnectOptions.maxInflight = 10
            mqttConnectOptions.isAutomaticReconnect = true

            // connect the client
            mqttAndroidClient.connect(mqttConnectOptions).actionCallback = iMqttActionListener
        } catch (e: Exception) {
            Log.e(TAG, "Failed init: ${e.message}")
        }
    }

    /**
     * The topic is TOPIC_SET_LOCATION followed directly by the device id. QoS 2 asks for
     * exactly-once delivery, which ends in a deliveryComplete callback. A publish error is logged
     * and that message is dropped.
     */
    fun sendLocation(locMessage: JSONObject) {
        val message = MqttMessage()
        message.qos = MqttQos.QOS2.value
        message.payload = locMessage.toString().toByteArray()
        try {
            val topic = "$TOPIC_SET_LOCATION${DeviceInfo.deviceId}"
            val publishToken = mqttAndroidClient.publish(topic, message)
            Log.i(TAG, "MQTT publish token: $publishToken topic: $topic message: $message")
        } catch (e: MqttException) {
            Log.e(TAG, "Error Publishing: " + e.message)
            e.printStackTrace()
        }
    }

    fun unregisterResources() {
        // Passing null removes every pending retry posted by onFailure, so no connect runs after
        // resources are released.
        handler.removeCallbacksAndMessages(null)
        mqttAndroidClient.unregisterResources()
    }

    /**
     * mqtt callback
     */
    private val mqttCallback = object: MqttCallback {
        // Only logs; reconnecting after a lost connection is left to the automatic reconnect
        // option set in setUp. Arriving messages are ignored, and this service subscribes to no
        // topic.
        override fun connectionLost(cause: Throwable?) {
            Log.i(TAG, "MQTTCallback > connectionLost")
        }

        override fun messageArrived(topic: String?, message: MqttMessage?) {
            Log.i(TAG, "MQTTCallback > messageArrived")
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {
            Log.i(TAG, "MQTTCallback > deliveryComplete token: $token")
        }
    }

    /**
     * Buffers messages while the client is disconnected.
     */
    private val disconnectedBufferOptions: DisconnectedBufferOptions = DisconnectedBufferOptions().apply {
        isBufferEnabled = true
        bufferSize = 100000
        isPersistBuffer = true
        isDeleteOldestMessages = false
    }

    /**
     * connection listener
     */
    private val iMqttActionListener = object: IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken) {
            Log.i(TAG, "IMqttActionListener > Successful connection to: $BROKER")
            // Runs after each successful connect, including ones made by retries.
            mqttAndroidClient.setBufferOpts(disconnectedBufferOptions)
        }

        override fun onFailure(
            asyncActionToken: IMqttToken,
            exception: Throwable) {
            // In the retry lambda, this still refers to this listener, so each retry reports back
            // here and the cycle repeats every 10 seconds until a connect succeeds.
            Log.e(TAG, "IMqttActionListener > Failed to connect to: $BROKER error: $exception")
            // connect failed: automatic reconnect only follows a lost connection, so connecting is tried again
            handler.postDelayed({ mqttAndroidClient.connect(mqttConnectOptions).actionCallback = this }, RETRY_DELAY)
            // Covers a failure reported while the client is already connected, so buffering is
            // still turned on.
            if (mqttAndroidClient.isConnected) {
                mqttAndroidClient.setBufferOpts(disconnectedBufferOptions)
            }
        }
    }
}
