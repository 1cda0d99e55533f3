/*
 * Hosts a WebView web app and connects it to native Android features: location tracking through a
 * foreground service, network and GPS state changes, image uploads from the camera or gallery, PDF
 * downloads from blob URLs, and a forced-update prompt. onCreate picks the start URL, registers
 * the network callback and starts a Remote Config fetch, while the broadcast receiver is
 * registered only between onResume and onPause. The page calls native code through JsObject,
 * exposed as jso, and native code answers by evaluating page functions such as receiveNativeEvent
 * and receiveUpdateRequest through callJavaScript. State is shared through DeviceInfo and
 * Preferences (tracking flag, device id, network type, last update time, unsent event) and through
 * the activity fields valueCallback, imagePath and isUpdateDeviceInfo. Permission results come
 * back through onRequestPermissionsResult, and location-settings dialogs report through
 * onActivityResult.
 */
package jp.co.norvemex.smartfleetvehicleusage

import android.Manifest
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import com.android.volley.Request
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Base64
import java.util.Date
import org.json.JSONObject

/**
 * SimpleCallback supplies enteredExecuteKey, which WebViewEx calls when the keyboard's action key
 * is pressed, and RemoteConfigListener supplies didFetchRemoteConfig, which runs after
 * RemoteConfigWrapper.fetchConfig completes.
 */
class MainActivity: AppCompatActivity(), SimpleCallback, RemoteConfigListener {

    /**
     * Request codes keep the permission and settings results apart in onRequestPermissionsResult
     * and onActivityResult. INTERVAL_RESEND uses a Long literal because 30 days in milliseconds,
     * 2,592,000,000, is larger than Int.MAX_VALUE.
     */
    companion object {
        private const val TAG = "MainActivity"

        /** リクエストコード(GPS設定許可判定) */
        private const val REQUEST_CHECK_LOCATION_SETTINGS = 1

        /** リクエストコード(位置情報権限許可リクエスト) */
        private const val REQUEST_CODE_ACCESS_FINE_LOCATION = 34

        /** リクエストコード(外部ストレージ書込権限許可リクエスト) */
        private const val REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 35

        /** PRDドメイン */
        private const val URL_PRD_APP = "https://app-prd.example/app/"

        /** STGドメイン */
        private const val URL_STG_APP = "https://app-stg.example/app/"

        /** アップデート情報リクエスト送信間隔(ミリ秒)：30日間 */
        private const val INTERVAL_RESEND = 1000L * 60 * 60 * 24 * 30
    }

    /** ファイルアップロード用コールバック */
    private var valueCallback: ValueCallback<Array<Uri>>? = null

    /** ネットワークの監視 */
    private lateinit var connectivityManager: ConnectivityManager

    /** メインビューのWebView */
    private lateinit var webView: WebViewEx

    /** カメラによる画像ファイルのパス */
    private var imagePath = ""

    /** 受信する各種Intent */
    private lateinit var receiver: MyBroadcastReceiver

    /** 受信する各種Intentを絞るフィルタ */
    private lateinit var intentFilter: IntentFilter

    //　ロード中にアップデート情報の送信を予約したかのフラグ
    private var isUpdateDeviceInfo = false

    /** Web側からのネイティブコール */
    private val jsObject = JsObject()

    /** ネットワーク状態監視ハンドラ */
    private val networkCallback: NetworkCallback = object: NetworkCallback() {
        // This callback runs on a ConnectivityManager thread, so the event reaches the page
        // through sendEvent, which posts to the UI thread. The network type code is refreshed on
        // every connect, and the page gets an event only while tracking is active.
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            try {
                DeviceInfo.networkType = FlareProperties.getNetworkTypeCode()
                if (DeviceInfo.isRequestingLocationUpdates) {
                    sendEvent(getEventParams(DeviceInfo.networkType, Date().time))
                }
                Log.d(TAG, "NetworkCallback > onAvailable ${DeviceInfo.networkType}")
            } catch (exception: Exception) {
                Log.d(TAG, "NetworkCallback > onAvailable error ${exception.message}")
            }
        }

        // When the network is lost, the stored type becomes the network-error code, and that code
        // is also sent as the event number, so the page sees the loss as an error event.
        override fun onLost(network: Network) {
            super.onLost(network)
            DeviceInfo.networkType = Constants.EVENT_ERROR_NW
            if (DeviceInfo.isRequestingLocationUpdates) {
                sendEvent(getEventParams(DeviceInfo.networkType, Date().time))
            }
            Log.d(TAG, "NetworkCallback > onLost ${DeviceInfo.networkType}")
        }
    }

    /**
     * On Android 9 and below, a missing storage permission only triggers the permission flow and
     * the download is dropped, so the user has to start it again after granting. Otherwise a
     * javascript: URL is loaded that reads the blob inside the page and hands it back through
     * jso.getBase64FromBlobData.
     */
    private val downloadListener = DownloadListener { url, _, _, _, _ ->
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                // API28(Android9)以下の場合権限チェック
                if (!App.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        REQUEST_CODE_WRITE_EXTERNAL_STORAGE
                    )
                } else {
                    // Base64 Blob URIをデコードして、PDFファイルを生成
                    callJavaScript("showSnackBar('Downloading...')")
                    webView.loadUrl(getBase64StringFromBlobUrl(url))
                }
            } else {
                // API29(Android10)以上の場合
                callJavaScript("showSnackBar('Downloading...')")
                webView.loadUrl(getBase64StringFromBlobUrl(url))
            }
    }

    /**
     * Handles the chooser started by onShowFileChooser. Any cancel or failure answers the page
     * with null, and valueCallback is cleared in every case, so one chooser result is never
     * delivered twice.
     */
    val startForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        { result: ActivityResult? ->
            if (result != null && result.resultCode == RESULT_OK && valueCallback != null) {
                getPicture(result)
            } else {
                valueCallback!!.onReceiveValue(null)
            }
            valueCallback = null
        }


    /**
     * Sets up the WebView, the Firebase user id and token, the broadcast receiver and the network
     * callback. The receiver and filter are only built here; onResume and onPause register and
     * unregister them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate")
        // リソースをセット
        setContentView(R.layout.activity_main)

        // WebViewを取得〜初期化
        webView = findViewById(R.id.webView)

        // The production flavor loads the fixed production URL. Every other flavor first fetches a
        // host list and lets the user pick one, and falls back to the staging URL if the fetch
        // fails.
        if (BuildConfig.FLAVOR == "production") {
            setupWebView(URL_PRD_APP)
        } else {
            getHosts()
        }

        // CrashlyticsにユーザIDを設定
        if (DeviceInfo.deviceId.isNotBlank()) {
            FirebaseCrashlytics.getInstance().setUserId(DeviceInfo.deviceId)
        }

        // NotificationId(Token)の更新
        FirebaseMessaging.getInstance().token.addOnCompleteListener{ task ->
            if (task.isSuccessful) {
                DeviceInfo.notificationId = task.result
            }
        }

        // レシーバをセット
        receiver = MyBroadcastReceiver()
        // The receiver listens for two actions: a push token change, and a change of the system
        // location mode.
        intentFilter = IntentFilter()
        intentFilter.addAction(Constants.ACTION_TOKEN_CHANGED)
        intentFilter.addAction(LocationManager.MODE_CHANGED_ACTION)

        // ネットワークの監視
        connectivityManager = (applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // ネットワークの変化コールバックを設定
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7, the default-network callback follows whichever network the system is
            // using. Older versions register a request that matches cellular or Wi-Fi instead.
            // Either way, the callback is unregistered in onDestroy.
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else {
            val networkRequest = NetworkRequest.Builder().apply {
                addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            }.build()
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
        }

        // The listener is set before the fetch starts, so didFetchRemoteConfig on this activity
        // receives the result.
        RemoteConfigWrapper.listener = this
        RemoteConfigWrapper.fetchConfig()

        // デバッグ時のWebViewのログを表示
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    override fun onRestart() {
        super.onRestart()
        Log.d(TAG, "onRestart")
    }
    /**
     * If tracking was active when the activity left the screen, the location service is restarted
     * here, or location permission is requested first when it is missing.
     */
    override fun onStart() {
        super.onStart()
        Log.d(TAG, "onStart")
        // 位置情報更新中ならサービスを開始する
        if ( DeviceInfo.isRequestingLocationUpdates) {
            // 位置情報権限をチェック
            if (!App.checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    REQUEST_CODE_ACCESS_FINE_LOCATION
                )
            } else {
                // 位置情報権限があればサービスを開始する。
                startUpdatingLocation()
            }
        }
    }
    /**
     * Each time the activity resumes, it resumes the WebView, registers the receiver, checks the
     * update interval and, when not tracking, checks GPS settings and fetches the last known
     * location.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        webView.onResume()
        registerReceiver(receiver, intentFilter)
        // 前回の送信から30日間経過していたら新しいアップデート情報を送信
        val date = Date().time
        // The current time is passed in and compared with the stored update time. For example, a
        // last update 31 days ago gives 2,678,400,000 ms, which is greater than 2,592,000,000, so
        // an update request is sent.
        if (date - Preferences.getLastUpdatedDate(date) > INTERVAL_RESEND) {
            sendUpdateRequest()
        }

        // 位置情報更新中でない場合はGPS設定の確認と現在位置の取得のみ行う
        if (!DeviceInfo.isRequestingLocationUpdates) {
            // 位置情報権限をチェック
            if (!App.checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    REQUEST_CODE_ACCESS_FINE_LOCATION
                )
            } else {
                // GPSデバイスの設定
                checkDeviceLocationSettings()
                // 現在位置を取得
                LocationService.getLastLocation()
            }
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Log.d(TAG, "onLowMemory")
    }
    /**
     * Unregistering here pairs with registerReceiver in onResume, so GPS-mode and token broadcasts
     * are missed while the activity is paused.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "onPause")
        webView.onPause()
        unregisterReceiver(receiver)
    }
    override fun onStop() {
        Log.d(TAG, "onStop")
        super.onStop()
    }
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
    /**
     * Stops loading, drops the chrome client and destroys the WebView so it releases its resources
     * when the window goes away.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d(TAG, "onDetachedFromWindow")
        webView.stopLoading()
        webView.webChromeClient = null
        // cleanup the view
        webView.removeAllViews()
        webView.destroy()
    }


    /**
     * ファイル選択の結果から画像のUriを取り出し、コールバックに返す
     *
     * @param result
     */
    private fun getPicture(result: ActivityResult) {
        // Picks the result source in this order. A single data URI comes from a one-item gallery
        // pick. ClipData comes from a multi-select; for example, 3 items give an array of 3 URIs,
        // skipping any null ones. With neither, the camera was used, and the photo is at
        // imagePath.
        val uris: Array<Uri>

        if (result.data?.data != null) {
            // ギャラリーから
            uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        } else
        if (result.data?.clipData != null) {
            val count = result.data!!.clipData?.itemCount ?: 0 // Uri から選択した複数枚の写真
            val list = ArrayList<Uri>()
            for (i in 0 until count) {
                val uri = result.data!!.clipData?.getItemAt(i)?.uri
                if (uri != null) {
                    list.add(uri)
                }
            }
            uris = list.toTypedArray()
        } else {
            // The camera writes to the EXTRA_OUTPUT file set in onShowFileChooser and returns no
            // data, so the file: path stored then is what gets returned here.
            uris = arrayOf(Uri.parse(imagePath))
        }
        valueCallback!!.onReceiveValue(uris)
    }

    /**
     * Activityの戻り値を受け取る (旧)
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the location-settings resolution is handled. A cancel calls
        // checkDeviceLocationSettings again, which shows the resolution dialog again while
        // location is still off.
        if (requestCode == REQUEST_CHECK_LOCATION_SETTINGS) {
            // 許可を選択しなかった場合、resultCodeにRESULT_CANCELEDが格納される。
            if (resultCode == RESULT_CANCELED) {
                // 端末のGPSがOFFなのでアラート表示でユーザに設定を促すなどの動作
                checkDeviceLocationSettings()
            }
        }
    }


    /**
     * 位置情報の更新を開始
     */
    private fun startUpdatingLocation() {
        // GPSデバイスの設定
        checkDeviceLocationSettings()

        // From Android 8, a service started while the app may be in the background has to be
        // started with startForegroundService; earlier versions use plain startService.
        val startServiceIntent = Intent(this, ForegroundLocationService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(startServiceIntent)
        } else {
            startService(startServiceIntent)
        }
    }

    /**
     * Only stops ForegroundLocationService; DeviceInfo.isRequestingLocationUpdates is not changed
     * here.
     */
    private fun stopUpdateLocation() {
        val stopIntent = Intent(this, ForegroundLocationService::class.java)
        stopService(stopIntent)
    }


    /**
     * API 23以降の権限処理
     *
     * 1) 権限許可のユーザ要求表示を確認
     * 2) 権限許可を求めるダイアログ表示
     * 3) 権限付与のユーザ許可を登録、再確認 onRequestPermissionsResult(...)
     */
    private fun requestPermissions(permission: String, requestCode: Int) {
        // This overload takes one permission and has a different signature from
        // Activity.requestPermissions. When no rationale is needed, as on a first request, the
        // system dialog is shown. When a rationale should be shown because the user denied before,
        // a dialog points to the app settings screen instead, and no request is made.
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            permission)
        if (!shouldProvideRationale) {
            // permissionを許可するように促す
            // permissionリクエストダイアログの表示 権限付与のユーザ許可を登録
            ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
        } else {
            if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                urgingLocationPermission()
            }
            if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                urgingWriteExternalStoragePermission()
            }
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Sends each result to the handler for its request code; any other code is ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.i(TAG, "onRequestPermissionResult")
        // requestCode分岐による処理
        when (requestCode) {
            REQUEST_CODE_ACCESS_FINE_LOCATION -> onResultLocationPermission(grantResults)
            REQUEST_CODE_WRITE_EXTERNAL_STORAGE -> onResultWriteStoragePermission(grantResults)
        }
    }

    /**
     * An empty result array means the request was interrupted. A grant starts the service only
     * when the page has already started tracking, and a denial shows the dialog that leads to the
     * settings screen.
     */
    private fun onResultLocationPermission(grantResults: IntArray) {
        if (grantResults.isEmpty()) {
            Log.w(TAG, "REQUEST_CODE_ACCESS_FINE_LOCATION: User interaction was cancelled.")
        } else if ((grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Log.d(TAG, "REQUEST_CODE_ACCESS_FINE_LOCATION: Permission granted.")
            if (DeviceInfo.isRequestingLocationUpdates) {
                startUpdatingLocation()
            }
        } else {
            // 位置情報権限設定の促し
            urgingLocationPermission()
        }
    }

    /**
     * The result is only logged; any blocked download or file chooser has to be started again by
     * the user.
     */
    private fun onResultWriteStoragePermission(grantResults: IntArray) {
        if (grantResults.isEmpty()) {
            Log.w(TAG, "REQUEST_CODE_WRITE_EXTERNAL_STORAGE: User interaction was cancelled.")
        } else if ((grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            Log.d(TAG, "REQUEST_CODE_WRITE_EXTERNAL_STORAGE: Permission granted.")
        } else {
            // 拒否された場合の処理
            Log.w(TAG, "REQUEST_CODE_WRITE_EXTERNAL_STORAGE: Permission denied")
        }
    }

    /**
     * 位置情報権限設定を促すアラートを表示
     */
    private fun urgingLocationPermission() {
        // The dialog cannot be dismissed by tapping outside it. OK opens this app's details page
        // in system settings, where the permission can be granted by hand.
        val alertDialog = AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.request_location_permission_title))
            setMessage(getString(R.string.request_location_permission_body))
            setCancelable(false)
            setPositiveButton("OK") { _, _ ->
                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.parse("package:${packageName}")
                }
                startActivity(intent)
            }
        }
        alertDialog.show()
    }

    private fun urgingWriteExternalStoragePermission() {
        // Same flow as urgingLocationPermission, but with the storage-permission texts.
        val alertDialog = AlertDialog.Builder(this).apply {
            setTitle(getString(R.string.request_write_external_storage_permission_title))
            setMessage(getString(R.string.request_write_external_storage_permission_body))
            setCancelable(false)
            setPositiveButton("OK") { _, _ ->
                val intent = Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.parse("package:${packageName}")
                }
                startActivity(intent)
            }
        }
        alertDialog.show()
    }


    /** Location Monitoring **/

    /**
     * GPSデバイスの設定をチェックし、変更が必要なら設定変更ダイアログを表示
     */
    private fun checkDeviceLocationSettings() {
        // The settings are checked against the request from LocationService.getLocationRequest().
        // Only a failure is handled; when the settings already satisfy the request, nothing
        // happens.
        val client: SettingsClient = LocationServices.getSettingsClient(this)
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(LocationService.getLocationRequest())
            .setAlwaysShow(true)

        client
            .checkLocationSettings(builder.build())
            .addOnFailureListener { exception ->
                when ((exception as ApiException).statusCode) {
                    // Resolution shows the system dialog for turning location on, and its result
                    // returns through onActivityResult with REQUEST_CHECK_LOCATION_SETTINGS.
                    LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> {
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            // Show the dialog by calling startResolutionForResult(),
                            // and check the result in onActivityResult().
                            (exception as ResolvableApiException).startResolutionForResult(
                                this, REQUEST_CHECK_LOCATION_SETTINGS)
                        } catch (sendEx: IntentSender.SendIntentException) {
                            Log.e(TAG, sendEx.stackTrace.toString())
                        }
                    }
                    // No dialog can fix this case, so it is only logged.
                    LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                        Log.e(TAG, "Location settings are unavailable.")
                        // Location settings are not satisfied. However, we have no way
                        // to fix the settings so we won't show the dialog.
                    }
                }
            }
    }

    /* Host選択アラート表示 */
    private fun showEnterHostAlert(items: Array<String>) {
        // The dialog cannot be cancelled, so the app waits until a host is chosen. Each item is a
        // bare host name, which is wrapped into an https URL with the /app/ path.
        val alertDialog = AlertDialog.Builder(this).apply {
            setTitle("接続先を選択してください")
            setCancelable(false)
            setItems(items) { _, which ->
                setupWebView("https://${items[which]}/app/")
            }
        }
        alertDialog.show()
    }

    private fun getHosts() {
        val queue = Volley.newRequestQueue(this)
        // The response must be a JSON array of strings. The success listener receives that
        // JSONArray, and the error listener falls back to the staging app URL.
        val jsonArrayRequest = JsonArrayRequest(Request.Method.GET, "https://app-stg.example/links/?filter=sfvu", null,
            {
                // Copies the JSONArray into a String array. For example, a 2-element response
                // gives 2 dialog items.
                val result = Array(it.length()) { i -> it.getString(i) }
                showEnterHostAlert(result)
            },
            {
                setupWebView(URL_STG_APP)
            })
        queue.add(jsonArrayRequest)
    }

    private fun setupWebView(url: String) {
        // webViewのアクセス許可
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        // No-cache mode makes every load fetch from the network. The interface registered next
        // under the name jso is the object the blob-download script and the page call into.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // WebAppInterfaceを定義
        webView.addJavascriptInterface(jsObject, "jso")
        // WebViewClientをセット
        webView.webViewClient = MyWebViewClient()
        // WebChromeClientをセット
        webView.webChromeClient = MyWebChromeClient()
        // DownLoad listener
        webView.setDownloadListener(downloadListener)
        // キーボードの実行をハンドリング
        webView.setEnterCallback(this)
        // WebViewを表示
        webView.loadUrl(url)
        // デバッグ
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }


    /**
     * WebViewのキーボード実行をハンドリング
     */
    override fun enteredExecuteKey() {
        // The keyboard's action key from WebViewEx hides the soft keyboard.
        jsObject.toggleSoftInput(false)
    }


    /**
     * アップデート情報の送信をWebへ要求
     */
    fun sendUpdateRequest() {
        // While the page is still loading (progress below 100), the first call only sets the
        // reservation flag, and onPageFinished sends the request later. A call made while the flag
        // is already set skips this branch and sends at once.
        if (webView.progress != 100 && !isUpdateDeviceInfo) {
            // ロード中の時、予約する
            isUpdateDeviceInfo = true
            return
        }
        // The page function receiveUpdateRequest runs first, and then the send time is stored;
        // onResume uses that time for the 30-day check.
        callJavaScript("receiveUpdateRequest()")
        // 送信時間の記録
        Preferences.setLastUpdatedDate()
    }

    /**
     * Builds a javascript: URL that fetches the blob with XHR, turns it into a data URL with
     * FileReader and passes it to jso.getBase64FromBlobData.
     */
    private fun getBase64StringFromBlobUrl(blobUrl: String): String {
        if (blobUrl.startsWith("blob")) {
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '" + blobUrl + "', true);" +
                    "xhr.setRequestHeader('Content-type','application/pdf');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "  if (this.status == 200) {" +
                    "    var blobPdf = this.response;" +
                    "    var reader = new FileReader();" +
                    "    reader.readAsDataURL(blobPdf);" +
                    "    reader.onloadend = function() {" +
                    "      base64data = reader.result;" +
                    "      jso.getBase64FromBlobData(base64data);" +
                    "    }" +
                    "  }" +
                    "};" +
                    "xhr.send();"
        }
        // A URL that is not a blob only writes a message to the page console, so the download does
        // nothing.
        return "javascript: console.log('It is not a Blob URL');"
    }

    /**
     * Decodes the Base64 PDF, writes it to document/InstructionFromSFVU.pdf under the app's
     * internal files directory, and opens it through a FileProvider content URI. Each download
     * overwrites the previous file.
     */
    private fun convertBase64StringToPdfAndStoreIt(base64PDf: String) {
        val rootPath = File(applicationContext.filesDir.path + "/document")
        try {
            if (!rootPath.exists()) {
                rootPath.mkdir()
            }
            // java.util.Base64 exists only from Android 8, so older versions use
            // android.util.Base64 with flag 0, which is DEFAULT.
            val pdfAsBytes: ByteArray = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                android.util.Base64.decode(base64PDf, 0)
            } else {
                Base64.getDecoder().decode(base64PDf)
            }
            val file = File(rootPath, "InstructionFromSFVU.pdf")
            FileOutputStream(file).use { os ->
                // PDF が書き込み完了
                os.write(pdfAsBytes)
                os.flush()
            }
            // The authority must match the FileProvider declared for the app. The same authority
            // is built from packageName in onShowFileChooser.
            val uriForFile = FileProvider.getUriForFile(applicationContext,
                "jp.co.norvemex.smartfleetvehicleusage.fileprovider",
                file)
            openPdfContent(uriForFile) // PDF を見せる
        } catch(securityE: SecurityException) {
            // 許可を求める
            requestPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                REQUEST_CODE_WRITE_EXTERNAL_STORAGE
            )
        } catch (ioE: IOException) {
            Log.e(TAG, ioE.toString(), ioE)
        } catch (exx: Exception) {
            Log.e(TAG, exx.toString(), exx)
        }
    }

    /**
     * Opens the PDF in an external viewer. The read-URI grant lets that app read the content URI,
     * and NO_HISTORY keeps the viewer out of the back stack.
     */
    private fun openPdfContent(uriForPdf: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uriForPdf, "application/pdf")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_GRANT_READ_URI_PERMISSION
        startActivity(intent)
    }

    /**
     * WebViewにJavaScriptを送信し実行
     *
     * @param jsString
     */
    private fun callJavaScript(jsString: String) {
        // Callers include JavaScript-interface methods and the network callback, which run off the
        // main thread. evaluateJavascript must be called on the UI thread, so the call is posted
        // to the view.
        webView.post {
            webView.evaluateJavascript(jsString, null)
            Log.d(TAG, "send to web: $jsString")
        }
    }

    /**
     * 【クラス内クラス】WebViewクライアント
     */
    inner class MyWebViewClient : WebViewClient() {

        /**
         * Looked up when setupWebView builds the client, after setContentView has already run.
         */
        private val progressBar: ProgressBar = findViewById(R.id.indeterminateCircle)

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            Log.d(TAG, "onPageStarted")
            // ページが始まったのでプログレスを表示
            progressBar.visibility = View.VISIBLE
        }

        /**
         * After a load finishes, a reserved update request is sent. Because isUpdateDeviceInfo is
         * still true during that call, sendUpdateRequest sends right away. A stored unsent event
         * is then delivered once and cleared.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            Log.d(TAG, "onPageFinished")
            // ページが終わったのでプログレスを消す
            progressBar.visibility = View.INVISIBLE
            // ロード中のUpdate情報があったら
            if (isUpdateDeviceInfo) {
                sendUpdateRequest()
                isUpdateDeviceInfo = false
            }
            // 未送信イベントがあったら
            if (Preferences.unsentEvent.isNotBlank()) {
                // evtを送信
                sendEvent(Preferences.unsentEvent)
                // イベントを削除
                Preferences.unsentEvent = ""
            }
        }

        @Suppress("DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            Log.d(TAG, "shouldOverrideUrlLoading for Android 6.0")
            var intent: Intent? = null
            // This override returns true for every URL, so the WebView never navigates by itself.
            // URLs starting with the mailto, tel or browser prefixes go to an outside app, and all
            // other URLs are dropped.
            if (url == null) return true
            val uri = Uri.parse(url)
            if (url.startsWith(Constants.SCHEME_MAILTO) ){
                intent = Intent(Intent.ACTION_SENDTO, uri)
            } else if (url.startsWith(Constants.SCHEME_TEL)) {
                intent = Intent(Intent.ACTION_DIAL, uri)
            } else if (url.startsWith(Constants.SCHEME_BROWSER)) {
                intent = Intent(Intent.ACTION_VIEW, uri)
            }
            try {
                // resolveActivity is checked first, so startActivity only runs when some app can
                // handle the intent.
                if (intent?.resolveActivity(packageManager) != null) {
                    startActivity(intent)
                }
            } catch (e: ActivityNotFoundException){
                e.printStackTrace().also { Log.e(TAG, it.toString()) }
            }
            //  `true` Java でのみ URL を処理する場合
            return true
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            Log.d(TAG, "shouldOverrideUrlLoading")
            var intent: Intent? = null
            // A null request gives the text "null", with an empty scheme, so no intent is built.
            // Unlike the older override, this one matches the exact scheme and also sends http
            // links to an outside app.
            val url = request?.url.toString()
            val scheme = request?.url?.scheme ?: ""
            val uri = Uri.parse(url)
            when(scheme) {
                Constants.SCHEME_MAILTO -> intent = Intent(Intent.ACTION_SENDTO, uri)
                Constants.SCHEME_TEL -> intent = Intent(Intent.ACTION_DIAL, uri)
                "http", Constants.SCHEME_BROWSER -> intent = Intent(Intent.ACTION_VIEW, uri)
            }
            intent?.let {
                try {
                    startActivity(it)
                } catch (e: ActivityNotFoundException) {
                    Log.e(TAG, e.toString())
                }
            }
            // Returning true keeps every link out of the WebView, including schemes that built no
            // intent.
            return true
        }
    }

    /**
     * 【クラス内クラス】WebChromeクライアント
     */
    inner class MyWebChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // On Android 9 and below without storage permission, the permission flow starts and
            // false is returned, so this upload attempt is given up and filePathCallback is not
            // kept.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && !App.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                requestPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    REQUEST_CODE_WRITE_EXTERNAL_STORAGE
                )
                return false
            }
            // A callback that is still pending from an earlier chooser is answered with null
            // first, so the page's earlier request is closed before the new one is stored.
            if (valueCallback != null) {
                valueCallback!!.onReceiveValue(null)
                valueCallback = null
            }
            valueCallback = filePathCallback

            var takePictureIntent: Intent? = null
            takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The temp file is created only when some camera app can handle the intent. Its file:
            // path is kept in imagePath for getPicture, and the FileProvider URI is handed to the
            // camera.
            if (takePictureIntent.resolveActivity(packageManager) != null) {
                try {
                    val imageFileName: String = System.currentTimeMillis().toString()
                    val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    val photoFile = File.createTempFile(imageFileName, ".jpg", storageDir)
                    imagePath = "file:" + photoFile.absolutePath
                    takePictureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(
                            applicationContext,
                            packageName + ".fileprovider",
                            photoFile
                        )
                    )
                    // The write grant lets the camera app write the photo into the provider URI.
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    Log.e(TAG, "Unable to create Image File", ex)
                }
            }
            // The gallery side accepts any image type and allows several items, which come back as
            // ClipData.
            val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
            contentSelectionIntent.type = "image/*"

            // The camera intent is passed as an initial intent, so the chooser lists it next to
            // the content picker.
            val intentArray: Array<Intent?> =
                takePictureIntent?.let { arrayOf(it) } ?: arrayOfNulls(0)

            val chooserIntent = Intent(Intent.ACTION_CHOOSER)
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "Pick image")
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)

            // The result arrives in startForResult. Returning true tells the WebView that
            // valueCallback will be answered later.
            startForResult.launch(chooserIntent)

            return true
        }
    }

    /**
     * JavaScript Interface
     */
    inner class JsObject {
        /**
         * 現在地算出(web要求で)
         *
         * 返り値構成
         *  - lat 緯度(省略可能)
         *  - lng 経度(省略可能)
         *  - hacc 精度(省略可能)
         *  - lupdt 測位日時(省略可能)
         * @return String
         */
        @JavascriptInterface
        fun getCurrentLocation(): String {
            // Every method in JsObject is annotated for JavaScript and runs on the WebView's
            // bridge thread, not the UI thread. With no known location, this returns the empty
            // object {}.
            val json = JSONObject()
            LocationService.getLocation()?.let { location ->
                json.put("lat", location.latitude)
                json.put("lng", location.longitude)
                json.put("hacc", location.accuracy)
                json.put("lupdt", location.time)
            }
            return json.toString()
        }

        /**
         * トラッキング開始
         *
         * @param did 必須 デバイスID
         */
        @JavascriptInterface
        fun sendTrackingStart(did: String) {
            // 空の did は無視
            if (did.isBlank()) return

            // デバイスID更新
            DeviceInfo.deviceId = did

            // 位置情報更新中フラグを立てる
            DeviceInfo.isRequestingLocationUpdates = true

            // 位置情報権限をチェック
            if (!App.checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // The device id and tracking flag are set before the permission check, so
                // onResultLocationPermission and onStart can start the service once permission is
                // granted.
                requestPermissions(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    REQUEST_CODE_ACCESS_FINE_LOCATION
                )
            } else {
                // サービスを開始する、位置情報権限があれば
                startUpdatingLocation()
            }
        }

        /**
         * トラッキング終了
         */
        @JavascriptInterface
        fun sendTrackingEnd() {
            // サービスを停止する
            stopUpdateLocation()
        }

        /**
         * 送信間隔の設定
         *
         * @param info 必須(ただし、infoFreqLevelはnull可能) {"lvl": 1 ,"sec": 1000}
         * - lvl informationLevel 情報提供レベル 実装時に定義（例：1:最大　2:中　3:小　4:最小）→[0,1,2,3]で返却される
         * - sec checkInfoLevel  情報提供レベル未設定時に選択可能な間隔(秒)（例：1000）
         */
        @JavascriptInterface
        fun setInfoFreqLevel(info: String) {
            // web―>nativeアクセスしてlvlとsecとらない場合は 1000 と設定
            try {
                // informationLevel starts at -1 as a marker for "lvl not given", and sec defaults
                // to 1000.
                var informationLevel = -1
                var checkInfoLevel: Long = 1000
                val json = JSONObject(info)
                val iterator = json.keys()
                while(iterator.hasNext()) {
                    // Values are cast to Int, so a non-integer lvl or sec throws. The catch below
                    // then logs it, and the interval stays as it was.
                    when(val nextObj = iterator.next()) {
                        "lvl" -> informationLevel = json.get(nextObj) as Int
                        "sec" -> checkInfoLevel = (json.get(nextObj) as Int).toLong()
                    }
                }
                // For example, {"lvl":1,"sec":600} sets the interval from
                // getIntervalFromInfofreqConfig(1, 600), while {"sec":600} leaves lvl at -1 and
                // changes nothing.
                if (informationLevel >= 0) {
                    DeviceInfo.locationUpdateInterval =
                        FlareProperties.getIntervalFromInfofreqConfig(informationLevel, checkInfoLevel)
                }
            } catch (je: Exception) {
                Log.d(TAG, "setting infoFreqLevel from web: $je.message")
            }
        }

        /**
         * デバイス情報(web要求で)
         *
         * 返り値：Objectの構成
         * - mcc MCC
         * - mnc MNC
         * - productName 端末製造メーカー
         * - deviceModel 機種
         * - osVersion OSバージョン
         * - carrier キャリア
         * - timeZone タイムゾーン
         * - networkType 回線種別 受信イベント（ネットワーク切替）コードと対応した文字列
         * @return mixed
         */
        @JavascriptInterface
        fun getDeviceInfo(): String {
            // Collects device, app, permission and settings details into one JSON string for the
            // page.
            val json = JSONObject()
            json.put("mcc", DeviceInfo.getMcc())
            json.put("mnc", DeviceInfo.getMnc())
            json.put("productName", DeviceInfo.getProductName())
            json.put("deviceModel", DeviceInfo.getDeviceModel())
            json.put("osVersion", DeviceInfo.getOsVersion())
            json.put("carrier", DeviceInfo.getCarrier())
            json.put("timeZone", DeviceInfo.getTimeZone())
            // The stored numeric network type is turned into its name before it is sent to the
            // page.
            json.put("networkType", FlareProperties.getNetworkTypeName(DeviceInfo.networkType))
            json.put("appVersion", DeviceInfo.appVersion)
            json.put("appBundleVersion", DeviceInfo.appBundleVersion)
            json.put("notificationId", DeviceInfo.notificationId)
            // The install time is sent as a string of epoch milliseconds.
            json.put("dtInstalled", getDtInstalled().toString())
            json.put("dtLastLaunched", DeviceInfo.dtLastLaunched)
            json.put("hasAccessLocationPermission", App.checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION))
            json.put("hasWriteStoragePermission", App.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            json.put("isCellularEnabled", DeviceInfo.isCellularEnabled())
            json.put("isAirplaneModeEnabled", isAirplaneModeEnabled())
            json.put("isBluetoothEnabled", isBluetoothEnabled())
            json.put("isGpsEnabled", isGpsEnabled())
            json.put("isWifiEnabled", isWifiEnabled())
            // isDataSaverEnabled returns null before Android 7. org.json's put removes the key for
            // a null value, so the key is missing on those versions.
            json.put("isDataSaverEnabled", isDataSaverEnabled())
            // getCurrentLocation returns a JSON string, so lastLocation is nested as a string
            // value, not as an object.
            json.put("lastLocation", getCurrentLocation())
            return json.toString()
        }


        @JavascriptInterface
        fun getPermissionState(): String {
            // Reports only the two permissions that the native flows here request.
            val json = JSONObject()
            json.put("hasAccessLocation", App.checkPermissions(Manifest.permission.ACCESS_FINE_LOCATION))
            json.put("hasWriteStorage", App.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            return json.toString()
        }

        /* 設定情報 (web要求で) */
        @JavascriptInterface
        fun getSettings(): String {
            // A smaller set of the same settings flags that getDeviceInfo reports.
            val json = JSONObject()
            json.put("isAirplaneModeEnabled", isAirplaneModeEnabled())
            json.put("isBluetoothEnabled", isBluetoothEnabled())
            json.put("isGpsEnabled", isGpsEnabled())
            json.put("isWifiEnabled", isWifiEnabled())
            return json.toString()
        }

        @JavascriptInterface
        fun getBase64FromBlobData(base64Data: String) {
            // Only PDF data URLs are handled. The prefix is removed so that only the Base64 body
            // is decoded.
            if (base64Data.startsWith("data:application/pdf;base64,")) {
                convertBase64StringToPdfAndStoreIt(
                    base64Data.replaceFirst("data:application/pdf;base64,", "")
                )
            }
        }

        /* キーボードの起動/終了をハンドリング */
        @JavascriptInterface
        fun toggleSoftInput(isShow: Boolean) {
            // The keyboard is shown for, or hidden from, the WebView using its window token.
            val im = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (isShow) {
                im.showSoftInput(webView, 0)
            } else {
                im.hideSoftInputFromWindow(webView.windowToken, 0)
            }
        }

    }

    /**
     *  Info情報取得(Web)
     */
    private fun getDtInstalled(): Long {
        // firstInstallTime is the package's first install time in epoch milliseconds.
        return packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).firstInstallTime
    }

    /**
     * 機内モード設定
     */
    private fun isAirplaneModeEnabled(): Boolean {
        // A missing setting counts as 0, so the result is false.
        return Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) > 0
    }

    /**
     * 設定 Bluetooth
     */
    private fun isBluetoothEnabled(): Boolean {
        // Reads the global Bluetooth setting; a missing value counts as off.
        return Settings.Global.getInt(contentResolver, Settings.Global.BLUETOOTH_ON, 0) > 0
    }

    /**
     * 設定 DataSaver
     */
    private fun isDataSaverEnabled(): Boolean? {
        // A whitelisted status is reported as false, so the result says whether this app's
        // background data is restricted, not only whether the global switch is on.
        var isDataSaverEnabled: Boolean? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            when (connectivityManager.restrictBackgroundStatus) {
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED -> isDataSaverEnabled = true
                ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED, ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED -> isDataSaverEnabled = false
            }
        }
        return isDataSaverEnabled
    }

    /**
     * 設定 Gps
     */
    private fun isGpsEnabled(): Boolean {
        // From Android 9, LocationManager reports whether location is on. Older versions count
        // only high-accuracy mode as enabled, so battery-saving or sensors-only mode gives false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationService.locationManager.isLocationEnabled
        } else {
            @Suppress("DEPRECATION")
            Settings.Secure.getInt(contentResolver, Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
        }
    }

    /**
     * 設定 Wifi
     */
    private fun isWifiEnabled(): Boolean {
        // Reads the global Wi-Fi setting; a missing value counts as off.
        return Settings.Global.getInt(contentResolver, Settings.Global.WIFI_ON, 0) > 0
    }

    /**
     * トークン変更・位置情報モード変更を受信するレシーバ
     */
    inner class MyBroadcastReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when(intent?.action) {
                Constants.ACTION_TOKEN_CHANGED -> {
                    // A blank or missing token keeps the stored notification id, but an update
                    // request is still sent afterwards.
                    val token = intent!!.extras!!.getString(MyFirebaseMessagingService.EXTRA_TOKEN) ?: ""
                    if (token.isNotBlank()) {
                        // notification idのトークン更新
                        DeviceInfo.notificationId = token
                    }
                    sendUpdateRequest()
                }
                // A change of the location mode is passed on to the page through notifyGpsMode.
                LocationManager.MODE_CHANGED_ACTION -> notifyGpsMode()
            }
        }
    }

    /**
     * Tells the page whether GPS is on. When it is off during tracking, a GPS-error event is sent
     * first, then disabledGps().
     */
    private fun notifyGpsMode() {
        if (isGpsEnabled()) {
            callJavaScript("enabledGps()")
        } else {
            if (DeviceInfo.isRequestingLocationUpdates) {
                sendEvent(getEventParams(evt = Constants.EVENT_ERROR_GPS, evtdt = Date().time))
            }
            callJavaScript("disabledGps()")
        }
    }

    private fun sendEvent(params: String) {
        // params is a JSON object literal, so it becomes an object argument in the page call, for
        // example receiveNativeEvent({"did":"d1","evt":5,"evtdt":1700000000000}).
        callJavaScript("receiveNativeEvent($params)")
    }

    private fun getEventParams(evt: Int, evtdt: Long): String {
        val json = JSONObject()
        json.put("did", DeviceInfo.deviceId)
        // The location fields are added only when a location is known, and the page receives the
        // device id, event code and event time in every case.
        LocationService.getLocation()?.let { location ->
            json.put("lat", location.latitude)
            json.put("lng", location.longitude)
            json.put("hacc", location.accuracy)
            json.put("lupdt", location.time)
        }
        json.put("evt", evt)
        json.put("evtdt", evtdt)
        return json.toString()
    }


    /****  Firebase Remote Config ****/
    override fun didFetchRemoteConfig() {
        // バージョンチェック
        if (isUpdateRequired(RemoteConfigWrapper.getRequiredVersion())) {
            // Shown only when the installed version is older than the required one. The dialog
            // cannot be dismissed by tapping outside it.
            val alertDialog = AlertDialog.Builder(this).apply {
                setTitle(getString(R.string.update_required_title))
                setMessage(getString(R.string.update_required_message))
                setCancelable(false) // ダイアログ外をクリックしても閉じない
                setPositiveButton(getString(R.string.update_required_button)) { _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse("market://details?id=jp.co.norvemex.smartfleetvehicleusage")
                    }
                    // Opens the Play Store app by market URI. If no app handles that URI, the same
                    // intent is tried again with the Play Store web address.
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        intent.data = Uri.parse("https://play.google.com/store/apps/details?id=jp.co.norvemex.smartfleetvehicleusage")
                        startActivity(intent)
                    }
                }
            }
            alertDialog.show()
        }
    }

    /**
     * Compares BuildConfig.VERSION_NAME with the version from Remote Config using
     * ForceUpdateUtils.
     */
    private fun isUpdateRequired(requiredVersion: String): Boolean {
        val forceUpdate = ForceUpdateUtils()
        return forceUpdate.isUpdateRequired(BuildConfig.VERSION_NAME, requiredVersion)
    }
}
