// Stand-in for Firebase Cloud Messaging, which needs Google's servers: it only keeps the auto-init flag.
package com.google.firebase.messaging

class FirebaseMessaging private constructor() {
    var isAutoInitEnabled = false

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
