/*
 * Application class that enables multidex, loads a font asset and writes it into the framework
 * MONOSPACE typeface at startup. When a network is connected and Google Play Services report
 * success, it also starts Firebase, sets the analytics user id to the device's ANDROID_ID and
 * saves an installation token under "fcmRegId". The companion's context and typeFaceRegular are
 * lateinit and assigned in onCreate, so they must not be read before the application is created.
 */
package com.torvezo.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.multidex.MultiDex
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.torvezo.app.helper.SharedPreferencesHelper

class App : Application() {
    lateinit var builder: AlertDialog.Builder
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // before any other app code runs.
        MultiDex.install(this)
    }
    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        // Must be loaded before replaceFont, which writes this value into the framework field.
        typeFaceRegular = Typeface.createFromAsset(assets, "bj_std.ttf")
        replaceFont()
        val cm =
            applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
        // A null active network gives false, which skips the whole Firebase setup; nothing in this
        // class retries it later in the same run.
        val isConnected: Boolean = activeNetwork?.isConnected == true
        val deviceId = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
        if (isConnected&& isGooglePlayServicesAvailable()) {
            try {
                FirebaseApp.initializeApp(applicationContext)
                FirebaseAnalytics.getInstance(this).setUserId(deviceId)
                FirebaseMessaging.getInstance().isAutoInitEnabled = true

                // The token arrives asynchronously, so the preference may still hold an older
                // value, or none, right after startup.
                FirebaseInstallations.getInstance().getToken(true)
                    .addOnCompleteListener { task ->
                        if (!task.isSuccessful) {
                            Log.e("test", task.exception!!.message!!)
                            // On failure the method returns early, so the previously stored token
                            // is kept.
                            return@addOnCompleteListener
                        }
                        val token = task.result!!.token
                        SharedPreferencesHelper(applicationContext).sharedPreferencesSave(
                            "fcmRegId",
                            token
                        )
                    }
            } catch (e: Exception) {
                // Only exceptions thrown synchronously during setup land here; the completion
                // listener runs later, outside this try.
                e.printStackTrace()
            }
        }
    }
    /**
     * Only ConnectionResult.SUCCESS counts; any other status is treated as unavailable.
     */
    private fun isGooglePlayServicesAvailable(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(applicationContext)
        return status == ConnectionResult.SUCCESS
    }

    /**
     * Shows a cancelable dialog with an empty title, str as the message and one button labelled
     * msg that runs runnable and then dismisses.
     */
    fun alertDialogPositiveCancelable(
        str: String,
        context: Context,
        msg: String,
        runnable: Runnable
    ) {
        // The builder field is replaced on each call, so it only refers to the latest dialog's
        // builder.
        builder = MaterialAlertDialogBuilder(context)
        builder.setTitle("")
        builder.setCancelable(true)
        builder.setMessage(str)
            .setPositiveButton(msg) { dialog, _ ->
                runnable.run()
                dialog.dismiss()
            }
        builder.create().show()
    }

    companion object {
        var MAIN_ADDRESS = "https://api.example"
        lateinit var typeFaceRegular: Typeface
        lateinit var context: Context
        const val SPLASH_TIME = 3000L
        const val EXIT_INTERVAL = 2000L
        /**
         * Both overloads cast, so they throw ClassCastException if the application object is not
         * an App.
         */
        fun getApp(context: Activity): App =
            context.application as App

        fun getApp(context: Application) =
            context as App

    }

    // Replaces the system MONOSPACE typeface with the app font via reflection
    private fun replaceFont() {
        // Overwrites a static field of the framework Typeface, so every view using MONOSPACE
        // shows the app font. A missing field aborts application startup.
        val field = Typeface::class.java.getDeclaredField("MONOSPACE")
        field.isAccessible = true
        // The receiver is null because MONOSPACE is a static field.
        field[null] = typeFaceRegular
    }

}
