/*
 * Checks MainActivity's three buttons: each one is shown with text in the bold asset font, and
 * each click starts an intent. click() takes that intent from the activity shadow's record of
 * started activities. JUnit makes a new instance of the class for every test, so each test gets a
 * freshly built and resumed activity.
 */
package com.bralenix.pulsar

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun click(id: Int): Intent {
        activity.findViewById<Button>(id).performClick()
        // This is null when the click started nothing.
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun opensWithThreeWordedButtonsInTheBoldFont() {
        for (id in listOf(R.id.btnOpen, R.id.btnShareApp, R.id.btnMore)) {
            val button = activity.findViewById<Button>(id)
            assertTrue(button.isShown && button.text.isNotBlank())
            assertEquals("bold.ttf", shadowOf(button.typeface).fontDescription.familyName)
        }
    }

    @Test
    fun btnOpenStartsTheLiveWallpaperPreviewOfThisService() {
        val intent = click(R.id.btnOpen)
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
        // The extra names this app's own service, so the preview shows this wallpaper.
        assertEquals(ComponentName(activity, LiveWallpaperService::class.java),
                     intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
    }

    @Test
    fun btnShareAppStartsAChooserForPlainTextWithTheAppName() {
        val intent = click(R.id.btnShareApp)
        assertEquals(Intent.ACTION_CHOOSER, intent.action)
        // The chooser carries the actual share intent in EXTRA_INTENT.
        val share = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun btnMoreViewsTheDeveloperPage() {
        val intent = click(R.id.btnMore)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("/store/apps/developer", intent.data!!.path)
    }

    @Test
    fun btnMoreStartsNothingWithoutAnAppThatOpensTheLink() {
        // With activity checking on, starting an intent that no installed activity resolves throws
        // ActivityNotFoundException. The test therefore passes only if the click starts nothing
        // and lets no exception out.
        shadowOf(activity.application).checkActivities(true)
        activity.findViewById<Button>(R.id.btnMore).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
