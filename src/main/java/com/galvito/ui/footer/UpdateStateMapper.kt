package com.galvito.ui.footer

/**
 * Turns Google Play In-App Update signals into the calm states the footer
 * shows. The [AppUpdateInfo] values it reads are integer constants from the
 * Play library.
 */
object UpdateStateMapper {

    // Mirror the com.google.android.play.core.install integer constants so
    // this file has no Play dependency.
    const val UNKNOWN = 0
    const val UPDATE_NOT_AVAILABLE = 1
    const val UPDATE_AVAILABLE = 2
    const val DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS = 3
    const val INSTALL_DOWNLOADED = 11

    /**
     * Maps the Play signals to a state. A downloaded install leads so an
     * already-fetched update is always offered, whatever the availability
     * cache currently says. Unknown availability degrades to Unavailable so
     * the button goes inert instead of crashing or lying.
     */
    fun map(updateAvailability: Int, flexibleAllowed: Boolean, installStatus: Int = UNKNOWN): UpdateState =
        when {
            // Checked before availability, so a downloaded install yields Downloaded even when
            // availability reads 0 or 1.
            installStatus == INSTALL_DOWNLOADED -> UpdateState.Downloaded
            // An available update that the flexible flow cannot take maps to Unavailable, so only
            // flexible-allowed updates get the install label.
            updateAvailability == UPDATE_AVAILABLE ->
                if (flexibleAllowed) UpdateState.Available else UpdateState.Unavailable
            updateAvailability == UPDATE_NOT_AVAILABLE -> UpdateState.UpToDate
            // Along with Checking, this is one of the two states that isActionable rejects.
            updateAvailability == DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> UpdateState.InProgress
            else -> UpdateState.Unavailable
        }

    /** The plain-language button label a state renders. */
    fun label(state: UpdateState): String = when (state) {
        // map never returns Idle or Checking, so the caller sets these itself.
        UpdateState.Idle -> "Check for updates"
        // U+2026 HORIZONTAL ELLIPSIS, written as an escape so the source
        // stays pure ASCII.
        UpdateState.Checking -> "Checking\u2026"
        UpdateState.UpToDate -> "You have the latest version"
        UpdateState.Available -> "Update available - install it"
        UpdateState.InProgress -> "An update is already downloading"
        UpdateState.Downloaded -> "Restart to update"
        UpdateState.Unavailable -> "Could not check for updates"
    }

    /**
     * Every state except [UpdateState.Checking] and [UpdateState.InProgress]
     * invites a press. [UpdateState.InProgress] already has a flow running and
     * [UpdateState.Checking] is mid-call, so pressing them is rejected - the
     * caller skips the call instead of double-starting an update.
     */
    fun isActionable(state: UpdateState): Boolean =
        state != UpdateState.Checking && state != UpdateState.InProgress

    /** True when pressing the button installs (rather than fetches). */
    fun isReadyToInstall(state: UpdateState): Boolean = state == UpdateState.Downloaded
}
