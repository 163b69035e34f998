package com.bralenix.pulsar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The start: Robolectric stands in for Android and starts the app as the phone does, writing what each
 * screen shows as a PNG into target/preview/. Left out of the test run; `mvn test -Dtest=Preview` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperHost::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Preview {
    private fun save(name: String, view: View) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        save(name, bitmap)
    }

    private fun save(name: String, bitmap: Bitmap) {
        val file = File("target/preview/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote ${file.absolutePath}")
    }

    @Test
    fun start() {
        // The launcher starts MainActivity.
        save("launcher", Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView)
        // Picked as the live wallpaper, the service draws the clock.
        WallpaperHost.sendBattery(RuntimeEnvironment.getApplication(), 80, 100)
        save("wallpaper", WallpaperHost.start(Robolectric.buildService(LiveWallpaperService::class.java).create().get()).bitmap)
        // The wallpaper preview's settings button opens Settings; tapping Color 1 opens the colour picker.
        val settings = Robolectric.buildActivity(Settings::class.java).setup().get()
        save("settings", settings.window.decorView)
        settings.listView.performItemClick(settings.listView.getChildAt(0), 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        save("colorpicker", ShadowDialog.getLatestDialog().window!!.decorView)
    }
}
