// Stand-in for media3's decoder choice: the stand-in device offers a hardware and a software
// decoder for every format, hardware first.
package androidx.media3.exoplayer.mediacodec

class MediaCodecInfo(val name: String)

fun interface MediaCodecSelector {
    fun getDecoderInfos(mimeType: String, requiresSecureDecoder: Boolean, requiresTunnelingDecoder: Boolean): List<MediaCodecInfo>

    companion object {
        val DEFAULT = MediaCodecSelector { mimeType, _, _ ->
            val kind = mimeType.substringAfter('/')
            listOf(MediaCodecInfo("c2.vendor.$kind.decoder"), MediaCodecInfo("c2.android.$kind.decoder"))
        }
    }
}
