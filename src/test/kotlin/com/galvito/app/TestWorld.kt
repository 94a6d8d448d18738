package com.galvito.app

import androidx.activity.compose.ComposeHost
import com.galvito.account.AccountGraph
import com.galvito.account.ui.phone.GoogleSignInFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren

/**
 * Robolectric gives each test a new Application but keeps a sandbox's classes, so the app's
 * process-wide singletons are put back to their first state before each test: AccountGraph builds
 * its repositories again for the new Application (and so meets a fresh stand-in backend).
 */
object TestWorld {
    private val initializers = HashMap<Lazy<*>, Any>()
    private val uninitialized = Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null)

    fun reset() {
        for (field in AccountGraph::class.java.declaredFields) {
            field.isAccessible = true
            when (val value = field.get(null)) {
                is CoroutineScope -> value.coroutineContext.cancelChildren()
                is Lazy<*> -> {
                    val initializer = value.javaClass.getDeclaredField("initializer").apply { isAccessible = true }
                    val saved = initializers.getOrPut(value) { checkNotNull(initializer.get(value)) { "AccountGraph used before TestWorld.reset()" } }
                    initializer.set(value, saved)
                    value.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(value, uninitialized)
                }
                else -> if (field.name == "appContext") field.set(null, null)
            }
        }
        GoogleSignInFlow.clear()
        ComposeHost.windows.keys.toList().forEach(ComposeHost::dispose)
    }
}

/** Billing grants exist only here: the stand-in store never sells, so tests write one in directly. */
fun grantEntitlements(uid: String, vararg ids: String) {
    val field = com.revenuecat.purchases.Purchases::class.java.getDeclaredField("granted").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    (field.get(null) as MutableMap<String, Map<String, com.revenuecat.purchases.EntitlementInfo>>)[uid] =
        ids.associateWith { com.revenuecat.purchases.EntitlementInfo(it, null, com.revenuecat.purchases.PeriodType.NORMAL) }
}

/** Waits for work on other threads (the account layer's IO scope), running the main looper meanwhile. */
fun waitUntil(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
