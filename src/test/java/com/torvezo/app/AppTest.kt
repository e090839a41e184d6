/*
 * Tests App's start and its helpers under Robolectric. Each test starts from the App that
 * Robolectric already created. restartWithPlayServices changes the device around that App and runs
 * App.onCreate again on the same instance, so the start behaves as it would on that device. The
 * token tests then read "fcmRegId" from the default shared preferences, and the user id from the
 * FirebaseAnalytics stub.
 */
package com.torvezo.app

import android.content.Context
import android.content.pm.PackageInfo
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceManager
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.torvezo.app.view.ActivitySplash
import com.torvezo.app.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val preferences get() = PreferenceManager.getDefaultSharedPreferences(app)

    private fun restartWithPlayServices(online: Boolean) {
        // The GoogleApiAvailability stub only checks whether a package of this name is installed,
        // so this makes it answer SUCCESS.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        // A null active NetworkInfo makes the device look offline; when online, Robolectric's
        // default network is left in place.
        if (!online) shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-42")
        // Runs the start again with the conditions set above, then drains the main looper so that
        // callbacks posted during the start have run before the assertions.
        app.onCreate()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startPutsTheAppFontInPlaceOfMonospace() {
        // Passes only if the start put the very object kept in typeFaceRegular into
        // Typeface.MONOSPACE, not just an equal font.
        assertSame(App.typeFaceRegular, Typeface.MONOSPACE)
        assertSame(app, App.context)
    }

    @Test
    fun onlineWithPlayServicesSavesTheTokenAndTheDeviceId() {
        // Robolectric's own start had no Play services package installed, so no token was saved
        // until the restart below.
        assertNull(preferences.getString("fcmRegId", null))
        restartWithPlayServices(online = true)
        assertNotNull(preferences.getString("fcmRegId", null))
        // The stub keeps whatever id was last set, which here is the ANDROID_ID written in
        // restartWithPlayServices.
        assertEquals("device-42", FirebaseAnalytics.getInstance(app).currentUserId)
    }

    @Test
    fun offlineSavesNoToken() {
        restartWithPlayServices(online = false)
        assertNull(preferences.getString("fcmRegId", null))
    }

    @Test
    fun dialogButtonRunsTheRunnableThenCloses() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var ran = false
        app.alertDialogPositiveCancelable("message", activity, "OK", Runnable { ran = true })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog must be showing and cancelable as soon as the call returns, before any idle.
        assertTrue(dialog.isShowing && shadowOf(dialog).isCancelable)
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("OK", button.text.toString())
        button.performClick()
        // Lets the dismissal that follows the click finish before the dialog's state is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun splashShowsTheVersionThenOpensMainActivity() {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        // The text has a leading space and takes the version name of the test build.
        assertEquals(" Version: 1.0", splash.findViewById<android.widget.TextView>(R.id.appVersion).text.toString())
        // Stops 100 ms short of SPLASH_TIME, so the splash must still be open; the next 100 ms
        // reaches the delay exactly, and then it starts MainActivity and finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.SPLASH_TIME - 100))
        assertFalse(splash.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }
}
