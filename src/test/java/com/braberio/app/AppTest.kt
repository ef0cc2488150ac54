package com.braberio.app

import android.Manifest
import android.content.ContentUris
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import android.provider.MediaStore
import com.alibaba.idst.nui.INativeNuiCallback
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /** Plays the Dart side of one method call and keeps its answer. */
    class Answer : MethodChannel.Result {
        var value: Any? = "none"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode" }
        override fun notImplemented() { value = "notImplemented" }
    }

    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    /** Closed activities keep ProcessLifecycleOwner's started count right for the next test. */
    @After
    fun closeActivities() = controllers.forEach { it.close() }

    private fun controller() = Robolectric.buildActivity(MainActivity::class.java).also { controllers.add(it) }

    private fun launch(): MainActivity = controller().setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MainActivity.call(channel: String, method: String, args: Any? = null): Any? =
        Answer().also { flutterEngine!!.dartExecutor.binaryMessenger.invokeMethod(channel, method, args, it) }.value

    private fun MainActivity.listen(channel: String): MutableList<Any?> {
        val events = mutableListOf<Any?>()
        flutterEngine!!.dartExecutor.binaryMessenger.listen(channel, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { events.add("error $errorCode") }
            override fun endOfStream() {}
        })
        return events
    }

    /** Events from the recognizer's thread reach the sink through the main looper. */
    private fun awaitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
    }

    private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    private fun List<Any?>.types() = map { (it as Map<*, *>)["type"] }

    private val a2dp = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build()

    @Test
    fun launcherShowsSplashThenOpensMainActivity() {
        val left = Robolectric.buildActivity(ActivityIn::class.java).setup()
        left.pause().stop().destroy()
        val splash = Robolectric.buildActivity(ActivityIn::class.java).setup().get()
        val content = splash.findViewById<android.view.ViewGroup>(android.R.id.content)
        assertTrue(content!!.getChildAt(0) is android.widget.FrameLayout)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertNull(shadowOf(left.get()).nextStartedActivity)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).also { controllers.add(it) }.setup().get()
        assertEquals(false, main.call("com.example/audio", "isBluetoothConnected"))
    }

    @Test
    fun asrRecognizesTheAudioWritten() {
        val main = launch()
        val events = main.listen("com.braberio.app/asr_events")
        assertEquals(true, main.call("com.braberio.app/asr", "initialize", mapOf("appKey" to "key", "token" to "t")))
        assertEquals(true, main.call("com.braberio.app/asr", "startDialog"))
        repeat(2) { assertEquals(true, main.call("com.braberio.app/asr", "writeAudio", ByteArray(640) { it.toByte() })) }
        awaitUntil { events.any { (it as Map<*, *>)["text"] == "1280 bytes" } }
        assertEquals(true, main.call("com.braberio.app/asr", "stopDialog"))
        idle()
        assertEquals(listOf("asrSessionStart", "asrPartial", "asrPartial", "asrSentenceEnd", "asrSessionEnd"), events.types())
        assertEquals("1280 bytes", (events[3] as Map<*, *>)["text"])

        // The rest of a frame longer than the SDK asks for stays ahead of the frames after it.
        val asr = main.field("asrManager")
        (asr.field("isAudioFeedActive") as AtomicBoolean).set(true)
        main.call("com.braberio.app/asr", "writeAudio", ByteArray(1000) { 1 })
        main.call("com.braberio.app/asr", "writeAudio", ByteArray(640) { 2 })
        val sdk = asr.field("nuiInstance").field("callback") as INativeNuiCallback
        val buffer = ByteArray(640)
        repeat(2) { sdk.onNuiNeedAudioData(buffer, 640) }
        assertEquals(360, buffer.count { it == 1.toByte() })
    }

    @Test
    fun asrRefusesBlankKeyAndOtherPayloadsAndRecordsTheMicOnlyWithPermission() {
        val main = launch()
        val events = main.listen("com.braberio.app/asr_events")
        assertEquals(false, main.call("com.braberio.app/asr", "initialize", mapOf("appKey" to " ")))
        assertEquals(false, main.call("com.braberio.app/asr", "writeAudio", mapOf("data" to ByteArray(640))))
        shadowOf(main.application).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, main.call("com.braberio.app/asr", "initialize", mapOf("appKey" to "key", "useLocalMic" to true)))
        assertEquals(false, main.call("com.braberio.app/asr", "startDialog"))
        idle()
        assertEquals(listOf("asrError", "asrError"), events.types())
        assertEquals(-2, (events[1] as Map<*, *>)["code"])

        shadowOf(main.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(true, main.call("com.braberio.app/asr", "startDialog"))
        awaitUntil { "asrPartial" in events.types() }
        assertEquals(true, main.call("com.braberio.app/asr", "stopDialog"))
        idle()
        assertTrue(events.types().containsAll(listOf("asrSessionStart", "asrPartial", "asrSentenceEnd", "asrSessionEnd")))
    }

    @Test
    fun ttsSpeaksIntoTheAudioTrackAndStreams() {
        val main = launch()
        val events = main.listen("com.braberio.app/tts_events")
        var pcm = 0
        var track: AudioTrack? = null
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { written, data, _ -> pcm += data.size; track = written }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            assertEquals(false, main.call("com.braberio.app/tts", "initialize", mapOf("apikey" to "")))
            assertEquals(true, main.call("com.braberio.app/tts", "initialize", mapOf("apikey" to "key")))
            assertEquals(false, main.call("com.braberio.app/tts", "sendStreamingChunk", mapOf("text" to "early")))
            assertEquals(true, main.call("com.braberio.app/tts", "speak", mapOf("text" to "some text")))
            idle()
            assertEquals(listOf("ttsStart", "ttsStart", "ttsEnd"), events.types())
            assertTrue(pcm > 0)
            events.clear()
            assertEquals(true, main.call("com.braberio.app/tts", "beginStreamingSession"))
            assertEquals(true, main.call("com.braberio.app/tts", "sendChunks", mapOf("chunks" to listOf("a", "b"), "endInput" to false)))
            // The stop left by speak's end, 300 ms later, must not cut the session begun since.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, track!!.playState)
            assertEquals(true, main.call("com.braberio.app/tts", "endStreamingSession"))
            idle()
            assertEquals("ttsEnd", events.types().last())
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun installApkOpensThePackageInstallerOnAContentUri() {
        val main = launch()
        val channel = "com.braberio.app/install_apk"
        assertEquals(false, main.call(channel, "installApk", mapOf("path" to File(main.filesDir, "none.apk").path)))
        assertNull(shadowOf(main).nextStartedActivity)
        val apk = File(main.filesDir, "update.apk").apply { writeBytes(ByteArray(16)) }
        assertEquals(true, main.call(channel, "installApk", mapOf("path" to apk.path)))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.braberio.app.fileProvider", intent.data!!.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun lifecycleSendsForegroundThenBackground() {
        // Android creates the manifest's providers at process start; Robolectric on first use.
        RuntimeEnvironment.getApplication().contentResolver.acquireContentProviderClient("com.braberio.app.androidx-startup")!!.close()
        val controller = controller().create()
        val events = controller.get().listen("com.braberio.app/app_lifecycle")
        assertFalse(MyApp.isForeground)
        controller.start().resume()
        idle()
        assertEquals(listOf("foreground"), events.distinct())
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(listOf("foreground", "background"), events.distinct())
    }

    @Test
    fun audioChannelSetsModeSpeakerAndSeesBluetooth() {
        val main = launch()
        val audio = main.getSystemService(AudioManager::class.java)!!
        main.call("com.example/audio", "setCommunicationMode")
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
        main.call("com.example/audio", "setSpeakerphone")
        assertTrue(audio.isSpeakerphoneOn)
        main.call("com.example/audio", "setSpeakerphone", false)
        assertFalse(audio.isSpeakerphoneOn)
        main.call("com.example/audio", "setNormalMode")
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertEquals(false, main.call("com.example/audio", "isBluetoothConnected"))
        shadowOf(audio).addOutputDevice(a2dp, false)
        assertEquals(true, main.call("com.example/audio", "isBluetoothConnected"))
        assertEquals("notImplemented", main.call("com.example/audio", "setVolume"))
    }

    @Test
    fun bluetoothEventsFollowA2dpOutputsUntilCancel() {
        val main = launch()
        val audio = shadowOf(main.getSystemService(AudioManager::class.java)!!)
        val events = main.listen("com.braberio.app/bluetooth_events")
        idle()
        audio.addOutputDevice(a2dp, true)
        idle()
        audio.removeOutputDevice(a2dp, true)
        idle()
        main.flutterEngine!!.dartExecutor.binaryMessenger.cancel("com.braberio.app/bluetooth_events", null)
        audio.addOutputDevice(a2dp, true)
        idle()
        assertEquals(listOf(false, true, false), events)
    }

    @Test
    fun mediaScannerScansAndSavesToDownloads() {
        val main = launch()
        val channel = "com.braberio.app/media_scanner"
        val resolver = shadowOf(main.contentResolver)
        val src = File(main.filesDir, "report.bin").apply { writeBytes(ByteArray(20000) { it.toByte() }) }
        assertEquals(false, main.call(channel, "scanFile", mapOf("path" to "")))
        assertEquals(true, main.call(channel, "scanFile", mapOf("path" to src.path)))
        assertEquals(false, main.call(channel, "saveToDownloads", mapOf("srcPath" to src.path + ".gone", "fileName" to "a.pdf")))
        assertTrue(resolver.insertStatements.isEmpty())

        assertEquals(true, main.call(channel, "saveToDownloads", mapOf("srcPath" to src.path, "fileName" to "Report.PDF")))
        val columns = arrayOf(MediaStore.Downloads._ID, MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.IS_PENDING)
        main.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, columns, null, null, null)!!.use { row ->
            assertTrue(row.moveToFirst())
            assertEquals("application/pdf", row.getString(1))
            assertEquals(0, row.getInt(2))
            val saved = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, row.getLong(0))
            assertArrayEquals(src.readBytes(), main.contentResolver.openInputStream(saved)!!.readBytes())
        }
    }
}
