// Stand-in for im.delight.android.webview.AdvancedWebView, which no registry here serves: a WebView
// with the members the app calls. A download in the page reaches the Listener; a page's file field
// opens a picker in the activity, and onActivityResult hands the picked file back to the page.
package im.delight.android.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

class AdvancedWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    interface Listener {
        fun onPageStarted(url: String?, favicon: Bitmap?)
        fun onPageFinished(url: String?)
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)
        fun onDownloadRequested(
            url: String?,
            suggestedFilename: String?,
            mimeType: String?,
            contentLength: Long,
            contentDisposition: String?,
            userAgent: String?
        )
        fun onExternalPageRequest(url: String?)
    }

    private var activity: Activity? = null
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * In this stub only downloads reach the Listener: nothing here ever calls its page start,
     * finish, error or external page methods, whereas the library's own web client calls them.
     */
    fun setListener(activity: Activity, listener: Listener) {
        this.activity = activity
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            listener.onDownloadRequested(
                url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType,
                contentLength, contentDisposition, userAgent
            )
        }
    }

    fun setMixedContentAllowed(allowed: Boolean) {
        settings.mixedContentMode =
            if (allowed) WebSettings.MIXED_CONTENT_ALWAYS_ALLOW else WebSettings.MIXED_CONTENT_NEVER_ALLOW
    }

    fun setGeolocationEnabled(enabled: Boolean) {
        settings.setGeolocationEnabled(enabled)
    }

    // The page's file field is served here; all else that the page asks goes on to the given client.
    override fun setWebChromeClient(client: WebChromeClient?) {
        val app = client ?: WebChromeClient()
        // In this stub only the file chooser, the geolocation prompt, console messages and
        // JavaScript alerts get through. The library's wrapper passes the other chrome callbacks
        // on to the given client too.
        super.setWebChromeClient(object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                filePathCallback?.onReceiveValue(null)
                filePathCallback = callback
                val picker = Intent(Intent.ACTION_GET_CONTENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                activity!!.startActivityForResult(picker, REQUEST_CODE_FILE_PICKER)
                return true
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) = app.onGeolocationPermissionsShowPrompt(origin, callback)

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?) =
                app.onConsoleMessage(consoleMessage)

            override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult) =
                app.onJsAlert(view, url, message, result)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != REQUEST_CODE_FILE_PICKER) return
        val picked = intent?.data
        filePathCallback?.onReceiveValue(
            if (resultCode == Activity.RESULT_OK && picked != null) arrayOf(picked) else null
        )
        filePathCallback = null
    }

    companion object {
        private const val REQUEST_CODE_FILE_PICKER = 4100
    }
}
