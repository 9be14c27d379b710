// Stand-in for React Native's bridge, the host that loads this module; not React Native itself.
package com.facebook.react.modules.core

/** Holds the JS module that device events go through. */
class DeviceEventManagerModule {
    /** Sends an event to JS listeners. */
    interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
