/*
 * Click listener that navigates from the given root view's nav controller to the phone entry
 * destination.
 */
package com.elvevio.Fragments.Auth

import android.view.View
import androidx.navigation.findNavController
import com.elvevio.R

internal class PhoneLoginClickListener(private val root: View) : View.OnClickListener {
    override fun onClick(view: View?) {
        root.findNavController()?.navigate(R.id.toPhoneEntryFragment)
    }
}
