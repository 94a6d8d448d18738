/*
 * Renders a horizontal, scrollable row of catalog poster cards, each showing an asynchronously
 * loaded image above a one-line title. The row keeps no focus state of its own: the caller passes
 * focusedIndex, and only the card at that index gets a white outline, so an index that matches no
 * entry outlines none. Tapping a card passes its entry back through onSelect.
 */
package com.galvito.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import coil.compose.AsyncImage

import com.galvito.subtitles.CinemetaCatalogEntry

@Composable
fun SuggestionsRow(
    entries: List<CinemetaCatalogEntry>,
    focusedIndex: Int,
    onSelect: (CinemetaCatalogEntry) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list emits nothing, so no blank row takes up space.
    if (entries.isEmpty()) return
    LazyRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Focus is matched by list position, so the caller must keep focusedIndex in step whenever
        // the list changes.
        itemsIndexed(entries) { index, entry ->
            SuggestionPoster(
                entry = entry,
                focused = index == focusedIndex,
                onClick = { onSelect(entry) },
            )
        }
    }
}

@Composable
private fun SuggestionPoster(
    entry: CinemetaCatalogEntry,
    focused: Boolean,
    onClick: () -> Unit,
) {
    val cardWidth = 110.dp
    // The border comes before the padding, so it wraps the padded area, and the 4dp inset keeps
    // the outline clear of the poster and title.
    Column(
        modifier = Modifier
            .width(cardWidth)
            .clickable(onClick = onClick)
            .let { if (focused) it.border(2.dp, Color.White, RoundedCornerShape(6.dp)) else it }
            .padding(4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 110dp card minus 4dp of padding on each side leaves a poster 102dp wide and, at 2:3,
        // 153dp tall; the dark rounded background shows while no image is drawn.
        AsyncImage(
            model = entry.poster,
            contentDescription = entry.name,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .background(Color(0xFF222222), RoundedCornerShape(4.dp)),
            contentScale = ContentScale.Crop,
        )
        // Long titles are cut to one line ending in an ellipsis.
        Text(
            text = entry.name,
            modifier = Modifier.padding(top = 4.dp),
            color = Color.White,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
