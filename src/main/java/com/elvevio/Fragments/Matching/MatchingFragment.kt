/*
 * Shows a swipeable deck of other users' profiles and turns each swipe or button press into a
 * like, pass or superlike through UserService, pacing interstitial ads between them. The card deck
 * calls back through KolodaListener: the canSwipe methods check the signed-in user's limits,
 * onCardDrag fades the overlays, and the swipe and click callbacks pass a card index to
 * likeUserAt, passUserAt or superLikeUserAt. UserService and LocationService reach the fragment
 * only between onStart and onStop, and their callbacks refresh the adapter, the out-of-users view,
 * the pulsing search animation and the location banner. Two local broadcast receivers live from
 * onCreate to onDestroy and refresh the profile picture and the hidden-profile banner; onCreate
 * also starts the ad consent check.
 */
package com.elvevio.Fragments.Matching

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.Navigation.findNavController
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.alvovia.dropletsdk.DropletConstants
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.LocationServiceListener
import com.alvovia.dropletsdk.Services.StoreService
import com.alvovia.dropletsdk.Services.UserService
import com.alvovia.dropletsdk.Services.UserServiceListener
import com.alvovia.dropletsdk.Services.UserSettings
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.common.api.ResolvableApiException
import com.google.firebase.storage.FirebaseStorage
import com.elvevio.AppConfig
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.Fragments.Profile.ProfileFragment
import com.elvevio.Fragments.limit.LikeLimitDialog
import com.elvevio.Fragments.limit.SuperLikeLimitDialog
import com.elvevio.Fragments.limit.UpgradeDialogFragment
import com.elvevio.GlideApp
import com.elvevio.R
import com.elvevio.Services.InterstitialAdManager
import com.elvevio.ViewIds
import com.yalantis.library.Koloda
import com.yalantis.library.KolodaListener
import java.net.URL
import org.jetbrains.anko.bundleOf

class MatchingFragment : LegacyAnimatedFragment(), UserServiceListener, LocationServiceListener,
		KolodaListener {

	/**
	 * Created in onCreateView only when a context is available; finishedLoadingUsers and
	 * usersDidReset use it without a check, so they expect the view to have been created first.
	 */
	private lateinit var cardHolderAdapter: ProfileCardAdapter
	/**
	 * Number of likes and passes since the last interstitial was shown, compared against
	 * AppConfig.swipesBetweenAds.
	 */
	private var swipeCount = 0
	/**
	 * Only showConsentForm sets this, so the form's own loaded callback can reach the form and
	 * show it.
	 */
	var consentForm: ConsentForm? = null
		private set

	/**
	 * The index is the card's position in the deck and is resolved through UserService; an index
	 * with no user returns before anything is recorded or counted toward ads.
	 */
	fun likeUserAt(index: Int) {
		val userToLike = UserService.getUserForDisplayAt(index) ?: return
		UserService.likeUser(userToLike, null)
		maybeShowInterstitialAd(showAdImmediately = false)
	}

	/**
	 * Same path as likeUserAt, but records a pass.
	 */
	fun passUserAt(index: Int) {
		val userToPass = UserService.getUserForDisplayAt(index) ?: return
		UserService.passUser(userToPass, null)
		maybeShowInterstitialAd(showAdImmediately = false)
	}

	/**
	 * Unlike likes and passes, this does not add to swipeCount and tries to show an ad straight
	 * away.
	 */
	fun superLikeUserAt(index: Int) {
		val userToSuperLike = UserService.getUserForDisplayAt(index) ?: return
		UserService.superLikeUser(userToSuperLike, null)
		maybeShowInterstitialAd(showAdImmediately = true)
	}

	/**
	 * Only fine location is checked. When it is missing, the global action opens the permission
	 * screen; with no view yet, nothing happens.
	 */
	fun requestLocationPermissionIfNeeded() {
		if (ContextCompat.checkSelfPermission(requireContext(),
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			val navController = view?.let { findNavController(it) }
			navController?.navigate(R.id.action_global_locationPermissionFragment)
		}
	}

	/**
	 * When signed out, this clears homeProfileImageView in the holderView passed in.
	 */
	fun updateProfileImage(holderView: View?) {
		if (AuthService.currentUser != null) {
			val imageView = holderView?.findViewById<ImageView>(ViewIds.homeProfileImageView)

			// The first stored image is treated as a Firebase Storage path; when there are no
			// images, the view is cleared instead.
			val imagePath: String? = AuthService.currentUser?.images?.firstOrNull()
			imageView?.apply {
				if (imagePath != null) {
					// Glide loads straight from the storage reference, with no fade-in and with
					// disk caching.
					GlideApp.with(this@MatchingFragment)
							.load(FirebaseStorage.getInstance().getReference(imagePath))
							.dontAnimate()
							.diskCacheStrategy(DiskCacheStrategy.ALL)
							.into(this)
				} else {
					setImageDrawable(null)
				}
			}

		} else {
			val imageView = holderView?.findViewById<ImageView>(ViewIds.homeProfileImageView)
			imageView?.apply {
				setImageDrawable(null)
			}
		}
	}

	/**
	 * The banner is visible while UserSettings.showMe is false and gone when it is true; a null
	 * holder view does nothing.
	 */
	fun updateProfileHiddenView(holderView: View?) {

		holderView?.let {

			val profileHiddenView = it.findViewById<ConstraintLayout>(ViewIds.profileHiddenView)
			profileHiddenView?.apply {
				visibility = if (UserSettings.showMe) View.GONE else View.VISIBLE
			}
		}
	}

	/**
	 * The form offers both personalized and non-personalized ads and is shown from
	 * onConsentFormLoaded once load finishes. The closed callback only calls the base handler, so
	 * the chosen status is not acted on here.
	 */
	fun showConsentForm() {

		val formBuilder = ConsentForm.Builder(context, URL("https://app.example/privacy-app"))

		formBuilder.withListener(object : ConsentFormListener() {

			override fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
				super.onConsentFormClosed(consentStatus, userPrefersAdFree)
			}

			override fun onConsentFormLoaded() {
				super.onConsentFormLoaded()
				consentForm?.show()
			}
		}).withPersonalizedAdsOption().withNonPersonalizedAdsOption()

		// The built form is stored in consentForm before load() is called, so the listener's
		// onConsentFormLoaded callback can reach it through the property.
		formBuilder.build().let {
			consentForm = it
			consentForm?.load()
		}
	}

	/**
	 * Three separate instances of one animation start 0, 750 and 1500 ms apart, so the circles
	 * pulse in a staggered wave; each needs its own instance because startOffset is set per
	 * instance.
	 */
	fun startPulsingAnimation() {

		val pulsingCircleAnim = AnimationUtils.loadAnimation(activity, R.anim.pulsing_circle_anim)
		val pulsingCircleAnim2 = AnimationUtils.loadAnimation(activity, R.anim.pulsing_circle_anim)
		pulsingCircleAnim2.startOffset = 750
		val pulsingCircleAnim3 = AnimationUtils.loadAnimation(activity, R.anim.pulsing_circle_anim)
		pulsingCircleAnim3.startOffset = 1500

		view?.findViewById<ImageView>(ViewIds.pulsingCircle)?.apply {
			startAnimation(pulsingCircleAnim)
		}

		view?.findViewById<ImageView>(ViewIds.pulsingCircle2)?.apply {
			startAnimation(pulsingCircleAnim2)
		}

		view?.findViewById<ImageView>(ViewIds.pulsingCircle3)?.apply {
			startAnimation(pulsingCircleAnim3)
		}
	}

	/**
	 * Circles missing from the current view are skipped.
	 */
	fun stopPulsingAnimation() {

		view?.findViewById<ImageView>(ViewIds.pulsingCircle)?.apply {
			clearAnimation()
		}

		view?.findViewById<ImageView>(ViewIds.pulsingCircle2)?.apply {
			clearAnimation()
		}

		view?.findViewById<ImageView>(ViewIds.pulsingCircle3)?.apply {
			clearAnimation()
		}
	}

	// Superlikes show an ad at once; other swipes only after the configured number of swipes
	fun maybeShowInterstitialAd(showAdImmediately: Boolean) {

		// Example with swipesBetweenAds = 3: three likes or passes raise the count 0, 1, 2, 3, and
		// the fourth sees 3 >= 3 and shows a ready ad, resetting the count to 0. If no ad is
		// ready, the count is neither reset nor raised, so the next swipe tries again.
		if (showAdImmediately || swipeCount >= AppConfig.swipesBetweenAds) {

			InterstitialAdManager.getReadyInterstitial()?.apply {
				show()
				swipeCount = 0
			}

		} else {
			swipeCount += 1
		}
	}

	/**
	 * The status is requested for the app's publisher id. On failure, only a debug line is logged
	 * and no form appears.
	 */
	fun requestConsentStatus() {

		val consentInformation = ConsentInformation.getInstance(context)
		consentInformation.requestConsentInfoUpdate(arrayOf(getString(R.string.ADMOB_PUBLISHER_ID)), object : ConsentInfoUpdateListener {

			override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
				// The form is shown only when the status is UNKNOWN and the request comes from the EEA
				// or an unknown location.
				if (consentInformation.isRequestLocationInEeaOrUnknown() && consentStatus == ConsentStatus.UNKNOWN) {
					showConsentForm()
				}
			}

			override fun onFailedToUpdateConsentInfo(error: String) {
				Log.d("AppDebug", "Failed to update consent status")
			}
		})
	}


	/**
	 * The deck asks this before a right swipe. The swipe goes through only when a user is signed
	 * in and isAllowedToLike agrees; over the limit, the like limit dialog opens and the swipe is
	 * refused, and when signed out it is refused with no dialog.
	 */
	override fun canSwipeRight(index: Int, view: View): Boolean {

		// apply is inline, so the returns inside it leave canSwipeRight itself.
		AuthService.currentUser?.apply {
			if (this.isAllowedToLike()) {
				return true

			} else {
				LikeLimitDialog().show(requireFragmentManager(), "LikeLimitDialogFragment")
				return false
			}
		}

		return false
	}

	override fun canSwipeLeft(index: Int, view: View): Boolean {
		return super.canSwipeLeft(index, view)
	}

	override fun onCardDrag(index: Int, view: View, swipeProgressX: Float, swipeProgressY: Float) {

		Log.d("AppDebug", "Card dragged, offset: $swipeProgressX, verticalOffset $swipeProgressY")

		view.apply {

			// Hardware layers are set on each drag event because the overlays' alpha changes on
			// every frame of the drag.
			findViewById<TextView>(ViewIds.passOverlay).apply { setLayerType(View.LAYER_TYPE_HARDWARE, null) }
			findViewById<TextView>(ViewIds.likeOverlay).apply { setLayerType(View.LAYER_TYPE_HARDWARE, null) }
			findViewById<TextView>(ViewIds.superlikeOverlay).apply { setLayerType(View.LAYER_TYPE_HARDWARE, null) }

			// The larger axis decides which overlay shows, and the other overlays are set to 0.
			if (Math.abs(swipeProgressX) > Math.abs(swipeProgressY)) {

				findViewById<TextView>(ViewIds.superlikeOverlay).alpha = 0.0f

				if (swipeProgressX < 0) {

					// The 0.1 offset leaves a dead zone: swipeProgressX = -0.05 gives |min(0.05,
					// 0)| = 0, while -0.5 gives |min(-0.4, 0)| = 0.4 pass opacity.
					findViewById<TextView>(ViewIds.passOverlay).alpha = Math.abs(Math.min(swipeProgressX + 0.1f, 0.0f))
					findViewById<TextView>(ViewIds.likeOverlay).alpha = 0.0f

				} else {

					findViewById<TextView>(ViewIds.passOverlay).alpha = 0.0f
					findViewById<TextView>(ViewIds.likeOverlay).alpha = Math.abs(Math.max(swipeProgressX - 0.1f, 0.0f))
				}

			} else {

				// Only upward drags show the superlike overlay: swipeProgressY = -0.6 gives 0.5,
				// while any downward drag gives 0.
				findViewById<TextView>(ViewIds.superlikeOverlay).alpha = Math.abs(Math.min(swipeProgressY + 0.1f, 0.0f))
				findViewById<TextView>(ViewIds.likeOverlay).alpha = 0.0f
				findViewById<TextView>(ViewIds.passOverlay).alpha = 0.0f
			}
		}
	}

	/**
	 * Same gate as canSwipeRight, but for superlikes and their limit dialog; the returns inside
	 * the inline let leave this method.
	 */
	override fun canSwipeUp(index: Int, view: View): Boolean {

		AuthService.currentUser?.let {
			if (it.isAllowedToSuperLike()) {
				return true

			} else {
				SuperLikeLimitDialog().show(requireFragmentManager(), "SuperLikeLimitDialogFragment")
				return false
			}
		}

		return false
	}

	/**
	 * The fresh list goes to the adapter, and the search animation stops because cards are now
	 * shown.
	 */
	override fun finishedLoadingUsers() {

		view?.findViewById<ConstraintLayout>(ViewIds.outOfUsersView)?.apply {
			this.visibility = View.GONE
		}

		cardHolderAdapter.setUsers(UserService.usersForDisplay)
		stopPulsingAnimation()
	}

	override fun onCardSwipedLeft(index: Int) {
		passUserAt(index)
	}

	/**
	 * Tells UserService that the user on the rewound card is back in the deck; rewinds do not
	 * count toward ads.
	 */
	override fun onCardRewound(index: Int) {
		UserService.getUserForDisplayAt(index)?.let {
			UserService.didRewind(it)
		}
	}

	override fun onCardSwipedUp(index: Int) {
		superLikeUserAt(index)
	}

	override fun onCardSwipedRight(index: Int) {
		likeUserAt(index)
	}

	override fun locationAuthorizationChanged() {
		super.locationAuthorizationChanged()
	}

	/**
	 * A successful location update hides the error banner that locationFetchFailed shows.
	 */
	override fun locationDidChange() {
		view?.findViewById<TextView>(ViewIds.locationErrorBanner)?.apply {
			visibility = View.GONE
		}
	}

	override fun locationFetchFailed(error: Error) {
		view?.findViewById<TextView>(ViewIds.locationErrorBanner)?.apply {
			visibility = View.VISIBLE
		}
	}

	/**
	 * The pass, like and superlike buttons end in the same methods as swipes, so a button press
	 * also counts toward ads.
	 */
	override fun onClickLeft(index: Int) {
		passUserAt(index)
	}

	override fun needLocationPermission() {
		super.needLocationPermission()
	}

	override fun needLocationRequest(exception: ResolvableApiException) {
		super.needLocationRequest(exception)
	}

	override fun onNewTopCard(index: Int) {
		super.onNewTopCard(index)
	}

	/**
	 * The receivers are registered on the application context so they keep working across view
	 * recreation until onDestroy removes them. The consent check runs once for each creation of
	 * the fragment.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		activity?.applicationContext?.let {
			LocalBroadcastManager
					.getInstance(it)
					.registerReceiver(profileImageUpdateReceiver, IntentFilter(DropletConstants.userProfileImageUpdatedBroadcast))

			LocalBroadcastManager
					.getInstance(it)
					.registerReceiver(settingsUpdateReceiver, IntentFilter(DropletConstants.userSettingsUpdatedBroadcast))
		}

		requestConsentStatus()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

		val homeView = inflater.inflate(R.layout.fragment_home,
				container, false)

		// Without a context, no adapter is attached and cardHolderAdapter stays uninitialized.
		context?.let {

			val usersAvailableForDisplay = UserService.usersForDisplay
			cardHolderAdapter = ProfileCardAdapter(it, usersAvailableForDisplay)
			val cardHolder = homeView.findViewById<Koloda>(ViewIds.cardHolder)
			cardHolder.setAdapter(cardHolderAdapter)
		}

		// The listener is set even when no adapter was attached above.
		val cardHolder = homeView.findViewById<Koloda>(ViewIds.cardHolder)
		cardHolder.kolodaListener = this

		homeView.findViewById<Button>(ViewIds.homeSettingsButton).apply {
			setOnClickListener { findNavController(homeView).navigate(R.id.toSettingsFragment) }
		}

		// The own picture opens the signed-in user's profile, where it can be edited.
		homeView.findViewById<ImageView>(ViewIds.homeProfileImageView).apply {
			setOnClickListener { findNavController(homeView).navigate(R.id.toProfileFragment) }
		}

		homeView.findViewById<Button>(ViewIds.showProfileButton).apply {
			setOnClickListener {
				// Turning showMe on resets UserService and hides the banner at once, without
				// waiting for the settings broadcast.
				UserSettings.showMe = true
				UserService.resetService()
				updateProfileHiddenView(homeView)
			}
		}

		homeView.findViewById<ImageButton>(ViewIds.rewindButton).apply {
			setOnClickListener {

				// Rewind works freely when the config does not require a subscription; otherwise
				// only subscribers get it, and everyone else sees the upgrade dialog.
				if (!AppConfig.rewindRequiresSubscription
						|| StoreService.isSubscribed()) {

					homeView.findViewById<Koloda>(ViewIds.cardHolder)?.apply {
						reloadPreviousCard()
					}
				} else {
					UpgradeDialogFragment().show(requireFragmentManager(), "UpgradeDialog")
				}
			}
		}

		// These buttons drive the deck directly, and the deck then reports back through the
		// matching onClick listener method above.
		homeView.findViewById<ImageButton>(ViewIds.passButton).apply {
			setOnClickListener {
				homeView.findViewById<Koloda>(ViewIds.cardHolder).onClickLeft()
			}
		}

		homeView.findViewById<ImageButton>(ViewIds.ultraLikeButton).apply {
			setOnClickListener {
				homeView.findViewById<Koloda>(ViewIds.cardHolder).onClickUp()
			}
		}

		homeView.findViewById<ImageButton>(ViewIds.likeButton).apply {
			setOnClickListener {
				homeView.findViewById<Koloda>(ViewIds.cardHolder).onClickRight()
			}
		}

		homeView.findViewById<ImageButton>(ViewIds.explorerButton).apply {
			// The button is selected whenever activeLocation is anything other than -1.
			isSelected = if (UserSettings.activeLocation == -1) {
				false

			} else {
				true
			}
		}

		homeView.findViewById<ImageButton>(ViewIds.explorerButton).apply {
			setOnClickListener { findNavController(homeView).navigate(R.id.toSelectLocationFragment) }
		}

		updateProfileImage(homeView)
		updateProfileHiddenView(homeView)

		return homeView
	}

	override fun onDestroyView() {
		// Runs before the view goes away, on every view teardown, even when the fragment itself
		// stays alive.
		UserService.processUsersToDiscard()
		super.onDestroyView()
	}

	override fun onDestroy() {
		// The receivers registered in onCreate go with the fragment.
		activity?.applicationContext?.let {
			LocalBroadcastManager.getInstance(it).unregisterReceiver(profileImageUpdateReceiver)
			LocalBroadcastManager.getInstance(it).unregisterReceiver(settingsUpdateReceiver)
		}
		super.onDestroy()
	}

	override fun onStart() {
		super.onStart()

		// The fragment is a listener only while started, so service callbacks that touch the view
		// do not arrive while it is stopped. The permission check repeats on each start.
		UserService.listener = this
		LocationService.addListener(this)
		startPulsingAnimation()
		requestLocationPermissionIfNeeded()
	}

	override fun onStop() {

		UserService.listener = null
		LocationService.removeListener(this)
		super.onStop()
	}

	override fun outOfUsers() {

		// Stops the search animation and shows the out-of-users view, the reverse of
		// finishedLoadingUsers.
		stopPulsingAnimation()

		view?.findViewById<ConstraintLayout>(ViewIds.outOfUsersView)?.apply {
			visibility = View.VISIBLE
		}
	}


	override fun onClickRight(index: Int) {
		likeUserAt(index)
	}

	override fun onClickUp(index: Int) {
		superLikeUserAt(index)
	}

	override fun onCardDoubleTap(index: Int) {
		super.onCardDoubleTap(index)
	}

	/**
	 * After a reset, the adapter gets the new list and the search animation restarts.
	 */
	override fun usersDidReset() {

		view?.findViewById<ConstraintLayout>(ViewIds.outOfUsersView)?.apply {
			visibility = View.GONE
		}

		cardHolderAdapter.setUsers(UserService.usersForDisplay)
		startPulsingAnimation()
	}

	override fun onCardSingleTap(index: Int) {

		// Opens the tapped user's profile as a dialog, passing the uid under "userId" and this
		// fragment as target with request code 0.
		UserService.getUserForDisplayAt(index)?.let {

			val args = bundleOf("userId" to it.uid)

			ProfileFragment().apply {
				arguments = args
				setTargetFragment(this@MatchingFragment, 0)
				show(this@MatchingFragment.requireFragmentManager(), "ProfileFragment")
			}
		}
	}

	override fun onCardLongPress(index: Int) {
		super.onCardLongPress(index)
	}

	/**
	 * The animation runs while the next batch loads, and finishedLoadingUsers or outOfUsers later
	 * reports the result.
	 */
	override fun onEmptyDeck() {
		startPulsingAnimation()
		UserService.loadUsers()
	}

	/**
	 * These receivers outlive the view, so view may be null here; the update methods then do
	 * nothing.
	 */
	private val profileImageUpdateReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			updateProfileImage(view)
		}
	}

	private val settingsUpdateReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			updateProfileHiddenView(view)
		}
	}
}
