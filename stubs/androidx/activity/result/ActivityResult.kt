// Stand-in for androidx.activity's activity-result API (see ComponentActivity.kt): launch an intent
// for a result and get it back through a callback.
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
