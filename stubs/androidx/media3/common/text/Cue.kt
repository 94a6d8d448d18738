// Stand-in for androidx.media3's subtitle cues (see ExoPlayer.kt).
package androidx.media3.common.text

class Cue(val text: CharSequence?)

class CueGroup(val cues: List<Cue>)
