package com.galvito.player

/**
 * A "play the next episode in Stremio" launch: its deep link and title.
 */
data class NextInStremio(val deepLink: String, val title: String)
