// Stand-in for React Native's bridge, the host that loads this module; not React Native itself.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** What an app lists so that the host creates its native modules and view managers. */
interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

    fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}
