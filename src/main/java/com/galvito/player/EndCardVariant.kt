package com.galvito.player

/** What the end-of-playback card offers the viewer. */
enum class EndCardVariant {
    /**
     * EndCardActions.forVariant maps each constant to the actions shown.
     */
    NextEpisode,

    SubtitlesMissing,

    NextEpisodeInStremio,

    Finished,
}
