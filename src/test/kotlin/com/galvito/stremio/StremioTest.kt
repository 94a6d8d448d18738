package com.galvito.stremio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StremioTest {
    /**
     * A 40-character hex hash in mixed case; the parsed URL keeps it lower-cased.
     */
    private val hash = "ABCDEF0123456789abcdef0123456789ABCDEF01"

    @Test fun parsesLocalStreamUrls() {
        val url = StreamUrl.parse("http://127.0.0.1:11470/$hash/3?t=1#x")!!
        assertEquals(StreamUrl("http://127.0.0.1:11470", hash.lowercase(), "3"), url)
        assertEquals(3, url.fileIndex)
        // Empty path segments are skipped and %20 is decoded to a space, while + is kept as a
        // plus.
        assertEquals("Show S01E01+x.mkv", StreamUrl.parse("http://localhost/$hash//Show%20S01E01+x.mkv/")!!.fileSegment)
        // An escape that is not valid hex is kept as written instead of failing the parse.
        assertEquals("%zz", StreamUrl.parse("http://[::1]:1/$hash/%zz")!!.fileSegment)
        // Null for a host that is not loopback, for a hash segment that is not 40 hex characters,
        // and for a URL with no file segment.
        assertNull(StreamUrl.parse("http://example.com/$hash/0"))
        assertNull(StreamUrl.parse("http://127.0.0.1/abc/0"))
        assertNull(StreamUrl.parse("http://127.0.0.1/$hash"))
    }

    @Test fun deepLinks() {
        assertEquals("stremio:///detail/movie/tt1", StremioDeepLink.detail("movie", "tt1"))
        assertEquals("stremio:///detail/series/tt1/tt1%3A2%3A5", StremioDeepLink.detail("series", "tt1", "tt1:2:5"))
        assertEquals("stremio:///detail/a%20b/c", StremioDeepLink.detail("a b", "c"))
    }

    @Test fun statsCodec() {
        val stats = TorrentStatsCodec.parse(
            """{"name":"Show","streamLen":2.9,"streamProgress":0.5,"downloadSpeed":1200,"peers":"x","swarmPaused":true,
               "files":[{"path":"a/b/c.mkv","length":10,"offset":2},{"length":1},3]}""",
        )!!
        assertEquals("Show", stats.streamName)
        // streamLen 2.9 is truncated to 2, and a non-numeric peers value falls back to 0.
        assertEquals(2L, stats.streamLen)
        assertEquals(0, stats.peers)
        assertEquals(true, stats.swarmPaused)
        // Only the entry with a path is kept, and its name is the path's last part.
        assertEquals(listOf(TorrentFile("a/b/c.mkv", "c.mkv", 10, 2)), stats.files)
        // A document with only peers is rejected, as is text that is not JSON.
        assertNull(TorrentStatsCodec.parse("""{"peers":3}"""))
        assertNull(TorrentStatsCodec.parse("not json"))
        // parseFileIndex accepts an empty object and returns no name and no files.
        assertEquals(FileIndexStats(null, emptyList()), TorrentStatsCodec.parseFileIndex("{}"))
    }
}
