// Stand-in for androidx.activity's activity-result API (see ComponentActivity.kt): launch an
// intent for a result and get it back through a callback.
package androidx.activity.result

import android.content.Intent

/** What a started activity handed back. */
class ActivityResult(val resultCode: Int, val data: Intent?)

/** Starts an activity for [I]; the result goes to the callback it was made with. */
abstract class ActivityResultLauncher<I> {
    /** Starts the activity for [input]. */
    abstract fun launch(input: I)
}
