// Stand-in for React Native's bridge, the host that loads this module; not React Native itself.
package com.facebook.react.bridge

/** The JS promise that a native method settles once. */
interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)

    fun reject(code: String, message: String?, throwable: Throwable?)
}
