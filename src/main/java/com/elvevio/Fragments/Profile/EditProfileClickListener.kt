package com.elvevio.Fragments.Profile

import android.view.View
import app.navigation.w
import com.elvevio.R

/**
 * Holds the fragment's root view so navigation starts from that view's hierarchy.
 */
internal class EditProfileClickListener (private val rootView: View) : View.OnClickListener {

    override fun onClick(v: View) {
        // Navigates to the edit profile screen.
        w.a(rootView).l(R.id.toEditProfileFragment)
    }
}
