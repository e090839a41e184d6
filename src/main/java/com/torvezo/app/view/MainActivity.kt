/*
 * Hosts one AdvancedWebView that shows App.MAIN_ADDRESS, with three overlay panels in their own
 * FrameLayouts: loading, error and no internet. onCreate sets up the web view, builds the three
 * fragments with callbacks into this activity, and wires the bottom navigation, back, refresh and
 * swipe controls. The WebViewClient decides for each link whether to hand it to another app, show
 * the error panel, or load it in place. Page start and finish show and hide the loading panel.
 * currentURL, isSiteCrash and isHomePage are shared between these callbacks and decide what retry,
 * refresh and back do. The fragments must exist before the first showFrgLoading call.
 */
package com.torvezo.app.view

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.karumi.dexter.Dexter
import com.torvezo.app.App
import com.torvezo.app.R
import com.torvezo.app.fragment.DialogLoadingFrg
import com.torvezo.app.fragment.FragmentError
import com.torvezo.app.fragment.FragmentNoInternet

import im.delight.android.webview.AdvancedWebView

import java.io.File
import java.util.Date

class MainActivity : AppCompatActivity() {

    private lateinit var aWebview: AdvancedWebView
    /**
     * Set by the first back press that would exit, and cleared again after App.EXIT_INTERVAL ms. A
     * second press inside that window finishes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Holds the result of the last checkInternet call; it is updated as a side effect of that
     * call.
     */
    var isOnline = true
    /**
     * The last URL this activity asked to load or intercepted. Swipe refresh reloads it, and
     * onBackPressed compares it with App.MAIN_ADDRESS. goBack does not update it.
     */
    var currentURL = ""
    /**
     * Every page console message is appended here on its own line.
     */
    var log = ""
    /**
     * True after the home tab is chosen and false after any in-place link load. While it is true,
     * back presses take the exit path instead of going back in web history.
     */
    var isHomePage = false
    private lateinit var fragmentLoading : DialogLoadingFrg
    private lateinit var fragmentError : FragmentError
    private lateinit var fragmentNoNet : FragmentNoInternet
    /**
     * Set when a link containing defaultwebpage.cgi is intercepted. Retry and refresh then load
     * App.MAIN_ADDRESS instead of reloading, and clear the flag.
     */
    var isSiteCrash = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Restored fragments have lost their delegates; fresh ones come from newInstance below.
        if (savedInstanceState != null)
            supportFragmentManager.fragments.forEach { supportFragmentManager.beginTransaction().remove(it).commitNow() }

        val swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.refreshView)
        // Pull to refresh reloads currentURL. The spinner is stopped by hideFrgLoading once the
        // page finishes.
        swipeRefreshLayout.setOnRefreshListener {
            showFrgLoading()
            findViewById<AdvancedWebView>(R.id.webview).loadUrl(currentURL)

        }

        // Asks for storage, location and camera permissions through Dexter. The callback is empty,
        // so nothing waits for the answer, but the page's geolocation depends on the grant.
        getPermission {  }

        aWebview = findViewById(R.id.webview); // initiate AdvancedWebView object
        aWebview.setMixedContentAllowed(false);
        aWebview.getSettings().setJavaScriptEnabled(true);
        aWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        aWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        aWebview.getSettings().setAllowFileAccessFromFileURLs(false);
        aWebview.setGeolocationEnabled(true);
        // Of these listener callbacks, only downloads act. A download URL is opened with
        // ACTION_VIEW; if no app can take it, only a stack trace is printed.
        aWebview.setListener(this, object: AdvancedWebView.Listener {
            override fun onPageStarted(url: String?, favicon: Bitmap?) {}
            override fun onPageFinished(url: String?) {}
            override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {}
            override fun onDownloadRequested(
                url: String?,
                suggestedFilename: String?,
                mimeType: String?,
                contentLength: Long,
                contentDisposition: String?,
                userAgent: String?
            ) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                try {
                    startActivity(intent)
                } catch (ex: ActivityNotFoundException) {
                    ex.printStackTrace()
                }
            }
            override fun onExternalPageRequest(url: String?) {}
        })
        CookieManager.getInstance().setAcceptCookie(true);

        // Each overlay fragment is created here with an anonymous callback that captures this
        // activity, so the callbacks read and write this instance's fields.
        if (!::fragmentLoading.isInitialized){
            fragmentLoading = DialogLoadingFrg.newInstance(object : DialogLoadingFrg.Interaction{
                override fun onCancel() {
                    hideFrgLoading()
                }
            })
        }

        if(!::fragmentError.isInitialized){
            fragmentError = FragmentError.newInstance(object : FragmentError.Interaction{
                override fun onTry() {

                    // After a defaultwebpage.cgi hit, the failing page is not reloaded; the app
                    // returns to the main address instead.
                    if(isSiteCrash){
                        currentURL = App.MAIN_ADDRESS
                        findViewById<AdvancedWebView>(R.id.webview).loadUrl(currentURL)
                        isSiteCrash = false
                    } else{
                        findViewById<AdvancedWebView>(R.id.webview).reload()
                    }
                    showFrgLoading()
                    hideFrgError()
                }
            })
        }

        if(!::fragmentNoNet.isInitialized){
            fragmentNoNet = FragmentNoInternet.newInstance(object : FragmentNoInternet.Interaction{
                override fun onTry() {
                    // Connectivity is checked again first. When online, the app always restarts at
                    // the main address rather than currentURL; when offline, the panel is simply
                    // shown again.
                    if(checkInternet()){
                        currentURL = App.MAIN_ADDRESS
                        findViewById<AdvancedWebView>(R.id.webview).loadUrl(currentURL)
                        showFrgLoading()
                    } else{
                        showFrgNoNet()
                    }

                }
            })
        }

        // Only navHome does anything. Returning true for every item still marks the tapped item as
        // selected.
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnNavigationItemSelectedListener {
            when(it.itemId){
                R.id.navHome ->{
                    currentURL = App.MAIN_ADDRESS
                    isHomePage = true
                    findViewById<AdvancedWebView>(R.id.webview).loadUrl(currentURL)
                    showFrgLoading()

                }
            }
            true
        }

        // The first load. This needs fragmentLoading, which was set above.
        showFrgLoading()
        currentURL = App.MAIN_ADDRESS
        findViewById<AdvancedWebView>(R.id.webview).loadUrl(currentURL)
        findViewById<AdvancedWebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        findViewById<AdvancedWebView>(R.id.webview).settings.domStorageEnabled=true
        findViewById<AdvancedWebView>(R.id.webview).settings.setSupportZoom(false)
        findViewById<AdvancedWebView>(R.id.webview).settings.setAllowFileAccess(true)
        findViewById<AdvancedWebView>(R.id.webview).settings.loadWithOverviewMode=true
        findViewById<AdvancedWebView>(R.id.webview).settings.useWideViewPort=true
        findViewById<AdvancedWebView>(R.id.webview).settings.loadsImagesAutomatically=true
        findViewById<AdvancedWebView>(R.id.webview).settings.allowContentAccess=true
        findViewById<AdvancedWebView>(R.id.webview).settings.javaScriptEnabled=true
        findViewById<AdvancedWebView>(R.id.webview).settings.setAllowFileAccess(true)
        findViewById<AdvancedWebView>(R.id.webview).settings.domStorageEnabled=true
        findViewById<AdvancedWebView>(R.id.webview).setDownloadListener(DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            try {
                startActivity(intent)
            } catch (ex: ActivityNotFoundException) {
                ex.printStackTrace()
            }
        })
        findViewById<AdvancedWebView>(R.id.webview).settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        // History is restored after the initial loadUrl, so a restored back stack takes the place
        // of that fresh load.
        if (savedInstanceState != null)
            findViewById<AdvancedWebView>(R.id.webview).restoreState(savedInstanceState)
        findViewById<AdvancedWebView>(R.id.webview).setWebChromeClient(WebChromeClient())
        findViewById<AdvancedWebView>(R.id.webview).settings.databaseEnabled = true
        // shouldOverrideUrlLoading always returns true, so the WebView never follows a link on its
        // own. Every in-place load goes through the view.loadUrl call below.
        findViewById<AdvancedWebView>(R.id.webview).setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                when {
                    // Clears cache files of any age, because numDays 0 makes the cutoff "now".
                    // Then it marks the site as crashed and shows the error panel; the page itself
                    // is never loaded.
                    url.contains("defaultwebpage.cgi") -> {
                        this@MainActivity.currentURL = url
                        clearCache(this@MainActivity,0)
                        isSiteCrash = true
                        showFrgError()
                    }
                    // Phone links and links to these hosts are handed to whichever app handles
                    // ACTION_VIEW; the WebView stays on the current page.
                    url.startsWith("tel:") || url.contains("instagram.com") ||
                            url.contains("maps.google.com") || url.contains("whatsapp") -> {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        try {
                            startActivity(intent)
                        } catch (ex: ActivityNotFoundException) {
                            ex.printStackTrace()
                        }
                    }
                    else -> {
                        // The URL is recorded even when offline, so swipe refresh can retry it
                        // later.
                        this@MainActivity.currentURL = url
                        if (checkInternet()){
                            hideFrgError()
                            hideNoNet()
                            showFrgLoading()
                            isHomePage = false
                            view.loadUrl(url)
                        }else{
                            showFrgNoNet()
                        }
                    }
                }
                return true
            }

            // Hides the loading panel, shows the WebView and stops the swipe spinner.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideFrgLoading()
            }

            // Chooses the panel from the connectivity at the moment of failure: with a network,
            // the generic error; without one, the no-internet panel.
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                if(checkInternet()) {
                    showFrgError()
                } else {
                    showFrgNoNet()
                }
            }

            // Runs for every navigation, including goBack and reload, so the loading panel appears
            // even where the caller did not show it.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showFrgLoading()
            }
        })

        findViewById<AdvancedWebView>(R.id.webview).setWebChromeClient(object : WebChromeClient() {

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                // Only the app's own site gets the location.
                callback.invoke(origin, Uri.parse(origin).host == Uri.parse(App.MAIN_ADDRESS).host, false);
            }

            // Assumes the message is non-null. The same text goes to the log field and to logcat
            // under the tag MyApplication.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                log += "\n" + consoleMessage!!.message() + " -- From line " +
                        consoleMessage.lineNumber() + " of " + consoleMessage.sourceId()
                Log.d(
                    "MyApplication",
                    consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId()
                )
                return super.onConsoleMessage(consoleMessage)
            }



            override fun onJsAlert(
                view: WebView,
                url: String,
                message: String,
                result: JsResult
            ): Boolean {

                // Leaves alerts to the default WebChromeClient handling.
                return super.onJsAlert(view, url, message, result)

            }
        })

        // Goes back in web history when there is any. Otherwise it follows the system back path,
        // which can start the double-press exit.
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            if(findViewById<AdvancedWebView>(R.id.webview).canGoBack()){
                showFrgLoading()
                findViewById<AdvancedWebView>(R.id.webview).goBack()

            }else{
                onBackPressed()
            }
        }
        // Clears both failure panels before loading, so only the loading panel is visible while
        // the page comes back.
        findViewById<ImageView>(R.id.imgRefresh).setOnClickListener {
            hideFrgError()
            hideNoNet()
            showFrgLoading()
            if(isSiteCrash){
                findViewById<AdvancedWebView>(R.id.webview).loadUrl(App.MAIN_ADDRESS)
                isSiteCrash = false
            } else{
                showFrgLoading()
                findViewById<AdvancedWebView>(R.id.webview).reload()
            }
        }
    }

    private fun getPermission(runnable: Runnable) {
        getPermissionGPS(runnable)
    }

    /**
     * Permission requests go through Dexter with GpsPermissionListener, which runs the runnable
     * once all four permissions have been checked.
     */
    private fun getPermissionGPS(runnable: Runnable) {
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA
            )
            .withListener(GpsPermissionListener(runnable))
            .check()
    }

    /**
     * Only the container is hidden; the loading fragment stays attached until the next replace.
     */
    private fun hideFrgLoading(){
        findViewById<FrameLayout>(R.id.frmContainerLoading).visibility = View.GONE
        findViewById<AdvancedWebView>(R.id.webview).visibility = View.VISIBLE
        findViewById<SwipeRefreshLayout>(R.id.refreshView).isRefreshing = false
    }

    private fun hideFrgError(){
        findViewById<FrameLayout>(R.id.frmContainerError).visibility = View.GONE
    }

    private fun hideNoNet(){
        findViewById<FrameLayout>(R.id.frmContainerNoNet).visibility = View.GONE
    }

    /**
     * commit() throws once the activity state has been saved; the catch turns that into a stack
     * trace, and the panel is then not shown. Showing loading also hides the error and no-internet
     * panels, so only one overlay is up at a time.
     */
    private fun showFrgLoading(){
        try {
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(R.id.frmContainerLoading, fragmentLoading).commit()
            fragmentLoading.setAutoHide()
            findViewById<FrameLayout>(R.id.frmContainerLoading).visibility = View.VISIBLE
            hideFrgError()
            hideNoNet()
        }catch (ex : Exception){
            ex.printStackTrace()
        }

    }

    /**
     * Results are passed to the AdvancedWebView first, so it can finish requests it started
     * itself, such as file choosers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        aWebview.onActivityResult(requestCode, resultCode, intent)
        super.onActivityResult(requestCode, resultCode, intent)
    }

    /**
     * commitAllowingStateLoss lets this run from WebView callbacks even after the state is saved,
     * where commit() would throw.
     */
    private fun showFrgError(){
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.frmContainerError, fragmentError).commitAllowingStateLoss()
        findViewById<FrameLayout>(R.id.frmContainerError).visibility = View.VISIBLE
    }

    private fun showFrgNoNet(){
        val ft = supportFragmentManager.beginTransaction()
        ft.replace(R.id.frmContainerNoNet, fragmentNoNet).commitAllowingStateLoss()
        findViewById<FrameLayout>(R.id.frmContainerNoNet).visibility = View.VISIBLE
    }

    /**
     * Goes back only when there is web history, the last requested URL is not the main address,
     * and the home tab was not the last thing chosen. Otherwise the double-press rule applies: a
     * first press at t=0 shows the toast, and a second press before t=EXIT_INTERVAL finishes with
     * a fade.
     */
    override fun onBackPressed() {
        if (findViewById<AdvancedWebView>(R.id.webview).canGoBack() && (currentURL != App.MAIN_ADDRESS) && !isHomePage) {
            showFrgLoading()
            findViewById<AdvancedWebView>(R.id.webview).goBack()
        } else {

            if (doubleBackToExitPressedOnce) {
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()
                return
            }

            this.doubleBackToExitPressedOnce = true
            Toast.makeText(this, getString(R.string.exit_title), Toast.LENGTH_SHORT).show()
            // Runs on the main thread's looper and disarms the exit window after App.EXIT_INTERVAL
            // ms.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, App.EXIT_INTERVAL)

        }
    }

    private lateinit var snack: Snackbar
    /**
     * The text is wrapped in a white font tag and rendered as legacy HTML. The Snackbar is kept in
     * a field so its own action can dismiss it before the activity finishes.
     */
    private fun showSnack(str: String) {
        snack = Snackbar.make(
            findViewById<RelativeLayout>(R.id.mainLayout), HtmlCompat.fromHtml(
                "<font color=\"#ffffff\">" +
                        str +
                        "</font>"
                , HtmlCompat.FROM_HTML_MODE_LEGACY
            ), Snackbar.LENGTH_SHORT
        ).setAction(getString(R.string.backExit)) {
            snack.dismiss()
            overridePendingTransition(R.anim.fadein, R.anim.fadeout)
            finish()
        }
        snack.setActionTextColor(Color.YELLOW)
        snack.show()

    }

    /**
     * Returns false when there is no active network, as well as when it exists but is not
     * connected.
     */
    private fun checkInternet(): Boolean {
        val connectivityManager =
            applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        isOnline = activeNetwork != null && activeNetwork.isConnected
        return isOnline
    }

    /**
     * Returns how many files and directories were deleted, counting those in subdirectories. An
     * entry is deleted when its last change is older than numDays days: with numDays 2, only
     * entries older than 48 hours go. Any exception stops the walk silently and returns the count
     * so far. A null dir, or one that is not a directory, returns 0.
     */
    private fun clearCacheFolder(dir: File?, numDays: Int): Int {
        var deletedFiles = 0
        if (dir!= null && dir.isDirectory) {
            try {
                for (child in dir.listFiles()) {
                    //first delete subdirectories recursively
                    if (child.isDirectory) {
                        deletedFiles += clearCacheFolder(child, numDays)
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < Date().time - numDays * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete()) {
                            deletedFiles++
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
        return deletedFiles
    }

    /**
     * Applies clearCacheFolder to the app's cache directory; the deleted count is not used.
     */
    fun clearCache(context: Context, numDays: Int) {
        val cacheDir = context.cacheDir
        clearCacheFolder(cacheDir, numDays)
    }

}
