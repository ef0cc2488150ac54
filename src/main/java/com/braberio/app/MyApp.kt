/*
 * Tracks whether the whole process is in the foreground. onCreate stores the instance and
 * registers it with the process lifecycle owner, so each process start or stop updates the
 * companion's isForeground flag. The same transition also sends a "foreground" or "background"
 * string to the event sink, if one has been set.
 */
package com.braberio.app

import android.content.Context
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import io.flutter.app.FlutterApplication
import io.flutter.plugin.common.EventChannel

class MyApp: FlutterApplication(), DefaultLifecycleObserver {

    companion object {
        private const val TAG = "MyApp"
        var isForeground = false
            private set
        var lifecycleEventSink: EventChannel.EventSink? = null
            private set
        /**
         * Assigned in onCreate, so reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var app: MyApp
            private set
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // 必须在attachBaseContext中初始化MultiDex
        MultiDex.install(base)
    }

    override fun onCreate() {
        super<FlutterApplication>.onCreate()

        // 注册生命周期监听
        app = this
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    // 前台
    override fun onStart(owner: LifecycleOwner) {
        isForeground = true
        Log.i(TAG, "App 进入前台")
        // Nothing is emitted while no sink is set, so a listener attached later must read
        // isForeground for the current state.
        lifecycleEventSink?.success("foreground")
    }

    // 后台
    override fun onStop(owner: LifecycleOwner) {
        isForeground = false
        Log.i(TAG, "App 进入后台")
        lifecycleEventSink?.success("background")
    }

    fun setLifecycleEventSink(sink: EventChannel.EventSink?) {
        lifecycleEventSink = sink
    }
}
