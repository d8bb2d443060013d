/*
 * Shows a full-screen match dialog between the signed-in user and an opponent, who is found
 * through the chat for the "userId" argument, and animates its views in and out. onCreateView
 * resolves the opponent, loads both users' first profile images as white-bordered circles, and
 * starts the entering animation on the first pre-draw pass, once sizes and positions are measured.
 * Back press, the close button and the send-message button all run the exiting animation, and its
 * end action dismisses the dialog. Only the send-message path can hand the chat id to the target
 * fragment through onActivityResult.
 */
package com.elvevio.Fragments.Matching

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.ChatService
import com.google.firebase.storage.FirebaseStorage
import com.elvevio.CircleBorderTransformation
import com.elvevio.Fragments.AnimatedFragment
import com.elvevio.ImageLoader
import com.elvevio.R
import com.elvevio.Utils.ImageTransforms
import com.elvevio.ViewIds

class NewMatchDialogFragment: AnimatedFragment() {

    companion object {
        /**
         * Sent as the request code of the result delivered in animateTransition; getRequestCode
         * exposes the same value to other classes.
         */
        private val requestCode = 2394
        fun getRequestCode(): Int {
            return this.requestCode
        }

    }

    /**
     * Milliseconds for the main view, image and label animators; the two button animators never
     * call setDuration, so they use the animator's default length.
     */
    private val animationDuration = 500.toLong()
    /**
     * Set only in onCreateView, from the chat for the "userId" argument; it stays null when the
     * argument or that chat is missing.
     */
    private var opponent: User? = null

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        val dialog = object: Dialog(requireContext(), this.getTheme()) {
            // Back does not dismiss at once: it plays the exiting animation without a result, and
            // that animation's end action dismisses. If the view does not exist yet, back does
            // nothing.
            override fun onBackPressed() {
                this@NewMatchDialogFragment.view?.let {
                    animateTransition(it, false, false)
                }
            }
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    fun loadProfileImages(view: View) {
        val currentUser = AuthService.currentUser
        val opponent = this.opponent
        // If either user is missing, the subheading and both images are left untouched. Each image
        // loads only when its user has at least one path, and the first path is used as a Firebase
        // Storage reference.
        if (currentUser != null && opponent != null) {
            (view.findViewById(ViewIds.newMatchSubheading) as TextView).text = getString(R.string.NEW_MATCH_DIALOG_SUBHEADING, opponent.name)
            val currentUserPath = currentUser.images.firstOrNull()
            if (currentUserPath != null) {
                // The border is 6 dp converted to pixels, drawn in white around the circular crop.
                ImageLoader.withFragment(this)
                    .load(FirebaseStorage.getInstance().getReference(currentUserPath))
                    .transform(CircleBorderTransformation(ImageTransforms.dpToPx(6), resources.getColor(android.R.color.white)))
                    .into(view.findViewById(ViewIds.currentUserImageView) as ImageView)
            }

            val opponentImagePath = opponent.images.firstOrNull()
            if (opponentImagePath != null) {
                ImageLoader.withFragment(this)
                    .load(FirebaseStorage.getInstance().getReference(opponentImagePath))
                    .transform(CircleBorderTransformation(ImageTransforms.dpToPx(6), resources.getColor(android.R.color.white)))
                    .into(view.findViewById(ViewIds.opponentImageView) as ImageView)
            }
        }
    }

    fun getOpponent() : User? {
        return this.opponent
    }

    /**
     * With entering true, each view starts offscreen and transparent and moves to its laid-out
     * place; with false, it goes the other way. Setting the start values before animate() makes
     * both directions begin from a known state. withResult is read only when exiting.
     */
    fun animateTransition(v: View, entering: Boolean, withResult: Boolean) {
        (v.findViewById(ViewIds.mainView) as ConstraintLayout).alpha = if (entering) 0f else 1f
        (v.findViewById(ViewIds.mainView) as ConstraintLayout).animate().setDuration(animationDuration).alpha(if (entering) 1f else 0f).withEndAction(object: Runnable {
            // Only the main view's animation has an end action, so dismissal waits for that fade.
            // The other animators run alongside it.
            override fun run() {
                if (!entering) {
                    var chatId: String? = null
                    if (getOpponent() != null) {
                        chatId = ChatService.getChatFor(getOpponent()!!.uid)?.chatId
                    }

                    // Only the send-message button passes withResult. If no chat is found, nothing
                    // is delivered, but dismiss() still runs.
                    if (withResult && chatId != null) {
                        val resultIntent = Intent()
                        resultIntent.putExtra("chatId", chatId)
                        targetFragment?.onActivityResult(getRequestCode(), Activity.RESULT_OK, resultIntent)
                    }
                    dismiss()
                }
            }
        }).start()

        // animate current user image view
        v.findViewById<ImageView>(ViewIds.currentUserImageView).let {
            // This is the distance to the right edge. For example, v.width 1080 and x 600 give
            // 480, which pushes the image's left edge to the right edge of the screen.
            val width = v.width.toFloat() - it.x
            it.translationX = if (entering) width else 0f
            it.alpha = if (entering) 0f else 1f
            it.animate().setDuration(animationDuration).translationX(if (entering) 0f else width).alpha(if (entering) 1f else 0f).start()
        }

        // animate opponent image view
        v.findViewById<ImageView>(ViewIds.opponentImageView).let {
            // This moves the image left until its right edge sits at 0. For example, x 100 and
            // width 300 give -400.
            val width = -(it.x + it.width)
            it.translationX = if (entering) width else 0f
            it.alpha = if (entering) 0f else 1f
            it.animate().setDuration(animationDuration).translationX(if (entering) 0f else width).alpha(if (entering) 1f else 0f).start()
        }

        // animate heading label
        v.findViewById<TextView>(ViewIds.headingLabel).let {
            // Negative height plus y lifts the label fully above the top edge. The subheading
            // below uses the same rule.
            val height = -(it.height.toFloat() + it.y)
            it.translationY = if (entering) height else 0f
            it.alpha = if (entering) 0f else 1f
            it.animate().setDuration(animationDuration).translationY(if (entering) 0f else height).alpha(if (entering) 1f else 0f).start()
        }

        // animate subheading label
        v.findViewById<TextView>(ViewIds.newMatchSubheading).let {
            val height = -(it.height.toFloat() + it.y)
            it.translationY = if (entering) height else 0f
            it.alpha = if (entering) 0f else 1f
            it.animate().setDuration(animationDuration).translationY(if (entering) 0f else height).alpha(if (entering) 1f else 0f).start()
        }

        // animate message button
        v.findViewById<Button>(ViewIds.sendMessageButton).let {
            // Shifts the button down until its top reaches the bottom of the root view.
            val height = v.height.toFloat() - it.y
            it.translationY = if (entering) height else 0f
            it.alpha = if (entering) 0f else 1f
            it.animate().alpha(if (entering) 1f else 0f).translationY(if (entering) 0f else height).start()
        }

        // animate close button
        v.findViewById<Button>(ViewIds.closeButton).let {
            val height = v.height.toFloat() - it.y
            it.translationY = if (entering) height else 0f
            it.alpha = if (entering) 0f else 1f
            // The condition is written the other way round, but the targets are the same as in the
            // other blocks: 0 when entering and height when exiting.
            it.animate().alpha(if (entering) 1f else 0f).translationY(if (!entering) height else 0f).start()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view =  inflater.inflate(R.layout.fragment_new_match_dialog, container, false)
        // Looking up the opponent needs a chat that ChatService already holds for this user id.
        val userId = arguments?.getString("userId")
        if (userId != null) {
            val chat = ChatService.getChatFor(userId)
            this.opponent = chat?.opponent
        }
        // A transparent window background with no dimming leaves only the layout's own content
        // over the screen.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Without an opponent there is nothing to show, so dismiss() is called before any image is
        // loaded.
        if (this.opponent == null) {
            dismiss()
        }
        // This still runs after the dismiss() above. It does nothing without an opponent because
        // of its null check.
        loadProfileImages(view)

        // The entering animation plays only on first creation, not when the fragment is restored
        // from saved state.
        if (savedInstanceState == null) {
            // animate in the views on load
            dialog?.let {
                // The pre-draw callback runs once layout has given views their sizes and
                // positions, which the offsets in animateTransition read. The listener removes
                // itself first so the animation starts once, and returning true lets the frame
                // draw.
                view.findViewById<ImageView>(ViewIds.opponentImageView).viewTreeObserver.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        view.findViewById<ImageView>(ViewIds.opponentImageView).viewTreeObserver.removeOnPreDrawListener(this)
                        animateTransition(view, true, false)
                        return true
                    }
                })
            }
        }
        view.findViewById<Button>(ViewIds.sendMessageButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View){
                // Exiting with a result delivers the chat id, if one is found, before dismissing.
                animateTransition(view, false, true)
            }
        })
        view.findViewById<Button>(ViewIds.closeButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View){
                animateTransition(view, false, false)
            }
        })

        return view
    }

    override fun onStart() {
        super.onStart()

        // The dialog fills the screen; this is done in onStart because the dialog window is in
        // place by then.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT)
        }
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
