/*
 * Shows a splash layout for two seconds, then opens MainActivity. onCreate makes the status bar
 * transparent, sets the layout and posts message code 2077 with a 2000 ms delay. The handler
 * reacts only to that code: it finishes this activity before starting MainActivity, so the splash
 * is not kept on the back stack. onDestroy removes a message still pending, so a splash that is
 * left or recreated opens nothing.
 */
package com.braberio.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity

class ActivityIn : AppCompatActivity() {
    var handler: Handler = object :Handler(){
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Any other message code is ignored.
            if (msg.what == 2077) {
                finish()
                startActivity(Intent(this@ActivityIn, MainActivity::class.java))
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transparentStatusBar()
        setContentView(R.layout.activity_in)
        handler.sendMessageDelayed(handler.obtainMessage(2077), 2000)
    }
    override fun onDestroy() {
        handler.removeMessages(2077)
        super.onDestroy()
    }
    private fun transparentStatusBar() {
        // The system-bar background flag must be set for statusBarColor to take effect, and
        // translucent status is cleared because it would override that color.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.statusBarColor = 0
    }
}
