/*
 * Pairs a movie hash string with the byte size hashed.
 */
package com.galvito.subtitles

data class HashResult(val hash: String, val size: Long)
