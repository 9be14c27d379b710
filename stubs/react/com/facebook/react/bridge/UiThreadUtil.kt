// Stand-in for React Native's bridge, the host that loads this module; not React Native itself.
package com.facebook.react.bridge

import android.os.Handler
import android.os.Looper

/** Runs work on the main thread. */
object UiThreadUtil {
    @JvmStatic
    fun runOnUiThread(runnable: Runnable) {
        Handler(Looper.getMainLooper()).post(runnable)
    }
}
