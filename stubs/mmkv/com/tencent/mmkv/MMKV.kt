// Stand-in for Tencent's MMKV: the real AAR's native library cannot load on a JVM.
// A thread-safe in-memory key-value store with the calls the app makes.
package com.tencent.mmkv

import java.util.concurrent.ConcurrentHashMap

class MMKV private constructor() {
    private val values = ConcurrentHashMap<String, String>()

    fun encode(key: String, value: String) {
        values[key] = value
    }

    fun decodeString(key: String): String? = values[key]

    fun remove(key: String) {
        values.remove(key)
    }

    companion object {
        private val default = MMKV()

        @JvmStatic
        fun defaultMMKV(): MMKV = default
    }
}
