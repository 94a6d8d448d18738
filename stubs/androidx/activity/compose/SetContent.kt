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
import androidx.navigationevent.NavigationEventDispatcher
import androidx.navigationevent.NavigationEventDispatcherOwner
import androidx.navigationevent.NavigationEventInput
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import kotlinx.coroutines.Dispatchers

/** Hosts [content] as the activity's window: see [ComposeHost]. */
fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    ComposeHost.setContent(this, content)
}

/** The "window" of each live activity: an ImageComposeScene sized from the display metrics. */
object ComposeHost {
    /**
     * One activity's scene, the focus manager of its content and its Back input, fed to the
     * window's own back dispatcher: the scenes' default one is shared by every scene, so a dialog
     * in a window below would take this window's Back.
     */
    class Window(val activity: ComponentActivity, val scene: ImageComposeScene) :
        NavigationEventDispatcherOwner {
        var focusManager: FocusManager? = null
        val back = BackInput()
        override val navigationEventDispatcher =
            NavigationEventDispatcher().apply { addInput(back) }
    }

    /**
     * Back as the system sends it: to the back handlers that the content has registered, such as
     * an open dialog's dismissal. [hasHandlers] says whether any of them would take it.
     */
    class BackInput : NavigationEventInput() {
        var hasHandlers = false
            private set

        override fun onHasEnabledHandlersChanged(hasEnabledHandlers: Boolean) {
            hasHandlers = hasEnabledHandlers
        }

        /** Hands Back to the latest enabled handler. */
        fun send() = dispatchOnBackCompleted()
    }

    /** Live windows in start order; the last unfinished one is the screen on top. */
    val windows = LinkedHashMap<ComponentActivity, Window>()
    val top: Window? get() = windows.values.lastOrNull { !it.activity.isFinishing }

    /**
     * Sets the activity's content, in a new scene on the first call; the content gets the
     * activity as its context, lifecycle owner and view-model store owner.
     */
    fun setContent(activity: ComponentActivity, content: @Composable () -> Unit) {
        lateinit var window: Window
        val wrapped: @Composable () -> Unit = {
            window.focusManager = LocalFocusManager.current
            CompositionLocalProvider(
                LocalContext provides activity,
                LocalLifecycleOwner provides activity,
                LocalViewModelStoreOwner provides activity,
                LocalNavigationEventDispatcherOwner provides window,
                content = content,
            )
        }
        windows[activity]?.let {
            window = it
            it.scene.setContent(wrapped)
            return
        }
        val dm = activity.resources.displayMetrics
        window = Window(
            activity,
            ImageComposeScene(
                width = dm.widthPixels,
                height = dm.heightPixels,
                density = Density(dm.density, activity.resources.configuration.fontScale),
                coroutineContext = Dispatchers.Main,
            ),
        )
        windows[activity] = window
        window.scene.setContent(wrapped)
    }

    private val keyCodes = mapOf(
        Key.DirectionUp to android.view.KeyEvent.KEYCODE_DPAD_UP,
        Key.DirectionDown to android.view.KeyEvent.KEYCODE_DPAD_DOWN,
        Key.DirectionLeft to android.view.KeyEvent.KEYCODE_DPAD_LEFT,
        Key.DirectionRight to android.view.KeyEvent.KEYCODE_DPAD_RIGHT,
        Key.DirectionCenter to android.view.KeyEvent.KEYCODE_DPAD_CENTER,
        Key.Enter to android.view.KeyEvent.KEYCODE_ENTER,
        Key.Menu to android.view.KeyEvent.KEYCODE_MENU,
        Key.MediaPlayPause to android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        Key.MediaNext to android.view.KeyEvent.KEYCODE_MEDIA_NEXT,
    )

    /**
     * Like the Android window: a key the content does not consume goes to the activity's
     * onKeyDown, then unconsumed D-pad arrows move focus (desktop Compose only moves on Tab), and
     * an unconsumed Back reaches the back handlers of a dialog or popup open in this window, else
     * the activity.
     */
    @Suppress("DEPRECATION")
    @OptIn(androidx.compose.ui.InternalComposeUiApi::class)
    fun sendKey(window: Window, event: KeyEvent): Boolean {
        if (window.scene.sendKeyEvent(event)) return true
        if (event.type != KeyEventType.KeyDown) return false
        // An open dialog or popup is a layer of its own with its own focus: the keys go to it
        // first, and it is left only through its own buttons or Back.
        val layerOpen = window.scene.semanticsOwners.size > 1
        val code = keyCodes[event.key]
        if (!layerOpen && code != null) {
            val down = android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code)
            if (window.activity.onKeyDown(code, down)) return true
        }
        val dir = when (event.key) {
            Key.DirectionUp -> FocusDirection.Up
            Key.DirectionDown -> FocusDirection.Down
            Key.DirectionLeft -> FocusDirection.Left
            Key.DirectionRight -> FocusDirection.Right
            Key.Back -> {
                if (layerOpen && window.back.hasHandlers) {
                    window.back.send()
                } else {
                    window.activity.onBackPressed()
                }
                return true
            }
            else -> return false
        }
        if (layerOpen) {
            // The layer's focus is reached through the scene: Tab moves to the next control in
            // it, Shift+Tab to the previous one.
            val backwards = dir == FocusDirection.Up || dir == FocusDirection.Left
            return window.scene.sendKeyEvent(
                KeyEvent(Key.Tab, KeyEventType.KeyDown, isShiftPressed = backwards),
            )
        }
        return window.focusManager?.moveFocus(dir) ?: false
    }

    /** Closes the activity's scene. */
    fun dispose(activity: ComponentActivity) {
        windows.remove(activity)?.scene?.close()
    }
}
