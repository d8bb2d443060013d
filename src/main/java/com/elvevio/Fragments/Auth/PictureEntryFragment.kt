/*
 * Runs the first-picture step. The select button opens the cropper library's image chooser, and
 * onActivityResult passes the chosen image's URI to uploadPicture. uploadPicture shows a
 * non-cancellable progress HUD and uploads to a path built from the user's uid. Success appends
 * the returned id to the user's images and calls the listener's didLogin; progress moves the HUD,
 * and failure dismisses it and shows a snackbar.
 */
package com.elvevio.Fragments.Auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.StorageService
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.R
import com.elvevio.ViewIds
import com.google.android.material.snackbar.Snackbar
import com.kaopiz.kprogresshud.KProgressHUD
import com.theartofdev.edmodo.cropper.CropImage
import kotlin.math.roundToInt

/**
 * Last sign-up step: the user picks a first picture, which is uploaded through StorageService and
 * added to the user's images; then login finishes.
 */
class PictureEntryFragment : LegacyAnimatedFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_picture_entry, container, false)

        view.findViewById<Button>(ViewIds.selectPictureButton).setOnClickListener {
            CropImage.startPickImageActivity(requireContext(), this)
        }

        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes, cancelled picks and a null result URI are ignored.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            CropImage.getPickImageResultUri(requireContext(), data)?.let { uploadPicture(it) }
        }
    }

    fun uploadPicture(imageUri: Uri) {
        // Without a signed-in user the method returns before any HUD appears.
        val user = AuthService.currentUser ?: return
        val hud = KProgressHUD.create(context)
        hud.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE)
        // The HUD runs on a 0–100 scale, matching the progress callback below, which multiplies a
        // fraction by 100. For example, 0.375 rounds to 38.
        hud.setMaxProgress(100)
        hud.setCancellable(false)
        hud.show()

        // The last three arguments are the success, progress and failure callbacks, in that order.
        StorageService.uploadImage(imageUri, "user_profile_images/${user.uid}", null, false, null,
            { imageId, _ ->
                hud.dismiss()
                // This builds a new list with the id at the end and assigns it back through the
                // property's setter.
                user.images = user.images + imageId
                AuthService.listener?.didLogin()
            },
            { progress -> hud.setProgress((progress * 100).roundToInt()) },
            {
                // The HUD must be dismissed on failure too, since it cannot be cancelled by the
                // user.
                hud.dismiss()
                // If the view is already gone, no snackbar is shown.
                view?.run { Snackbar.make(this, "Image Upload Failed", Snackbar.LENGTH_LONG).show() }
            })
    }
}
