/*
 * On any click, finds the navigation controller through the stored root view, not the clicked
 * view, and opens the edit-profile destination.
 */
package com.elvevio.Fragments.Profile

import android.view.View
import androidx.navigation.Navigation
import com.elvevio.R

internal class EditProfileClickListener (private val rootView: View) : View.OnClickListener {

    override fun onClick(v: View) {
        Navigation.findNavController(rootView).navigate(R.id.toEditProfileFragment)
    }
}
