// Stand-in for media3's decoder choice: the stand-in device offers a hardware and a software
// decoder for every format, hardware first.
package androidx.media3.exoplayer.mediacodec

/** A decoder, by name. */
class MediaCodecInfo(val name: String)

/** Lists the decoders for a format, the preferred first. */
fun interface MediaCodecSelector {
    /** The decoders for [mimeType], the preferred first. */
    fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean,
    ): List<MediaCodecInfo>

    companion object {
        /** The device's order: the vendor's hardware decoder, then Android's software one. */
        val DEFAULT = MediaCodecSelector { mimeType, _, _ ->
            val kind = mimeType.substringAfter('/')
            listOf(
                MediaCodecInfo("c2.vendor.$kind.decoder"),
                MediaCodecInfo("c2.android.$kind.decoder"),
            )
        }
    }
}
