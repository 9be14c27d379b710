// Stand-in for React Native's bridge, the host that loads this module; not React Native itself.
package com.facebook.react.bridge

import android.app.Activity

/** Base of a native module that needs its context; currentActivity is the context's. */
abstract class ReactContextBaseJavaModule(private val reactContext: ReactApplicationContext) : NativeModule {
    protected val currentActivity: Activity?
        get() = reactContext.currentActivity
}
