// Stand-in for androidx.activity.ComponentActivity: the served AAR is tied to Android's View-based
// Compose and to R classes only the Android Gradle plugin generates. An android.app.Activity that
// is a LifecycleOwner and ViewModelStoreOwner, with a default factory that builds AndroidViewModels.
package androidx.activity

import android.app.Activity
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

open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
    private val registry = LifecycleRegistry(this)
    private val store = ViewModelStore()
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore: ViewModelStore get() = store

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T =
            if (AndroidViewModel::class.java.isAssignableFrom(modelClass.java)) {
                modelClass.java.getConstructor(android.app.Application::class.java).newInstance(application)
            } else {
                modelClass.java.getDeclaredConstructor().newInstance()
            }
    }

    override val defaultViewModelCreationExtras: CreationExtras get() = CreationExtras.Empty

    private val resultCallbacks = HashMap<Int, (Int, android.content.Intent?) -> Unit>()
    private var nextRequestCode = 0xFFFF

    /** Starts [intent] and hands its result to [onResult] (the activity-result launcher's registry). */
    internal fun startForResult(intent: android.content.Intent, onResult: (Int, android.content.Intent?) -> Unit) {
        val requestCode = nextRequestCode--
        resultCallbacks[requestCode] = onResult
        startActivityForResult(intent, requestCode)
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        resultCallbacks.remove(requestCode)?.invoke(resultCode, data) ?: super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE) }
    override fun onStart() { super.onStart(); registry.handleLifecycleEvent(Lifecycle.Event.ON_START) }
    override fun onResume() { super.onResume(); registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME) }
    override fun onPause() { registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE); super.onPause() }
    override fun onStop() { registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP); super.onStop() }
    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (!isChangingConfigurations) store.clear()
        androidx.activity.compose.ComposeHost.dispose(this)
        super.onDestroy()
    }

    /** Back that nothing in the content consumed leaves the screen. */
    @Deprecated("Deprecated in Android")
    override fun onBackPressed() { finish() }
}
