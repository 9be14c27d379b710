// Stand-in for React Native's bridge, the host that loads this module; not React Native itself.
package com.facebook.react.bridge

/** A native module, known to JS by its name. */
interface NativeModule {
    fun getName(): String
}
