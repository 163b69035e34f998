/*
 * Draws a clock wallpaper with the hours and minutes over a wedge that sweeps clockwise from
 * twelve o'clock once per minute, and recolours the digits where the wedge covers them. The
 * service loads colours and toggles from default shared preferences in onCreate. Each engine then
 * updates those same service fields through its preference listener, so changes show on the next
 * frame. While visible, each engine redraws itself about every 10 ms through a Handler, and it
 * stops posting once it is hidden or its surface is destroyed.
 */
package com.bralenix.pulsar

import android.annotation.SuppressLint
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SweepGradient
import android.os.BatteryManager
import android.os.Handler
import android.preference.PreferenceManager
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class LiveWallpaperService : WallpaperService() {

    internal lateinit var prefs: SharedPreferences

    /**
     * Geometry and colours are service-level fields shared by every engine this service creates;
     * draw recomputes them each frame from the canvas size and the current minute.
     */
    internal var scaleMarkSize = 0f
    internal var radius = 0f
    internal var centerX = 0f
    internal var centerY = 0f
    internal var secStep: Int = 0
    internal lateinit var paintBack: Paint
    internal var color1: Int = 0
    internal var color2: Int = 0
    /**
     * Colours as stored in preferences; color1 and color2 are the per-frame copies, which swap on
     * odd minutes.
     */
    internal var _color1: Int = 0
    internal var _color2: Int = 0
    private val textBounds = Rect()
    internal var showDate = true
    internal var showBattery = true
    internal var smooth = true

    override fun onCreate() {
        super.onCreate()
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        _color1 = prefs.getInt(resources.getString(R.string.color1), Color.parseColor("#9e9e9e"))
        _color2 = prefs.getInt(resources.getString(R.string.color2), Color.parseColor("#212121"))
        showDate = prefs.getBoolean(resources.getString(R.string.show_date), true)
        showBattery = prefs.getBoolean(resources.getString(R.string.show_battery), true)
        smooth = prefs.getBoolean(resources.getString(R.string.smooth), true)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateEngine(): Engine {
        return MyWallpaperEngine()
    }

    /**
     * Reads the sticky battery broadcast by registering a null receiver, so no receiver stays
     * registered; the !! throws if no sticky intent comes back. The level is scaled to a
     * percentage, e.g. level 3 with scale 4 gives 75, and if either extra is missing the result is
     * 50.
     */
    val batteryLevel: Int
        get() {
            val batteryIntent = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))!!
            val level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

            return if (level == -1 || scale == -1) {
                50
            } else Math.round(level.toFloat() / scale.toFloat() * 100.0f)

        }

    /**
     * getTextBounds measures relative to the baseline, with the top negative, so subtracting the
     * bounds' centre shifts the baseline until the glyph box, not the baseline, is centred on (cx,
     * cy).
     */
    fun drawTextCentred(canvas: Canvas, paint: Paint, text: String, cx: Float, cy: Float) {
        paint.getTextBounds(text, 0, text.length, textBounds)
        canvas.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint)
    }

    inner class MyWallpaperEngine : Engine(), SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Bound to the looper of the thread that creates the engine; draw runs on that thread,
         * both from the runnable and from onOffsetsChanged.
         */
        private val handler = Handler()
        private val drawRunner = Runnable { draw() }
        private var visible = true
        private var mPreferences: SharedPreferences? = null

        /**
         * Assumes onCreate ran first, since the !! throws if no preferences were stored.
         */
        override fun onDestroy() {
            super.onDestroy()
            mPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            mPreferences = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
            mPreferences!!.registerOnSharedPreferenceChangeListener(this)
        }

        /**
         * Becoming visible restarts the redraw loop; hiding removes the pending runnable, and draw
         * then stops reposting because visible is false.
         */
        override fun onVisibilityChanged(visible: Boolean) {
            this.visible = visible
            if (visible) {
                handler.post(drawRunner)
            } else {
                handler.removeCallbacks(drawRunner)
            }
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            visible = false
            handler.removeCallbacks(drawRunner)
        }

        /**
         * Redraws at once when the home screen scrolls; draw clears the pending runnable before
         * reposting, so this does not start a second loop.
         */
        override fun onOffsetsChanged(xOffset: Float, yOffset: Float,
                                      xOffsetStep: Float, yOffsetStep: Float,
                                      xPixelOffset: Int, yPixelOffset: Int) {
            draw()
        }

        @SuppressLint("NewApi")
        fun draw() {
            val holder = surfaceHolder
            var canvas: Canvas? = null
            try {
                val calendar = Calendar.getInstance()
                val milSec = calendar.get(Calendar.MILLISECOND)
                val sec = calendar.get(Calendar.SECOND)
                val min = calendar.get(Calendar.MINUTE)
                val hour = calendar.get(Calendar.HOUR)
                // Gives tenths of a second since the minute began, times 0.6 degrees: at 30 s 450
                // ms, 30450 / 100 is 304 by integer division, and 304 × 0.6 gives 182.4, so
                // secStep is 182. The range is 0 to 359; without smoothing the same moment gives
                // 30 × 6 = 180 and the wedge moves in 6-degree jumps.
                val step = ((sec * 1000 + milSec) / 100 * 0.6).toFloat()
                if (smooth) {
                    secStep = step.toInt()
                } else {
                    secStep = sec * 6
                }

                val dayMin = (hour * 60 + min) * 60
                val hourHand = dayMin / 720
                // swap the two colours every other minute
                if (min % 2 == 0) {
                    color2 = _color2
                    color1 = _color1
                } else {
                    color2 = _color1
                    color1 = _color2
                }
                // lockCanvas can return null when the surface is not ready; the throw skips all
                // drawing and the unlock in finally, and the catch below lets the loop go on.
                canvas = holder.lockCanvas()
                if (canvas == null)
                    throw NullPointerException()
                centerX = canvas.width / 2f
                centerY = canvas.height / 2f
                // Half the shorter side; it scales all text sizes and offsets, so the layout fits
                // either orientation.
                radius = (Math.min(canvas.width, canvas.height) / 2).toFloat()
                paintBack = Paint()
                paintBack.setColor(color1)
                paintBack.setAntiAlias(true)
                canvas.drawPaint(paintBack)

                val paintText = Paint()
                paintText.setColor(color2)
                paintText.textSize = radius / 2
                paintText.setAntiAlias(true)
                paintText.typeface = CustomTypeface.getBold(applicationContext)

                val backArc = Paint()
                backArc.setColor(color2)
                backArc.setAntiAlias(true)

                val oval = RectF()
                // The oval's half-size is the full canvas height, so the wedge reaches past the
                // top and bottom edges and reads as a sweep across the screen; angle 270 is twelve
                // o'clock, since Android measures angles clockwise from three o'clock.
                oval.set(centerX - canvas.height,
                         centerY - canvas.height,
                         centerX + canvas.height,
                         centerY + canvas.height)
                canvas.drawArc(oval, 270f, secStep.toFloat(), true, backArc)

                // the text gradient flips colour where the sweeping arc currently ends
                val gradientColors = IntArray(360)
                // With null positions the 360 colours are spaced evenly round the circle, one per
                // degree, so entries 0..secStep match the wedge; text inside the wedge takes the
                // background colour and stands out against it.
                for (i in 0..359) {
                    if (i <= secStep)
                        gradientColors[i] = color1
                    else
                        gradientColors[i] = color2
                }

                val gradient = SweepGradient(centerX, centerY, gradientColors, null)
                val matrix = Matrix()

                // SweepGradient starts at three o'clock; rotating it by 270 about the centre lines
                // its first entry up with the arc's start at twelve.
                matrix.preRotate(270f, centerX, centerY)
                gradient.setLocalMatrix(matrix)
                paintText.shader = gradient

                // The twelve-hour hour goes above the centre and the minutes below, each offset by
                // a quarter of the radius.
                var text = SimpleDateFormat("hh").format(Date())
                drawTextCentred(canvas, paintText, text, centerX, centerY - radius / 4)

                paintText.typeface = CustomTypeface.getThin(applicationContext)
                text = SimpleDateFormat("mm").format(Date())
                drawTextCentred(canvas, paintText, text, centerX, centerY + radius / 4)

                // Day and month sit half the radius left of centre, stacked so the day's centre is
                // half its text size above the midline and the month's half its size below.
                if (showDate) {
                    paintText.textSize = radius / 5
                    paintText.typeface = CustomTypeface.getBold(applicationContext)
                    text = SimpleDateFormat("dd").format(Date())
                    drawTextCentred(canvas, paintText, text,
                                    centerX - radius / 2,
                                    centerY - paintText.textSize / 2)

                    paintText.textSize = radius / 6
                    paintText.typeface = CustomTypeface.getThin(applicationContext)
                    text = SimpleDateFormat("MMM").format(Date())
                    drawTextCentred(canvas, paintText, text,
                                    centerX - radius / 2,
                                    centerY + paintText.textSize / 2)
                }

                // Battery percentage sits half the radius right of centre; batteryLevel is queried
                // on every frame.
                if (showBattery) {
                    paintText.textSize = radius / 5
                    paintText.typeface = CustomTypeface.getBold(applicationContext)
                    text = batteryLevel.toString() + "%"
                    drawTextCentred(canvas, paintText, text,
                                    centerX + radius / 2,
                                    centerY)
                }
            } catch (ignored: NullPointerException) {
            } finally {
                if (canvas != null)
                    try {
                        holder.unlockCanvasAndPost(canvas)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

            }
            // Removing before reposting keeps only one pending runnable, even when draw was also
            // called directly.
            handler.removeCallbacks(drawRunner)
            if (visible) {
                handler.postDelayed(drawRunner, 10)
            }

        }

        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String)
        {
            // For the colours, each key falls back to the value already held; for the three
            // toggles it falls back to false, whereas onCreate defaults them to true.
            if (key == resources.getString(R.string.color1))
            {
                _color1 = sharedPreferences.getInt(key,_color1)
            }
            if (key == resources.getString(R.string.color2))
            {
                _color2 = sharedPreferences.getInt(key,_color2)
            }
            if (key == resources.getString(R.string.show_battery))
            {
                showBattery = sharedPreferences.getBoolean(key,false)
            }
            if (key == resources.getString(R.string.show_date))
            {
                showDate = sharedPreferences.getBoolean(key,false)
            }
            if (key == resources.getString(R.string.smooth))
            {
                smooth = sharedPreferences.getBoolean(key,false)
            }
        }

    }
}
