/*
 * Persists resume positions in private SharedPreferences, one position and one timestamp per key,
 * plus a newline-separated list of keys ordered from least to most recently saved that caps how
 * many entries are kept.
 */
package com.galvito.player

import android.content.Context

class ResumeStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    data class Entry(val positionMs: Long, val savedAtMs: Long)

    fun get(key: String): Entry? {
        val pos = prefs.getLong(posKey(key), -1L)
        val ts = prefs.getLong(tsKey(key), -1L)
        // Missing values read as -1, so an entry exists only when both were stored.
        return if (pos >= 0 && ts >= 0) Entry(pos, ts) else null
    }

    fun save(key: String, positionMs: Long, nowMs: Long) {
        val order = orderedKeys().toMutableList()
        // Removing then appending moves a re-saved key to the newest end; e.g. with 50 keys
        // stored, a new key pushes the oldest out.
        order.remove(key)
        order.add(key)
        val edit = prefs.edit()
        // Oldest keys are evicted once more than MAX_ENTRIES are stored.
        while (order.size > MAX_ENTRIES) {
            val evicted = order.removeAt(0)
            edit.remove(posKey(evicted)).remove(tsKey(evicted))
        }
        edit.putLong(posKey(key), positionMs)
            .putLong(tsKey(key), nowMs)
            .putString(ORDER_KEY, order.joinToString(SEPARATOR))
            .apply()
    }

    fun remove(key: String) {
        val order = orderedKeys().filter { it != key }
        prefs.edit()
            .remove(posKey(key)).remove(tsKey(key))
            .putString(ORDER_KEY, order.joinToString(SEPARATOR))
            .apply()
    }

    private fun orderedKeys(): List<String> =
        prefs.getString(ORDER_KEY, null)?.split(SEPARATOR)?.filter { it.isNotBlank() } ?: emptyList()

    private fun posKey(key: String) = "pos_$key"
    private fun tsKey(key: String) = "$key"

    private companion object {
        const val PREFS_NAME = "familyfilter_resume"
        const val ORDER_KEY = "order"
        const val SEPARATOR = "\n"
        const val MAX_ENTRIES = 50
    }
}
