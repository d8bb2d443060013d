/*
 * Supplies four fixed pages for a ViewPager that presents premium features. Every page inflates
 * the same layout and then sets its own image, title and subtitle by position. The inflated view
 * itself is the key object returned from instantiateItem, and destroyItem removes that view again.
 * One constructor flag shows or hides the image on all pages.
 */
package com.elvevio.lists

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.elvevio.R
import com.elvevio.ViewIds

class PremiumPagerAdapter(private val premiumImageVisible: Boolean, private val mContext: Context) : androidx.viewpager.widget.PagerAdapter() {

    /**
     * instantiateItem returns the page view itself as its key, so matching a view to its key is a
     * plain comparison.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object` as View
    }

    /**
     * The page count is fixed at four, so instantiateItem only ever gets positions 0 to 3.
     */
    override fun getCount(): Int {
        return 4
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = container.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.pager_premium_features_likes, container, false)
        val image = view.findViewById(ViewIds.premiumPagerImageView) as ImageView

        // The flag applies to every page; when it is false the image is removed from the layout,
        // not just made invisible.
        image.visibility = if(premiumImageVisible) View.VISIBLE else View.GONE

        // Each position picks one drawable and a matching numbered pair of heading and subheading
        // strings; position 0 uses pair 1, and so on.
        when (position){
            0 -> {view.findViewById<ImageView>(ViewIds.premiumPagerImageView).setImageResource(R.drawable.ic_upgradelikeslarge)
                view.findViewById<TextView>(ViewIds.premiumPagerTitle).text = mContext.getString(R.string.PREMIUM_SLIDER_HEADING_1)
                view.findViewById<TextView>(ViewIds.premiumPagerSubtitle).text = mContext.getString(R.string.PREMIUM_SLIDER_SUBHEADING_1)}

            1 -> {view.findViewById<ImageView>(ViewIds.premiumPagerImageView).setImageResource(R.drawable.ic_upgradesuperlikeslarge)
                view.findViewById<TextView>(ViewIds.premiumPagerTitle).text = mContext.getString(R.string.PREMIUM_SLIDER_HEADING_2)
                view.findViewById<TextView>(ViewIds.premiumPagerSubtitle).text = mContext.getString(R.string.PREMIUM_SLIDER_SUBHEADING_2)}

            2 -> {view.findViewById<ImageView>(ViewIds.premiumPagerImageView).setImageResource(R.drawable.ic_upgradepassportlarge)
                view.findViewById<TextView>(ViewIds.premiumPagerTitle).text = mContext.getString(R.string.PREMIUM_SLIDER_HEADING_3)
                view.findViewById<TextView>(ViewIds.premiumPagerSubtitle).text = mContext.getString(R.string.PREMIUM_SLIDER_SUBHEADING_3)}

            3 -> {view.findViewById<ImageView>(ViewIds.premiumPagerImageView).setImageResource(R.drawable.ic_upgraderewindlarge)
                view.findViewById<TextView>(ViewIds.premiumPagerTitle).text = mContext.getString(R.string.PREMIUM_SLIDER_HEADING_4)
                view.findViewById<TextView>(ViewIds.premiumPagerSubtitle).text = mContext.getString(R.string.PREMIUM_SLIDER_SUBHEADING_4)}
        }

        // The pager expects instantiateItem to add the page to the container itself before
        // returning the key.
        container.addView(view)
        return view
    }

    /**
     * Undoes instantiateItem by removing the same view that was used as the key.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }
}
