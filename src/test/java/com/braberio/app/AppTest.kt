package com.braberio.app

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {

    /** Plays the Dart side of one method call and keeps its answer. */
    class Answer : MethodChannel.Result {
        var value: Any? = "none"
        override fun success(result: Any?) { value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode" }
        override fun notImplemented() { value = "notImplemented" }
    }

    @Test
    fun launcherShowsSplashThenOpensMainActivity() {
        val splash = Robolectric.buildActivity(ActivityIn::class.java).setup().get()
        val content = splash.findViewById<android.view.ViewGroup>(android.R.id.content)
        assertTrue(content!!.getChildAt(0) is android.widget.FrameLayout)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertTrue(splash.isFinishing)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val answer = Answer()
        main.flutterEngine!!.dartExecutor.binaryMessenger
            .invokeMethod("com.example/audio", "isBluetoothConnected", null, answer)
        assertEquals(false, answer.value)
    }
}
