/*
 * Loads batches of other users for a grid, either by GeoFire radius queries or by paged
 * recent-sign-in filters, depending on a search type kept in shared preferences. Loading runs in
 * rounds: continueLoading creates the queries (asking for a location first if one is missing),
 * each expected event raises queryCount, and each handled event goes through checkQueriesFinished.
 * When the two counts meet, continueLoading runs again. Verified candidates collect in foundUsers
 * until more than maxUsers are found or the search is exhausted; finishLoading then moves them to
 * loadedUsers and tells the listener. All state lives in this singleton, and changing the search
 * type clears it.
 */
package com.elvevio.Services

import android.content.Context
import android.util.Log

import com.alvovia.dropletsdk.Configuration
import com.alvovia.dropletsdk.DropletBaseApp
import com.alvovia.dropletsdk.Model.Gender
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.LocationServiceListener
import com.alvovia.dropletsdk.Services.UserServiceSearchType
import com.firebase.geofire.GeoFire
import com.firebase.geofire.GeoLocation
import com.firebase.geofire.GeoQuery
import com.firebase.geofire.GeoQueryEventListener
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/**
 * Registers itself with LocationService only while it waits for a location, and removes itself in
 * either callback.
 */
object GridUserService: LocationServiceListener {
    private var listener: GridUserServiceListener? = null
    /**
     * Number of completion events expected in the current round; processedCount counts those
     * already received.
     */
    private var queryCount = 0
    private var processedCount = 0
    /**
     * Set when a round's counts meet; continueLoading only widens the search or reports exhaustion
     * once this is true.
     */
    private var allQueriesDone = false
    /**
     * True from continueLoading until a load ends; while false, checkQueriesFinished ignores
     * events.
     */
    private var isLoading = false
    /**
     * Read once from shared preferences when the object is first used.
     */
    private var searchType = loadSearchType()

    /**
     * Verified users of the load in progress, not yet given to the UI; loadedUsers keeps every
     * published batch and is what getUserAt indexes.
     */
    private val foundUsers = arrayListOf<User>()
    private val loadedUsers = arrayListOf<User>()

    private val distanceQueries = arrayListOf<GeoQuery>()
    private val timeQueries = arrayListOf<RecentSignInFilter>()

    /**
     * Distance search radius in GeoFire's kilometres. It starts at 0.5 and grows by 5 each round
     * (0.5, 5.5, 10.5, …), and counts as exhausted at 4000 or more, which takes 800 widenings.
     */
    private var initialRadius = 0.5
    private var searchRadius = initialRadius
    /**
     * Checked only in continueLoading with ">", so a load stops once 16 or more users are found.
     */
    private var maxUsers = 15

    // Geo query

    class GeoQueryListener : GeoQueryEventListener {
        /**
         * Each key adds one expected completion. Both the duplicate path and the verification
         * callback then call checkQueriesFinished exactly once for it.
         */
        override fun onKeyEntered(key: String?, location: GeoLocation?) {
            if (key == null)
                return
            queryCount++

            val user = Configuration.userType.constructors.first().call(key)
            val alreadyFound = foundUsers.firstOrNull { it.uid == user.uid }
            val alreadyLoaded = getLoadedUsers().firstOrNull { it.uid == user.uid }

            // A user already in either list counts as processed without being loaded again.
            if (alreadyFound != null || alreadyLoaded != null) {
                checkQueriesFinished()
                return
            }

            verifyOtherUser(user) { success ->
                if (success)
                    addUniqueUser(user)

                checkQueriesFinished()
            }
        }

        override fun onKeyExited(key: String?) {}

        override fun onKeyMoved(key: String?, location: GeoLocation?) {}

        /**
         * Balances the count that startGeoQuery adds, and the one increaseSearchRadius adds after
         * each setRadius.
         */
        override fun onGeoQueryReady() {
            checkQueriesFinished()
        }

        // A failed query reports no ready event, so its error counts as its completion instead.
        override fun onGeoQueryError(error: DatabaseError) {
            checkQueriesFinished()
        }
    }

    /**
     * Returns null for an index outside the loaded list.
     */
    fun getUserAt(index: Int): User? {
        return loadedUsers.getOrNull(index)
    }

    /**
     * Detaching the listeners keeps dropped queries from calling back into the counters. The
     * radius, isLoading and the user lists are left unchanged.
     */
    fun clearGeoQueriesAndListeners() {
        for (query in distanceQueries) {
            query.removeAllListeners()
        }

        distanceQueries.clear()
        queryCount = 0
        processedCount = 0
        allQueriesDone = false
        timeQueries.clear()
    }

    /**
     * Looks in published users first, then in the batch still loading.
     */
    fun findUserById(userID: String): User? {
        return loadedUsers.firstOrNull { it.uid == userID } ?: foundUsers.firstOrNull { it.uid == userID }
    }

    /**
     * Removing itself makes this a one-shot callback for the pending request.
     */
    override fun locationDidChange() {
        Log.d("DropletDebug", "Location changed inside UserService, so adding user listener!")
        LocationService.removeListener(this)
        // Queries of the active search type are only created when none exist, so repeated location
        // updates do not start duplicate queries.
        if (searchType === UserServiceSearchType.TIME && timeQueries.size == 0)
            // For TIME, continueLoading both creates and fires the filters. For DISTANCE, only the
            // queries are added, because isLoading is already set by the continueLoading that
            // asked for the location.
            continueLoading()
        else if (searchType === UserServiceSearchType.DISTANCE && distanceQueries.size == 0)
            addDistanceQueries()
    }

    /**
     * Ends the load quietly: the listener is not told.
     */
    override fun locationFetchFailed(error: Error) {
        Log.d("DropletDebug", "Location fetch failed, inside UserService!")
        LocationService.removeListener(this)
        isLoading = false
    }

    fun getLoadedUsers(): List<User> {
        return this.loadedUsers
    }

    /**
     * Synchronized on the object, so the counter updates from separate callbacks do not
     * interleave.
     */
    @Synchronized
    private fun checkQueriesFinished() {
        if (!this.isLoading)
            return

        // Every key entered, time-query result, geo-ready or geo-error event and fetch completion
        // calls this once, so the round ends when calls catch up with queryCount; the counters are
        // cleared here so the next round counts from zero.
        this.processedCount++

        if (processedCount >= queryCount) {
            this.allQueriesDone = true
            processedCount = 0
            queryCount = 0
            this.continueLoading()
        }
    }

    /**
     * With no signed-in user, this fails without loading. Otherwise it loads the user, then
     * requires suitability for the current user, completed setup and at least one image. The error
     * passed on is always null.
     */
    private fun verifyUser(user: User, completion: (error: Error?, success: Boolean, otherUser: User) -> Unit) {
        val curUser = AuthService.currentUser
        if (curUser == null) {
            completion(null, false, user)
            return
        }

        user.loadUser {
            if (user.isSuitableFor(curUser) && user.userSetupComplete() && user.images.size != 0)
                completion(null, true, user)
            else
                completion(null, false, user)
        }
    }

    /**
     * Excludes the signed-in user from the results.
     */
    private fun verifyOtherUser(otherUser: User, completion: (success: Boolean) -> Unit) {
        if (otherUser.uid == AuthService.currentUser?.uid) {
            completion(false)
            return
        }

        this.verifyUser(otherUser) { error, success, _ ->
            completion(error == null && success)
        }
    }

    /**
     * While a load is running, no second one starts. It only reports out of users when the search
     * is exhausted and the last round has finished.
     */
    fun refreshSearch() {
        if (this.isLoading) {
            if (this.isSearchExhausted() && this.allQueriesDone)
                this.listener?.outOfUsers()

            return
        }

        this.continueLoading()
    }

    /**
     * Kotlin's all returns true on an empty list, so a TIME search with no filters counts as
     * exhausted.
     */
    fun isSearchExhausted(): Boolean {
        return if (this.searchType === UserServiceSearchType.TIME) {
            timeQueries.all {
                it.isExhausted
            }
        } else {
            this.searchRadius >= 4000
        }
    }

    /**
     * Needs the search location, the current location and the user's own location. If any is
     * missing, it waits for a location callback and returns with isLoading still true.
     */
    private fun addDistanceQueries() {
        val location = LocationService.searchLocation()
        if (location == null || LocationService.currentLocation == null || AuthService.currentUser?.location == null) {
            LocationService.addListener(this)
            Log.d("DropletDebug", "In addUsersListener, but need location so requesting")
            LocationService.requestLocation()
            return
        }

        Log.d("DropletDebug", "In addUsersListener and now have location!")

        val rawGender = AuthService.currentUser?.gender
        val rawInterestedIn = AuthService.currentUser?.interestedIn

        val gender = Gender.from(rawGender)
        val interestedIn = Gender.from(rawInterestedIn)

        if (gender == null || interestedIn == null) {
            Log.d("DropletDebug", "rawGender or rawInterestedIn null!")
            this.isLoading = false
            return
        }

        // Paths are "geo/<wanted>_<own>". For example, a male user interested in women queries
        // geo/f_m. Any gender other than male gets the "f" suffix.
        val pathSuffix = if (gender === Gender.male) "m" else "f"

        if (interestedIn.contains(Gender.male)) {
            val ref = FirebaseDatabase.getInstance().getReference("geo/m_${pathSuffix}")
            startGeoQuery(ref, location.location())
        }

        if (interestedIn.contains(Gender.female)) {
            val ref = FirebaseDatabase.getInstance().getReference("geo/f_${pathSuffix}")
            startGeoQuery(ref, location.location())
        }
    }

    /**
     * Same location and gender checks as addDistanceQueries, but builds recent-sign-in filters on
     * the same paths instead of geo queries.
     */
    private fun addTimeUsersListener() {
        if (LocationService.searchLocation() == null || LocationService.currentLocation == null || AuthService.currentUser?.location == null) {
            LocationService.addListener(this)
            Log.d("DropletDebug", "In addUsersListener, but need location so requesting")
            LocationService.requestLocation()
            return
        }

        Log.d("DropletDebug", "In addUsersListener and now have location!")

        val rawGender = AuthService.currentUser?.gender
        val rawInterestedIn = AuthService.currentUser?.interestedIn

        val gender = Gender.from(rawGender)
        val interestedIn = Gender.from(rawInterestedIn)

        if (gender == null || interestedIn == null) {
            Log.d("DropletDebug", "rawGender or rawInterestedIn null!")
            this.isLoading = false
            return
        }

        val pathSuffix = if (gender === Gender.male) "m" else "f"

        if (interestedIn.contains(Gender.male)) {
            val ref = FirebaseDatabase.getInstance().getReference("geo/m_${pathSuffix}")
            timeQueries.add(RecentSignInFilter(ref, 10))
        }

        if (interestedIn.contains(Gender.female)) {
            val ref = FirebaseDatabase.getInstance().getReference("geo/f_${pathSuffix}")
            timeQueries.add(RecentSignInFilter(ref, 10))
        }
    }

    /**
     * Checked again here because verifications finish asynchronously, and two queries can deliver
     * the same uid before either finishes.
     */
    private fun addUniqueUser(user: User) {
        val alreadyAdded = this.foundUsers.firstOrNull { it.uid == user.uid }
        if (alreadyAdded == null)
            this.foundUsers.add(user)
    }

    /**
     * Order matters: create the queries if none exist, stop once enough users are found, wait for
     * the round to end, then report exhaustion or widen the search.
     */
    private fun continueLoading() {
        Log.d("DropletDebug", "In Continue Loading Users")
        this.isLoading = true

        if (this.searchType === UserServiceSearchType.DISTANCE && this.distanceQueries.size == 0) {
            addDistanceQueries()
            return
        }

        if (this.searchType === UserServiceSearchType.TIME && this.timeQueries.size == 0) {
            addTimeUsersListener()
            fireTimeQueries()
        }

        // Publishes early without waiting for the rest of the round.
        if (foundUsers.size > maxUsers) {
            this.isLoading = false;
            this.finishLoading()
            return
        }

        // Still mid-round; a later checkQueriesFinished will call back here.
        if (!this.allQueriesDone)
            return

        // Publishes whatever was found before reporting that no more users exist.
        if (isSearchExhausted()) {
            this.finishLoading();
            this.listener?.outOfUsers();
        } else {
            Log.d("DropletDebug", "increasing search radius")
            this.allQueriesDone = false
            this.increaseSearchRadius()
        }
    }

    /**
     * The log shows the radius before it is raised.
     */
    private fun increaseSearchRadius() {
        Log.d("DropletDebug", "Increasing search radius, new radius: ${this.searchRadius}")

        if (this.searchType === UserServiceSearchType.TIME) {
            fireTimeQueries()
        } else {
            // One ready event is expected per query after setRadius. Example: two queries at 0.5
            // add 2 to queryCount and move to 5.5.
            this.queryCount += distanceQueries.size
            this.searchRadius += 5
            for (query in distanceQueries) {
                query.setRadius(this.searchRadius)
            }
        }
    }

    // Time filter

    private fun fireTimeQueries() {
        // One completion is expected per time query page; each returned child then adds its own
        // count before verification, and the page completes after all its children are counted.
        this.queryCount += timeQueries.size
        // Each filter's success and failure callbacks both end with one checkQueriesFinished,
        // which matches the per-page count added above.
        for (query in timeQueries) {
            query.fetchNextPage({ snapshot ->
                for (childSnap in snapshot.children.reversed()) {
                    // A child without a key is skipped.
                    val uid = childSnap.key ?: continue
                    this.queryCount++
                    Log.d("DropletDebug", childSnap.key.toString())
                    val user = Configuration.userType.constructors.first().call(uid)

                    val alreadyFound = foundUsers.firstOrNull { it.uid == user.uid }
                    val alreadyLoaded = getLoadedUsers().firstOrNull { it.uid == user.uid }

                    // A duplicate counts as processed and only this child is skipped.
                    if (alreadyFound != null || alreadyLoaded != null) {
                        checkQueriesFinished()
                        continue
                    }

                    verifyOtherUser(user) { success ->
                        if (success)
                            addUniqueUser(user)

                        checkQueriesFinished()
                    }
                }
                // The page's own completion, after all of its children are counted.
                checkQueriesFinished()
            }, {
                // A failed page still counts as completed, so the round can end.
                checkQueriesFinished()
            })
        }
    }

    /**
     * The count is raised before the listener is attached, so it is already in place when the
     * first event arrives.
     */
    private fun startGeoQuery(ref: DatabaseReference, point: GeoLocation) {
        val geoQuery = GeoFire(ref).queryAtLocation(point, searchRadius)
        distanceQueries.add(geoQuery)
        queryCount++
        geoQuery.addGeoQueryEventListener(GeoQueryListener())
    }

    /**
     * For TIME, users are sorted newest sign-in first. Appending keeps earlier batches in place,
     * so indices already given out through getUserAt stay valid. isLoading is not changed here.
     */
    private fun finishLoading() {
        if (this.searchType === UserServiceSearchType.TIME && foundUsers.size > 1)
            foundUsers.sortByDescending { it.lastSignIn }

        loadedUsers.addAll(foundUsers)
        foundUsers.clear()
        listener?.finishedLoadingUsers()
    }

    /**
     * Unlike clearGeoQueriesAndListeners, this also empties both user lists, restores the start
     * radius, ends loading and notifies the listener.
     */
    fun resetState() {
        clearGeoQueriesAndListeners()
        foundUsers.clear()
        loadedUsers.clear()
        searchRadius = initialRadius
        isLoading = false
        listener?.usersDidReset()
    }

    fun reset() {
        resetState()
    }

    /**
     * A missing value falls back to DISTANCE. An unknown stored name makes valueOf throw, which
     * also falls back to DISTANCE.
     */
    fun loadSearchType(): UserServiceSearchType {
        val preferences = DropletBaseApp.applicationContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE)

        try {
            return UserServiceSearchType.valueOf(
                    preferences.getString("active_search_type", UserServiceSearchType.DISTANCE.toString()) ?: UserServiceSearchType.DISTANCE.toString())
        } catch (ex: Exception) {
            return UserServiceSearchType.DISTANCE
        }
    }

    fun saveSearchType() {
        // apply writes the change in the background without blocking.
        val editor = DropletBaseApp.applicationContext().getSharedPreferences("UserSettings", Context.MODE_PRIVATE).edit()
        editor.putString("active_search_type", this.searchType.toString())
        editor.apply()
    }

    /**
     * Resets only when the type actually changes, but always saves and refreshes, so passing the
     * current type works as a refresh.
     */
    fun setSearchType(value: UserServiceSearchType) {
        if (value !== this.searchType)
            resetState()

        this.searchType = value
        saveSearchType()
        refreshSearch()
    }

    /**
     * Passing null detaches the listener; events are then dropped.
     */
    fun setListener(listener: GridUserServiceListener?) {
        this.listener = listener
    }
}
