/*
 * Wraps the Alibaba Cloud NUI native SDK for streaming speech recognition and forwards its events
 * to a Flutter EventChannel. The order is initialize, then startDialog. initialize builds JSON
 * init parameters and registers the callback. startDialog sends recognition settings and opens a
 * dialog, after which the SDK pulls audio through onNuiNeedAudioData, either from a local
 * AudioRecord or from the queue fed by writeAudio. Three atomic flags (initialized, dialog active,
 * audio feed active) are shared between the calling thread and SDK callbacks, and the callback
 * clears the last two when a session completes or fails. Every event map reaches eventSink through
 * the main-thread handler.
 */
package com.braberio.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.idst.nui.AsrResult
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeNuiCallback
import com.alibaba.idst.nui.KwsResult
import com.alibaba.idst.nui.NativeNui
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 阿里云 NUI 语音识别管理器（原生 SDK 模式）。
 *
 * 支持两种音频来源模式：
 * 1. useLocalMic = true：启动对话时创建 AudioRecord，SDK 打开音频时开始录音，
 *    录音数据直接在 onNuiNeedAudioData 中 read。
 * 2. useLocalMic = false：外部通过 writeAudio() 将 PCM 数据写入队列，
 *    原生 onNuiNeedAudioData 从队列读取，适用于外部自行采集音频的场景。
 */
class AlibabaAsrManager(private val context: Context) {

    companion object {
        private const val TAG = "AlibabaAsrManager"
        private const val SAMPLE_RATE = 16000
        /**
         * 640 bytes of 16-bit mono PCM at 16000 Hz is 320 samples, or 20 ms of audio.
         */
        private const val WAVE_FRAME_SIZE = 640
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val nuiInstance = NativeNui()
    /**
     * True from a successful initialize until release; while set, initialize returns early and
     * ignores new arguments.
     */
    private val isInitialized = AtomicBoolean(false)
    /**
     * Set only when the SDK accepts startDialog; cleared by stopDialog, cancelDialog, release, or
     * a completion, ASR error or mic error event in the callback.
     */
    private val isDialogActive = AtomicBoolean(false)
    /**
     * Gates audio delivery: while false, onNuiNeedAudioData returns -1 and writeAudio refuses
     * frames.
     */
    private val isAudioFeedActive = AtomicBoolean(false)
    /**
     * Assigned from outside; while it is null, posted events are simply dropped.
     */
    var eventSink: EventChannel.EventSink? = null

    // 配置参数
    private var appKey: String = ""
    private var token: String = ""
    private var url: String = ""
    private var deviceId: String = ""
    private var maxSentenceSilence: Int = 800
    /**
     * Read at startDialog and on every onNuiNeedAudioData call to choose between the recorder and
     * the queue.
     */
    var useLocalMic: Boolean = false

    // 音频队列（仅 useLocalMic=false 时使用）
    private val audioQueue = LinkedBlockingDeque<ByteArray>(500)

    // 本地录音（仅 useLocalMic=true 时使用）
    private var audioRecorder: AudioRecord? = null

    // ===== 公开接口 =====

    /**
     * 初始化 NUI SDK。
     *
     * @param appKey       阿里云 AppKey
     * @param token        阿里云 Token
     * @param url          NLS 网关地址
     * @param deviceId     设备 ID
     * @param useLocalMic  是否使用本地麦克风
     * @param maxSentenceSilence 最大断句静音时长(ms)
     * @return true 初始化成功
     */
    fun initialize(
        appKey: String,
        token: String,
        url: String,
        deviceId: String,
        useLocalMic: Boolean,
        maxSentenceSilence: Int = 800
    ): Boolean {
        if (isInitialized.get()) return true

        if (appKey.isBlank()) {
            Log.e(TAG, "initialize failed: appKey is empty")
            postEvent(mapOf("type" to "asrError", "code" to -1, "message" to "appKey is empty"))
            return false
        }

        this.appKey = appKey
        this.token = token
        this.url = url
        this.deviceId = deviceId
        this.useLocalMic = useLocalMic
        this.maxSentenceSilence = maxSentenceSilence

        // The fields must be stored first, because genInitParams reads them.
        val initParam = genInitParams()
        val ret = nuiInstance.initialize(
            createCallback(),
            initParam,
            Constants.LogLevel.LOG_LEVEL_VERBOSE,
            true
        )

        if (ret == 0) {
            isInitialized.set(true)
            Log.i(TAG, "NUI ASR initialized successfully, useLocalMic=$useLocalMic")
            return true
        } else {
            Log.e(TAG, "NUI ASR initialize failed: $ret")
            postEvent(mapOf("type" to "asrError", "code" to ret, "message" to "NUI ASR initialize failed: $ret"))
            return false
        }
    }

    /**
     * 设置断句检测时长
     */
    fun setMaxSentenceSilence(value: Int) {
        // Only genSetParams reads this, during startDialog, so a new value applies to the next
        // dialog and not to a running one.
        maxSentenceSilence = value
        Log.i(TAG, "setMaxSentenceSilence: $value")
    }

    /**
     * 启动 ASR 对话。
     */
    fun startDialog(): Boolean {
        if (!isInitialized.get()) {
            Log.e(TAG, "startDialog failed: not initialized")
            return false
        }
        if (isDialogActive.get()) {
            Log.w(TAG, "dialog already active, stopping first")
            // Restarting replaces the running dialog rather than failing, so callers may call
            // startDialog repeatedly.
            stopDialog()
        }

        // 检查本地麦克风权限
        if (useLocalMic) {
            if (!checkRecordPermission()) {
                Log.e(TAG, "startDialog failed: no RECORD_AUDIO permission")
                postEvent(mapOf("type" to "asrError", "code" to -2,
                    "message" to "未获得录音权限"))
                return false
            }
            // The recorder is only created here; recording starts when the SDK reports STATE_OPEN
            // in onNuiAudioStateChanged.
            createAudioRecorder()
        }
        // Drops frames left from an earlier dialog so this one does not receive stale audio.
        audioQueue.clear()

        // 1. 设置参数
        val setParamsStr = genSetParams()
        Log.i(TAG, "nui set params " + setParamsStr)
        // Parameters are set before startDialog so sample rate, punctuation, intermediate results
        // and silence length apply to this dialog.
        nuiInstance.setParams(setParamsStr)

        // 2. 开始转录
        val dialogParams = genDialogParams()
        Log.i(TAG, "dialog params generated")
        val ret = nuiInstance.startDialog(
            Constants.VadMode.TYPE_P2T,
            dialogParams
        )
        Log.i(TAG, "startDialog done with $ret")

        if (ret == 0) {
            isDialogActive.set(true)
            isAudioFeedActive.set(true)
            Log.i(TAG, "dialog started, useLocalMic=$useLocalMic")
            return true
        } else {
            Log.e(TAG, "startDialog failed: $ret")
            postEvent(mapOf("type" to "asrError", "code" to ret, "message" to "startDialog failed: $ret"))
            // Releases the recorder created above so no AudioRecord is left open after a failed
            // start.
            releaseAudioRecorder()
            return false
        }
    }

    /**
     * 写入外部捕获的音频帧（仅 useLocalMic=false 时使用）。
     */
    fun writeAudio(data: ByteArray): Boolean {
        if (useLocalMic) return false
        if (!isAudioFeedActive.get()) return false
        // Copied so the caller may reuse its buffer once this returns; false when the queue is full
        // and the frame is dropped.
        return audioQueue.offer(data.copyOf())
    }

    /**
     * 停止 ASR 对话。
     */
    fun stopDialog(): Boolean {
        // The feed flag is cleared before the dialog check, even when no dialog is active, so a
        // queue read waiting in onNuiNeedAudioData leaves its loop within one 100 ms poll.
        isAudioFeedActive.set(false)
        // A dialog that already completed or failed may still hold the local recorder.
        if (!isDialogActive.get()) { releaseAudioRecorder(); return false }
        val ret = nuiInstance.stopDialog()
        isDialogActive.set(false)
        releaseAudioRecorder()
        Log.i(TAG, "stopDialog ret=$ret")
        return ret == 0
    }

    /**
     * 取消 ASR 对话。
     */
    fun cancelDialog(): Boolean {
        isAudioFeedActive.set(false)
        if (!isDialogActive.get()) { releaseAudioRecorder(); return false }
        val ret = nuiInstance.cancelDialog()
        isDialogActive.set(false)
        releaseAudioRecorder()
        Log.i(TAG, "cancelDialog ret=$ret")
        return ret == 0
    }

    /**
     * 释放所有资源。
     */
    fun release() {
        isAudioFeedActive.set(false)
        // The dialog is cancelled before the SDK itself is released.
        if (isDialogActive.get()) {
            nuiInstance.cancelDialog()
            isDialogActive.set(false)
        }
        releaseAudioRecorder()
        if (isInitialized.get()) {
            nuiInstance.release()
            isInitialized.set(false)
        }
        // Drops leftover frames so a later dialog does not receive stale audio.
        audioQueue.clear()
        Log.i(TAG, "released")
    }

    // ===== 私有方法 =====

    /**
     * 检查录音权限。
     */
    private fun checkRecordPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * 创建 AudioRecord（本地录音模式）。
     */
    private fun createAudioRecorder() {
        // Any earlier recorder is released first, so only one AudioRecord is held at a time.
        releaseAudioRecorder()
        try {
            val audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION
            val channelConfig = AudioFormat.CHANNEL_IN_MONO
            val audioFormat = AudioFormat.ENCODING_PCM_16BIT
            // 640 × 4 = 2560 bytes, which is 80 ms of 16 kHz 16-bit mono audio.
            val bufferSize = WAVE_FRAME_SIZE * 4

            val recorder = AudioRecord(audioSource, SAMPLE_RATE, channelConfig, audioFormat, bufferSize)
            audioRecorder = recorder
            Log.i(TAG, "AudioRecord created, state=${recorder.state}")
        } catch (e: Exception) {
            // On failure audioRecorder stays null, and onNuiNeedAudioData then returns -1 instead
            // of reading.
            Log.e(TAG, "createAudioRecorder error: $e")
        }
    }

    private fun releaseAudioRecorder() {
        try {
            audioRecorder?.release()
        } catch (e: Exception) {
            Log.e(TAG, "releaseAudioRecorder error: $e")
        }
        audioRecorder = null
    }

    /**
     * 生成初始化参数。
     */
    private fun genInitParams(): String {
        // The same path is created on disk and passed to the SDK as debug_path.
        val debugPath = "${context.externalCacheDir?.absolutePath}/debug"
        val logdir = File(debugPath)
        if (!logdir.exists()) {
            logdir.mkdirs()
        }

        return try {
            val json = JSONObject()
            json.put("app_key", appKey)
            json.put("token", token)
            json.put("device_id", deviceId)
            if (url.isEmpty()) {
                // The default is written back into the url field, so later calls also use it.
                url = "wss://nls-gateway.cn-shanghai.aliyuncs.com:443/ws/v1"
            }
            json.put("url", url)
            json.put("save_wav", "false")
            json.put("debug_path", debugPath)
            // 50 × 1024 × 1024 = 52,428,800 bytes.
            json.put("max_log_file_size", 50 * 1024 * 1024)
            json.put("log_track_level", Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_NONE).toString())
            json.put("service_mode", "1")

            json.toString()
        } catch (e: Exception) {
            // On any error an empty string is passed to nuiInstance.initialize.
            Log.e(TAG, "genInitParams error: $e")
            ""
        }
    }

    private fun genSetParams(): String {
        return try {
            val nlsConfig = JSONObject()
            nlsConfig.put("enable_intermediate_result", true)
            nlsConfig.put("enable_punctuation_prediction", true)
            nlsConfig.put("sample_rate", SAMPLE_RATE)
            nlsConfig.put("sr_format", "pcm")
            // Taken from the field at the moment startDialog runs, in milliseconds.
            nlsConfig.put("max_sentence_silence", maxSentenceSilence)
            val json = JSONObject()
            json.put("nls_config", nlsConfig)
            json.put("service_type", 4)
            json.toString()
        } catch (e: Exception) {
            Log.e(TAG, "genSetParams error: $e")
            ""
        }
    }

    private fun genDialogParams(): String {
        return try {
            val params = JSONObject()
            // Dialog parameters carry only the credentials; all recognition settings come from
            // genSetParams.
            params.put("app_key", appKey)
            params.put("token", token)
            params.toString()
        } catch (e: Exception) {
            Log.e(TAG, "genDialogParams error: $e")
            ""
        }
    }

    /**
     * 创建 NUI SDK 回调，处理所有 ASR 事件。
     */
    private fun createCallback(): INativeNuiCallback {
        return object : INativeNuiCallback {
            override fun onNuiEventCallback(
                event: Constants.NuiEvent,
                resultCode: Int,
                arg2: Int,
                kwsResult: KwsResult?,
                asrResult: AsrResult?
            ) {
                Log.i(TAG, "onNuiEventCallback: event=$event resultCode=$resultCode")
                // Each handled event becomes a map whose "type" key tells the Flutter side which
                // event occurred.
                when (event) {
                    Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED -> {
                        postEvent(mapOf("type" to "asrSessionStart"))
                    }
                    Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT -> {
                        val text = parseResult(asrResult)
                        // Results with no text are not forwarded.
                        if (text.isNotEmpty()) {
                            postEvent(mapOf("type" to "asrPartial", "text" to text))
                        }
                    }
                    Constants.NuiEvent.EVENT_SENTENCE_END -> {
                        val text = parseResult(asrResult)
                        if (text.isNotEmpty()) {
                            postEvent(mapOf("type" to "asrSentenceEnd", "text" to text))
                        }
                    }
                    Constants.NuiEvent.EVENT_VAD_START -> {
                        postEvent(mapOf("type" to "asrVadStart"))
                    }
                    Constants.NuiEvent.EVENT_VAD_END -> {
                        postEvent(mapOf("type" to "asrVadEnd"))
                    }
                    Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE -> {
                        parseResult(asrResult)
                        // Clearing both flags here lets the next startDialog begin without first
                        // calling stopDialog.
                        isDialogActive.set(false)
                        isAudioFeedActive.set(false)
                        postEvent(mapOf("type" to "asrSessionEnd"))
                    }
                    Constants.NuiEvent.EVENT_ASR_ERROR -> {
                        // Falls back to a fixed message when the SDK supplies no result text.
                        val errorMsg = asrResult?.asrResult ?: "unknown error"
                        Log.e(TAG, "ASR error: code=$resultCode msg=$errorMsg")
                        postEvent(mapOf("type" to "asrError", "code" to resultCode,
                            "message" to errorMsg))
                        isDialogActive.set(false)
                        isAudioFeedActive.set(false)
                    }
                    Constants.NuiEvent.EVENT_MIC_ERROR -> {
                        Log.e(TAG, "MIC error: $resultCode")
                        postEvent(mapOf("type" to "asrError", "code" to resultCode,
                            "message" to "MIC error: no audio for 2 seconds"))
                        isDialogActive.set(false)
                        isAudioFeedActive.set(false)
                    }
                    else -> {
                        Log.d(TAG, "unhandled event: $event")
                    }
                }
            }

            override fun onNuiAudioRMSChanged(volume: Float) {
                // 暂不处理
            }

            /**
             * Returns the number of bytes written into buffer, or -1 when the feed is inactive or
             * the recorder is not ready.
             */
            override fun onNuiNeedAudioData(buffer: ByteArray, len: Int): Int {
                if (!isAudioFeedActive.get()) {
                    return -1
                }

                // 本地录音模式：直接从 AudioRecord 读
                if (useLocalMic) {
                    val recorder = audioRecorder
                    if (recorder != null && recorder.state == AudioRecord.STATE_INITIALIZED) {
                        // AudioRecord.read returns the bytes read or a negative error code, and
                        // either is passed straight back to the SDK.
                        return recorder.read(buffer, 0, len)
                    }
                    Log.e(TAG, "onNuiNeedAudioData: audioRecorder not ready")
                    return -1
                }

                // Queue 模式：从队列读取数据
                var filled = 0
                // Blocks until len bytes are gathered or the feed flag is cleared. Each poll waits
                // at most 100 ms, so a stop returns a short count, possibly 0.
                while (filled < len && isAudioFeedActive.get()) {
                    val data = audioQueue.poll(100, TimeUnit.MILLISECONDS)
                    if (data != null) {
                        // Example: with len 640 and an empty buffer, a 1000-byte frame copies 640
                        // bytes and puts the other 360 back at the head of the queue.
                        val copyLen = Math.min(data.size, len - filled)
                        System.arraycopy(data, 0, buffer, filled, copyLen)
                        filled += copyLen
                        // 剩余数据塞回队列
                        if (data.size > copyLen) {
                            audioQueue.offerFirst(data.copyOfRange(copyLen, data.size))
                        }
                    }
                }
                return filled
            }

            override fun onNuiAudioStateChanged(state: Constants.AudioState) {
                Log.i(TAG, "onNuiAudioStateChanged: $state")
                // Recording is tied to the SDK opening its audio, so no samples are captured
                // before the dialog asks for them.
                if (state == Constants.AudioState.STATE_OPEN) {
                    if (useLocalMic && audioRecorder != null) {
                        audioRecorder?.startRecording()
                        Log.i(TAG, "local AudioRecord startRecording")
                    }
                } else if (state == Constants.AudioState.STATE_CLOSE || state == Constants.AudioState.STATE_PAUSE) {
                    if (useLocalMic && audioRecorder != null) {
                        // stop is wrapped because AudioRecord.stop throws when the recorder is not
                        // in a usable state.
                        try {
                            audioRecorder?.stop()
                        } catch (e: Exception) {
                            Log.e(TAG, "audioRecorder stop error: $e")
                        }
                        Log.i(TAG, "local AudioRecord stopped")
                    }
                }
            }

            override fun onNuiVprEventCallback(event: Constants.NuiVprEvent) {
                Log.i(TAG, "onNuiVprEventCallback event $event")
            }

            override fun onNuiLogTrackCallback(level: Constants.LogLevel, log: String) {
                Log.i(TAG, "onNuiLogTrackCallback level=$level log=$log")
            }
        }
    }

    /**
     * 解析 ASR 结果字符串，提取识别文本。
     */
    private fun parseResult(asrResult: AsrResult?): String {
        // Prefers payload.result from the full JSON response. It falls back to the plain asrResult
        // text when allResponse is null, the payload or result is missing, or parsing throws, and
        // returns an empty string when neither is present.
        if (asrResult == null) return ""
        try {
            val json = asrResult.allResponse ?: return asrResult.asrResult ?: ""
            val obj = JSON.parseObject(json)
            return obj?.getJSONObject("payload")?.getString("result") ?: asrResult.asrResult ?: ""
        } catch (e: Exception) {
            Log.w(TAG, "parseResult error: $e, fallback to asrResult")
            return asrResult.asrResult ?: ""
        }
    }

    private fun postEvent(event: Map<String, Any>) {
        // Callbacks may arrive on SDK threads, while Flutter's EventSink must be called on the
        // main thread, so every event is posted there and sink exceptions are only logged.
        mainHandler.post {
            try {
                eventSink?.success(event)
            } catch (e: Exception) {
                Log.e(TAG, "postEvent error: $e")
            }
        }
    }
}
