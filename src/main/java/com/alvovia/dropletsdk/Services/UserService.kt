/*
 * Builds a queue of candidate users to show the signed-in user, fed by three Firebase sources:
 * GeoFire queries around the search location, the user's incoming pending likes and super likes,
 * and boosted users. Every candidate passes checkUserSuitability (not self, not already swiped,
 * within filters, profile complete) before it enters pendingUsers. continueLoadingUsers acts as
 * the state machine. Its first call attaches the listeners and geo queries. Later calls either
 * move the pending stack into usersForDisplay or widen the radius by 5 until the maximum distance.
 * The expected and received response counters decide when a radius round has finished. Swipe
 * methods write to Firebase and queue uids in usersToDiscard, which loadUsers prunes before
 * loading resumes.
 */
package com.alvovia.dropletsdk.Services

import android.preference.PreferenceManager
import android.util.Log
import com.alvovia.dropletsdk.Configuration
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Model.User
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.GeoQuery
import com.firebase.geofire.GeoQueryEventListener
import com.google.android.gms.common.api.ResolvableApiException
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import java.util.Date

/**
 * A singleton that registers itself with LocationService while it waits for a location; of its
 * methods, only onUserResponse is synchronized.
 */
object UserService: LocationServiceListener {
    // Public variables
    var defaultPendingUsersNumber = 25
    /**
     * Set true only by passUser; cleared by likeUser, superLikeUser and didRewind.
     */
    var isRewindAvailable = false
    /**
     * Display order for getUserForDisplayAt; each flush appends a sorted batch after the entries
     * already here.
     */
    var usersForDisplay: MutableList<User> = mutableListOf()
    /**
     * Swiped uids wait here until processUsersToDiscard runs, so positions in usersForDisplay
     * don't shift between swipes and the next loadUsers.
     */
    var usersToDiscard: MutableList<String> = mutableListOf()

    // Private variables
    val defaultSearchRadius = 0.5
    private var searchRadius = defaultSearchRadius
    /**
     * Gains one for each geo query's ready event and one for each entered key; onUserResponse
     * counts up received until it reaches this.
     */
    private var expectedUserResponses = 0
    private var receivedUserResponses = 0

    /**
     * Set once a radius round's counters match; continueLoadingUsers won't widen the radius or
     * report out of users before this.
     */
    private var queryFinished = false
    /**
     * True while a load is in progress; callbacks call continueLoadingUsers again only while this
     * holds, and onUserResponse ignores events when it is false.
     */
    private var loadingUsers = false
    /**
     * Keeps the boosted-users query to one run between resets.
     */
    private var boostedUsersLoaded = false

    /**
     * A non-null ref doubles as the "listener attached" flag that continueLoadingUsers checks.
     */
    private var pendingLikesRef: Query? = null
    private var pendingLikesListener: ChildEventListener? = null
    private var superLikesRef: Query? = null
    private var superLikesListener: ChildEventListener? = null

    private var allUsers: MutableList<User> = mutableListOf()
    private var pendingUsers: MutableList<User> = mutableListOf()
    /**
     * An empty list means user loading hasn't started yet, which continueLoadingUsers and
     * locationDidChange both test.
     */
    private var geoQueries: MutableList<GeoQuery> = mutableListOf()

    init {
        // Reading this property forces the ConnectionService object to initialize when UserService
        // is first used.
        ConnectionService.connected
    }

    /**
     * Receives finishedLoadingUsers, outOfUsers and usersDidReset.
     */
    var listener: UserServiceListener? = null

    /**
     * Watches pending_likes/<own uid>; Firebase delivers onChildAdded for every existing child and
     * then for new ones. With no signed-in user, the ref stays null, so the next
     * continueLoadingUsers tries again.
     */
    private fun addPendingLikesListener() {
        val currentUser = AuthService.currentUser ?: return
        pendingLikesRef = FirebaseDatabase.getInstance().getReference("pending_likes/" + currentUser.uid)

        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val userID = snapshot.key ?: return
                // Builds the app's user type by reflection, through whichever constructor is
                // listed first, which must accept the uid alone.
                val user = Configuration.userType.constructors.first().call(userID)

                // Make sure the user isn't already in the pending users array
                val pendingUser = pendingUsers.find { it.uid == user.uid }
                if (pendingUser != null) {
                    return
                }

                // Make sure the user isn't already in the userForDisplay array
                val userForDisplay = usersForDisplay.find { it.uid == user.uid }
                if (userForDisplay != null) {
                    return
                }

                // The check is asynchronous, so while a load is running each accepted like re-runs
                // continueLoadingUsers, which may push the stack over the flush threshold.
                checkUserSuitability(user = user, completion = { isSuitable ->
                    if (!isSuitable) {
                        return@checkUserSuitability
                    }

                    addPendingUser(user)

                    if (loadingUsers) {
                        continueLoadingUsers()
                    }
                })
            }

            override fun onCancelled(error: DatabaseError) {

            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildRemoved(snapshot: DataSnapshot) {

            }
        }

        pendingLikesListener = pendingLikesRef?.addChildEventListener(childEventListener)
    }

    /**
     * Skips the duplicate checks used for pending likes, because prioritizeSuperLike itself
     * removes any pending copy and reinserts the user at the head.
     */
    private fun addSuperLikesListener() {
        val currentUser = AuthService.currentUser ?: return
        superLikesRef = FirebaseDatabase.getInstance().getReference("super_likes/" + currentUser.uid)

        val childEventListener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                val userID = snapshot.key ?: return
                val user = Configuration.userType.constructors.first().call(userID)

                checkUserSuitability(user = user, completion = { isSuitable ->
                    if (!isSuitable) {
                        return@checkUserSuitability
                    }

                    user.isSuperlike = true
                    prioritizeSuperLike(user)

                    if (loadingUsers) {
                        continueLoadingUsers()
                    }
                })
            }

            override fun onCancelled(error: DatabaseError) {

            }

            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {

            }

            override fun onChildRemoved(snapshot: DataSnapshot) {

            }
        }

        superLikesListener = superLikesRef?.addChildEventListener(childEventListener)
    }

    /**
     * Needs a search location, a current location and the user's stored location. If any is
     * missing, it registers for callbacks and requests a location, and locationDidChange calls
     * back into here.
     */
    private fun addUsersListener() {
        // Check if this has a search location set
        val location = LocationService.searchLocation()
        if (location == null || LocationService.currentLocation == null) {
            LocationService.addListener(this)
            Log.d("DropletDebug", "In addUsersListener, but need location so requesting")
            LocationService.requestLocation()
            return
        }
        // get the current user
        val currentUser = AuthService.currentUser
        if (currentUser?.location == null) {
            LocationService.addListener(this)
            Log.d("DropletDebug", "In addUsersListener, but need location so requesting")
            LocationService.requestLocation()
            return
        }

        Log.d("DropletDebug", "In addUsersListener and now have location!")

        // get a list of the raw genders for the current user
        val rawGender = Gender.from(AuthService.currentUser?.gender)
        val rawInterestedIn = Gender.from(AuthService.currentUser?.interestedIn)
        // Stops the load while leaving geoQueries empty, so a later continueLoadingUsers starts
        // over from here.
        if (rawGender == null || rawInterestedIn == null) {
            Log.d("DropletDebug", "rawGender or rawInterestedIn null!")
            loadingUsers = false
            return
        }
        // Any gender other than male is encoded as "f".
        val sex =  if (rawGender == Gender.male) {
            "m"
        } else {
            "f"
        }

        // Only setup geoqueries for the genders that the user is interested in
        if (rawInterestedIn.contains(Gender.male)) {
            val geoRef = FirebaseDatabase.getInstance().getReference("geo/m_$sex")
            setupGeoQuery(geoRef, location.location())
        }
        if (rawInterestedIn.contains(Gender.female)) {
            val geoRef = FirebaseDatabase.getInstance().getReference("geo/f_$sex")
            setupGeoQuery(geoRef, location.location())
        }
    }

    /**
     * Keeps uids unique within pendingUsers; callers check usersForDisplay themselves.
     */
    internal fun addPendingUser(user: User) {
        // Make sure the user isn't already in the list
        val existingUser = pendingUsers.find { it.uid == user.uid }
        if (existingUser != null) {
            return
        }

        pendingUsers.add(user)
    }

    /**
     * The completion gets true only if every stage passes: the user is not the signed-in user, has
     * no swipe record, meets the filters and has a complete profile.
     */
    internal fun checkUserSuitability(user: User, completion: (Boolean) -> Unit) {
        val userID = user.uid
        if (userID == AuthService.currentUser?.uid) {
            completion(false)
            return
        }

        // For an already swiped user, the leftover like and super like they sent are deleted (null
        // values delete paths in updateChildren), so the listeners won't deliver them again.
        haveSwipedUser(user = user, onSwiped =  { swipedUser ->
            val uid = AuthService.currentUser?.uid

            if (uid != null) {
                val updates = mapOf(
                        "pending_likes/" + uid + "/" + swipedUser.uid to null,
                        "super_likes/" + uid + "/" + swipedUser.uid to null
                )

                FirebaseDatabase.getInstance().reference.updateChildren(updates)
            }

            completion(false)
            return@haveSwipedUser
        }, onNotSwiped = { finalUser ->
            checkUserWithinFilters(user = finalUser, completion = { error, completed, _ ->
                if (error != null || completed != true) {
                    completion(false)
                    return@checkUserWithinFilters
                }

                completion(true)
            })
        })
    }

    /**
     * Decides in this order: attach the missing listeners, start the geo queries, flush a large
     * pending stack, wait for the current round, then widen the radius or finish. Example: with 10
     * pending, a finished round, radius 5.5 and a max of 50, the radius grows to 10.5.
     */
    internal fun continueLoadingUsers() {
        Log.d("DropletDebug", "In Continue Loading Users")
        loadingUsers = true

        if (pendingLikesRef == null) {
            addPendingLikesListener()
        }

        if (superLikesRef == null) {
            addSuperLikesListener()
        }

        // If we don't have geoqueries setup yet, we haven't started loading users yet.
        // Let's get started!
        if (geoQueries.size == 0) {
            addUsersListener()
            loadBoostedUsers()
            return
        }

        // If we have a good stack of pending users, will setup the main wave to display them all.
        val havePendingUsers = havePendingUsers()
        // The comparison is strict, so exactly defaultPendingUsersNumber pending users keeps the
        // search going.
        if (havePendingUsers && pendingUsers.size > defaultPendingUsersNumber) {
            loadingUsers = false
            movePendingUsersToForDisplay()
            return
        }

        // If this earlier section didn't trigger, then our number of pending users is small
        // We need to check if our current search radius query is finished yet
        if (!queryFinished) {
            return
        }

        if (isMaxRadiusReached()) {
            if (havePendingUsers) {
                loadingUsers = false
                Log.d("DropletDebug", "Moving pending users to display")
                movePendingUsersToForDisplay()
            }else {
                Log.d("DropletDebug", "Out of users")
                listener?.outOfUsers()
            }
        } else {
            Log.d("DropletDebug", "increasing search radius")
            // Cleared before widening, so the next decision waits for the new round to complete.
            queryFinished = false
            increaseSearchRadius()
        }
    }

    /**
     * Any value at user_swipes/<own uid>/<their uid> means the user was swiped. A failed read, or
     * no signed-in user, is treated as not swiped.
     */
    private fun haveSwipedUser(user: User, onSwiped: (User) -> Unit, onNotSwiped: (User) -> Unit) {
        val currentUser = AuthService.currentUser
        val uid = currentUser?.uid
        if (uid == null) {
            onNotSwiped(user)
            return
        }

        FirebaseDatabase.getInstance().getReference("user_swipes/$uid/${user.uid}").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    onSwiped(user)
                    return
                }
                // user hasn't been passed, continue
                onNotSwiped(user)
            }

            override fun onCancelled(error: DatabaseError) {
                onNotSwiped(user)
            }

        })
    }

    /**
     * GeoFire fires onGeoQueryReady again for each query after setRadius, so each query adds one
     * expected response. For example, 0.5 becomes 5.5 and then 10.5; with a max of 12, 10.5
     * becomes min(15.5, 12) = 12.
     */
    private fun increaseSearchRadius() {
        // update expected events?
        expectedUserResponses += geoQueries.size
        searchRadius = kotlin.math.min(searchRadius + 5 , UserSettings.maxDistance.toDouble()) // will increase by 5km each time
        Log.d("DropletDebug", "Increasing search radius, new radius: " + searchRadius)
        for (geoQuery: GeoQuery in geoQueries) {
            geoQuery.setRadius(searchRadius)
        }
    }

    /**
     * Because increaseSearchRadius caps the value at maxDistance, this eventually becomes true.
     */
    private fun isMaxRadiusReached(): Boolean {
        return searchRadius >= UserSettings.maxDistance
    }

    /**
     * Boosted users are ordered by their timestamp value. Starting at the stored
     * lastBoostTimestamp plus 1 returns only boosts newer than the last boosted user swiped. With
     * no stored value, the default of 0 returns every boost from 1 onward.
     */
    private fun loadBoostedUsers() {
        if (boostedUsersLoaded) {
            return
        }
        val currentUser = AuthService.currentUser ?: return
        boostedUsersLoaded = true

        val ref = FirebaseDatabase.getInstance().getReference("boosted_users").orderByValue()
        val preferences = PreferenceManager.getDefaultSharedPreferences(DropletBaseApp.applicationContext())
        // find users boosted since last time we boosted a user
        val query = ref.startAt(preferences.getLong("${currentUser.uid}_lastBoostTimestamp", 0).toDouble() + 1)

        query.addListenerForSingleValueEvent(object: ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                for (fbUser in snapshot.children) {
                    Log.d("DropletDebug", "Checking boosted user: " + fbUser.key)
                    val userID = fbUser.key
                    val user = Configuration.userType.constructors.first().call(userID)
                    // Integer values come back from Firebase as Long, so another value type leaves
                    // manualBoostedDate unset.
                    val timestamp = fbUser.value as? Long
                    if (timestamp != null) {
                        user.manualBoostedDate = Date(timestamp)
                    }

                    // Make sure the user isn't already in the pending users array
                    val pendingUser = pendingUsers.find { it.uid == user.uid }
                    if (pendingUser != null) {
                        continue
                    }

                    // Make sure the user isn't already in the userForDisplay array
                    val userForDisplay = usersForDisplay.find { it.uid == user.uid }
                    if (userForDisplay != null) {
                        continue
                    }

                    // Unlike the geo path, these checks don't touch the response counters; they
                    // only re-run continueLoadingUsers while a load is active.
                    checkUserSuitability(user = user, completion = { isSuitable ->
                        Log.d("DropletDebug", "${user.uid} Boosted User Suitable: $isSuitable")
                        if (!isSuitable) {
                            return@checkUserSuitability
                        }

                        addPendingUser(user)

                        if (loadingUsers) {
                            continueLoadingUsers()
                        }
                    })
                }
            }

            override fun onCancelled(error: DatabaseError) {

            }

        })
    }

    /**
     * Sorts the batch by lastSignIn, newest first, and appends it after the existing display
     * entries. It then empties pendingUsers and notifies the listener.
     */
    private fun movePendingUsersToForDisplay() {
        // Sort the users
        if (pendingUsers.size > 1) {
            pendingUsers.sortByDescending { it.lastSignIn }
        }

        // Move the users to be displayed
        usersForDisplay.addAll(pendingUsers)
        pendingUsers.clear()

        for (u in usersForDisplay) {
            Log.d("DropletDebug", "Pending User last signed in: " + u.lastSignIn)
        }

        // Tell the listeners we have finished
        listener?.finishedLoadingUsers()
    }

    /**
     * Skips only when the user is already displayed as a super like; a displayed entry without the
     * flag still lets the user go to the head of pendingUsers.
     */
    internal fun prioritizeSuperLike(user: User) {
        val existingUser = usersForDisplay.find { it.uid == user.uid }
        if (existingUser != null && existingUser.isSuperlike) {
            return
        }

        removePendingUser(user)
        pendingUsers.add(0, user)
    }

    /**
     * Removes only the first match, which is enough because addPendingUser keeps uids unique.
     */
    private fun removePendingUser(user: User) {
        val index = pendingUsers.indexOfFirst { it.uid == user.uid }
        if (index < 0) {
            return
        }

        pendingUsers.removeAt(index)
    }

    /**
     * Nulling both fields lets continueLoadingUsers attach a fresh listener later.
     */
    private fun removePendingLikesListener() {
        val childListener = pendingLikesListener
        if (childListener != null) {
            pendingLikesRef?.removeEventListener(childListener)
            pendingLikesListener = null
            pendingLikesRef = null
        }
    }

    private fun removeSuperLikesListener() {
        val childListener = superLikesListener
        if (childListener != null) {
            superLikesRef?.removeEventListener(childListener)
            superLikesListener = null
            superLikesRef = null
        }
    }

    /**
     * Runs before the pending and display lists are cleared in resetService.
     */
    private fun clearGeoQueriesAndListeners() {
        // Each query has its listeners removed before the list is cleared, and both response counters are
        // reset with it.
        for (geoQuery in geoQueries) {
            geoQuery.removeAllListeners()
        }
        geoQueries.clear()
        expectedUserResponses = 0
        receivedUserResponses = 0

        removePendingLikesListener()
        removeSuperLikesListener()
    }

    /**
     * The query's own ready event counts as one expected response before any keys arrive.
     */
    private fun setupGeoQuery(geoRef: DatabaseReference, location: GeoLocation?) {
        val geoQuery = GeoFire(geoRef).queryAtLocation(location, searchRadius)
        geoQueries.add(geoQuery)
        expectedUserResponses += 1

        geoQuery.addGeoQueryEventListener(object: GeoQueryEventListener {
            override fun onKeyEntered(userID: String?, location: GeoLocation?) {
                if (userID == null) {
                    return
                }

                // Each entered key adds one more response to wait for
                expectedUserResponses += 1

                val user = Configuration.userType.constructors.first().call(userID)

                // Make sure the user isn't already in the pending users array
                val pendingUser = pendingUsers.find { it.uid == user.uid }
                if (pendingUser != null) {
                    // Duplicates still report a response, so the counters stay balanced.
                    onUserResponse()
                    return
                }

                // Make sure the user isn't already in the userForDisplay array
                val userForDisplay = usersForDisplay.find { it.uid == user.uid }
                if (userForDisplay != null) {
                    onUserResponse()
                    return

                }

                checkUserSuitability(user = user, completion = { isSuitable ->
                    if (isSuitable) {
                        addPendingUser(user)
                    }
                    onUserResponse()
                })
            }

            override fun onKeyExited(userID: String?) {

            }

            override fun onKeyMoved(userID: String?, location: GeoLocation?) {

            }

            // Also fires after each setRadius, closing that radius round for this query.
            override fun onGeoQueryReady() {
                // Mark this query finished, and move to the next step
                onUserResponse()
            }

            override fun onGeoQueryError(error: DatabaseError?) {
            }

        })
    }

    /**
     * Loads the full user; complete means userSetupComplete holds and at least one image exists.
     * The error argument is null in both cases.
     */
    internal fun checkUserProfileComplete(user: User, completion: (Error?, Boolean?, User) -> Unit) {
        user.loadUser {
            if (!user.userSetupComplete() || user.images.size == 0) {
                completion(null, false, user)
                return@loadUser
            } else {
                completion(null, true, user)
            }
        }
    }

    /**
     * Synchronized because geo and database callbacks all report here. Example: two queries expect
     * 2, three entered keys raise that to 5, and after three suitability results plus two ready
     * events, received reaches 5. The round then finishes and both counters reset to 0.
     */
    @Synchronized
    internal fun onUserResponse() {
        // Don't respond if this is no longer running
        if (!loadingUsers) {
            return
        }

        receivedUserResponses += 1
        if (receivedUserResponses < expectedUserResponses) {
            return
        }

        queryFinished = true
        receivedUserResponses = 0
        expectedUserResponses = 0

        continueLoadingUsers()
    }
    /**
     * Loads only the filter fields first and rejects the user early if isSuitableFor fails; the
     * full profile loads only for users that pass.
     */
    internal fun checkUserWithinFilters(user: User, completion: (Error?, Boolean?, User) -> Unit) {
        val currentUser = AuthService.currentUser
        if (currentUser == null) {
            completion(null, false, user)
            return
        }

        user.loadUserFilterParamsOnly {
            if (!user.isSuitableFor(currentUser)) {
                completion(null, false, user)
                return@loadUserFilterParamsOnly
            }

            checkUserProfileComplete(user, completion)
        }
    }

    fun canRewind(): Boolean {
        return isRewindAvailable
    }

    /**
     * Deleting the swipe record lets haveSwipedUser accept the user again. Dropping the uid from
     * usersToDiscard keeps it on display at the next prune.
     */
    fun didRewind(user: User) {
        val currentUser = AuthService.currentUser ?: return

        isRewindAvailable = false
        usersToDiscard.remove(user.uid)

        val userSwipesRef = FirebaseDatabase.getInstance().getReference("user_swipes/" + currentUser.uid + "/" + user.uid)
        userSwipesRef.removeValue()
    }
    fun getUserForDisplayAt(position: Int): User? {
        // Returns null for any position out of range.
        return usersForDisplay.getOrNull(position)
    }
    /**
     * Display entries are checked before pending ones.
     */
    fun getUserForID(userID: String): User? {
        // there shouldn't be both a pending AND a display user for the same ID
        val userForDisplay = usersForDisplay.find { it.uid == userID }
        if (userForDisplay != null) {
            return userForDisplay
        }

        val pendingUser = pendingUsers.find { it.uid == userID }
        if (pendingUser != null) {
            return pendingUser
        }

        return null
    }
    fun havePendingUsers(): Boolean {
        return pendingUsers.size > 0
    }

    // 'swipe' triggered for each user of the "like" variety
    fun likeUser(user: User, completion: ((Error?) -> Unit)?) {
        isRewindAvailable = false

        val currentUser = AuthService.currentUser
        if (currentUser == null) {
            completion?.invoke(Error())
            return
        }
        currentUser.incrementLikeCount()
        val updates = mapOf(
                "user_likes/" + currentUser.uid + "/" + user.uid to ServerValue.TIMESTAMP,
                "pending_likes/" + user.uid + "/" + currentUser.uid to ServerValue.TIMESTAMP,
                "user_swipes/" + currentUser.uid + "/" + user.uid to mapOf("timestamp" to ServerValue.TIMESTAMP, "type" to "like")
        )

        // Stores the boost time so the next loadBoostedUsers starts after this user. It is saved
        // whether or not the Firebase write succeeds.
        if (user.manualBoostedDate != null) {
            // update the last time we boosted to that users time
            val editor = PreferenceManager.getDefaultSharedPreferences(DropletBaseApp.applicationContext()).edit()
            editor.putLong("${currentUser.uid}_lastBoostTimestamp", user.manualBoostedDate?.time ?: 0)
            editor.commit()
        }

        FirebaseDatabase.getInstance().reference.updateChildren(updates) { error, ref ->
            if (error != null) {
                completion?.invoke(Error(error.message))
                return@updateChildren
            }

            usersToDiscard.add(user.uid)
            completion?.invoke(null)
        }
    }

    /// Gets the UserService to continue
    fun loadUsers() {
        if (loadingUsers) {
            if (isMaxRadiusReached() && queryFinished) {
                listener?.outOfUsers()
            }
            return
        }

        processUsersToDiscard()

        continueLoadingUsers()
    }

    // Location Service Listener
    override fun locationAuthorizationChanged() {
        super.locationAuthorizationChanged()
    }
    /**
     * The service unregisters first; loading starts only if no geo queries exist yet.
     */
    override fun locationDidChange() {
        Log.d("DropletDebug", "Location changed inside UserService, so adding user listener!")
        LocationService.removeListener(this)

        // Only start loading users if they aren't already being loaded
        if (geoQueries.size == 0) {
            addUsersListener()
            loadBoostedUsers()
        }
    }
    /**
     * Leaves geoQueries empty, so the next loadUsers asks for a location again.
     */
    override fun locationFetchFailed(error: Error) {
        Log.d("DropletDebug", "Location fetch failed, inside UserService!")

        LocationService.removeListener(this)
        loadingUsers = false
    }
    override fun needLocationPermission() {
        super.needLocationPermission()
    }
    override fun needLocationRequest(exception: ResolvableApiException) {
        super.needLocationRequest(exception)
    }

    // 'swipe' triggered for each user of the "pass" variety
    fun passUser(user: User, completion: ((Error?) -> Unit)?) {
        val currentUser = AuthService.currentUser
        if (currentUser == null) {
            completion?.invoke(Error())
            return
        }
        usersToDiscard.add(user.uid)
        isRewindAvailable = true
        val updates = mapOf(
                "pending_likes/" + user.uid + "/" + currentUser.uid to null,
                "super_likes/" + user.uid + "/" + currentUser.uid to null,
                "user_swipes/" + currentUser.uid + "/" + user.uid to mapOf("timestamp" to ServerValue.TIMESTAMP, "type" to "pass")
        )

        if (user.manualBoostedDate != null) {
            // update the last time we boosted to that users time
            val editor = PreferenceManager.getDefaultSharedPreferences(DropletBaseApp.applicationContext()).edit()
            editor.putLong("${currentUser.uid}_lastBoostTimestamp", user.manualBoostedDate?.time ?: 0)
            editor.commit()
        }

        FirebaseDatabase.getInstance().reference.updateChildren(updates) { error, ref ->
            if (error != null) {
                completion?.invoke(Error(error.message))
                return@updateChildren
            }

            completion?.invoke(null)
        }
    }

    /**
     * Removes every display entry whose uid is queued, then empties the queue.
     */
    fun processUsersToDiscard() {
        usersForDisplay.removeAll { usersToDiscard.contains(it.uid) }
        usersToDiscard.clear()
    }
    /**
     * Tears down the geo queries, the like listeners and the counters, then empties both lists. It
     * restores the starting radius and flags, so the next loadUsers starts from the beginning,
     * including the boosted query.
     */
    fun resetService() {
        boostedUsersLoaded = false

        clearGeoQueriesAndListeners()
        pendingUsers.clear()
        usersForDisplay.clear()

        searchRadius = defaultSearchRadius
        queryFinished = false
        loadingUsers = false

        // Notify listeners that the users were reset, they can redraw from scratch
        listener?.usersDidReset()
    }
    fun resetUsers() {
        resetService()
    }
    // 'swipe' triggered up each user of the "superlike" variety
    fun superLikeUser(user: User, completion: ((Error?) -> Unit)?) {
        isRewindAvailable = false

        // update our local data
        val currentUser = AuthService.currentUser
        if (currentUser == null) {
            completion?.invoke(Error())
            return
        }
        currentUser.incrementSuperLikeCount()

        val updates = mapOf(
                "user_likes/" + currentUser.uid + "/" + user.uid to ServerValue.TIMESTAMP,
                "super_likes/" + user.uid + "/" + currentUser.uid to ServerValue.TIMESTAMP,
                "user_swipes/" + currentUser.uid + "/" + user.uid to mapOf("timestamp" to ServerValue.TIMESTAMP, "type" to "superlike"))

        if (user.manualBoostedDate != null) {
            // update the last time we boosted to that users time
            val editor = PreferenceManager.getDefaultSharedPreferences(DropletBaseApp.applicationContext()).edit()
            editor.putLong("${currentUser.uid}_lastBoostTimestamp", user.manualBoostedDate?.time ?: 0)
            editor.commit()
        }

        FirebaseDatabase.getInstance().reference.updateChildren(updates) { error, _ ->
            if (error != null) {
                completion?.invoke(Error(error.message))
                return@updateChildren
            }

            usersToDiscard.add(user.uid)
            completion?.invoke(null)
        }
    }
}
