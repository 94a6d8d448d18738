package com.galvito.player

import com.galvito.household.OnFinish

/**
 * Decides where the end card pre-rolls, whether it shows once the programme is over,
 * and whether it counts down, from the playback position, the end-card variant and the
 * "On finish" setting.
 */
object EndCardPolicy {

    /** Length of the end card's countdown. */
    const val COUNTDOWN_MS = 10_000L

    /** Fraction of the programme after which the card may pre-roll. */
    const val PRE_ROLL_FRACTION = 0.80

    /** The pre-roll line is never more than this far before the end of the programme. */
    const val PRE_ROLL_LEAD_MS = 180_000L

    /** Position at which the card pre-rolls, or null when the duration is unknown. */
    fun preRollAtMs(durationMs: Long): Long? =
        if (durationMs <= 0) null
        else maxOf(
            (durationMs * PRE_ROLL_FRACTION).toLong(),
            durationMs - PRE_ROLL_LEAD_MS,
        )

    /** True once playback has reached the pre-roll line. */
    fun shouldPreRoll(positionMs: Long, durationMs: Long): Boolean =
        preRollAtMs(durationMs)?.let { positionMs >= it } == true

    /**
     * What an ended programme becomes. Without [ended], the position must have reached
     * a known duration for the programme to count as over.
     */
    fun decide(
        positionMs: Long,
        durationMs: Long,
        ended: Boolean,
        variant: EndCardVariant?,
        autoPlayNext: Boolean,
        onFinish: OnFinish,
    ): Decision {
        // A non-positive duration counts as unknown, so only ended can end such a programme.
        val over = ended || (durationMs > 0 && positionMs >= durationMs)
        if (!over) return Decision.None
        // A missing variant falls back to the finished card, which the On finish setting then
        // decides.
        return when (variant ?: EndCardVariant.Finished) {
            EndCardVariant.NextEpisode -> Decision.Show(
                variant = EndCardVariant.NextEpisode,
                // Only counts down when auto-play is on.
                countdownMs = COUNTDOWN_MS.takeIf { autoPlayNext },
            )
            // The two rescue variants never count down.
            EndCardVariant.SubtitlesMissing ->
                Decision.Show(EndCardVariant.SubtitlesMissing, countdownMs = null)
            EndCardVariant.NextEpisodeInStremio ->
                Decision.Show(EndCardVariant.NextEpisodeInStremio, countdownMs = null)
            EndCardVariant.Finished -> when (onFinish) {
                // The programme is over, but no card appears at all.
                OnFinish.NOTHING -> Decision.None
                // Suggestions wait for the viewer; no countdown.
                OnFinish.SUGGESTIONS -> Decision.Show(EndCardVariant.Finished, countdownMs = null)
                // This countdown runs whatever autoPlayNext says.
                OnFinish.RETURN_TO_STREMIO ->
                    Decision.Show(EndCardVariant.Finished, COUNTDOWN_MS)
            }
        }
    }

    /** True when the finished card should show the suggestions rail. */
    fun wantsSuggestions(variant: EndCardVariant, onFinish: OnFinish): Boolean =
        variant == EndCardVariant.Finished && onFinish == OnFinish.SUGGESTIONS

    /**
     * Show with a null countdownMs is a card that waits for the viewer; None means no card.
     */
    sealed interface Decision {
        object None : Decision
        data class Show(val variant: EndCardVariant, val countdownMs: Long?) : Decision
    }
}
