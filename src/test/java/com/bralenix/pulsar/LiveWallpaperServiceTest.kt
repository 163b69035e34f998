/*
 * Checks that LiveWallpaperService's engine draws the clock frame by frame onto the WallpaperHost
 * shadow's bitmap, and that it reads its settings and the battery level. Each test first sends or
 * stores what the service reads when it is created, and only then builds the service; start() then
 * attaches and shows the engine and runs the first frame. Frames are inspected through the legacy
 * canvas shadow, which records each paint, arc and text that is drawn. Every lockCanvas makes a
 * new canvas, so a different object on host.canvas means a later frame was drawn.
 */
package com.bralenix.pulsar

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WallpaperHost::class])
class LiveWallpaperServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private lateinit var service: LiveWallpaperService

    private fun start(): WallpaperHost {
        // This is sent before the service is created, because the service reads the sticky battery
        // intent at creation. 45 of 200 is 22.5 percent, which is drawn as "23%".
        WallpaperHost.sendBattery(context, 45, 200)
        service = Robolectric.buildService(LiveWallpaperService::class.java).create().get()
        return WallpaperHost.start(service)
    }

    /**
     * Advances the paused main looper's clock by 10 ms, which runs whatever the engine posted
     * within that time, so one more frame if it is still scheduling them.
     */
    private fun nextFrame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))

    private fun canvasOf(host: WallpaperHost): ShadowLegacyCanvas = Shadow.extract(host.canvas)

    /**
     * Every text drawn on the latest frame, in drawing order: hours and minutes, then day, month
     * and battery when they are shown.
     */
    private fun texts(host: WallpaperHost) = canvasOf(host).let { c -> (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it) } }

    /** The wedge's angle is the frame's seconds times 6 degrees, to the tenth of a second when smooth. */
    private fun assertStep(before: Long, smooth: Boolean) {
        val step = service.secStep
        // The frame ran at some millisecond between before and now, so the step has to match only
        // one of them. When smooth, 15,250 ms into the minute gives 91.5 degrees, and 90 or 91 is
        // accepted. When stepped, the same time gives 15 whole seconds, so exactly 90.
        assertTrue("step $step", (before..System.currentTimeMillis()).any {
            val exact = it % 60000 * 0.006
            if (smooth) step in (exact - 1.2).toInt()..exact.toInt() else step == (it % 60000 / 1000 * 6).toInt()
        })
    }

    @Test
    fun drawsTheClockWhileVisibleAndStopsWhenHidden() {
        // This is read both before and after start(), so the test still holds if the minute turns
        // while the first frame is drawn.
        val evenMinute = { SimpleDateFormat("mm").format(Date()).toInt() % 2 == 0 }
        val evenBefore = evenMinute()
        val host = start()
        val canvas = canvasOf(host)
        // The frame begins by filling the whole canvas with color1.
        assertEquals(service.color1, canvas.drawnPaint.color)
        val wedge = canvas.getDrawnArc(0)
        // On an Android canvas, angles run clockwise from 3 o'clock, so 270 degrees is 12 o'clock.
        // useCenter closes the arc into a wedge.
        assertEquals(270f, wedge.startAngle)
        assertEquals(service.secStep.toFloat(), wedge.sweepAngle)
        assertTrue(wedge.useCenter)
        assertEquals(service.color2, wedge.paint.color)
        val (hours, minutes) = texts(host)
        // The canvas is 1920 pixels high, so 960 is its middle: the hours sit above it and the
        // minutes below.
        assertTrue(hours.text.matches(Regex("(0[1-9]|1[0-2])")) && hours.y < 960)
        assertTrue(minutes.text.matches(Regex("[0-5][0-9]")) && minutes.y > 960)
        // the colours swap every other minute
        assertEquals(setOf(Color.parseColor("#9e9e9e"), Color.parseColor("#212121")), setOf(service.color1, service.color2))
        // Whichever minute the frame was drawn in, color1 is the first of the two colours exactly
        // when that minute is even.
        assertTrue((service.color1 == Color.parseColor("#9e9e9e")) in setOf(evenBefore, evenMinute()))

        nextFrame()
        val shown = host.canvas
        // Each frame locks a new canvas, so a different one shows that the engine keeps drawing
        // while visible.
        assertNotSame(canvas, canvasOf(host))
        host.engine.onVisibilityChanged(false)
        nextFrame()
        // Once the engine is hidden, no further frame locks a canvas.
        assertSame(shown, host.canvas)
    }

    @Test
    fun skipsFramesWhileTheSurfaceIsNotReadyAndDrawsOnceItIs() {
        val host = start()
        val shown = host.canvas
        // From here lockCanvas returns null; the engine has to skip that frame and still draw
        // again once a canvas is available.
        host.surfaceReady = false
        nextFrame()
        host.engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -540, 0)
        host.surfaceReady = true
        nextFrame()
        assertNotSame(shown, host.canvas)
    }

    @Test
    fun showsDateAndBatteryBySetting() {
        val host = start()
        // The first two texts are the hours and minutes.
        val (day, month, battery) = texts(host).drop(2)
        assertEquals(SimpleDateFormat("dd").format(Date()), day.text)
        assertEquals(SimpleDateFormat("MMM").format(Date()), month.text)
        assertEquals("23%", battery.text)
        // 540 is half the 1080-pixel width: the date sits on the left and the battery on the
        // right.
        assertTrue(day.x < 540 && month.x < 540 && battery.x > 540)

        // Settings are read again on each frame, so the next frame drops all three texts.
        prefs.edit().putBoolean("show_date", false).putBoolean("show_battery", false).commit()
        nextFrame()
        assertEquals(2, texts(host).size)
    }

    @Test
    fun batteryLevelIsHalfWhenTheStickyIntentHasNoLevel() {
        // The intent has no level or scale extra, and the service falls back to 50.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED))
        service = Robolectric.buildService(LiveWallpaperService::class.java).create().get()
        assertEquals(50, service.batteryLevel)
    }

    @Test
    fun readsStoredSettingsWhenCreatedAndChangedOnesFromTheNextFrame() {
        // These are stored before the service exists, so the first frame already uses them; color2
        // keeps its default.
        prefs.edit().putInt("color1", Color.RED).putBoolean("show_date", false)
            .putBoolean("show_battery", false).putBoolean("smooth", false).commit()
        var before = System.currentTimeMillis()
        val host = start()
        assertEquals(setOf(Color.RED, Color.parseColor("#212121")), setOf(service.color1, service.color2))
        assertEquals(2, texts(host).size)
        // With smooth off, the step counts whole seconds.
        assertStep(before, smooth = false)

        prefs.edit().putInt("color1", Color.GREEN).putInt("color2", Color.BLUE).putBoolean("show_date", true)
            .putBoolean("show_battery", true).putBoolean("smooth", true).commit()
        // Reset so that the time window covers only the next frame.
        before = System.currentTimeMillis()
        nextFrame()
        assertEquals(setOf(Color.GREEN, Color.BLUE), setOf(service.color1, service.color2))
        assertEquals(service.color1, canvasOf(host).drawnPaint.color)
        assertEquals(5, texts(host).size)
        assertStep(before, smooth = true)
    }
}
