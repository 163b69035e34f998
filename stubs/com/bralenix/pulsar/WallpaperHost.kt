/*
 * A stand-in for Android's wallpaper host and battery service, which Robolectric lacks and which are not
 * rebuilt here. On a phone the system attaches each WallpaperService.Engine to a window surface; this
 * Robolectric shadow (given with @Config(shadows = [WallpaperHost::class])) hands every engine a
 * SurfaceHolder whose canvas draws on a phone-sized bitmap. start() makes the calls the host makes, and
 * sendBattery() the battery service's sticky broadcast.
 */
package com.bralenix.pulsar

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.BatteryManager
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import java.lang.reflect.Proxy

@Implements(WallpaperService.Engine::class)
class WallpaperHost {
    @field:RealObject
    lateinit var engine: WallpaperService.Engine
    val bitmap: Bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
    /** The canvas of the latest frame. */
    var canvas: Canvas? = null
    /** While false, lockCanvas returns null, as it does before the surface is ready or while it is recreated. */
    var surfaceReady = true

    private val holder = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SurfaceHolder::class.java)) { _, method, _ ->
        if (method.name == "lockCanvas" && surfaceReady) Canvas(bitmap).also { canvas = it } else null
    } as SurfaceHolder

    @Implementation
    fun getSurfaceHolder(): SurfaceHolder = holder

    companion object {
        /** Creates the service's engine, attaches it and shows it, then runs the main looper: the first frame. */
        fun start(service: WallpaperService): WallpaperHost {
            val engine = service.onCreateEngine()
            engine.onCreate(engine.surfaceHolder)
            engine.onVisibilityChanged(true)
            shadowOf(Looper.getMainLooper()).idle()
            return Shadow.extract(engine)
        }

        fun sendBattery(context: Context, level: Int, scale: Int) {
            context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale))
        }
    }
}
