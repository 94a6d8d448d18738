// Stand-in for androidx.lifecycle.AndroidViewModel, which only the Android lifecycle artifact has:
// a ViewModel that holds the Application.
package androidx.lifecycle

import android.app.Application

/** A view model that knows the Application. */
open class AndroidViewModel(private val application: Application) : ViewModel() {
    /** The Application, as the type the caller expects. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Application> getApplication(): T = application as T
}
