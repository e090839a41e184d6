// Stand-in for Firebase Installations, which gets its tokens from Google's servers: it makes a
// random token on this device, a new one when forced, and completes the task with it.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstallations private constructor() {
    private var token: String? = null

    fun getToken(forceRefresh: Boolean): Task<InstallationTokenResult> {
        if (forceRefresh || token == null) token = UUID.randomUUID().toString()
        // Completes at once, unlike the real task, which waits on the network.
        return Tasks.forResult(InstallationTokenResult(token!!))
    }

    companion object {
        private val instance = FirebaseInstallations()

        @JvmStatic
        fun getInstance() = instance
    }
}
