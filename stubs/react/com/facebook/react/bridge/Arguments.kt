// Stand-in for React Native's bridge, the host that loads this module; not React Native itself.
package com.facebook.react.bridge

/** Makes the maps and arrays that go to JS. */
object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = WritableMap()

    @JvmStatic
    fun createArray(): WritableArray = WritableArray()
}

/** A map for JS, read back with [toHashMap]. */
class WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putInt(key: String, value: Int) { values[key] = value }

    fun putBoolean(key: String, value: Boolean) { values[key] = value }

    fun putString(key: String, value: String?) { values[key] = value }

    fun toHashMap(): HashMap<String, Any?> = HashMap(values)
}

/** An array for JS, read back with [toArrayList]. */
class WritableArray {
    private val values = ArrayList<Any?>()

    fun pushInt(value: Int) { values.add(value) }

    fun toArrayList(): ArrayList<Any?> = ArrayList(values)
}
