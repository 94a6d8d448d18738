package com.galvito.update

/**
 * Maps "what you're running" + "what the latest release says" to an action.
 *
 * - [Required]  version below the floor → force-update prompt that can't be dismissed.
 * - [Optional]  newer release available and version at or above the floor → dismissible prompt.
 * - [UpToDate]  running latest (or something newer) → no prompt.
 */
sealed interface UpdateDecision {
    object Required : UpdateDecision
    object Optional : UpdateDecision
    object UpToDate : UpdateDecision

    /** True if the user may dismiss/ignore this prompt. [Required] must not be dismissible. */
    fun isDismissible(): Boolean = this != Required

    companion object {
        fun decide(currentVersionCode: Int, latest: LatestRelease): UpdateDecision = when {
            // UpToDate is tested first, so a floor above the latest release never forces an
            // update: current 5, latest 5, floor 7 gives UpToDate.
            latest.versionCode <= currentVersionCode -> UpToDate
            currentVersionCode < latest.minSupportedVersionCode -> Required
            else -> Optional
        }
    }
}
