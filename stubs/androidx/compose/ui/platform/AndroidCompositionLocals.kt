// Stand-in for Android Compose's LocalContext: desktop Compose has none. ComposeHost provides
// it.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

/** The context of the activity hosting the content. */
val LocalContext = staticCompositionLocalOf<Context> {
    error("CompositionLocal LocalContext not present")
}
