/*
 * Shows a start screen with three buttons, each set in the bold custom typeface. One opens the
 * system live-wallpaper picker preset to this app's wallpaper service, one shares a plain-text
 * message through a chooser, and one opens the developer page.
 */
package com.bralenix.pulsar

import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button

class MainActivity : AppCompatActivity() {

    var btnOpen: Button? = null
    var btnShare: Button? = null
    var btnMore: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A button absent from the layout comes back null, and the ?. calls below then skip its
        // typeface and listener instead of throwing.
        btnOpen = findViewById(R.id.btnOpen) as Button?
        btnMore = findViewById(R.id.btnMore) as Button?
        btnShare = findViewById(R.id.btnShareApp) as Button?
        btnOpen?.typeface = CustomTypeface.getBold(applicationContext)
        btnShare?.typeface = CustomTypeface.getBold(applicationContext)
        btnMore?.typeface = CustomTypeface.getBold(applicationContext)

        btnOpen?.setOnClickListener {
            val intent = Intent()
            intent.action = WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER
            // The component names the wallpaper service class in this package, so the picker opens
            // straight to its preview rather than to the full list.
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                            ComponentName(packageName, LiveWallpaperService::class.java.canonicalName))
            startActivity(intent)
        }

        btnShare?.setOnClickListener {
            try {
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name))
                shareIntent.putExtra(Intent.EXTRA_TEXT, "Download Pulsar Clock Live Wallpaper for free. It's beautiful for any Android Phones.\n\n" + "https://play.google.com/store/apps/details?id=" + "com.bralenix.pulsar")
                // The chooser lets the user pick the target app; any exception from starting it is
                // caught and ignored, so the tap then does nothing.
                startActivity(Intent.createChooser(shareIntent, "Choose One"))

            } catch (ignored: Exception) {
            }
        }

        btnMore?.setOnClickListener {
            try {
                // Opens the developer page in whatever app handles the link, else in the store app;
                // with neither, the tap does nothing.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=example_developer&hl=en")))
            } catch (anfe: ActivityNotFoundException) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:example_developer")))
                } catch (ignored: ActivityNotFoundException) {
                }
            }
        }
    }
}
