/*
 * Navigates to the delete-account destination through the NavController found from the root view
 * passed in.
 */
package com.elvevio.Fragments.Settings

import android.view.View
import androidx.navigation.findNavController
import com.elvevio.R

class DeleteAccountClickListener(private val rootView: View) : View.OnClickListener {
    override fun onClick(view: View) {
        rootView.findNavController().navigate(R.id.toDeleteAccount)
    }
}
