// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult over the stand-in
// ComponentActivity's result registry.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * A launcher that starts [contract]'s intent from the hosting activity and hands the parsed
 * result to the latest [onResult].
 */
@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ActivityResultLauncher<I> {
    val activity = LocalContext.current as ComponentActivity
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(activity) {
        object : ActivityResultLauncher<I>() {
            override fun launch(input: I) =
                activity.startForResult(contract.createIntent(activity, input)) { code, data ->
                    currentOnResult.value(contract.parseResult(code, data))
                }
        }
    }
}
