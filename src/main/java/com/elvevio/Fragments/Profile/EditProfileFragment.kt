/*
 * Lets the signed-in user edit their about, work and school text, their gender and six profile
 * image slots, all held on AuthService.currentUser. Values are copied from the user into the views
 * on start and again whenever userUpdated is called, and the text is written back only when
 * leaving through the toolbar, the back press or the gender button. Tapping a slot either opens an
 * options sheet for an existing image (make main, replace, delete) or starts a new pick. A pick
 * may detour through a storage permission request, then goes to a square crop and then to an
 * upload. The upload's success callback either overwrites the slot in replacementIndex or appends
 * the new id. Images change only by assigning a new list to user.images, and replaced or removed
 * files are then deleted from storage.
 */
package com.elvevio.Fragments.Profile

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import androidx.navigation.Navigation

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Model.UserListener
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.StorageService
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.storage.FirebaseStorage
import com.kaopiz.kprogresshud.KProgressHUD
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import com.elvevio.ImageLoader
import com.elvevio.R
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.ViewIds
import com.elvevio.Interfaces.BackPressHandler

import kotlin.math.roundToInt

class EditProfileFragment : LegacyAnimatedFragment(), UserListener, BackPressHandler {

    /**
     * Maximum length of the about-me text; the LengthFilter in onCreateView enforces it, and
     * characterCountWatcher uses it to show how many characters remain.
     */
    private val characterLimit = 500
    /**
     * Holds a picked image while read permission is still needed, so onRequestPermissionsResult
     * can start the crop once permission is granted.
     */
    private var pendingImageUri: Uri? = null
    /**
     * Slot that the next uploaded image overwrites; null means the upload is appended. The sheet's
     * replace button sets it, and tapping an empty slot clears it.
     */
    private var replacementIndex: Int? = null
    /**
     * Slot views in slot order, with index 0 as the main image; refreshImageViews fills view i
     * from user.images[i].
     */
    lateinit var imageViews: List<ImageView>
    /**
     * Edit buttons for the slots; each button's tag holds its slot number as a string, which both
     * the click handler and refreshImageViews parse.
     */
    lateinit var imageButtons: List<ImageButton>

    // ------------------------------------------------------------------------
    // Fragment Lifecycle
    // ------------------------------------------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_edit_profile, container, false)

        // Registers this fragment so changes to the user call userUpdated; onDestroyView
        // unregisters it.
        AuthService.currentUser?.let { user ->
            user.listener = this
        }

        imageViews = listOf(
            view.findViewById(ViewIds.editProfileImageView1),
            view.findViewById(ViewIds.editProfileImageView2),
            view.findViewById(ViewIds.editProfileImageView3),
            view.findViewById(ViewIds.editProfileImageView4),
            view.findViewById(ViewIds.editProfileImageView5),
            view.findViewById(ViewIds.editProfileImageView6)
        )

        imageButtons = listOf(
            view.findViewById(ViewIds.imageEditButton1),
            view.findViewById(ViewIds.imageEditButton2),
            view.findViewById(ViewIds.imageEditButton3),
            view.findViewById(ViewIds.imageEditButton4),
            view.findViewById(ViewIds.imageEditButton5),
            view.findViewById(ViewIds.imageEditButton6)
        )

        val toolbar: Toolbar = view.findViewById(ViewIds.toolbar)
        // The fields are saved before leaving (here and before the gender select) because they are
        // only written to the user on exit, not as the user types.
        toolbar.setNavigationOnClickListener {
            saveProfileFields()
            Navigation.findNavController(view).navigateUp()
        }

        val aboutMe: EditText = view.findViewById(ViewIds.aboutMeTextField)
        // Replaces any filters set in the layout with a single length filter, so typing or pasting
        // stops at characterLimit characters.
        val filters = arrayOfNulls<InputFilter>(1)
        filters[0] = InputFilter.LengthFilter(characterLimit)
        aboutMe.filters = filters

        // Updates the remaining-character label on every change, including the setText calls made
        // by populateFields.
        view.findViewById<EditText>(ViewIds.aboutMeTextField).addTextChangedListener(characterCountWatcher)

        // A tag that is missing or not a number is skipped by the safe cast and toIntOrNull, so
        // that click does nothing.
        imageButtons.forEach { editButton ->
            editButton.setOnClickListener {
                (it.tag as? String)
                    ?.toIntOrNull()
                    ?.run(this::onImageSlotClicked)
            }
        }

        view.findViewById<Button>(ViewIds.genderButton).setOnClickListener {
            saveProfileFields()
            Navigation.findNavController(view).navigate(R.id.toGenderSelectFragment)
        }

        return view
    }

    override fun onDestroyView() {
        // Clears the listener only if it is still this fragment, so a listener that another screen
        // has set since then stays in place.
        AuthService.currentUser?.listener?.let {
            if (it == this) {
                AuthService.currentUser?.listener = null
            }
        }
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Refills the views from the current user each time the fragment starts, so a gender
        // chosen on the gender screen shows on return.
        populateFields(this.view)
    }

    // ------------------------------------------------------------------------
    // Interface - BackPressHandler
    // ------------------------------------------------------------------------

    override fun onBackPressed(): Boolean {
        // Saves the text fields before leaving; false is returned in every case.
        saveProfileFields()
        return false
    }

    // ------------------------------------------------------------------------
    // Interface - UserListener
    // ------------------------------------------------------------------------

    override fun userUpdated() {
        populateFields(this.view)

    }

    // ------------------------------------------------------------------------
    // Fragment - Application Methods / Lifecycle
    // ------------------------------------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val context = context

        // Picker result: a context is needed both to read the chosen URI and to start the crop, so
        // without one the result is dropped.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK && context != null) {
            // Get the chosen image's uri
            val imageUri = CropImage.getPickImageResultUri(context, data)

            // When reading the URI needs storage permission, the URI is kept in pendingImageUri
            // and the crop resumes in onRequestPermissionsResult.
            if (CropImage.isReadExternalStoragePermissionsRequired(context, imageUri)) {
                pendingImageUri = imageUri
                @Suppress("DEPRECATION")
                requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE)
            } else {
                startCrop(context, imageUri)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    uploadProfileImage(result.uri)
                }

                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> view?.run { Snackbar.make(this, "Image Crop Failed", Snackbar.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * Two request codes are handled: a camera permission grant restarts the picker, and a read
     * permission grant resumes the crop of pendingImageUri. Without a context nothing happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        val context = context ?: return

        when(requestCode) {
            CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE -> {
                // An empty grantResults means the request was interrupted, so it is treated as a
                // denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    CropImage.startPickImageActivity(context, this)
                } else {
                    view?.run { Snackbar.make(this, "Cancelling, required permissions are not granted", Snackbar.LENGTH_LONG).show() }
                }
            }
        }
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            if (pendingImageUri != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCrop(context, pendingImageUri!!)
            } else {
                view?.run { Snackbar.make(this, "Cancelling, required permissions are not granted", Snackbar.LENGTH_LONG).show() }
            }
        }
    }

    // ------------------------------------------------------------------------
    // App Methods
    // ------------------------------------------------------------------------

    fun populateFields(v: View?) {
        // With no user the text fields are left untouched, and with no view the lookups are
        // skipped, but refreshImageViews still runs in both cases.
        AuthService.currentUser?.let { user ->
            v?.run { findViewById<EditText>(ViewIds.aboutMeTextField)?.setText(user.about) }
            v?.run { findViewById<EditText>(ViewIds.workTextField)?.setText(user.work) }
            v?.run { findViewById<EditText>(ViewIds.schoolTextField)?.setText(user.school) }
            v?.run {
                findViewById<Button>(ViewIds.genderButton)?.text =
                    if (Gender.from(user.gender) == Gender.male) "Male" else "Female"
            }
        }
        refreshImageViews()
    }

    fun getCharacterLimit() = characterLimit

    fun getReplacementIndex() = replacementIndex

    fun onImageSlotClicked(index: Int) {
        val user = AuthService.currentUser ?: return

        // A slot below the image count holds an image and opens the sheet. With 2 images, slots 0
        // and 1 open the sheet, and slots 2 to 5 start a pick whose upload is appended.
        if (user.images.size > index) {
            showImageOptionsSheet(index)
        } else {
            setReplacementIndex(null)    // If we have an empty slot, make sure replacementIndex is cleared.
            openImagePicker(false)
        }
    }

    fun openImagePicker(replaceExisting:Boolean) {
        val context = context

        if (context != null) {
            // Starts the library's image chooser; its result arrives in onActivityResult with
            // PICK_IMAGE_CHOOSER_REQUEST_CODE.
            CropImage.startPickImageActivity(context,this)
        }
    }
    /**
     * Shows user.images[i] in slot i and marks its button selected. Slots past the end of the list
     * are cleared and unselected, and so are all slots when there is no user or context.
     */
    fun refreshImageViews() {
        imageViews.forEachIndexed { index, imageView ->
            val imageId = AuthService.currentUser?.images?.getOrNull(index)
            val context = context
            if ((imageId == null) || (context == null)) {
                imageView.setImageDrawable(null)
                imageButtons.find { (it.tag as String).toInt() == index }?.isSelected = false
            } else {
                // 10 dp in pixels: 480 dpi gives 10 * 480 / 160 = 30, and 240 dpi gives 15.
                val radius = 10 * context.resources.displayMetrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT

                // Each image id is used as a Firebase Storage path and loaded from that reference
                // with a centre crop and rounded corners.
                ImageLoader.with(this)
                    .load(FirebaseStorage.getInstance().getReference(imageId))
                    .apply(RequestOptions().transforms(CenterCrop(), RoundedCorners(radius)))
                    .into(imageView)

                imageButtons.find { (it.tag as String).toInt() == index }?.isSelected = true

            }
        }
    }

    /**
     * Runs the deletion in the background. Success is not observed and a failure is only logged,
     * so the user's image list never waits on it.
     */
    fun deleteImageFromStorage(ref: String) {
        // Create a reference to the file to delete
        val deleteRef = FirebaseStorage.getInstance().getReference(ref)

        // Delete the file
        deleteRef.delete().addOnFailureListener( DeleteFailureListener )

    }

    /**
     * Edits a copy of the list and assigns it back in one step; an index outside the list does
     * nothing. For example, images [a, b, c] with index 1 become [a, c], and file b is deleted.
     */
    fun removeImage(index: Int) {
        val user = AuthService.currentUser
        val images = user?.images?.toMutableList()
        val imageId = images?.getOrNull(index)

        if (images != null && imageId != null) {
            images.removeAt(index)

            // The new list is stored before the file deletion is requested, so a failed delete
            // leaves an unused file but no slot pointing at a missing one.
            AuthService.currentUser?.images = images

            // Now remove the image from photo storage
            deleteImageFromStorage(imageId)

        }
    }

    /**
     * Must run while the fragment's view exists, because requireView throws otherwise; with no
     * current user nothing is written.
     */
    fun saveProfileFields() {
        AuthService.currentUser?.let { user ->
            user.about = requireView().findViewById<EditText>(ViewIds.aboutMeTextField).text.toString()
            user.work = requireView().findViewById<EditText>(ViewIds.workTextField).text.toString()
            user.school = requireView().findViewById<EditText>(ViewIds.schoolTextField).text.toString()
        }
    }

    /**
     * Only onTextChanged acts: with 120 characters typed the label shows 500 - 120 = 380.
     */
    private val characterCountWatcher: TextWatcher = object : TextWatcher{
        override fun afterTextChanged(s : Editable?) {

        }
        override fun beforeTextChanged(s:CharSequence?, start:Int, count:Int, after:Int) {

        }
        override fun onTextChanged(s:CharSequence? , start:Int, before:Int, count:Int) {
            val rootView = view
            if (rootView != null) {
                val countLabel = rootView.findViewById<TextView>(ViewIds.characterCountLabel)
                if (countLabel != null) {
                    val remainingCount = characterLimit - (s?.length ?: 0)
                    countLabel.text = remainingCount.toString()
                }
            }

        }
    }

    fun setReplacementIndex(replacementIndex: Int?) {
        this.replacementIndex = replacementIndex
    }

    /**
     * Builds a bottom sheet for the existing image at index. Make main is offered for every index
     * except 0, replace is always offered, and delete is offered only when the user has more than
     * one image.
     */
    fun showImageOptionsSheet(index: Int) {
        val sheetContext = context ?: return
        val sheet = BottomSheetDialog(sheetContext)
        val sheetView = layoutInflater.inflate(R.layout.sheetmenu_edit_profile_image_options, null)
        sheet.setContentView(sheetView)
        sheet.show()

        if (index != 0) {
            sheetView.findViewById<Button>(ViewIds.imageRemovalMakeMainButton).visibility = View.VISIBLE
            sheetView.findViewById<Button>(ViewIds.imageRemovalMakeMainButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Moves the chosen image to the front, shifting the earlier ones back: [a, b,
                    // c] with index 2 becomes [c, a, b].
                    var images = AuthService.currentUser?.images?.toMutableList() ?: return

                    // Remove the image and re-add it at the front.
                    images.add(0, images.removeAt(index))
                    // Assigning the reordered list stores the change; no file is deleted from
                    // storage.
                    AuthService.currentUser?.images = images

                    sheet.dismiss()
                }
            })
        } else {
            sheetView.findViewById<Button>(ViewIds.imageRemovalMakeMainButton).visibility = View.GONE
        }

        sheetView.findViewById<Button>(ViewIds.imageRemovalReplaceButton).setOnClickListener {
            // Records the slot before picking, so the upload callback overwrites that slot and
            // deletes the old file instead of appending.
            setReplacementIndex(index)
            openImagePicker(false)
            sheet.dismiss()
        }

        // The user can't delete the last image they have.
        var imageCount = AuthService.currentUser?.images?.size ?: 0
        if (imageCount > 1) {
            sheetView.findViewById<Button>(ViewIds.imageRemovalDeleteButton).visibility = View.VISIBLE

            sheetView.findViewById<Button>(ViewIds.imageRemovalDeleteButton).setOnClickListener {
                removeImage(index)
                sheet.dismiss()
            }
        } else {
            sheetView.findViewById<Button>(ViewIds.imageRemovalDeleteButton).visibility = View.GONE
        }
    }

    /**
     * Opens a square crop with rotation turned off, asking for 1000 by 1000 pixels with the
     * library's sampling option. The result returns to onActivityResult with
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    fun startCrop(context: Context, imageUri: Uri) {
        CropImage.activity(imageUri)
            .setAspectRatio(1,1)
            .setFixAspectRatio(true)
            .setAllowRotation(false)
            .setRequestedSize(1000, 1000, CropImageView.RequestSizeOptions.SAMPLING)
            .start(context,this)
    }

    fun uploadProfileImage(imageUri: Uri) {
        // Shows a non-cancellable progress HUD that runs from 0 to 100 for the whole upload.
        val hud = KProgressHUD.create(getContext())
        hud.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE);
        hud.setMaxProgress(100);
        hud.setCancellable(false)
        hud.show()

        AuthService.currentUser?.let { user ->
            val filePath = "user_profile_images/${user.uid}"

            // Uploads under a path built from the user's uid. The three lambdas handle success
            // with the new image id, progress as a fraction, and failure, in that order.
            StorageService.uploadImage( imageUri, filePath, null, false, null,
                { imageId, _ ->
                    hud.dismiss()

                    val images = user.images.toMutableList()

                    // replacementIndex is read when the upload finishes, not when it starts. It is
                    // used only if it still falls inside the list; otherwise the id is appended.
                    val replacementIndex = getReplacementIndex()
                    if (replacementIndex != null && user.images.size > replacementIndex) {

                        // If we're replacing a photo, delete the old one.
                        deleteImageFromStorage( user.images[replacementIndex] )

                        // For example, images [a, b] with replacementIndex 1 become [a, new], and
                        // file b is deleted.
                        images[replacementIndex] = imageId
                    } else {
                        images.add(imageId)    // image to end so it gets assigned to the next index
                    }

                    user.images = images

                    view?.run { Snackbar.make(this, "Image Upload Complete", Snackbar.LENGTH_LONG).show() }
                },
                { progress ->
                    Log.d("DropletDebug", "Image Upload Progress: $progress")
                    // A progress of 0.37 rounds to 37 on the HUD's scale of 100.
                    hud.setProgress( (progress * 100).roundToInt())
                },
                {
                    // On failure the HUD is closed and the image list is left unchanged.
                    hud.dismiss()
                    view?.run { Snackbar.make(this, "Image Upload Failed", Snackbar.LENGTH_LONG).show() }
                })
        }
    }
}
