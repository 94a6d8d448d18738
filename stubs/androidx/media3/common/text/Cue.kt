// Stand-in for androidx.media3's subtitle cues (see ExoPlayer.kt).
package androidx.media3.common.text

/** One subtitle line on screen. */
class Cue(val text: CharSequence?)

/** The lines on screen now. */
class CueGroup(val cues: List<Cue>)
