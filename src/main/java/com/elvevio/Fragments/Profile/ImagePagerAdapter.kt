/*
 * Supplies a ViewPager with ImageViews, creating each page on demand and removing it from the
 * container when it is destroyed. The ImageView itself is the page key that isViewFromObject
 * compares.
 */
package com.elvevio.Fragments.Profile

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.google.firebase.storage.FirebaseStorage
import com.elvevio.ImageLoader

/**
 * Each page is one ImageView loaded from a Firebase Storage path in images, in list order.
 */
class ImagePagerAdapter(private val images: List<String>): PagerAdapter() {
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj as ImageView

    override fun getCount(): Int = this.images.count()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val image = ImageView(container.context)

        // position runs from 0 to images.count() - 1, so each page maps to exactly one path.
        val ref = FirebaseStorage.getInstance().getReference(this.images[position])
        ImageLoader.with(container.context).load(ref).into(image)

        container.addView(image)
        return image
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as ImageView)
    }
}
