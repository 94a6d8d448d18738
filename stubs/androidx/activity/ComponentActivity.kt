// Stand-in for androidx.activity.ComponentActivity: the served AAR is tied to Android's View-based
// Compose and to R classes only the Android Gradle plugin generates. An android.app.Activity that
// is a LifecycleOwner and ViewModelStoreOwner, with a default factory that builds
// AndroidViewModels.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/** An activity that owns a lifecycle and view models, as the content it hosts expects. */
open class ComponentActivity :
    Activity(),
    LifecycleOwner,
    ViewModelStoreOwner,
    HasDefaultViewModelProviderFactory {
    private val registry = LifecycleRegistry(this)
    private val store = ViewModelStore()
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore: ViewModelStore get() = store

    /** Builds an AndroidViewModel with the application, any other view model with no arguments. */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
                if (AndroidViewModel::class.java.isAssignableFrom(modelClass.java)) {
                    modelClass.java
                        .getConstructor(android.app.Application::class.java)
                        .newInstance(application)
                } else {
                    modelClass.java.getDeclaredConstructor().newInstance()
                }
        }

    override val defaultViewModelCreationExtras: CreationExtras get() = CreationExtras.Empty

    private val resultCallbacks = HashMap<Int, (Int, Intent?) -> Unit>()

    // Counts down from the top of the 16 bits allowed, so a pending code is never reused.
    private var nextRequestCode = 0xFFFF

    /**
     * Starts [intent] and hands its result to [onResult] (the activity-result launcher's
     * registry).
     */
    internal fun startForResult(intent: Intent, onResult: (Int, Intent?) -> Unit) {
        val requestCode = nextRequestCode--
        resultCallbacks[requestCode] = onResult
        startActivityForResult(intent, requestCode)
    }

    /** A result goes to the launcher that asked for it; others to the activity as usual. */
    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks.remove(requestCode)?.invoke(resultCode, data)
            ?: super.onActivityResult(requestCode, resultCode, data)
    }

    // The lifecycle follows the activity's callbacks: up after the activity's own step, down
    // before it.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    /** View models outlive a configuration change only; the window goes with the activity. */
    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (!isChangingConfigurations) store.clear()
        androidx.activity.compose.ComposeHost.dispose(this)
        super.onDestroy()
    }

    /** Back that nothing in the content consumed leaves the screen. */
    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        finish()
    }
}
