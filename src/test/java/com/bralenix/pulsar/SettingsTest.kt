/*
 * Checks the Settings activity: its five preference rows and checkbox states, the colour picker
 * dialog that a colour row opens, and how a picked colour is stored. tap() clicks a row by its key
 * and returns the dialog shown last, and pick() clicks a cell in that dialog's grid. Settings is
 * built lazily, so any preferences a test writes before it first touches settings or rows are the
 * ones the activity opens with.
 */
package com.bralenix.pulsar

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.preference.Preference
import android.preference.PreferenceManager
import android.widget.GridView
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
    private val settings by lazy { Robolectric.buildActivity(Settings::class.java).setup().get() }
    /**
     * Each adapter item is a Preference, in the order the list shows them.
     */
    private val rows by lazy { settings.listView.adapter.let { a -> (0 until a.count).map { a.getItem(it) as Preference } } }

    /** Taps the preference's row in the list, as a person does; a colour row opens the picker. */
    private fun tap(key: String): Dialog? {
        val position = rows.indexOfFirst { it.key == key }
        // getChildAt(position) returns that row's view only while the list is scrolled to its
        // first row.
        settings.listView.performItemClick(settings.listView.getChildAt(position), position, position.toLong())
        // This is null when no dialog has been shown yet.
        return ShadowDialog.getLatestDialog()
    }

    /**
     * No cell view is passed; the grid's click listener gets only the position.
     */
    private fun pick(picker: Dialog, position: Int) =
        picker.findViewById<GridView>(R.id.gv).performItemClick(null, position, position.toLong())

    @Test
    fun opensWithBothColoursAndTheCheckboxesShowingTheStoredValues() {
        prefs.edit().putBoolean("show_date", false).commit()
        assertEquals(listOf("Color 1", "Color 2", "Show battery", "Show date", "Smooth seconds"), rows.map { it.title })
        // Unset keys read as checked, so battery and smooth show their default of on, while date
        // shows the stored false.
        assertEquals(listOf(true, false, true), listOf(settings.chbBattery, settings.chbDate, settings.chbSmooth).map { it.isChecked })
    }

    /** The colour the cell's background draws in; item_style's shared state keeps only the latest. */
    private fun drawnColour(cell: ImageView): Int {
        val pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        (cell.background as GradientDrawable).apply { setBounds(0, 0, 1, 1) }.draw(Canvas(pixel))
        return pixel.getPixel(0, 0)
    }

    /**
     * Native graphics mode makes drawnColour read really painted pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pickerShowsThePaletteAsSquaresAndStoresTheTappedColour() {
        val picker = tap("color1")!!
        val grid = picker.findViewById<GridView>(R.id.gv)
        assertEquals(170, grid.adapter.count)
        // Each cell's width and height are a fifth of the screen width, so five square cells fit
        // across and 170 colours fill 34 rows.
        val side = settings.resources.displayMetrics.widthPixels / 5
        val cells = (0 until 170).map { grid.adapter.getView(it, null, grid).findViewById<ImageView>(R.id.img) }
        assertTrue(cells.all { it.layoutParams.width == side && it.layoutParams.height == side })
        val colours = cells.map { drawnColour(it) }
        // The drawn colours follow settings.colorList cell by cell.
        assertEquals(settings.colorList, colours)
        // red 50 first, pink 50 after red's ten shades, blue grey 900 last
        assertEquals(listOf("#ffebee", "#fce4ec", "#263238").map(Color::parseColor), listOf(colours[0], colours[10], colours[169]))

        // Picking a free colour stores it at once and closes the picker.
        pick(picker, 7)
        assertEquals(colours[7], prefs.getInt("color1", 0))
        assertFalse(picker.isShowing)
    }

    @Test
    fun pickerRefusesTheOtherColoursValueAndClosesOnItsButton() {
        prefs.edit().putInt("color1", settings.colorList[0]).putInt("color2", settings.colorList[1]).commit()
        // Each triple holds the key being set, the number of the other colour, and the list
        // position of that other colour's value. So color1 tries position 1, which is color2's
        // value, and color2 tries position 0, which is color1's.
        for ((key, other, taken) in listOf(Triple("color1", 2, 1), Triple("color2", 1, 0))) {
            val picker = tap(key)!!
            pick(picker, taken)
            assertEquals("Already set as Color $other", ShadowToast.getTextOfLatestToast())
            // Neither key changes: the other colour keeps the tapped value, and the tapped key
            // keeps its own, which is colorList[0] for color1 and colorList[1] for color2.
            assertEquals(settings.colorList[taken], prefs.getInt("color$other", 0))
            assertEquals(settings.colorList[2 - other], prefs.getInt(key, 0))
            // A refused pick leaves the picker open for another choice.
            assertTrue(picker.isShowing)
            picker.findViewById<ImageView>(R.id.btnClose).performClick()
            assertFalse(picker.isShowing)
        }
    }

    @Test
    fun togglingACheckboxStoresItsValueAtOnce() {
        // Smooth is on by default, so a single tap turns it off and writes false with no separate
        // save step.
        tap("smooth")
        assertFalse(prefs.getBoolean("smooth", true))
    }
}
