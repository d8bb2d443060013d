/*
 * Navigates up with the nav controller found from the given view; a null view makes clicks do
 * nothing.
 */
package com.elvevio.Fragments.Chat

import android.view.View
import androidx.navigation.findNavController

class ImageNavUpListener(private val anchorView: View?): View.OnClickListener {
    override fun onClick(v: View?) {
        anchorView?.let {
            it.findNavController()?.navigateUp()
        }
    }
}
