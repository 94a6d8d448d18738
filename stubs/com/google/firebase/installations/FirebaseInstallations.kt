// Stand-in for Firebase Installations: one installation id per app instance.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseBackend

/** This installation's id, complete at once. */
class FirebaseInstallations private constructor(private val server: FirebaseBackend) {
    val id: Task<String> get() = Tasks.forResult(server.installationId)

    companion object {
        /** The installations of the running Application's backend. */
        @JvmStatic
        fun getInstance(): FirebaseInstallations = FirebaseInstallations(FirebaseBackend.get())
    }
}
