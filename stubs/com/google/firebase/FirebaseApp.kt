// Stand-in for Firebase's FirebaseApp, which needs Google's servers: initializing hands back one app.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {

    companion object {
        private val instance = FirebaseApp()

        @JvmStatic
        fun initializeApp(context: Context) = instance
    }
}
