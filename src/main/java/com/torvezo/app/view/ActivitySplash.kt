package com.torvezo.app.view

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.torvezo.app.App
import com.torvezo.app.R

class ActivitySplash : AppCompatActivity() {
    var currentVersion = ""
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        try {
            // On NameNotFoundException the version label keeps its layout text and currentVersion
            // stays empty.
            currentVersion = this.packageManager.getPackageInfo(this.packageName, 0).versionName
            findViewById<TextView>(R.id.appVersion).text = " Version: $currentVersion"
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // After 3000 ms the splash opens MainActivity and finishes, so back does not return here.
        // If the splash is left before then, onDestroy cancels it.
        handler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, App.SPLASH_TIME)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
