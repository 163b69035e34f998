/*
 * Builds typefaces from the light and bold font files in the app's assets, reading them through
 * the Context passed on each call.
 */
package com.bralenix.pulsar

import android.content.Context
import android.graphics.Typeface

class CustomTypeface {
    companion object {
        fun getThin(context: Context): Typeface {
            return Typeface.createFromAsset(context.assets, "light.ttf")
        }

        fun getBold(context: Context): Typeface {
            return Typeface.createFromAsset(context.assets, "bold.ttf")
        }
    }
}
