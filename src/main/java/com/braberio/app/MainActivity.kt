/*
 * Bridges the Flutter side of the app to native Android speech recognition, speech synthesis,
 * audio routing, media-store saving and Bluetooth audio-device monitoring. In onCreate, after the
 * engine exists, it creates the two speech managers and registers method channels that decode call
 * arguments, forward them to a manager or to AudioManager/MediaStore, and send the outcome back
 * through result. Event channels hand their EventSink to the speech managers or the application
 * object, or, for Bluetooth, keep it in a field that an AudioDeviceCallback writes to. That sink,
 * the callback field and the main-thread handler are shared between the Bluetooth stream handler,
 * the callback and onDestroy. File saving inserts a pending Downloads row, streams the source file
 * into it, then clears the pending flag or deletes the row.
 */
package com.braberio.app

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.media.MediaScannerConnection
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import com.ryanheise.audioservice.AudioServiceActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream

/**
 * 应用主 Activity，继承 AudioServiceActivity 以支持 audio_service 插件的后台任务能力。
 *
 * 附加职责：
 * - 配置 Flutter Engine，注册自定义 Method / Event Channel。
 * - 桥接阿里云 ASR（语音识别）和 TTS（语音合成）原生实现。
 * - 提供媒体库扫描接口。
 * - 监听蓝牙音频设备的连接/断开状态变化，通过 EventChannel 上报给 Flutter 层。
 */
class MainActivity : AudioServiceActivity() {

    /**
     * Assigned in onCreate before any channel handler is registered; every handler and onDestroy
     * dereference these, so touching them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var asrManager : AlibabaAsrManager
    private lateinit var ttsManager : TtsManager

    /**
     * Holds the callback currently registered with AudioManager so stopBluetoothMonitoring can
     * unregister it; null means nothing is registered.
     */
    private var audioDeviceCallback: AudioDeviceCallback? = null
    /**
     * Set only by the bluetooth_events stream's onListen and cleared on cancel; callbacks reach it
     * with a safe call, so events arriving after cancel are dropped.
     */
    private var bluetoothEventSink: EventChannel.EventSink? = null
    /**
     * Main-looper handler used both as the thread for device callbacks and to post EventSink
     * calls, since sinks are driven from the platform main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * 检查当前是否有蓝牙音频输出设备已连接。
     */
    private fun isBluetoothAudioConnected(): Boolean {
        // Only output devices are checked, and either an A2DP (media) or SCO (call audio) device
        // counts as connected.
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        return devices.any {
            it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
            it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        }
    }

    /**
     * 启动蓝牙设备热插拔监听，通过 EventSink 上报连接状态变化。
     */
    private fun startBluetoothMonitoring() {
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(addedDevices: Array<out android.media.AudioDeviceInfo>) {
                // Reports true whenever a batch of added devices holds at least one Bluetooth
                // output, without comparing with the earlier state, so Dart may see repeated true
                // events.
                if (addedDevices.any {
                        it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    }) {
                    mainHandler.post { bluetoothEventSink?.success(true) }
                }
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<out android.media.AudioDeviceInfo>) {
                if (removedDevices.any {
                        it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ||
                        it.type == android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    }) {
                    // Re-queries the full device list after a removal, so with two Bluetooth
                    // outputs, losing one sends nothing and only losing the last sends false.
                    if (!isBluetoothAudioConnected()) {
                        mainHandler.post { bluetoothEventSink?.success(false) }
                    }
                }
            }
        }
        audioDeviceCallback = callback
        // Passing mainHandler makes AudioManager run both overrides on the main thread.
        audioManager.registerAudioDeviceCallback(callback, mainHandler)
    }

    /** 注销蓝牙设备监听回调。 */
    private fun stopBluetoothMonitoring() {
        // The let block runs only when a callback is stored, and nulling the field afterwards
        // makes repeated calls no-ops; both onCancel and onDestroy call this.
        audioDeviceCallback?.let {
            val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            audioManager.unregisterAudioDeviceCallback(it)
        }
        audioDeviceCallback = null
    }

    /**
     * Activity 创建入口。初始化 ASR / TTS Manager，注册全部 Method Channel 和 Event Channel。
     *
     * 注册的通道：
     * - com.braberio.app/asr        : ASR 方法调用
     * - com.braberio.app/asr_events : ASR 事件流
     * - com.braberio.app/tts        : TTS 方法调用
     * - com.braberio.app/tts_events : TTS 事件流
     * - com.braberio.app/app_lifecycle     : App 生命周期事件
     * - com.example/audio              : 音频模式/扬声器控制
     * - com.braberio.app/media_scanner  : 媒体库扫描 + 文件保存到公共下载目录
     * - com.braberio.app/bluetooth_events : 蓝牙设备状态监听
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run first: FlutterActivity builds its engine during this call, and every
        // flutterEngine!! lookup below needs it.
        super.onCreate(savedInstanceState)
        // Managers are built before the channels so an early Dart call can never hit an
        // uninitialized lateinit field.
        asrManager = AlibabaAsrManager(this)
        ttsManager = TtsManager(this)
        // Setup native speech recognition method channel
        MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, "com.braberio.app/asr").setMethodCallHandler { call, result ->
            when (call.method) {
                "initialize" -> {
                    // Missing arguments become empty strings, false or 800, so initialize always
                    // receives non-null values and reports its own success or failure back to
                    // Dart.
                    val appKey = call.argument<String>("appKey") ?: ""
                    val token = call.argument<String>("token") ?: ""
                    val url = call.argument<String>("url") ?: ""
                    val deviceId = call.argument<String>("deviceId") ?: ""
                    val useLocalMic = call.argument<Boolean>("useLocalMic") ?: false
                    val maxSentenceSilence = call.argument<Int>("maxSentenceSilence") ?: 800
                    result.success(asrManager.initialize(appKey, token, url, deviceId, useLocalMic, maxSentenceSilence))
                }
                "startDialog" -> {
                    result.success(asrManager.startDialog())
                }
                "stopDialog" -> {
                    result.success(asrManager.stopDialog())
                }
                "cancelDialog" -> {
                    result.success(asrManager.cancelDialog())
                }
                "writeAudio" -> {
                    // writeAudio expects the whole argument to be a raw byte array rather than a
                    // map; any other payload, including null, answers false without touching the
                    // manager.
                    val data = call.arguments as? ByteArray
                    if (data != null) {
                        result.success(asrManager.writeAudio(data))
                    } else {
                        result.success(false)
                    }
                }
                "setMaxSentenceSilence" -> {
                    // Unlike the other ASR calls, this one always answers true, as the manager's
                    // setter returns nothing.
                    val silence = call.argument<Int>("maxSentenceSilence") ?: 800
                    asrManager.setMaxSentenceSilence(silence)
                    result.success(true)
                }
                "release" -> {
                    asrManager.release()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
        // Setup event channel
        EventChannel(flutterEngine!!.dartExecutor.binaryMessenger, "com.braberio.app/asr_events").setStreamHandler(object : EventChannel.StreamHandler {
            // The ASR manager pushes its recognition events through this sink; onCancel hands it
            // null so the manager stops emitting to a closed stream.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Hand over the event sink to the native manager
                asrManager.eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                asrManager.eventSink = null
            }
        })

        // Setup TTS bridge
        MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, "com.braberio.app/tts").setMethodCallHandler { call, result ->
            when (call.method) {
                "initialize" -> {
                    // The TTS side reads its key under "apikey", a different argument name from
                    // the ASR "appKey", so Dart callers must use each name as spelled.
                    val apikey = call.argument<String>("apikey") ?: ""
                    val url = call.argument<String>("url") ?: ""
                    val token = call.argument<String>("token") ?: ""
                    val deviceId = call.argument<String>("deviceId") ?: ""
                    val model = call.argument<String>("model") ?: ""
                    val voice = call.argument<String>("voice") ?: ""
                    result.success(ttsManager.initialize(apikey, url, token, deviceId, model, voice))
                }
                "speak" -> {
                    val text = call.argument<String>("text") ?: ""
                    result.success(ttsManager.speak(text))
                }
                "beginStreamingSession" -> {
                    // Streaming sessions are driven in order by Dart: beginStreamingSession, then
                    // sendStreamingChunk or sendChunks calls, then endStreamingSession; this
                    // bridge only forwards each step and its return value.
                    result.success(ttsManager.beginSession())
                }
                "sendStreamingChunk" -> {
                    val text = call.argument<String>("text") ?: ""
                    result.success(ttsManager.sendChunk(text))
                }
                "sendChunks" -> {
                    // An absent chunk list becomes an empty list and an absent endInput becomes
                    // false, so the manager always gets concrete values.
                    val textChunks : List<String> = call.argument<List<String>>("chunks") ?: emptyList()
                    val endInput = call.argument<Boolean>("endInput") ?: false
                    result.success(ttsManager.sendChunks(textChunks, endInput))
                }
                "endStreamingSession" -> {
                    result.success(ttsManager.endSession())
                }
                "cancelTts" -> {
                    // Cancel and release report true unconditionally, whatever the manager does.
                    ttsManager.cancel()
                    result.success(true)
                }
                "release" -> {
                    ttsManager.release()
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        EventChannel(flutterEngine!!.dartExecutor.binaryMessenger, "com.braberio.app/tts_events").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                ttsManager.eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                ttsManager.eventSink = null
            }
        })

        // The safe cast means that if the application object is not MyApp, listening silently
        // delivers no lifecycle events.
        EventChannel(flutterEngine!!.dartExecutor.binaryMessenger, "com.braberio.app/app_lifecycle").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                (application as? MyApp)?.setLifecycleEventSink(events)
            }

            override fun onCancel(arguments: Any?) {
                (application as? MyApp)?.setLifecycleEventSink(null)
            }
        })

        // Audio channel for audio mode and speakerphone control
        MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, "com.example/audio").setMethodCallHandler { call, result ->
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // AudioManager is fetched on every call; each branch changes global audio routing for
            // the device.
            when (call.method) {
                "setCommunicationMode" -> {
                    // Communication mode also turns the speakerphone off, so voice audio starts on
                    // the earpiece or a connected headset until setSpeakerphone is called.
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    audioManager.isSpeakerphoneOn = false
                    result.success(true)
                }
                "setNormalMode" -> {
                    audioManager.mode = AudioManager.MODE_NORMAL
                    result.success(true)
                }
                "setSpeakerphone" -> {
                    // Any non-Boolean argument, including null, turns the speaker on; only an
                    // explicit false turns it off.
                    val enabled = when (val arg = call.arguments) {
                        is Boolean -> arg
                        else -> true
                    }
                    audioManager.isSpeakerphoneOn = enabled
                    result.success(true)
                }
                "isBluetoothConnected" -> {
                    result.success(isBluetoothAudioConnected())
                }
                else -> result.notImplemented()
            }
        }

        // Media scanner channel: single-file scan and saving to public Downloads
        MethodChannel(flutterEngine!!.dartExecutor.binaryMessenger, "com.braberio.app/media_scanner").setMethodCallHandler { call, result ->
            when (call.method) {
                "scanFile" -> {
                    val path = call.argument<String>("path") ?: ""
                    Log.d("MediaScanner", "scanFile called path=$path")
                    // An empty or missing path answers false without scanning; otherwise true is
                    // returned at once, before the scan finishes, and completion is only logged.
                    if (path.isNotEmpty()) {
                        MediaScannerConnection.scanFile(this, arrayOf(path), null) { _, uri ->
                            Log.d("MediaScanner", "scanFile complete uri=$uri")
                        }
                        result.success(true)
                    } else {
                        result.success(false)
                    }
                }
                "saveToDownloads" -> {
                    val srcPath = call.argument<String>("srcPath") ?: ""
                    val fileName = call.argument<String>("fileName") ?: ""
                    Log.d("MediaScanner", "saveToDownloads srcPath=$srcPath fileName=$fileName")
                    // Any exception thrown while saving is logged and turned into false, so Dart
                    // never receives an error result from this call.
                    try {
                        result.success(saveToPublicDownloads(srcPath, fileName))
                    } catch (e: Exception) {
                        Log.e("MediaScanner", "saveToDownloads error", e)
                        result.success(false)
                    }
                }
                else -> result.notImplemented()
            }
        }

        // Bluetooth event channel: push connection state changes to Dart layer
        EventChannel(flutterEngine!!.dartExecutor.binaryMessenger, "com.braberio.app/bluetooth_events").setStreamHandler(object : EventChannel.StreamHandler {
            // The sink is stored before monitoring starts so device callbacks can already report,
            // and the current state is then posted once so Dart gets an initial value even if no
            // device changes.
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                bluetoothEventSink = events
                startBluetoothMonitoring()
                // 立即推送当前状态
                mainHandler.post { events?.success(isBluetoothAudioConnected()) }
            }

            override fun onCancel(arguments: Any?) {
                // The callback is unregistered before the sink is cleared, so no new callback
                // reaches the sink after this point.
                stopBluetoothMonitoring()
                bluetoothEventSink = null
            }
        })
    }

    /**
     * Copy the given src file into the public Downloads folder using MediaStore API (Android 10+).
     */
    private fun saveToPublicDownloads(srcPath: String, fileName: String): Boolean {
        val srcFile = File(srcPath)
        // A missing source file returns false before any MediaStore row is created, so nothing
        // needs cleaning up.
        if (!srcFile.exists()) {
            Log.e("MediaScanner", "saveToPublicDownloads: srcFile not found $srcPath")
            return false
        }
        val mimeType = getMimeType(fileName)
        val values = android.content.ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, fileName)
            put(MediaStore.Downloads.MIME_TYPE, mimeType)
            // IS_PENDING=1 keeps the new Downloads entry hidden from other apps while its bytes
            // are being written.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        // A null URI means the row was not created; there is nothing to delete, so false is
        // returned directly.
        if (uri == null) {
            Log.e("MediaScanner", "saveToPublicDownloads: insert returned null")
            return false
        }
        var outputStream: OutputStream? = null
        var inputStream: FileInputStream? = null
        return try {
            // openOutputStream can return null; the !! below then throws inside the try, which
            // sends control to the catch and deletes the row.
            outputStream = contentResolver.openOutputStream(uri)
            inputStream = FileInputStream(srcFile)
            val buffer = ByteArray(8192)
            var len: Int
            // read returns -1 at end of file and otherwise the count read, so only len bytes are
            // written; a 20000-byte file is copied as 8192, 8192 and 3616.
            while (inputStream.read(buffer).also { len = it } != -1) {
                outputStream!!.write(buffer, 0, len)
            }
            outputStream!!.flush()
            val updateValues = android.content.ContentValues().apply {
                // Clearing IS_PENDING publishes the finished file so it becomes visible in
                // Downloads.
                put(MediaStore.Downloads.IS_PENDING, 0)
            }
            contentResolver.update(uri, updateValues, null, null)
            Log.d("MediaScanner", "saveToPublicDownloads success fileName=$fileName")
            true
        } catch (e: Exception) {
            Log.e("MediaScanner", "saveToPublicDownloads error", e)
            // On any failure the inserted row is deleted so no half-written pending entry remains.
            contentResolver.delete(uri, null, null)
            false
        } finally {
            // Each stream is closed in its own runCatching so a failing close neither hides the
            // other close nor replaces the already-computed result.
            runCatching { outputStream?.close() }
            runCatching { inputStream?.close() }
        }
    }

    private fun getMimeType(fileName: String): String {
        // The text after the last dot is lowercased and matched, so "Report.PDF" gives
        // application/pdf, while "notes" (no dot, giving an empty string) and "a.tar.gz" (giving
        // "gz") fall back to application/octet-stream.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "epub" -> "application/epub+zip"
            "pdf" -> "application/pdf"
            "txt" -> "text/plain"
            "json" -> "application/json"
            "csv" -> "text/csv"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            else -> "application/octet-stream"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the device callback and releases both speech managers when the activity is
        // destroyed.
        stopBluetoothMonitoring()
        asrManager.release()
        ttsManager.release()
    }

    /**
     * Register the APK install plugin and the Flutter generated plugins.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The APK install plugin is added before the generated registrant registers the plugins
        // listed by the Flutter build.
        flutterEngine.plugins.add(InstallAPKPlugin(this))
        GeneratedPluginRegistrant.registerWith(flutterEngine)
    }
}
