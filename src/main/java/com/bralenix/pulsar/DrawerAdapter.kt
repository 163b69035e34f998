/*
 * Supplies an adapter view with one square image item per colour in the given list, filling each
 * item's shape background with that colour. A newly inflated row gets a ViewHolder stored as its
 * tag. A recycled row has its holder read back from that tag. Item size comes from display metrics
 * captured at construction.
 */
package com.bralenix.pulsar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.BaseAdapter
import android.widget.ImageView

class DrawerAdapter(internal var activity: Context, internal var background_colors: MutableList<Int>) : BaseAdapter() {

    internal var inflater: LayoutInflater
    internal var displayMetrics: DisplayMetrics

    /**
     * Points to the holder of the row bound most recently; every getView call overwrites it, so it
     * refers to the right row only during that call.
     */
    internal lateinit var viewHolder: ViewHolder

    override fun getCount(): Int {
        return background_colors.size
    }

    /**
     * Returns the position itself rather than the colour; a caller needing the colour must index
     * background_colors.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    init {
        inflater = this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        displayMetrics = activity.resources.displayMetrics
    }

    @SuppressLint("InflateParams", "NewApi")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item, null)
            viewHolder = ViewHolder(convertView!!)
            convertView.setTag(viewHolder)
        } else
            viewHolder = convertView.getTag() as ViewHolder
        // Loads item_style anew on every bind, so the colour set next affects only this row's
        // background; the following cast requires that drawable to be a GradientDrawable.
        viewHolder.imgbtn.setBackgroundDrawable(activity.resources.getDrawable(R.drawable.item_style))
        val bgShape = viewHolder.imgbtn.background as GradientDrawable
        bgShape.setColor(background_colors[position])
        return convertView
    }

    internal inner class ViewHolder(row: View) {
        internal var imgbtn: ImageView

        init {
            imgbtn = row.findViewById(R.id.img) as ImageView
            // Square items sized to a fifth of the screen width
            // Integer division: a 1080-pixel-wide screen gives 216-pixel items.
            val size = displayMetrics.widthPixels / 5
            imgbtn.layoutParams.height = size
            imgbtn.layoutParams.width = size
        }
    }

    private fun animator(imageButton: ImageView) {
        val anim = AnimationUtils.loadAnimation(activity, R.anim.color_item)
        anim.interpolator = AccelerateInterpolator()
        imageButton.animation = anim
        imageButton.visibility = View.VISIBLE
        anim.start()
    }
}
