// Stand-in for androidx.core.splashscreen (its served AAR needs its own R class). There is no
// window to draw a splash on here, so installing it only hands back a handle.
package androidx.core.splashscreen

import android.app.Activity

/** The activity's splash screen handle. */
class SplashScreen private constructor(val activity: Activity) {
    companion object {
        /** Installs the splash screen; here it only returns its handle. */
        fun Activity.installSplashScreen(): SplashScreen = SplashScreen(this)
    }
}
