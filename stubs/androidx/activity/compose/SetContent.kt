// Stand-in for androidx.activity.compose.setContent: there is no Android window here, so each
// activity's content lives in an off-screen Compose (skiko) scene driven on the main looper.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.Density
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.Dispatchers

fun ComponentActivity.setContent(parent: CompositionContext? = null, content: @Composable () -> Unit) {
    ComposeHost.setContent(this, content)
}

/** The "window" of each live activity: an ImageComposeScene sized from the display metrics. */
object ComposeHost {
    class Window(val activity: ComponentActivity, val scene: ImageComposeScene) { var focusManager: FocusManager? = null }

    /** Live windows in start order; the last unfinished one is the screen on top. */
    val windows = LinkedHashMap<ComponentActivity, Window>()
    val top: Window? get() = windows.values.lastOrNull { !it.activity.isFinishing }

    fun setContent(activity: ComponentActivity, content: @Composable () -> Unit) {
        lateinit var window: Window
        val wrapped: @Composable () -> Unit = {
            window.focusManager = LocalFocusManager.current
            CompositionLocalProvider(
                LocalContext provides activity,
                LocalLifecycleOwner provides activity,
                LocalViewModelStoreOwner provides activity,
                content = content,
            )
        }
        windows[activity]?.let { window = it; it.scene.setContent(wrapped); return }
        val dm = activity.resources.displayMetrics
        window = Window(activity, ImageComposeScene(
            width = dm.widthPixels, height = dm.heightPixels,
            density = Density(dm.density, activity.resources.configuration.fontScale),
            coroutineContext = Dispatchers.Main,
        ))
        windows[activity] = window
        window.scene.setContent(wrapped)
    }

    private val keyCodes = mapOf(
        Key.DirectionUp to android.view.KeyEvent.KEYCODE_DPAD_UP, Key.DirectionDown to android.view.KeyEvent.KEYCODE_DPAD_DOWN,
        Key.DirectionLeft to android.view.KeyEvent.KEYCODE_DPAD_LEFT, Key.DirectionRight to android.view.KeyEvent.KEYCODE_DPAD_RIGHT,
        Key.DirectionCenter to android.view.KeyEvent.KEYCODE_DPAD_CENTER, Key.Enter to android.view.KeyEvent.KEYCODE_ENTER,
        Key.Menu to android.view.KeyEvent.KEYCODE_MENU, Key.MediaPlayPause to android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        Key.MediaNext to android.view.KeyEvent.KEYCODE_MEDIA_NEXT,
    )

    /**
     * Like the Android window: a key the content does not consume goes to the activity's
     * onKeyDown, then unconsumed D-pad arrows move focus (desktop Compose only moves on Tab), and
     * an unconsumed Back reaches the activity.
     */
    @Suppress("DEPRECATION")
    fun sendKey(window: Window, event: KeyEvent): Boolean {
        if (window.scene.sendKeyEvent(event)) return true
        if (event.type != KeyEventType.KeyDown) return false
        val code = keyCodes[event.key]
        if (code != null && window.activity.onKeyDown(code, android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code))) return true
        val dir = when (event.key) {
            Key.DirectionUp -> FocusDirection.Up; Key.DirectionDown -> FocusDirection.Down
            Key.DirectionLeft -> FocusDirection.Left; Key.DirectionRight -> FocusDirection.Right
            Key.Back -> { window.activity.onBackPressed(); return true }
            else -> return false
        }
        return window.focusManager?.moveFocus(dir) ?: false
    }

    fun dispose(activity: ComponentActivity) { windows.remove(activity)?.scene?.close() }
}
