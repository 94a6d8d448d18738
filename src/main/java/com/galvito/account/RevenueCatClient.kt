package com.galvito.account

import android.content.Context
import android.util.Log
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.awaitLogIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** RevenueCat configuration; [forUid] keys the SDK to the household uid. */
object RevenueCatClient {
    private const val TAG = "FFAccount"
    private val apiKey = "REVENUECAT_API_KEY"
    private val mutex = Mutex()

    val enabled: Boolean
        get() = apiKey.isNotBlank()

    /** Configure (first call) or re-key the SDK to [uid] and return it. Null when the build has no key. */
    suspend fun forUid(context: Context, uid: String): Purchases? {
        // With a blank key the SDK is never touched.
        if (!enabled) return null
        // Only the first configuration is serialised; re-keying happens outside the lock.
        mutex.withLock {
            // Checked inside the lock so concurrent first calls configure the SDK once; that
            // caller is already keyed to uid.
            if (!Purchases.isConfigured) {
                Purchases.configure(
                    PurchasesConfiguration.Builder(context.applicationContext, apiKey)
                        .appUserID(uid)
                        .build()
                )
                Log.i(TAG, "configured for $uid")
                return Purchases.sharedInstance
            }
        }
        val instance = Purchases.sharedInstance
        // Log-in runs only when the uid differs, so repeat calls for the same household skip it.
        if (instance.appUserID != uid) {
            instance.awaitLogIn(uid)
            Log.i(TAG, "switched appUserID to $uid")
        }
        return instance
    }
}
