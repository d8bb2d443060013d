/*
 * Shows one user's profile, either as a full-screen transparent dialog or as a navigation screen.
 * onCreateView picks the user from its arguments: the chat's opponent for "chatId", a lookup for
 * "userId", or the signed-in user when neither is given. It then chooses which action buttons are
 * visible, registers the fragment as the user's listener so that userUpdated refills the views,
 * and wires the clicks. animateButtons drives two animations: the entry, with reverse true, which
 * runs once on the first pre-draw of a new dialog, and the exit, with reverse false, which ends by
 * closing the profile. Like, pass and super-like forward a swipe to the card stack in the target
 * fragment and then run the exit. findCachedView keeps found views by id until onDestroyView
 * clears them.
 */
package com.elvevio.Fragments.Profile

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.fragment.NavHostFragment
import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Model.UserListener
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.UserService
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.elvevio.Fragments.AnimatedFragment
import com.elvevio.R
import com.elvevio.Services.GridUserService
import com.elvevio.Utils.DistanceFormatter
import com.elvevio.ViewIds
import com.yalantis.library.Koloda
import kotlinx.android.synthetic.main.fragment_profile.view.*
import org.jetbrains.anko.bundleOf

open class ProfileFragment : AnimatedFragment(), UserListener  {

    /**
     * Assigned only in onCreateView, and readable from outside. It stays null when the chat or
     * both id lookups find nothing, so every use goes through safe calls.
     */
    var user: User? = null
        private set
    /**
     * Each animation phase takes half of this (400 ms), and the delayed phase starts after 400 ms,
     * so one entry or one exit lasts 800 ms in total.
     */
    private val animationDuration = 800L
    /**
     * Maps a view id to the view found for it. findCachedView creates the map lazily, and a stored
     * null counts as a miss and is looked up again.
     */
    private var viewCache: HashMap<Int, View?>? = null /*キャッシュ*/

    // MARK: Fragment Lifecyle
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back is intercepted so the close animation runs first; the dialog is never dismissed
        // here, only animateButtons with reverse false ends in dismiss().
        return object : Dialog(requireContext(), theme) {
            override fun onBackPressed() {
                // When the fragment has no view, the back press does nothing and the dialog stays
                // open.
                view?.let { v ->
                    animateButtons(v, false)
                }

            }

        }.apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }
    }

    /**
     * Pads the bottom of the bottom content by the height of the buttons container, so its last
     * lines can scroll clear of the buttons. For example, a container 120 px tall gives a bottom
     * padding of 120 px. The views come from findCachedView, which depends on this.view, and that
     * is set by the time layout runs.
     */
    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener removes itself before it sets the padding. Changing the padding
            // triggers another layout, and without the removal every later layout pass would call
            // it again.
            view?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
            val bottomContent = findCachedView(ViewIds.profileBottomContent) as ConstraintLayout
            bottomContent.setPadding(
                bottomContent.paddingLeft,
                bottomContent.paddingTop,
                bottomContent.paddingRight,
                (findCachedView(ViewIds.buttonsContainer) as ConstraintLayout).height
            )
        }
    }

    /**
     * Opens a bottom sheet of profile options. Its report button passes the shown user's uid under
     * "userId" to a report dialog, and that uid is null when no user was found.
     */
    private val optionsClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            context?.apply {
                val dialog = BottomSheetDialog(this)
                // No parent is given because setContentView on the sheet attaches the view.
                val view = layoutInflater.inflate(R.layout.sheetmenu_profile_options, null)
                dialog.setContentView(view)

                dialog.show()

                view.findViewById<Button>(ViewIds.reportButton).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        dialog.dismiss()

                        // The sheet is dismissed before the report dialog is shown, so the two
                        // never sit on top of each other.
                        ReportDialogFragment().apply {
                            arguments = bundleOf(
                                "userId" to this@ProfileFragment.user?.uid
                            )
                        }.show(
                            requireFragmentManager(),
                            "ReportDialogFragment"
                        )
                    }
                })
            }
        }
    }

    /*ボタンアニメーション*/
    fun animateButtons(v: View, reverse: Boolean) {
        // Previously hidden view initial setup for translation or alpha so they can be animated
        v.profileImageViewPager.translationY = if (reverse) -v.profileImageViewPager.height.toFloat() else 0f
        v.profileImageViewPager.alpha = if (reverse) 0f else 1f
        // With reverse false the pager slides up by its own height and fades out after a 400 ms
        // delay, and the profile closes only at the end: dismiss() for a dialog, back for a profile
        // shown as a screen. Reverse runs the opposite way with no delay, so it serves as the entry
        // animation.
        v.profileImageViewPager.animate().setDuration(animationDuration / 2)
            .translationY(if (reverse) 0f else -v.profileImageViewPager.height.toFloat())
            .alpha(if (reverse) 1f else 0f)
            .setStartDelay(if (reverse) 0L else animationDuration / 2)
            .withEndAction {
                if (!reverse) {
                    if (dialog != null) dismiss() else NavHostFragment.findNavController(this).navigateUp()
                }
            }.start()

        // The page indicator only fades and never moves. On exit it fades at once; on entry it
        // waits 400 ms, until the pager has arrived.
        v.imagePageIndicator.alpha = if (reverse) 0f else 1f
        v.imagePageIndicator.animate().setDuration(animationDuration / 2)
            .alpha(if (reverse) 1f else 0f)
            .setStartDelay(if (reverse) animationDuration / 2 else 0L)
            .start()

        // This is the distance from the button's left edge to the right edge of the root, so a
        // shift by it puts the button just off the right side. For example, a root 1080 wide with
        // the button at x 960 gives a shift of 120.
        val editProfileButtonEndX = v.width - v.editProfileButton.x
        v.editProfileButton.translationX = if (reverse) editProfileButtonEndX else 0f
        v.editProfileButton.alpha = if (reverse) 0f else 1f
        v.editProfileButton.animate().setDuration(animationDuration / 2)
            .translationX(if (reverse) 0f else editProfileButtonEndX)
            .alpha(if (reverse) 1f else 0f)
            .setStartDelay(if (reverse) animationDuration / 2 else 0L)
            .start()

        // The bottom content slides down by its own height. Its timing matches the pager: delayed
        // on exit and immediate on entry.
        v.profileBottomContent.translationY = if (reverse) v.profileBottomContent.height.toFloat() else 0f
        v.profileBottomContent.alpha = if (reverse) 0f else 1f
        v.profileBottomContent.animate().setDuration(animationDuration / 2)
            .translationY(if (reverse) 0f else v.profileBottomContent.height.toFloat())
            .alpha(if (reverse) 1f else 0f)
            .setStartDelay(if (reverse) 0L else animationDuration / 2)
            .start()

        // This is the negative of the button's right edge, so its right edge lands at x 0, just
        // off the left side. For example, x 40 and width 200 give -240.
        val passButtonEndX = -(v.profilePassButton.x + v.profilePassButton.width)
        v.profilePassButton.translationX = if (reverse) passButtonEndX else 0f
        v.profilePassButton.alpha = if (reverse) 0f else 1f
        // The pass, like and super-like buttons set no duration here, so they run with the
        // animator's default duration rather than 400 ms.
        v.profilePassButton.animate()
            .alpha(if (reverse) 1f else 0f)
            .translationX(if (reverse) 0f else passButtonEndX)
            .setStartDelay(if (reverse) animationDuration / 2 else 0L)
            .start()

        // Computed the same way as the edit button's shift: far enough right for the like button's
        // left edge to reach the root's right edge.
        val likeButtonEndX = v.width - v.profileLikeButton.x
        v.profileLikeButton.translationX = if (reverse) likeButtonEndX else 0f
        v.profileLikeButton.alpha = if (reverse) 0f else 1f
        v.profileLikeButton.animate()
            .alpha(if (reverse) 1f else 0f)
            .translationX(if (reverse) 0f else likeButtonEndX)
            .setStartDelay(if (reverse) animationDuration / 2 else 0L)
            .start()

        // This is the distance from the button's top to the root's bottom, so the button ends just
        // below the view. For example, a height of 1920 with y at 1700 gives 220.
        val superLikeButtonEndY = v.height - v.profileSuperLikeButton.y
        v.profileSuperLikeButton.translationY = if (reverse) superLikeButtonEndY else 0f
        v.profileSuperLikeButton.alpha = if (reverse) 0f else 1f
        v.profileSuperLikeButton.animate()
            .alpha(if (reverse) 1f else 0f)
            .translationY(if (reverse) 0f else superLikeButtonEndY)
            .setStartDelay(if (reverse) animationDuration / 2 else 0L)
            .start()
    }

    // Creates and populates the views with the cached user object
    fun populateViews(v: View) {
        // With a null user both arguments are null, and the formatter prints the text null for
        // each of them.
        v.nameLabel.text = String.format("%s %d", user?.name, user?.age)
        val work = user?.work

        // A null or empty work value hides the label with GONE, so it takes no space in the
        // layout.
        if (work != null  && work.isNotEmpty()) {
            v.workLabel.text = work
            v.workLabel.visibility = View.VISIBLE
        } else {
            v.workLabel.visibility = View.GONE
        }
        // The !! is reached only after the null check, and an empty school hides the label just as
        // an empty work value does.
        if (user?.school != null  && user?.school?.isNotEmpty()!!) {
            v.schoolLabel.text = user?.school
            v.schoolLabel.visibility = View.VISIBLE
        } else {
            v.schoolLabel.visibility = View.GONE
        }
        val ownLocation = AuthService.currentUser?.location
        val userLocation = user?.location
        val uid = AuthService.currentUser?.uid
        // The distance appears only on someone else's profile and only when both locations are
        // known. Otherwise the label is removed.
        if (uid != user?.uid && ownLocation != null && userLocation != null) {
            v.distanceLabel.visibility = View.VISIBLE
            val results = FloatArray(1)
            // Latitude and longitude are passed for each point in turn; results[0] receives the
            // distance in metres.
            Location.distanceBetween(
                userLocation.latitude,
                userLocation.longitude,
                ownLocation.latitude,
                ownLocation.longitude,
                results
            )
            v.distanceLabel.text = DistanceFormatter.describeDistance(results[0])
        } else {
            v.distanceLabel.visibility = View.GONE
        }
        // This is set even when about is null, and null then clears the label.
        v.aboutLabel.text = user?.about

        // The adapter is replaced only when the user has images. With null images the pager keeps
        // whatever adapter it had before.
        user?.images?.let { images ->
            v.profileImageViewPager.adapter = ImagePagerAdapter(images)
        }
    }

    /**
     * The User calls this because onCreateView registered the fragment as its listener. It refills
     * the views only while the fragment has a view.
     */
    override fun userUpdated() {
        view?.apply {
            populateViews(this)
        }
    }

    // MARK: Fragment Lifecyle
    override fun onStart() {
        super.onStart()

        // Stretches the dialog window to full screen. When the profile is shown as a normal screen
        // there is no dialog and nothing happens.
        dialog?.window?.let { window ->
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            window.setLayout(width, height)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        // The listener is cleared only if it is still this fragment, so a listener that another
        // screen set on the same User stays in place.
        if (user?.listener == this) {
            user?.listener = null
        }
        super.onDestroyView()
        // The cache is cleared after the view is destroyed, so a new view never gets views from
        // the old one.
        clearViewCache()
    }

    ////    ユーザーアクション    ////
    // The card screen that opened this profile (its target) swipes its top card, this user.
    fun passUser(animated: Boolean) {
        targetFragment?.view?.findViewById<Koloda>(ViewIds.cardHolder)?.onClickLeft()
    }

    /**
     * Takes the same route as passUser, but swipes the top card right.
     */
    fun likeUser(animated: Boolean) {
        targetFragment?.view?.findViewById<Koloda>(ViewIds.cardHolder)?.onClickRight()
    }

    /**
     * Takes the same route as passUser, but swipes the top card up.
     */
    fun superLikeUser(animated: Boolean) {
        targetFragment?.view?.findViewById<Koloda>(ViewIds.cardHolder)?.onClickUp()
    }

    ///   ここまで   ///

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment returns the view and the container attaches
        // it.
        val v = inflater.inflate(R.layout.fragment_profile, container, false) /*プロフレイアウト*/

        /*プロフ　データ初期化*/
        val chatId: String? = arguments?.getString("chatId")
        val userId: String? = arguments?.getString("userId")

        // Opened from a chat: the opponent comes from the chat, and only the options button is
        // shown among the action buttons.
        if (chatId != null) {
            val chat: Chat? = ChatService.getChatById(chatId)
            user = chat?.opponent
            v.profileLikeButton.visibility = View.GONE
            v.profileSuperLikeButton.visibility = View.GONE
            v.profilePassButton.visibility = View.GONE
            v.optionsButton.visibility = View.VISIBLE
            v.chatButton.visibility = View.GONE
        } else if (userId != null) {
            // The user is looked up in UserService first, then GridUserService. It can still be null,
            // and populateViews copes with that.
            val foundUser: User? = UserService.getUserForID(userId)
            if (foundUser != null) {
                user = foundUser
            } else {
                user = GridUserService.findUserById(userId)
            }

            // A "fromGrid" value of true hides the three swipe buttons. A missing or false value
            // shows them, and their clicks act on the target fragment's card holder.
            val fromGrid = arguments?.getBoolean("fromGrid")
            if (fromGrid == true) {
                v.profileLikeButton.visibility = View.GONE
                v.profileSuperLikeButton.visibility = View.GONE
                v.profilePassButton.visibility = View.GONE
            } else {
                v.profileLikeButton.visibility = View.VISIBLE
                v.profileSuperLikeButton.visibility = View.VISIBLE
                v.profilePassButton.visibility = View.VISIBLE
            }
            v.optionsButton.visibility = View.VISIBLE
            v.chatButton.visibility = View.VISIBLE
        } else {
            // With neither id given, this is the signed-in user's own profile, and every action
            // button is hidden.
            user = AuthService.currentUser
            v.profileLikeButton.visibility = View.GONE
            v.profileSuperLikeButton.visibility = View.GONE
            v.profilePassButton.visibility = View.GONE
            v.optionsButton.visibility = View.GONE
            v.chatButton.visibility = View.GONE
        }

        // Registration lets userUpdated refresh the views later; onDestroyView removes it.
        user?.listener = this

        // A transparent background with no dimming leaves only the layout's own content drawn over
        // the screen underneath.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.clearFlags(FLAG_DIM_BEHIND)

        // The edit button is shown only when the uids match, which also holds when both are null.
        v.editProfileButton.visibility = if (user?.uid != AuthService.currentUser?.uid) View.GONE else View.VISIBLE
        // Close runs the exit animation, which itself dismisses the dialog or navigates up when it
        // ends.
        v.closeButton.setOnClickListener {
            animateButtons(v, false)
        }
        v.optionsButton.setOnClickListener(optionsClickListener)
        // The listener gets the fragment's root view, so it finds the navigation controller from
        // that view.
        v.editProfileButton.setOnClickListener(EditProfileClickListener(v))

        // The views are filled once here; later changes arrive through userUpdated.
        populateViews(v) /*プロフ　データ表示*/

        //Enable the pass button to pass and close.
        v.profilePassButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The card in the target fragment is swiped first, and then the exit animation
                // closes the profile. The super-like and like buttons below follow the same order.
                passUser(true)

                animateButtons(v, false)
            }
        })

        //SuperLike and close.
        v.profileSuperLikeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                superLikeUser(true)

                animateButtons(v, false)
            }
        })

        //Enable the like button to like and close.
        v.profileLikeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                likeUser(true)

                animateButtons(v, false)
            }
        })

        //Bring up chat views.
        v.chatButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Without a user the click does nothing.
                val user = this@ProfileFragment.user ?: return
                val chat = ChatService.getChatFor(user.uid)

                // When ChatService has no chat for this uid, the "chatId" key still holds a
                // non-null string, the empty string.
                val args = bundleOf(
                    "chatId" to (chat?.chatId ?: ""),
                    "userId" to user.uid
                )
                NavHostFragment.findNavController(this@ProfileFragment).navigate(R.id.toChatFragment, args)
            }
        })

        // Once laid out, pad the bottom content by the height of the buttons container.
        if (v.viewTreeObserver.isAlive) {
            v.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        }

        // The entry runs only for a newly created dialog; a restored one skips it, and its views
        // stay at rest. Pre-draw is used because heights and positions are known by then, and the
        // translations need them. The listener removes itself so the entry runs once, and
        // returning true lets the frame draw.
        if (savedInstanceState == null && dialog != null) {
            v.profileImageViewPager.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    v.profileImageViewPager.viewTreeObserver.removeOnPreDrawListener(this)
                    animateButtons(v, true)
                    return true
                }
            })
        }

        return v
    }

    /**
     * Empties the map but keeps the map object, so findCachedView refills the same instance.
     */
    override fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Returns null when the fragment has no view, and in that case nothing is cached.
     */
    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        val map = viewCache!!
        var view = map[id]
        // A missing entry or a stored null leads to a new findViewById on the current root, and
        // the result is stored, even when it is null.
        if (view == null) {
            val rootView = this.view ?: return null
            view = rootView.findViewById(id)
            map[id] = view
        }
        return view
    }
}
