package com.torvezo.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torvezo.app.view.ActivitySplash
import com.torvezo.app.view.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start, as a launcher starts it: App from the manifest, ActivitySplash, then after its
 * 3 s MainActivity from the intent that the splash started. Prints what each screen shows and saves
 * it as target/<screen>.png. Not part of the test run: `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(ActivitySplash::class.java).setup().get()
        show("splash", splash)
        // Advances the main looper by the splash delay so that the splash's delayed start of
        // MainActivity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(App.SPLASH_TIME))
        val next = shadowOf(splash).nextStartedActivity
        println("splash finishing: ${splash.isFinishing}, starts ${next.component?.className}")
        // Builds MainActivity from the very intent that the splash started, so any extras on it
        // reach it.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Runs whatever MainActivity posted during setup before its state is read.
        shadowOf(Looper.getMainLooper()).idle()
        println("web view loads: ${shadowOf(main.findViewById<android.webkit.WebView>(R.id.webview)).lastLoadedUrl}")
        show("main", main)
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        println("== $name ==")
        texts(root)
        // createBitmap throws if the decor view was never laid out and its width or height is
        // zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target folder must already exist, or opening the stream throws.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun texts(view: View) {
        // A view that is not visible is skipped together with all of its children.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }
}
