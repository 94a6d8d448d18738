/*
 * Writes a fixed folder tree: video files of seeded random bytes under the MOVIE and SERIES folder
 * names, subtitles filed by movie file hash or by episode id, and a catalog.json that lists the
 * titles. Random(seed) is deterministic, so every run writes the same bytes, and the movie's
 * MovieHash and its subtitle folder name stay the same.
 */
package com.galvito.app

import com.galvito.subtitles.MovieHash
import java.io.File
import kotlin.random.Random

/**
 * A folder for the stand-in server: a movie torrent and a series torrent with subtitles that swear
 * at known times, and the Cinemeta catalog that names them. The launcher's serve=demo uses it too.
 */
object Fixture {
    const val MOVIE = "1111111111111111111111111111111111111111"
    const val SERIES = "2222222222222222222222222222222222222222"
    const val MOVIE_FILE = "Space.Trip.2019.1080p.WEB-DL.mkv"
    val SERIES_FILES = listOf("Show.Name.S01E01.720p.mkv", "Show.Name.S01E02.720p.mkv", "Sample.mkv")

    /** Strong profanity at 1-2 s, mild at 5-6 s, crude at 9-10 s. */
    val SRT = """
        1
        00:00:01,000 --> 00:00:02,000
        Oh shit, we're late!

        2
        00:00:05,000 --> 00:00:06,000
        Damn it.

        3
        00:00:09,000 --> 00:00:10,000
        I need to piss.
    """.trimIndent() + "\n"

    fun write(root: File): File {
        root.mkdirs()
        // The movie uses seed 1 and 150,000 bytes; the series files use seeds 10, 11 and 12 with
        // 90,000, 91,000 and 92,000 bytes.
        val movie = File(root, "$MOVIE/$MOVIE_FILE").also { video(it, 1, 150_000) }
        SERIES_FILES.forEachIndexed { i, name -> video(File(root, "$SERIES/$name"), 10 + i, 90_000 + i * 1_000) }
        // The movie's subtitle folder is named by its file hash, so this must run after the movie
        // bytes are written.
        val byHash = File(root, "subtitles/tt0000001/${MovieHash.ofFile(movie).hash}").apply { mkdirs() }
        File(byHash, "eng.srt").writeText(SRT)
        File(root, "subtitles/tt0000002:1:1").mkdirs()
        File(root, "subtitles/tt0000002:1:1/en.srt").writeText(SRT)
        File(root, "subtitles/tt0000002:1:2").mkdirs()
        // The second episode gets WebVTT: the header is prepended and every comma becomes a dot,
        // so 00:00:01,000 becomes 00:00:01.000.
        File(root, "subtitles/tt0000002:1:2/en.vtt").writeText("WEBVTT\n\n" + SRT.replace(',', '.'))
        // Moon Walkers and episode 3 are listed in the catalog but get no files or subtitles in
        // this tree.
        File(root, "catalog.json").writeText(
            """{"metas":[
              {"id":"tt0000001","type":"movie","name":"Space Trip","genres":["Sci-Fi"]},
              {"id":"tt0000003","type":"movie","name":"Moon Walkers","genres":["Sci-Fi"],"poster":null},
              {"id":"tt0000002","type":"series","name":"Show Name","genres":["Comedy"],"videos":[
                {"id":"tt0000002:1:1","season":1,"episode":1,"name":"Pilot","released":"2020-01-01T00:00:00.000Z"},
                {"id":"tt0000002:1:2","season":1,"episode":2,"name":"Second","released":"2020-01-08T00:00:00.000Z"},
                {"id":"tt0000002:1:3","season":1,"episode":3,"name":"Third","released":"2020-01-15T00:00:00.000Z"}]}
            ]}""",
        )
        return root
    }

    private fun video(file: File, seed: Int, size: Int) {
        file.parentFile.mkdirs()
        file.writeBytes(Random(seed).nextBytes(size))
    }
}
