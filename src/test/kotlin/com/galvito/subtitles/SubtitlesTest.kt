/*
 * End-to-end tests for subtitle resolution against a StandInServer serving Fixture's files. A
 * SubtitleResolver identifies a playback request through the hasher or the parsed title and
 * Cinemeta, then fetches subtitles from the add-on and caches them. Tests check the found
 * language, format and cues, and which times each profile mutes over those cues. They also check
 * the exact NotFound reasons, plus the movie hash, format detection and title matching on their
 * own.
 */
package com.galvito.subtitles

import com.galvito.app.Fixture
import com.galvito.core.filter.Profile
import com.galvito.core.profanity.ProfanityScanner
import com.galvito.core.timeline.FilterScheduler
import com.galvito.player.ParseResult
import com.galvito.player.PlaybackIntentParser
import com.galvito.player.PlaybackRequest
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SubtitlesTest {
    /**
     * Fixture files go into a fresh temp folder that the server serves; stop() shuts the server
     * after each test.
     */
    private val folder = Fixture.write(Files.createTempDirectory("standin").toFile())
    private val server = StandInServer(folder).start()
    /**
     * Shared by every resolver built in one test, so a second resolver reads the first one's
     * cache.
     */
    private val cacheDir = Files.createTempDirectory("cache").toFile()

    @After fun stop() = server.stop()

    private fun resolver(): SubtitleResolver {
        val http = HttpClients.default()
        return SubtitleResolver(
            cinemeta = CinemetaClient(http, server.baseUrl, retryDelayMs = 0),
            hasher = MovieHasher(HttpMovieHasher(http), RuntimeEnvironment.getApplication().contentResolver),
            subtitles = StremioSubtitlesClient(http, server.baseUrl),
            cache = SubtitleCache(cacheDir),
            cinemetaCache = CinemetaCache(cacheDir),
        )
    }

    /**
     * Parses a server path into a PlaybackRequest, passing the optional title as the title extra;
     * the cast fails the test if parsing is not Ok.
     */
    private fun request(path: String, title: String? = null): PlaybackRequest =
        (PlaybackIntentParser.parse("${server.baseUrl}/$path", listOfNotNull(title?.let { "title" to it }).toMap()) as ParseResult.Ok).request

    private fun found(resolution: Resolution) = resolution as Resolution.Found
    private fun reason(resolution: Resolution) = (resolution as Resolution.NotFound).reason

    @Test fun movieByHashMutesPerProfile() {
        val found = found(resolver().resolve(request("${Fixture.MOVIE}/0", "Space Trip (2019)")))
        assertEquals("eng", found.lang)
        assertEquals(SubtitleFormat.SRT, found.format)
        val dictionary = DictionaryLoader.load("en")
        // Whether the scheduler built from this profile's scan of the cues is muting at the given
        // millisecond.
        fun muted(profile: Profile, at: Long) =
            FilterScheduler(ProfanityScanner(dictionary, profile).scan(found.cues)).evaluate(at).muted
        // MILD mutes at 1.5 s but not 5.5 s, FAMILY at 5.5 s but not 9.5 s, STRICT at 9.5 s yet
        // not 7.5 s, and OFF not at 1.5 s.
        assertTrue(muted(Profile.MILD, 1_500) && !muted(Profile.MILD, 5_500))
        assertTrue(muted(Profile.FAMILY, 5_500) && !muted(Profile.FAMILY, 9_500))
        assertTrue(muted(Profile.STRICT, 9_500))
        assertFalse(muted(Profile.STRICT, 7_500))
        assertFalse(muted(Profile.OFF, 1_500))
        // The second resolve of the same file is answered from the cache: the add-on and Cinemeta are gone.
        File(folder, "subtitles").deleteRecursively()
        File(folder, "catalog.json").delete()
        assertEquals(found.cues, found(resolver().resolve(request("${Fixture.MOVIE}/0", "Space Trip (2019)"))).cues)
    }

    @Test fun episodeById() {
        // The episode is found from the S01E02 in the title; the add-on's file for it is WebVTT
        // with three cues in en.
        val found = found(resolver().resolve(request("${Fixture.SERIES}/1", "Show.Name.S01E02.720p")))
        assertEquals(SubtitleFormat.VTT, found.format)
        assertEquals(3, found.cues.size)
        assertEquals("en", found.lang)
    }

    @Test fun notFoundReasons() {
        val resolver = resolver()
        // A title of only a space and a dot leaves no show name to search for.
        assertTrue(reason(resolver.resolve(request("x/0", " ."))).startsWith("no show name"))
        // A literal percent sign in a file name is kept, not taken for an escape.
        assertEquals("100%", request("x/100%.mkv").title)
        // A series title with no season and episode number cannot name an episode.
        assertTrue(reason(resolver.resolve(request("${Fixture.SERIES}/0", "Show Name Episode"))).startsWith("could not identify the episode"))
        assertTrue(reason(resolver.resolve(request("${Fixture.MOVIE}/0", "Unknown Film"))).startsWith("Cinemeta found no movie"))
        // A partial title such as Trip is refused with a reason saying the match does not look
        // right.
        assertTrue(reason(resolver.resolve(request("${Fixture.MOVIE}/0", "Trip"))).contains("does not look like"))
        // The reason names the id asked of the add-on; an episode id adds season and episode after
        // colons.
        assertEquals("add-on has no subtitles for tt0000003", reason(resolver.resolve(request("${Fixture.MOVIE}/0", "Moon Walkers"))))
        assertEquals("add-on has no subtitles for tt0000002:1:3", reason(resolver.resolve(request("${Fixture.SERIES}/0", "Show Name S01E03"))))
        // The only file ends at 10 s: it cannot belong to a one-minute video.
        assertEquals("subtitles did not fit the video runtime",
            reason(resolver.resolve(request("${Fixture.SERIES}/0", "Show Name S01E01"), videoDurationMs = 60_000)))
        // The add-on still serves a file for this episode, but one with no parseable cues gives a
        // separate reason.
        File(folder, "subtitles/tt0000002:1:1/en.srt").writeText("no cues here")
        assertEquals("add-on has no usable subtitles for tt0000002:1:1",
            reason(resolver().resolve(request("${Fixture.SERIES}/0", "Show Name S01E01"))))
    }

    @Test fun movieHashVector() {
        val ones = ByteArray(10) { 1 }
        // A fixed vector: file size 10 with the same ten 1-bytes as both chunks gives this
        // 16-hex-digit hash.
        assertEquals("020202020202040e", MovieHash.compute(10, ones, ones))
    }

    @Test fun formatDetection() {
        // A byte-order mark, a blank line and spaces before WEBVTT still count as VTT.
        assertEquals(SubtitleFormat.VTT, SubtitleFormat.detect("\uFEFF\n WEBVTT\n\n00:01.000 --> 00:02.000\nhi"))
        // WEBVTT appearing after an SRT timing line does not make the text VTT.
        assertEquals(SubtitleFormat.SRT, SubtitleFormat.detect("1\n00:00:01,000 --> 00:00:02,000\nWEBVTT"))
    }

    @Test fun titleMatching() {
        // Punctuation such as the dot in Dr. does not prevent a match.
        assertTrue(TitleMatch.titlesMatch("Dr. House", "Dr House"))
        // A title matches a longer one that contains its words after a colon, even when the
        // leading The is absent from the longer one.
        assertTrue(TitleMatch.titlesMatch("The Office", "Office: An American Workplace"))
        assertTrue(TitleMatch.titlesMatch("Star Wars", "Star-Wars Episode IV"))
        assertFalse(TitleMatch.titlesMatch("Star Trek", "Star Wars"))
        // A word does not match a longer word that merely starts with it.
        assertFalse(TitleMatch.titlesMatch("Up", "Upgrade"))
    }
}
