/*
 * Checks the filtering core against the bundled English dictionary. Subtitle text is parsed into
 * timed cues, the cues are scanned for dictionary terms under each profile, the events are merged
 * into a timeline, and a scheduler over that timeline decides when to mute and until when. Each
 * test instance loads one dictionary and one matcher, and the term and scan tests share them.
 */
package com.galvito.core

import com.galvito.core.filter.Category
import com.galvito.core.filter.Profile
import com.galvito.core.profanity.DictionaryLoader
import com.galvito.core.profanity.ProfanityScanner
import com.galvito.core.profanity.TermMatcher
import com.galvito.core.subtitles.SrtParser
import com.galvito.core.subtitles.SubtitleCue
import com.galvito.core.subtitles.Timecodes
import com.galvito.core.subtitles.VttParser
import com.galvito.core.timeline.Decision
import com.galvito.core.timeline.FilterEvent
import com.galvito.core.timeline.FilterScheduler
import com.galvito.core.timeline.FilterTimeline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * Loaded again for each test instance. An unknown resource makes the loader throw
     * IllegalArgumentException, as the xx.json case below checks.
     */
    private val dictionary = DictionaryLoader.fromResource("dictionaries/en.json")
    private val matcher = TermMatcher(dictionary)

    @Test fun parsesSrtAndVtt() {
        // The first SRT cue carries a byte-order mark, CRLF line ends, an italic tag and an HTML
        // entity, and all of them are removed or decoded in the result. The second cue ends at 2 s
        // but starts at 3 s, so it is dropped.
        val srt = "\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\n<i>Hello</i> &amp; bye\r\n\r\n2\r\n00:00:03,000 --> 00:00:02,000\r\nreversed\r\n"
        assertEquals(listOf(SubtitleCue(1000, 2500, "Hello & bye")), SrtParser.parse(srt))
        // Only the real cue survives the NOTE block, the STYLE block and the cue identifier. The
        // short start 01:02.5 reads as 62,500 ms, the cue settings after the end time are ignored,
        // and the voice tag is stripped from the text.
        val vtt = "WEBVTT\n\nNOTE a comment\n\nSTYLE\n::cue {}\n\ncue-1\n01:02.5 --> 01:04.000 align:start\n<v Bob>Hi there\n"
        assertEquals(listOf(SubtitleCue(62_500, 64_000, "Hi there")), VttParser.parse(vtt))
    }

    @Test fun timecodes() {
        // 1 h + 2 min + 3 s + 4 ms = 3,600,000 + 120,000 + 3,000 + 4 = 3,723,004 ms.
        assertEquals(3_723_004L, Timecodes.parse("01:02:03,004"))
        // ".05" gives 50 ms, so the fraction counts as a decimal part of a second rather than a
        // count of milliseconds. The null cases show that 61 minutes is refused rather than rolled
        // over, and that four fields are refused too.
        assertEquals(50L, Timecodes.parse("00:00.05"))
        assertNull(Timecodes.parse("00:61:00,000"))
        assertNull(Timecodes.parse("1:2:3:4"))
    }

    @Test fun dictionaryCoversEveryCategory() {
        assertEquals("en", dictionary.language)
        // Every Category value must appear on at least one entry.
        assertEquals(Category.entries.toSet(), dictionary.entries.map { it.category }.toSet())
        // "assess" is an exception, and termMatching depends on this so that "ass" inside it does
        // not match.
        assertTrue("assess" in dictionary.exceptions)
        assertTrue(runCatching { DictionaryLoader.fromResource("dictionaries/xx.json") }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun termMatching() {
        fun terms(text: String) = matcher.findMatches(text).map { it.entry.term }
        // A masked spelling, an inflection ("fucking"), a compound ("bullshit", "badass") and a
        // multi-word phrase in another case all map back to the base term.
        assertEquals(listOf("shit"), terms("Oh s**t!"))
        assertEquals(listOf("fuck"), terms("What the fucking heck"))
        assertEquals(listOf("shit"), terms("That's bullshit."))
        assertEquals(listOf("oh my god"), terms("Oh my God, look"))
        assertEquals(listOf("ass"), terms("Such a badass"))
        // Each of these words holds letters that could form a term, yet none of them yields a
        // match, unlike "badass" above.
        assertEquals(emptyList<String>(), terms("We assess the compass, shell and class"))
    }

    @Test fun scanPerProfile() {
        // The first cue holds two terms, the second only "damn", the third "piss", and the fourth
        // none.
        val cues = listOf(
            SubtitleCue(1_000, 2_000, "Damn, that's bullshit"),
            SubtitleCue(5_000, 6_000, "Oh damn"),
            SubtitleCue(9_000, 10_000, "I need to piss"),
            SubtitleCue(13_000, 14_000, "Nice weather"),
        )
        // Each event is reduced to its start and category. The first cue's two terms come out as a
        // single event labelled STRONG_PROFANITY.
        fun scan(profile: Profile) = ProfanityScanner(dictionary, profile).scan(cues).events.map { it.startMs to it.category }
        assertEquals(emptyList<Any>(), scan(Profile.OFF))
        // MILD catches only the strong cue at 1 s. FAMILY adds the mild cue at 5 s, STRICT yields
        // three events, and OFF yields none.
        assertEquals(listOf(1_000L to Category.STRONG_PROFANITY), scan(Profile.MILD))
        assertEquals(listOf(1_000L to Category.STRONG_PROFANITY, 5_000L to Category.MILD_PROFANITY), scan(Profile.FAMILY))
        assertEquals(3, scan(Profile.STRICT).size)
    }

    @Test fun timelineMergesCloseEvents() {
        // The events are given out of start order, and the timeline orders them before it merges.
        val timeline = FilterTimeline(listOf(
            FilterEvent(300, 400, Category.CRUDE),
            FilterEvent(0, 100, Category.SLUR),
            FilterEvent(150, 200, Category.SEXUAL),
            FilterEvent(80, 120, Category.CRUDE),
        ))
        // 0–100 and 80–120 overlap. 150–200 starts 30 ms after 120 and is still joined, giving
        // 0–200 with SLUR, the category of the earliest event. 300–400 starts 100 ms after 200 and
        // stays separate.
        assertEquals(listOf(FilterEvent(0, 200, Category.SLUR), FilterEvent(300, 400, Category.CRUDE)), timeline.events)
    }

    @Test fun schedulerMutesPaddedWindows() {
        val scheduler = FilterScheduler(FilterTimeline(listOf(FilterEvent(1_000, 2_000, Category.SLUR), FilterEvent(5_000, 5_500, Category.SLUR))))
        // Windows are padded 200 ms on each side, so 1,000–2,000 becomes 800–2,200 and 5,000–5,500
        // becomes 4,800–5,700. A Decision pairs the mute flag with the time of the next change:
        // muted from 800 to 2,200, then open until 4,800, and after 6,000 there is no change left,
        // so the time is null.
        assertEquals(Decision(false, 800), scheduler.evaluate(0))
        assertEquals(Decision(true, 2_200), scheduler.evaluate(800))
        assertEquals(Decision(false, 4_800), scheduler.evaluate(2_200))
        assertEquals(Decision(false, null), scheduler.evaluate(6_000))
        // The offset shifts the position forward: 0 + 1,000 falls inside 800–2,200, and the next
        // change at 2,200 is reported back in unshifted time as 2,200 − 1,000 = 1,200.
        assertEquals(Decision(true, 1_200), scheduler.withOffset(1_000).evaluate(0))
    }
}
