package com.galvito.core.timeline

/** What the guard does for an event. */
enum class FilterAction(val wireName: String) {
    /**
     * fromWireName matches wireName, not the constant's name, so renaming the constant keeps
     * parsing unchanged.
     */
    MUTE("mute");

    companion object {
        /** Null for unknown wire names. */
        fun fromWireName(name: String): FilterAction? = entries.firstOrNull { it.wireName == name }
    }
}
