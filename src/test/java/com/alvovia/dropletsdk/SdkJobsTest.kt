/*
 * Drives the SDK services against an in-memory database the way the app does. Each test starts
 * from a reset store, signs in a fresh user with a Facebook token and writes that user's profile,
 * and signs out afterwards. Tests act through the services, call idle so queued work and listeners
 * run, and then check readDatabase values or what the services report. The helpers seed users into
 * the database and geo index, and run a user load until the UserService listener reports it is
 * done.
 */
package com.alvovia.dropletsdk

import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.alvovia.dropletsdk.Model.Message
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.ChatServiceListener
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.StoreService
import com.alvovia.dropletsdk.Services.UserService
import com.alvovia.dropletsdk.Services.UserServiceListener
import com.alvovia.dropletsdk.Services.UserSettings
import com.android.billingclient.api.BillingClient
import com.elvevio.idle
import com.elvevio.placeInGeoIndex
import com.elvevio.profile
import com.elvevio.readDatabase
import com.elvevio.signOutUnpaid
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.InMemoryStore
import com.google.firebase.database.ServerFunctions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The SDK's services on the backend replacement, driven as the app drives them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = DropletBaseApp::class)
class SdkJobsTest {
    /**
     * All database writes in the tests go through this instance.
     */
    private val db = FirebaseDatabase.getInstance()
    /**
     * The signed-in user's position; seeded users are placed near it or far from it.
     */
    private val here = GeoLocation(52.5201, 13.4051)

    @Before
    fun signIn() {
        // Runs first so no data or accounts carry over from an earlier test.
        InMemoryStore.reset()
        AuthService.listener = null   // the SDK's objects outlive each test's activity
        AuthService.addAuthListener()
        // The nanoTime suffix makes each run's token different. The completion callback is left
        // empty because idle below waits instead.
        AuthService.loginWithFB("token-${System.nanoTime()}") {}
        // Sign-in must finish before currentUser is read on the next line.
        idle()
        val me = AuthService.currentUser!!
        // The profile is stored with age 30, which signedInProfileLoadsAndSaves expects to read
        // back.
        db.getReference("users/${me.uid}").setValue(profile("Max", 1, 2, 30))
        idle()
    }

    @After
    fun signOut() {
        signOutUnpaid()
    }

    @Test
    fun signedInProfileLoadsAndSaves() {
        val me = AuthService.currentUser!!
        assertEquals("Max", me.name)
        assertEquals(30, me.age)
        // The stored profile is enough for the setup to count as complete.
        assertTrue(me.userSetupComplete())

        me.about = "Likes hiking"
        me.interestedIn = 3
        // The setters' writes land only after idle, so the reads come after it.
        idle()
        assertEquals("Likes hiking", readDatabase("users/${me.uid}/about"))
        // Numbers read back from the store as Long, hence 3L.
        assertEquals(3L, readDatabase("users/${me.uid}/filters/interestedIn"))
    }

    @Test
    fun nearbySuitableUnswipedUsersAreLoadedForDisplay() {
        val me = AuthService.currentUser!!
        seed("alice", profile("Alice", 2, 1, 28), GeoLocation(52.5301, 13.4151))
        seed("carol", profile("Carol", 2, 1, 28), GeoLocation(48.8566, 2.3522))   // Paris: outside the radius
        seed("dana", profile("Dana", 2, 2, 28), GeoLocation(52.5211, 13.4061))    // interested in women only
        seed("erin", profile("Erin", 2, 1, 70), GeoLocation(52.5211, 13.4061))    // outside my age filter
        seed("eve", profile("Eve", 2, 1, 28), GeoLocation(52.5221, 13.4071))
        // A pass swipe excludes eve even though she is nearby and suits the filters.
        db.getReference("user_swipes/${me.uid}/eve").setValue(mapOf("type" to "pass"))

        // Of the five seeded users, only alice is near, within the filters and not yet swiped.
        assertEquals(listOf("alice"), loadUsers())
    }

    @Test
    fun swipesWriteWhatTheAppReadsAndPassesRewind() {
        val me = AuthService.currentUser!!.uid
        val alice = User("alice")
        // The second argument is left null in every swipe here.
        UserService.likeUser(alice, null)
        UserService.superLikeUser(User("bella"), null)
        UserService.passUser(User("carol"), null)
        idle()
        assertEquals("like", readDatabase("user_swipes/$me/alice/type"))
        // A like writes both pending_likes under the liked user and user_likes under the liker; a
        // superlike writes super_likes instead.
        assertNotNull(readDatabase("pending_likes/alice/$me"))
        assertNotNull(readDatabase("user_likes/$me/alice"))
        assertEquals("superlike", readDatabase("user_swipes/$me/bella/type"))
        assertNotNull(readDatabase("super_likes/bella/$me"))
        assertEquals("pass", readDatabase("user_swipes/$me/carol/type"))

        // After the pass swipe a rewind is allowed. The one rewind removes carol's swipe and uses
        // it up, so canRewind turns false.
        assertTrue(UserService.canRewind())
        UserService.didRewind(User("carol"))
        idle()
        assertNull(readDatabase("user_swipes/$me/carol"))
        assertFalse(UserService.canRewind())
    }

    @Test
    fun likeAndSuperLikeLimitsRefuseOnceReached() {
        val me = AuthService.currentUser!!
        // With these limits, one like still leaves liking allowed; the second reaches the limit,
        // and one super like does the same for super likes.
        Configuration.configureLikeLimit(2, -1, 60_000)
        Configuration.configureSuperLikeLimit(1, 5, 60_000)
        UserService.likeUser(User("a"), null)
        assertTrue(me.isAllowedToLike())
        UserService.likeUser(User("b"), null)
        UserService.superLikeUser(User("c"), null)
        idle()
        assertFalse(me.isAllowedToLike())
        assertFalse(me.isAllowedToSuperLike())
        // Reaching the limit stores a lift time later than now.
        assertTrue((readDatabase("users/${me.uid}/like_limit_lifted") as Long) > System.currentTimeMillis())
    }

    @Test
    fun mutualLikeIsAMatchAndMessagesArriveInItsChat() {
        val me = AuthService.currentUser!!
        seed("alice", profile("Alice", 2, 1, 28), GeoLocation(52.5301, 13.4151))
        // Alice already likes me, so my like below makes the match mutual.
        db.getReference("user_likes/alice/${me.uid}").setValue(System.currentTimeMillis())
        val matches = mutableListOf<User>()
        val messages = mutableListOf<Message>()
        ChatService.addListener(object : ChatServiceListener {
            override fun didReceiveNewMatch(user: User) { matches += user }
            override fun chatDidReceiveMessage(chat: Chat, message: Message, isNew: Boolean) { messages += message }
        })
        // Lets the like and the listener registration settle before my like is sent.
        idle()

        UserService.likeUser(User("alice"), null)
        idle()
        assertEquals(listOf("alice"), matches.map { it.uid })

        val chat = ChatService.getChatFor("alice")!!
        chat.send(Message(chat.chatId, me.uid, me.name, "alice", "Hi Alice"))
        idle()
        chat.sendLocation(here)
        idle()
        // A location message has no text, so the texts read ["Hi Alice", null] and the second
        // message carries the location.
        assertEquals(listOf("Hi Alice", null), chat.getMessages().map { it.text })
        assertEquals(here, chat.getMessages()[1].location)
        // The listener saw both sent messages.
        assertEquals(2, messages.size)
        assertEquals(2L, readDatabase("chats/${chat.chatId}/occupants/alice"))   // unread by Alice: both

        // Both slots are pre-filled with an Error, so a callback that never runs leaves a non-null
        // entry and fails the check below.
        val answers = mutableListOf<Error?>(Error(), Error())
        ChatService.reportUser(User("alice"), "Spam", "") { answers[0] = it }
        ChatService.unmatch(chat) { answers[1] = it }
        idle()
        assertEquals(listOf(null, null), answers)   // a write that succeeds answers without an error
    }

    @Test
    fun aChatStillLoadingAtSignOutStaysWithItsUser() {
        val me = AuthService.currentUser!!.uid
        // The chat is created on the backend for the first user only.
        val chatId = ServerFunctions.createChat(me, "alice")
        AuthService.logout()   // before the chat's first snapshot arrives
        idle()
        AuthService.loginWithFB("token-${System.nanoTime()}") {}   // someone else signs in on this device
        idle()
        // This update reaches the chat after a different user has signed in.
        db.getReference("chats/$chatId/last_message_text").setValue("Hi")
        idle()
        // The chat must not be registered for the new user.
        assertNull(ChatService.getChatById(chatId))
    }

    @Test
    fun settingsPersist() {
        val me = AuthService.currentUser!!.uid
        UserSettings.maxDistance = 60
        UserSettings.locations = listOf(LabelledLocation("Paris", 48.8566, 2.3522))
        UserSettings.messageNotifications = true   // written only when it changes
        UserSettings.messageNotifications = false
        idle()
        // The last value written is false.
        assertEquals(false, readDatabase("user_settings/$me/messageNotifications"))
        // Re-initialising defaults keeps the saved values, so 60 and Paris survive.
        UserSettings.initializeDefaultValues()
        assertEquals(60, UserSettings.maxDistance)
        assertEquals("Paris", UserSettings.locations.single().name)

        UserSettings.resetUserSettings()   // as at logout: back to the defaults
        // After the reset, message notifications are back on.
        assertTrue(UserSettings.messageNotifications)
    }

    @Test
    fun subscriptionReadsUnpaidUntilAPurchaseIsValidated() {
        StoreService.setProductIDs("monthly", "biannually", "annually")
        StoreService.queryPurchases()
        // Starting a purchase flow with no activity and no purchase leaves the user unsubscribed.
        StoreService.initiatePurchaseFlow(null, "monthly", null)
        idle()
        assertFalse(StoreService.isSubscribed())

        // Once a purchase for the annual product is recorded, both checks turn true.
        BillingClient.recordPurchaseForTest("annually")
        idle()
        assertTrue(StoreService.isSubscribed())
        assertTrue(StoreService.isAnnuallySubscribed())
    }

    /**
     * Places me at here, both on the user and in LocationService, resets UserService and starts a
     * load. It returns the uids ready for display in their display order.
     */
    private fun loadUsers(): List<String> {
        val me = AuthService.currentUser!!
        me.location = here
        LocationService.currentLocation = LabelledLocation("Here", here.latitude, here.longitude)
        var done = false
        UserService.listener = object : UserServiceListener {
            // Either callback ends the wait: a loaded page or no more users.
            override fun finishedLoadingUsers() { done = true }
            override fun usersDidReset() {}
            override fun outOfUsers() { done = true }
        }
        UserService.resetService()
        UserService.loadUsers()
        // At most 50 idle passes, so a load that never reports does not hang the test; the list is
        // read as it stands.
        repeat(50) { if (!done) idle() }
        return UserService.usersForDisplay.map { it.uid }
    }

    private fun seed(uid: String, data: Map<String, Any>, at: GeoLocation) {
        db.getReference("users/$uid").setValue(data)
        // Writes the user into the geo index under the key the search reads in this test, so the
        // radius filter can find them.
        placeInGeoIndex("f_m", uid, at)
        idle()
    }
}
