// Stand-in for media3-ui-compose's PlayerSurface: there is no video renderer, so the picture is a
// plain black area of the size the layout gives it.
package androidx.media3.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.media3.common.Player

/** Where [player]'s picture would show: black. */
@Composable
fun PlayerSurface(player: Player?, modifier: Modifier = Modifier) =
    Box(modifier.background(Color.Black))
