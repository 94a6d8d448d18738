package com.galvito.ui.footer

import android.app.Activity
import android.content.Context

/**
 * Asking for a rating. The in-app review flow belongs to the app store's service, which this build
 * does not carry, so [launch] reports that no flow ran and callers fall back to the store page.
 */
object InAppReview {
    private const val STORE_URL = "https://play.google.com/store/apps/details?id="

    /** True when a review flow was shown. */
    suspend fun launch(activity: Activity): Boolean = false

    /** The app's page in the store. */
    fun openStoreListing(context: Context) = openUrl(context, STORE_URL + context.packageName)
}
