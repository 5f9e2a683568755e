// Stand-in for Tencent's MMKV, whose native library can't load on a JVM: an in-memory key-value store.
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

        /**
         * Works without MMKV.initialize(), unlike MMKV, which throws if initialize() was not
         * called first.
         */
        @JvmStatic
        fun defaultMMKV(): MMKV = default
    }
}
