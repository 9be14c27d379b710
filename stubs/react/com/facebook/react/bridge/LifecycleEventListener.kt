// Stand-in for React Native's bridge, the host that loads this module; not React Native itself.
package com.facebook.react.bridge

/** Told when the host activity resumes, pauses or is destroyed. */
interface LifecycleEventListener {
    fun onHostResume()

    fun onHostPause()

    fun onHostDestroy()
}
