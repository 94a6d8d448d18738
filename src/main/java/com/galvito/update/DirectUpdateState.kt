/*
 * Models each step of an in-app update as one sealed state, from idle through checking and
 * download progress to install or failure. The companion gives each state a screen label and says
 * whether a new check or download may start.
 */
package com.galvito.update

import kotlin.ranges.coerceIn

sealed interface DirectUpdateState {
    object Idle : DirectUpdateState

    object Checking : DirectUpdateState

    object UpToDate : DirectUpdateState

    data class Available(val versionName: String) : DirectUpdateState

    /** [percent] is kept within 0-100. */
    class Downloading(percent: Int) : DirectUpdateState {
        /**
         * Clamped here, so Downloading(150) reports 100 and Downloading(-5) reports 0.
         */
        val percent: Int = percent.coerceIn(0, 100)

        /**
         * Equality and hash use the clamped value, so Downloading(120) equals Downloading(100).
         */
        override fun equals(other: Any?): Boolean = other is Downloading && other.percent == percent

        override fun hashCode(): Int = percent

        override fun toString(): String = "Downloading($percent)"
    }

    object ReadyToInstall : DirectUpdateState

    data class Failed(val reason: String) : DirectUpdateState

    /** No release could be fetched. */
    object Unavailable : DirectUpdateState

    companion object {
        /**
         * The when covers every sealed state, so adding a state will not compile until it gets a
         * label.
         */
        fun label(state: DirectUpdateState): String = when (state) {
            Idle -> "Check for updates"
            Checking -> "Checking…"
            UpToDate -> "You have the latest version"
            is Available -> "Update to ${state.versionName}"
            is Downloading -> "Downloading… ${state.percent}%"
            ReadyToInstall -> "Ready to install - open it"
            is Failed -> "Could not update - ${state.reason}"
            Unavailable -> "Could not check for updates"
        }

        /** Whether a new check or download may start from this state. */
        fun isActionable(state: DirectUpdateState): Boolean =
            state !is Checking && state !is Downloading
    }
}
