/*
 * Drives MainActivity's web screen under Robolectric without a network. The tests call the
 * WebViewClient and WebChromeClient that the activity set on its AdvancedWebView directly, through
 * its shadow. They read the last loaded URL and the counts of reload and goBack calls to see what
 * the activity did. The device goes offline or online by swapping the active NetworkInfo. The
 * loading, error and no-internet screens are checked through the visibility of their containers.
 * Links sent outside the app are read from the intents that the activity started.
 */
package com.torvezo.app.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.karumi.dexter.Dexter
import com.karumi.dexter.DexterActivity
import com.karumi.dexter.PermissionToken
import com.torvezo.app.App
import com.torvezo.app.R
import im.delight.android.webview.AdvancedWebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var web: AdvancedWebView
    private lateinit var connectivity: ConnectivityManager
    /**
     * The network that Robolectric reports at start, kept so that online(true) can put it back
     * after online(false) cleared it.
     */
    private var network: NetworkInfo? = null
    /**
     * These getters call shadowOf(web) on each read, so they follow web after a test looks it up
     * again on a new activity.
     */
    private val loaded get() = shadowOf(web).lastLoadedUrl
    private val client get() = shadowOf(web).webViewClient
    private val chrome get() = shadowOf(web).webChromeClient

    @Before
    fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Removes the intent that setup started from the queue, so that later reads of
        // nextStartedActivity see only the intents a test causes.
        shadowOf(activity).nextStartedActivity // Dexter's permission request
        web = activity.findViewById(R.id.webview)
        connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        network = connectivity.activeNetworkInfo
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun online(on: Boolean) = shadowOf(connectivity).setActiveNetworkInfo(if (on) network else null)
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Idles first so that work the activity posted has run. The search starts from the container
     * because the error and no-internet screens each have a btnTry.
     */
    private fun tapTry(container: Int) {
        idle()
        activity.findViewById<View>(container).findViewById<View>(R.id.btnTry).performClick()
    }
    /**
     * Loads a link while online so that loaded is not the home address. An error that arrives once
     * the network is gone then brings up the no-internet screen.
     */
    private fun showNoInternetAfterALink() {
        client.shouldOverrideUrlLoading(web, "https://api.example/a")
        online(false)
        client.onReceivedError(web, -2, "failed", "https://api.example/a")
    }
    /**
     * Reading the next started intent also takes it off the queue. The result is null when there
     * is no intent or it is not ACTION_VIEW.
     */
    private fun openedOutside(): String? = shadowOf(activity).nextStartedActivity
        ?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun mainPageLoadsWithLoadingScreenAndSwipeRefreshReloads() {
        assertEquals(App.MAIN_ADDRESS, loaded)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.settings.mixedContentMode)
        assertTrue(shown(R.id.frmContainerLoading))
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.refreshView)
        // Turned on by hand so the test can see onPageFinished turn the refresh indicator off as
        // well as hide the loading screen.
        refresh.isRefreshing = true
        client.onPageFinished(web, App.MAIN_ADDRESS)
        assertFalse(shown(R.id.frmContainerLoading))
        assertFalse(refresh.isRefreshing)
        client.onPageStarted(web, App.MAIN_ADDRESS, null)
        assertTrue(shown(R.id.frmContainerLoading))

        // The swipe refresh reloads currentURL, so setting it directly shows which address the
        // refresh loads.
        activity.currentURL = "https://api.example/page"
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener is
        // read by reflection. getDeclaredField throws NoSuchFieldException if the field is absent.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
        listener.isAccessible = true
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals("https://api.example/page", loaded)
    }

    @Test
    fun linksLoadInTheAppOnlineAndShowNoInternetOffline() {
        // Returning true means the activity loads the link in its own web view.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://api.example/a"))
        assertEquals("https://api.example/a", loaded)
        online(false)
        // Offline, the link is not loaded: loaded stays on /a and the no-internet screen shows.
        client.shouldOverrideUrlLoading(web, "https://api.example/b")
        assertEquals("https://api.example/a", loaded)
        assertTrue(shown(R.id.frmContainerNoNet))
    }

    @Test
    fun phoneSocialAndMapLinksOpenOutside() {
        // Each of these, whether a tel: address, a social or maps host, or the whatsapp scheme,
        // must leave as an ACTION_VIEW intent carrying the same URL, while the web view stays at
        // home.
        for (url in listOf("tel:0211234", "https://instagram.com/x", "https://maps.google.com/?q=1", "whatsapp://send?text=hi")) {
            client.shouldOverrideUrlLoading(web, url)
            assertEquals(url, openedOutside())
        }
        assertEquals(App.MAIN_ADDRESS, loaded)
        // With checkActivities(true), startActivity throws ActivityNotFoundException when nothing
        // resolves the intent. This last call has no assertion: it passes only if the activity
        // handles that exception.
        shadowOf(activity.application).checkActivities(true) // no app on the device handles it
        client.shouldOverrideUrlLoading(web, "whatsapp://send?text=hi")
    }

    @Test
    fun siteCrashClearsTheCacheShowsTheErrorAndRetryGoesHome() {
        // One file sits in a subfolder and one at the top of the cache, both dated a minute back.
        // Both must be deleted, so the clearing also reaches into subfolders.
        val old = File(activity.cacheDir, "dir/old.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        val top = File(activity.cacheDir, "top.txt").apply { writeText("x") }
        val past = System.currentTimeMillis() - 60_000
        old.setLastModified(past)
        top.setLastModified(past)
        client.shouldOverrideUrlLoading(web, "https://api.example/a")
        // A link whose path holds cgi-sys/defaultwebpage.cgi counts as a site crash: the cache is
        // cleared and the error screen is shown.
        client.shouldOverrideUrlLoading(web, "https://api.example/cgi-sys/defaultwebpage.cgi")
        assertFalse(old.exists() || top.exists())
        assertTrue(shown(R.id.frmContainerError))
        // After a crash, Try loads the home address instead of reloading the crashed page.
        tapTry(R.id.frmContainerError)
        assertEquals(App.MAIN_ADDRESS, loaded)
        assertFalse(shown(R.id.frmContainerError))
    }

    @Test
    fun loadErrorShowsTheErrorScreenOnlineAndNoInternetOffline() {
        // Error -2 while online shows the error screen. Its Try reloads the page once and shows
        // the loading screen again.
        client.onReceivedError(web, -2, "failed", App.MAIN_ADDRESS)
        assertTrue(shown(R.id.frmContainerError))
        tapTry(R.id.frmContainerError)
        assertEquals(1, shadowOf(web).reloadInvocations)
        assertTrue(shown(R.id.frmContainerLoading))
        online(false)
        client.onReceivedError(web, -2, "failed", App.MAIN_ADDRESS)
        assertTrue(shown(R.id.frmContainerNoNet))
        assertFalse(shown(R.id.frmContainerError))
        // Even after the state is saved, a later error must still switch screens without throwing.
        // Online, it shows the error screen.
        controller.pause().stop().saveInstanceState(Bundle()) // the user has left the app
        online(true)
        client.onReceivedError(web, -2, "failed", App.MAIN_ADDRESS)
        assertTrue(shown(R.id.frmContainerError))
    }

    @Test
    fun noInternetTryGoesHomeOnlyWhenOnline() {
        showNoInternetAfterALink()
        // Offline, Try neither loads anything nor hides the screen; once online, it loads home.
        tapTry(R.id.frmContainerNoNet)
        assertTrue(shown(R.id.frmContainerNoNet))
        assertEquals("https://api.example/a", loaded)
        online(true)
        tapTry(R.id.frmContainerNoNet)
        assertEquals(App.MAIN_ADDRESS, loaded)
        assertFalse(shown(R.id.frmContainerNoNet))
    }

    @Test
    fun noInternetScreenRetriesByItselfOnceOnline() {
        showNoInternetAfterALink()
        // Idles first so the screen's checks start. Three offline seconds load nothing, and after
        // going online the next three seconds are enough for it to load home by itself.
        idle()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("https://api.example/a", loaded)
        online(true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(App.MAIN_ADDRESS, loaded)
    }

    @Test
    fun noInternetScreenStopsPollingWithItsActivityAndIsNotRestoredWithoutItsDelegate() {
        showNoInternetAfterALink()
        idle()
        online(true)
        // recreate builds a new MainActivity, so the web view has to be looked up again. The
        // no-internet screen and its polling must not carry over, and the new web view shows home
        // from its own start.
        activity = controller.recreate().pause().resume().get() // rotated, then left and back
        web = activity.findViewById(R.id.webview)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(App.MAIN_ADDRESS, loaded)
    }

    @Test
    fun barsGoBackRefreshAndGoHome() {
        shadowOf(web).setCanGoBack(true)
        // Back in the bar calls goBack when the page can go back. Otherwise it shows the exit
        // toast.
        activity.findViewById<View>(R.id.imgBack).performClick()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        activity.findViewById<View>(R.id.imgBack).performClick()
        assertEquals(activity.getString(R.string.exit_title), ShadowToast.getTextOfLatestToast())

        // A plain refresh reloads the page, which gives 1 reload call.
        activity.findViewById<View>(R.id.imgRefresh).performClick()
        assertEquals(1, shadowOf(web).reloadInvocations)
        // This test counts a link ending in defaultwebpage.cgi, even without cgi-sys, as a site
        // crash. After it, the next refresh loads home, even from /a, and the reload count stays
        // at 1.
        client.shouldOverrideUrlLoading(web, "https://api.example/defaultwebpage.cgi")
        client.shouldOverrideUrlLoading(web, "https://api.example/a")
        activity.findViewById<View>(R.id.imgRefresh).performClick()
        assertEquals(App.MAIN_ADDRESS, loaded)
        assertEquals(1, shadowOf(web).reloadInvocations)

        client.shouldOverrideUrlLoading(web, "https://api.example/a")
        // Selecting the home item loads the home address, even though the bottom bar was not on
        // another item.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navHome
        assertEquals(App.MAIN_ADDRESS, loaded)
    }

    @Test
    fun backPressGoesBackAwayFromHomeElseExitsOnASecondPressWithinTwoSeconds() {
        shadowOf(web).setCanGoBack(true)
        // Selecting home and then following a link leaves the home page, so back goes back in the
        // web view.
        activity.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navHome
        client.shouldOverrideUrlLoading(web, "https://api.example/a")
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)

        shadowOf(web).setCanGoBack(false)
        activity.onBackPressed()
        assertEquals(activity.getString(R.string.exit_title), ShadowToast.getTextOfLatestToast())
        // Once EXIT_INTERVAL has passed since the first press, the next press counts as a first
        // press again and only shows the toast. The press right after it finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.EXIT_INTERVAL))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadOpensTheFileOutsideOnce() {
        // A download goes outside as ACTION_VIEW of its URL, and the null on the next line shows
        // that no second intent follows it.
        shadowOf(web).downloadListener.onDownloadStart("https://api.example/f.pdf", "agent", "", "application/pdf", 10)
        assertEquals("https://api.example/f.pdf", openedOutside())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pageFeaturesGrantLocationLogConsoleAndUploadAPickedFile() {
        var granted: List<Any> = emptyList()
        // The page's own host is granted location and a foreign origin is refused. Neither answer
        // is retained.
        chrome.onGeolocationPermissionsShowPrompt("https://api.example") { origin, allow, retain -> granted = listOf(origin, allow, retain) }
        assertEquals(listOf("https://api.example", true, false), granted)
        chrome.onGeolocationPermissionsShowPrompt("https://other.example") { origin, allow, retain -> granted = listOf(origin, allow, retain) }
        assertEquals(listOf("https://other.example", false, false), granted)

        chrome.onConsoleMessage(ConsoleMessage("hello", "page.js", 7, ConsoleMessage.MessageLevel.LOG))
        // Console messages are added to activity.log as "message -- From line N of source".
        assertTrue(activity.log.contains("hello -- From line 7 of page.js"))

        var picked: Array<Uri>? = null
        // The stub's own picker intent is used, not the one from createIntent; both have the
        // ACTION_GET_CONTENT action.
        chrome.onShowFileChooser(web, ValueCallback { picked = it }, FileParams())
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val file = Uri.parse("content://files/1")
        // receiveResult calls MainActivity.onActivityResult. picked is set only if the activity
        // passes the result on to the web view.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)
    }

    @Test
    fun startAsksForThePermissionsThroughDexter() {
        // Dexter keeps its running request in a static field named instance. Clearing it by
        // reflection lets this activity start a new request.
        val dexter = Dexter::class.java.getDeclaredField("instance")
        dexter.isAccessible = true
        dexter.set(null, null) // a request that an earlier test left open
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Builds the DexterActivity from the intent MainActivity started, so the permissions it
        // asks for can be read.
        val asking = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val request = shadowOf(asking).lastRequestedPermission
        assertEquals(
            setOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA"),
            request.requestedPermissions.toSet()
        )
        // An IntArray of zeros gives PERMISSION_GRANTED, which is 0, for every permission. After
        // that the DexterActivity finishes.
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size))
        idle()
        assertTrue(asking.isFinishing)
    }

    @Test
    fun permissionListenerRunsOnceCheckedAndGoesOnAfterARationale() {
        var ran = false
        var continued = false
        val listener = GpsPermissionListener { ran = true }
        // A rationale must continue the request instead of cancelling it.
        listener.onPermissionRationaleShouldBeShown(mutableListOf(), object : PermissionToken {
            override fun continuePermissionRequest() { continued = true }
            override fun cancelPermissionRequest() {}
        })
        assertTrue(continued)
        // A null report is accepted and still runs the given block.
        listener.onPermissionsChecked(null)
        assertTrue(ran)
    }

    /**
     * FileChooserParams is abstract, so the test needs a small concrete one; only createIntent
     * bears on the action checked.
     */
    private class FileParams : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }
}
