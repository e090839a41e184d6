// Stand-in for Firebase Analytics, which sends to Google's servers: it only keeps the user id.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    var currentUserId: String? = null
        private set

    fun setUserId(id: String?) {
        currentUserId = id
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}
