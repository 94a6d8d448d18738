// Stand-in for androidx.activity's activity-result contracts: only the one the app uses.
package androidx.activity.result.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult

/** How to start an activity for input [I] and read its result as [O]. */
abstract class ActivityResultContract<I, O> {
    /** The intent that starts the activity for [input]. */
    abstract fun createIntent(context: Context, input: I): Intent

    /** The result, read from what the activity handed back. */
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

/** The ready-made contracts. */
object ActivityResultContracts {
    /** Starts the given intent; the result is its code and data as they come. */
    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun createIntent(context: Context, input: Intent) = input
        override fun parseResult(resultCode: Int, intent: Intent?) =
            ActivityResult(resultCode, intent)
    }
}
