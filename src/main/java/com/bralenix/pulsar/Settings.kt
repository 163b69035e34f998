/*
 * Runs a settings screen that builds a color palette, opens a grid picker for two color
 * preferences and saves three on/off switches. At startup, onCreate turns seventeen string-array
 * resources into ARGB ints in colorList. It then loads the preference layout, connects the two
 * color entries to the click callback and the three checkboxes to the change callback. Clicking a
 * color entry opens a full-screen dialog whose grid positions index straight into colorList. Both
 * callbacks write through the one shared editor, which onCreate sets up before any listener is
 * attached.
 */
package com.bralenix.pulsar

import android.app.Dialog
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceManager
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.Toast

/**
 * The activity is its own listener for both kinds of callback, so the handlers below only receive
 * the preferences that onCreate registers with it.
 */
class Settings : PreferenceActivity(), Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    lateinit var chbBattery: CheckBoxPreference
    lateinit var chbDate: CheckBoxPreference
    lateinit var chbSmooth: CheckBoxPreference

    lateinit var prefColor1: Preference
    lateinit var prefColor2: Preference
    lateinit var dialog: Dialog
    /**
     * Stores parsed colors in resource order, from the red group through blue_grey, so grid
     * position n maps to colorList[n].
     */
    var colorList: MutableList<Int> = arrayListOf()
    /**
     * One editor serves both color picks and checkbox changes, and every write is committed right
     * away.
     */
    var editor: SharedPreferences.Editor? = null
    lateinit var prefs: SharedPreferences
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val red = getResources().getStringArray(R.array.red)
        addArrayToColorList(red)
        val pink = getResources().getStringArray(R.array.pink)
        addArrayToColorList(pink)
        val purple = getResources().getStringArray(R.array.purple)
        addArrayToColorList(purple)
        val deep_purple = getResources().getStringArray(R.array.deep_purple)
        addArrayToColorList(deep_purple)
        val indigo = getResources().getStringArray(R.array.indigo)
        addArrayToColorList(indigo)
        val blue = getResources().getStringArray(R.array.blue)
        addArrayToColorList(blue)
        val teal = getResources().getStringArray(R.array.teal)
        addArrayToColorList(teal)
        val green = getResources().getStringArray(R.array.green)
        addArrayToColorList(green)
        val light_green = getResources().getStringArray(R.array.light_green)
        addArrayToColorList(light_green)
        val lime = getResources().getStringArray(R.array.lime)
        addArrayToColorList(lime)
        val yellow = getResources().getStringArray(R.array.yellow)
        addArrayToColorList(yellow)
        val amber = getResources().getStringArray(R.array.amber)
        addArrayToColorList(amber)
        val orange = getResources().getStringArray(R.array.orange)
        addArrayToColorList(orange)
        val deep_orange = getResources().getStringArray(R.array.deep_orange)
        addArrayToColorList(deep_orange)
        val brown = getResources().getStringArray(R.array.brown)
        addArrayToColorList(brown)
        val grey = getResources().getStringArray(R.array.grey)
        addArrayToColorList(grey)
        val blue_grey = getResources().getStringArray(R.array.blue_grey)
        addArrayToColorList(blue_grey)
        // prefs and editor must be set before the listeners are attached below, because both
        // callbacks write through editor.
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        editor = prefs.edit();
        addPreferencesFromResource(R.xml.settings)
        prefColor1 = findPreference(resources.getString(R.string.color1))
        prefColor2 = findPreference(resources.getString(R.string.color2))
        prefColor1.onPreferenceClickListener = this
        prefColor2.onPreferenceClickListener = this
        chbBattery = (preferenceManager.findPreference(resources.getString(R.string.show_battery)) as CheckBoxPreference)
        chbDate = (preferenceManager.findPreference(resources.getString(R.string.show_date)) as CheckBoxPreference)
        chbSmooth = (preferenceManager.findPreference(resources.getString(R.string.smooth)) as CheckBoxPreference)
        // A missing key defaults to true, so on first run all three boxes show as checked.
        chbBattery.isChecked = prefs.getBoolean(resources.getString(R.string.show_battery), true);
        chbDate.isChecked = prefs.getBoolean(resources.getString(R.string.show_date), true);
        chbSmooth.isChecked = prefs.getBoolean(resources.getString(R.string.smooth), true);
        chbDate.onPreferenceChangeListener = this
        chbBattery.onPreferenceChangeListener = this
        chbSmooth.onPreferenceChangeListener = this

    }

    /**
     * Color.parseColor throws IllegalArgumentException on an entry it cannot parse, which would
     * abort onCreate.
     */
    private fun addArrayToColorList(colors: Array<String>) {
        for (i in colors.indices) {
            colorList.add(Color.parseColor(colors[i]))
        }
    }

    /**
     * The picker opens for the clicked preference's key, and the false return reports the click as
     * not consumed.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        val key = preference.getKey()
        showColorPicker(key)
        return false
    }


    /**
     * Each call builds a new dialog and reassigns the dialog field, so the close button and a grid
     * selection dismiss the newest dialog.
     */
    private fun showColorPicker(key: String) {
        dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.dialog_colorpicker)
        val gv = dialog.findViewById(R.id.gv) as GridView
        val btnClose = dialog.findViewById(R.id.btnClose) as ImageView
        btnClose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })
        gv.adapter = DrawerAdapter(this, colorList)
        gv.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A pick that matches the color stored in the other slot is refused, which keeps
                // the two colors distinct. For example, if color2 holds the third palette entry
                // and the user taps that entry for color1, a toast appears and the dialog stays
                // open. A slot that has never been set reads as 0.
                if (key == resources.getString(R.string.color1)) {
                    if (prefs.getInt(resources.getString(R.string.color2), 0) == colorList.get(position)) {
                        Toast.makeText(applicationContext, "Already set as Color 2", Toast.LENGTH_LONG).show()
                    } else {
                        editor?.putInt(key, colorList.get(position))
                        editor?.commit()
                        dialog.dismiss()
                    }
                } else {
                    if (prefs.getInt(resources.getString(R.string.color1), 0) == colorList.get(position)) {
                        Toast.makeText(applicationContext, "Already set as Color 1", Toast.LENGTH_LONG).show()
                    } else {
                        editor?.putInt(key, colorList.get(position))
                        editor?.commit()
                        dialog.dismiss()
                    }
                }
            }
        }
        dialog.show()
        // The window's attributes are copied after show(), so only the width and height change to
        // fill the parent, and the transparent background lets the layout define the visible
        // edges.
        val lp = WindowManager.LayoutParams()
        dialog.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
        lp.copyFrom(dialog.getWindow()!!.getAttributes())
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.getWindow()!!.setAttributes(lp)
    }

    /**
     * The Boolean cast holds for the checkbox preferences this listener is attached to, and
     * returning true lets the checkbox take its new state.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        editor?.putBoolean(preference.key, newValue as Boolean)
        editor?.commit()
        return true
    }


}
