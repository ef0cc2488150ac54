/*
 * Drives one streaming text-to-speech session at a time through the NUI SDK and plays the returned
 * 16 kHz mono 16-bit PCM through a streaming AudioTrack. initialize stores the credentials, and
 * beginSession starts the SDK stream with ticket and parameter JSON built from them. sendChunk
 * then feeds text and endSession requests an asynchronous stop; speak and sendChunks combine these
 * steps. The SDK callback pre-buffers audio until enough bytes arrive to start playback. On
 * completion or failure it clears the session flags and posts ttsStart, ttsEnd or ttsError maps to
 * the Flutter sink on the main thread.
 */
package com.braberio.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alibaba.fastjson.JSONObject
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeStreamInputTtsCallback
import com.alibaba.idst.nui.INativeStreamInputTtsCallback.StreamInputTtsEvent
import com.alibaba.idst.nui.NativeNui
import io.flutter.plugin.common.EventChannel

class TtsManager(private val context: Context) {

    companion object {
        private const val TAG = "TtsManager"

        private const val SAMPLE_RATE = 16000  // 16kHz 单声道 PCM
        // 预缓冲阈值：累积超过此字节数才启动 AudioTrack（约 80ms @ 16kHz mono）
        private const val PRE_BUFFER_THRESHOLD = 2560
    }

    /**
     * One SDK handle serves every session of this manager; only release() frees it.
     */
    private val nui = NativeNui(Constants.ModeType.MODE_STREAM_INPUT_TTS)
    /**
     * Event delivery and the delayed playback stop both run on this main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set by the caller; while it is null, posted events are dropped.
     */
    var eventSink: EventChannel.EventSink? = null

    private var audioTrack: AudioTrack? = null
    /**
     * True from play() until the next stopAudioTrack; it decides whether writeAudio writes
     * straight to the track or adds to the pre-buffer.
     */
    private var audioTrackStarted = false
    /**
     * Gates both text sending and audio writing. Volatile so that updates from the public methods
     * and from SDK callbacks are visible across threads.
     */
    @Volatile private var isSessionActive = false
    /**
     * Once set by completion or failure, the callback ignores every later event until beginSession
     * or cancel resets it.
     */
    @Volatile private var isSessionFinished = false
    @Volatile private var isEndingSession = false  // 标记是否正在结束会话

    // TTS配置
    private var apikey: String = ""
    /**
     * These defaults hold unless initialize passes non-empty replacements, whereas apikey is
     * overwritten every time, even with an empty string.
     */
    private var url: String = "wss://nls-gateway-cn-beijing.aliyuncs.com/ws/v1"
    private var token: String = ""
    private var deviceId: String = "flutter_device"
    private var model: String = "cosyvoice-v2"
    private var voice: String = "longyumi_v2"

    /** 预缓冲区：尚未启动 AudioTrack 前积累的 PCM 数据 */
    private val preBufferData = mutableListOf<ByteArray>()

    /** 创建 AudioTrack 实例（不启动播放） */
    @Synchronized
    private fun ensureAudioTrack() {
        // An existing track is reused across sessions until releaseAudioTrack sets it to null.
        if (audioTrack != null) return

        val channelConfig = AudioFormat.CHANNEL_OUT_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, channelConfig, audioFormat)
        // Doubles the platform minimum but never goes below 4096 bytes; for example, a minimum of
        // 1280 gives 4096 and a minimum of 3000 gives 6000.
        val bufferSize = (minBuffer * 2).coerceAtLeast(4096)

        // Stream mode lets PCM be written bit by bit as the SDK delivers it; the track is built
        // here but not started.
        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(audioFormat)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(channelConfig)
                    .build(),
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    /** 启动播放：将预缓冲数据写入并开始播放 */
    private fun startAudioTrack() {
        ensureAudioTrack()
        // Returns before touching the pre-buffer if playback is already running.
        if (audioTrackStarted) return

        // 写入预缓冲数据
        for (data in preBufferData) {
            var offset = 0
            while (offset < data.size) {
                val written = audioTrack?.write(data, offset, data.size - offset) ?: break
                // A missing track or a zero or negative write result drops the rest of that chunk
                // and moves on to the next one.
                if (written <= 0) break
                offset += written
            }
        }
        // Cleared even when some writes were dropped, so no chunk is played twice.
        preBufferData.clear()

        // play() comes after the buffered data is queued, so the track starts with about 80 ms of
        // audio already available.
        audioTrack?.play()
        audioTrackStarted = true
    }

    /** 停止播放并清空预缓冲区 */
    @Synchronized
    private fun stopAudioTrack(){

        Log.i(TAG, "cancel======stopAudioTrack audioTrackStarted="+audioTrackStarted)
        // 安全停止 AudioTrack

        if (audioTrackStarted ){
            try {

                Log.i(TAG, "cancel======stopAudioTrack 1111111=="+(audioTrack==null))

                // Pausing and then flushing throws away queued but unplayed audio, so stop() takes
                // effect at once instead of draining the buffer.
                audioTrack?.pause()// 先暂停
                audioTrack?.flush()//然后清空缓冲区
                audioTrack?.stop()

                Log.i(TAG, "cancel======stopAudioTrack 222222")

            } catch (e: Exception) {
                Log.i(TAG, "cancel======stopAudioTrack 3333333333")
            }
            // Reset even if stopping threw, so the next audio goes back into the pre-buffer.
            audioTrackStarted = false
        }

        // 清空预缓冲区
        preBufferData.clear()
    }

    /** 释放 AudioTrack 资源 */
    @Synchronized
    private fun releaseAudioTrack() {
        stopAudioTrack()
        // The track is stopped before release; setting it to null makes the next ensureAudioTrack
        // build a new one.
        audioTrack?.release()
        audioTrack = null
    }

    /**
     * 写入 PCM 音频数据到播放缓冲区。
     * 会话活跃时写入；若尚未达到预缓冲阈值，等待积累后再启动播放。
     */
    @Synchronized
    private fun writeAudio(data: ByteArray) {
        // Empty chunks never count toward the threshold.
        if (data.isEmpty()) return

        // 会话活跃时写入（包括 endSession 后至 SYNTHESIS_COMPLETE 之间的尾音数据）
        if (isSessionActive) {
            // Only reached while a session is active; audio arriving after cancel or completion is
            // dropped.
            if (audioTrackStarted) {
                // 已启动播放，直接写入
                var offset = 0
                while (offset < data.size) {
                    val written = audioTrack?.write(data, offset, data.size - offset) ?: break
                    if (written <= 0) break
                    offset += written
                }
            } else {
                // 尚未启动播放，累积数据
                preBufferData.add(data)
                // The total is recomputed over the whole pre-buffer on every chunk; with 640-byte
                // chunks, the fourth brings it to 2560 and starts playback.
                val total = preBufferData.sumOf { it.size }
                if (total >= PRE_BUFFER_THRESHOLD) {
                    startAudioTrack()
                }
            }
        }
    }

    /** 结束播放（延迟停止，播完最后一点残余音频） */
    private fun finishAudioPlayback() {
        // The 300 ms wait gives audio already queued in the track time to play before
        // stopAudioTrack pauses and flushes it. The manager is the token, so beginSession can
        // remove a stop still pending.
        mainHandler.postDelayed({
            // 最后一个句子播完后，停止 AudioTrack
            stopAudioTrack()
        }, this, 300)
    }

    /**
     * Holds the latest failure text from any public method or from a TASK_FAILED callback. Only
     * initialize and beginSession clear it, so an earlier message stays through later successful
     * chunks.
     */
    private var lastErrorMessage: String = ""

    fun getLastErrorMessage(): String = lastErrorMessage

    private fun updateLastError(message: String) {
        lastErrorMessage = message
        Log.e(TAG, message)
    }

    private fun clearLastError() {
        lastErrorMessage = ""
    }

    /**
     * Returns false only for a blank apikey; empty values for the other arguments keep their
     * earlier settings.
     */
    fun initialize(
        apikey: String,
        url: String,
        token: String,
        deviceId: String,
        model: String,
        voice: String,
    ): Boolean {
        clearLastError()
        this.apikey = apikey
        if (url.isNotEmpty()) this.url = url
        if (token.isNotEmpty()) this.token = token
        if (deviceId.isNotEmpty()) this.deviceId = deviceId
        if (model.isNotEmpty()) this.model = model
        if (voice.isNotEmpty()) this.voice = voice

        if (this.apikey.isBlank()) {
            updateLastError("TTS apikey is empty")
            return false
        }
        return true
    }

    fun beginSession(): Boolean {
        clearLastError()
        if (apikey.isBlank()) {
            updateLastError("TTS not initialized")
            return false
        }
        if (isSessionActive) {
            // 已有会话，先取消清理
            Log.w(TAG, "session already active, cancelling first")
            // Only the SDK session is cancelled here; the audio track is left alone, so audio
            // already queued keeps playing.
            nui.cancelStreamInputTts()
            isSessionActive = false
            isEndingSession = false
            isSessionFinished = false
        }

        // Each session gets a fresh callback object; the SDK returns 0 on success, and any other
        // value is reported as the error code.
        val ret = nui.startStreamInputTts(
            createCallback(),
            genTicket(),
            genParameters(),
            "", // sessionId 留空，客户端不设置
            Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_VERBOSE),
            true,
        )
        if (ret == 0) {
            // A stop left by the previous session's end would cut this session's audio.
            mainHandler.removeCallbacksAndMessages(this)
            isSessionActive = true
            isEndingSession = false
            isSessionFinished = false
            Log.i(TAG, "session started")
            return true
        }
        updateLastError("session start failed: $ret")
        return false
    }

    /**
     * Between endSession and the completion event, isSessionActive is still true, so text is still
     * passed to the SDK.
     */
    fun sendChunk(text: String): Boolean {
        if (!isSessionActive) {
            updateLastError("sendChunk called but no active session")
            return false
        }
        Log.e(TAG, "start sendChunk  text=${text}   time=${System.currentTimeMillis()}")
        val ret = nui.sendStreamInputTts(text)
        if (ret != 0) {
            updateLastError("sendChunk failed: $ret")
        }
        return ret == 0
    }

    /**
     * Only requests a stop: the session stays active until SYNTHESIS_COMPLETE or TASK_FAILED
     * arrives, so tail audio that comes in meanwhile still reaches writeAudio.
     */
    fun endSession(): Boolean {
        if (!isSessionActive) return false
        isEndingSession = true
        val ret = nui.asyncStopStreamInputTts()
        Log.i(TAG, "endSession ret=$ret")

        if (ret != 0) {
            isEndingSession = false
            updateLastError("endSession failed: $ret")
        }

        return ret == 0
    }

    fun speak(text: String): Boolean {
        if (!beginSession()) return false
        if (!sendChunk(text)) {
            cancel()
            return false
        }
        // The result of endSession is ignored, so true means only that the text was accepted.
        endSession()
        return true
    }

    /**
     * Reuses an active session, so repeated calls with endInput false stream text into one
     * session; any chunk failure cancels the whole session, including its audio.
     */
    fun sendChunks(chunks: List<String>, endInput: Boolean): Boolean {
        if (!isSessionActive) {
            if (!beginSession()) return false
        }
        for (chunk in chunks) {
            if (!sendChunk(chunk)) {
                cancel()
                return false
            }
        }
        if (endInput) {
            endSession()
        }
        return true
    }

    /**
     * Clearing isSessionActive makes the callbacks ignore any leftover events and data;
     * isSessionFinished is also reset so the next session starts clean.
     */
    fun cancel() {
        nui.cancelStreamInputTts()
        isSessionActive = false
        isEndingSession = false
        isSessionFinished = false
        stopAudioTrack()
        Log.i(TAG, "session cancelled")
    }

    /**
     * Order matters: cancel stops the session and audio, then the track and finally the SDK handle
     * are released; nui is never recreated.
     */
    fun release() {
        cancel()
        releaseAudioTrack()
        nui.release()
        Log.i(TAG, "released")
    }

    // ---------------------------------------------------------------
    // 配置
    // ---------------------------------------------------------------

    private fun genTicket(): String {
        // Built from the current fields; SDK debug files go to the app cache directory, capped at
        // 50 MiB (50*1024*1024 = 52,428,800 bytes).
        val ticket = JSONObject()
        ticket["app_key"] = apikey
        ticket["token"] = token
        ticket["device_id"] = deviceId
        ticket["url"] = url
        ticket["debug_path"] = context.cacheDir.absolutePath
        ticket["max_log_file_size"] = 50 * 1024 * 1024
        ticket["log_track_level"] =
            Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_NONE).toString()
        return ticket.toJSONString()
    }

    private fun genParameters(): String {
        val params = JSONObject()
        params["model"] = model
        params["voice"] = voice
        params["format"] = "pcm"
        params["enable_audio_decoder"] = false
        // The AudioTrack's rate, because the data callback writes the PCM bytes straight into it
        // without conversion.
        params["sample_rate"] = SAMPLE_RATE
        params["volume"] = 50
        params["rate"] = 1.0
        params["pitch"] = 1.0
        return params.toJSONString()
    }

    // ---------------------------------------------------------------
    // 回调
    // ---------------------------------------------------------------

    private fun createCallback(): INativeStreamInputTtsCallback =
        object : INativeStreamInputTtsCallback {

            override fun onStreamInputTtsEventCallback(
                event: StreamInputTtsEvent,
                taskId: String,
                sessionId: String,
                retCode: Int,
                errorMsg: String,
                timestamp: String,
                allResponse: String,
            ) {
                Log.d(TAG, "event=$event retCode=$retCode sessionId=$sessionId taskId=$taskId isSessionActive=$isSessionActive isSessionFinished=$isSessionFinished")
                // 会话未激活或已完成时忽略（过滤 cancel 后的残留回调）
                if (!isSessionActive || isSessionFinished) {
                    Log.w(TAG, "ignore callback: no active session or session already finished")
                    return
                }

                when (event) {
                    // Builds the track ahead of the first audio. Both this event and every
                    // SENTENCE_BEGIN emit ttsStart, so listeners can see it several times in one
                    // session.
                    StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SYNTHESIS_STARTED -> {
                        ensureAudioTrack()
                        postEvent(mapOf("type" to "ttsStart"))
                    }

                    StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SENTENCE_BEGIN -> {
                        postEvent(mapOf("type" to "ttsStart"))
                    }

                    StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SYNTHESIS_COMPLETE -> {
                        Log.d(TAG, "event=$event isEndingSession=$isEndingSession")
                        // Setting these flags makes the callback and writeAudio ignore any later
                        // events or data for this session.
                        isSessionFinished = true
                        isSessionActive = false
                        isEndingSession = false
                        finishAudioPlayback()
                        postEvent(mapOf("type" to "ttsEnd"))
                    }

                    StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_TASK_FAILED -> {
                        isSessionFinished = true
                        isSessionActive = false
                        isEndingSession = false
                        // Drops the failed session's pre-buffer and track state before the next one.
                        stopAudioTrack()
                        // Joins errorMsg and allResponse with a space; when both are blank, the
                        // message falls back to the code, so retCode 5 gives "tts task failed: 5".
                        val detail = buildString {
                            append(errorMsg)
                            if (allResponse.isNotBlank()) append(" ").append(allResponse)
                        }.trim()
                        updateLastError(if (detail.isBlank()) "tts task failed: $retCode" else detail)
                        postEvent(
                            mapOf(
                                "type" to "ttsError",
                                "code" to retCode,
                                "message" to lastErrorMessage,
                            ),
                        )
                    }

                    else -> {}
                }
            }

            // Audio is passed to writeAudio on whichever thread calls this callback, unlike
            // events, which are posted to the main looper.
            override fun onStreamInputTtsDataCallback(data: ByteArray) {
                // 会话未激活或数据为空时忽略
                if (isSessionActive && data.isNotEmpty()) {
                    writeAudio(data)
                }

            }

            override fun onStreamInputTtsLogTrackCallback(
                level: Constants.LogLevel,
                log: String,
            ) {
                // 忽略 SDK 内部日志
            }
        }

    // ---------------------------------------------------------------
    // 事件分发
    // ---------------------------------------------------------------

    private fun postEvent(event: Map<String, Any>) {
        // Posting keeps every sink call on the main thread, as Flutter event channels require. The
        // sink is read when the post runs, so a sink set or cleared before then decides where the
        // event goes.
        mainHandler.post {
            eventSink?.success(event)
        }
    }
}
