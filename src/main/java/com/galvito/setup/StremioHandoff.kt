package com.galvito.setup

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object StremioHandoff {
    private const val MIME_TYPE = "video/*"
    private const val SAMPLE_URL = "http://127.0.0.1:11470/" +
        "0000000000000000000000000000000000000000/sample.mkv"

    /**
     * Builds a new Intent on each call.
     */
    fun intent(): Intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(Uri.parse(SAMPLE_URL), MIME_TYPE)
    }

    /** null means this VIEW intent resolves to no app at all. */
    fun resolvedPackage(packageManager: PackageManager): String? =
        packageManager.resolveActivity(
            intent(),
            PackageManager.MATCH_DEFAULT_ONLY,
        )?.activityInfo?.packageName
}
