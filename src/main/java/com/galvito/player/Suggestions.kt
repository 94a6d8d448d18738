/*
 * Gives up to six catalog entries other than the current one, in catalog order.
 */
package com.galvito.player

import com.galvito.subtitles.CinemetaCatalogEntry

object Suggestions {
    const val MAX = 6

    fun forCard(catalog: List<CinemetaCatalogEntry>, currentId: String): List<CinemetaCatalogEntry> =
        catalog.filterNot { it.id == currentId }.take(MAX)
}
