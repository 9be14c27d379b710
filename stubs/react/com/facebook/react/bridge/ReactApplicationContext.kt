// Stand-in for React Native's bridge, the host that loads this module; not React Native itself.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

/**
 * The context that the host hands each module. The host's side calls onHostResume, onHostPause
 * and onHostDestroy; the events that modules emit are kept in order in [emittedEvents].
 */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    private val listeners = ArrayList<LifecycleEventListener>()
    private val events = ArrayList<Pair<String, Any?>>()
    private val emitter = object : RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            synchronized(events) { events.add(eventName to data) }
        }
    }

    var currentActivity: Activity? = null
        private set

    /** Each (event name, data) emitted to JS so far. */
    val emittedEvents: List<Pair<String, Any?>>
        get() = synchronized(events) { events.toList() }

    fun addLifecycleEventListener(listener: LifecycleEventListener) {
        listeners.add(listener)
    }

    fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(emitter)

    fun onHostResume(activity: Activity?) {
        currentActivity = activity
        listeners.forEach { it.onHostResume() }
    }

    fun onHostPause() {
        listeners.forEach { it.onHostPause() }
    }

    fun onHostDestroy() {
        listeners.forEach { it.onHostDestroy() }
        currentActivity = null
    }
}
