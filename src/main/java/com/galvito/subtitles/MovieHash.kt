package com.galvito.subtitles

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * OpenSubtitles hash: start with `size`, add the sum of all little-endian
 * 64-bit words in the first and last 64 KiB chunks, and keep the lower 64 bits.
 */
object MovieHash {
    const val CHUNK: Long = 65_536L

    /** Hash from a file size and its first/last 64 KiB (pure; no Android deps). */
    fun compute(size: Long, head: ByteArray, tail: ByteArray): String {
        val h = size + sumWords(head) + sumWords(tail)
        // toHexString prints the value as unsigned and drops leading zeros, hence the padding;
        // 0x1F becomes 000000000000001f.
        return java.lang.Long.toHexString(h).padStart(16, '0')
    }

    /** Hash a local file (reads only the first/last chunk — never the whole file). */
    fun ofFile(file: File): HashResult {
        RandomAccessFile(file, "r").use { raf ->
            val channel = raf.channel
            return ofChannel(channel, raf.length())
        }
    }

    /** Hash any seekable channel whose total [size] is known. */
    fun ofChannel(channel: FileChannel, size: Long): HashResult {
        // For a file smaller than CHUNK, head and tail both read the whole file from position 0.
        val chunk = minOf(CHUNK, size).toInt()
        val head = readAt(channel, 0, chunk)
        val tail = readAt(channel, size - chunk, chunk)
        return HashResult(compute(size, head, tail), size)
    }

    private fun readAt(channel: FileChannel, position: Long, count: Int): ByteArray {
        val buf = ByteBuffer.allocate(count)
        var pos = position
        while (buf.hasRemaining()) {
            val read = channel.read(buf, pos)
            // At end of channel, stop early; the copy below trims the result to the bytes actually
            // read.
            if (read < 0) break
            pos += read
        }
        return buf.array().copyOf(buf.position())
    }

    /** Sum of little-endian 64-bit (two's-complement) words; a short tail is zero-padded. */
    internal fun sumWords(bytes: ByteArray): Long {
        var sum = 0L
        var offset = 0
        while (offset < bytes.size) {
            var word = 0L
            for (i in 0 until 8) {
                if (offset + i < bytes.size) {
                    // Masking with 0xFF prevents sign extension; byte i fills bits 8i to 8i+7.
                    word = word or ((bytes[offset + i].toLong() and 0xFF) shl (i * 8))
                }
            }
            sum += word // Long overflow wraps, keeping the lower 64 bits
            offset += 8
        }
        return sum
    }
}
