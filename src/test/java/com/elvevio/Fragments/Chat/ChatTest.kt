/*
 * Exercises the chat list and single conversations through the real activity, starting each test
 * on the chat list. signIn creates Max plus three profiles, puts carol in the f_m geo index,
 * builds LaunchActivity and taps the chats button. Tests write chats and messages straight into
 * the database with ServerFunctions.createChat and say, then call idle so the screens catch up
 * before anything is read back. The helpers view, dialog and rows search fragmentsOf(activity), so
 * they only see what is attached and showing at that moment. navigate and open push chatFragment
 * with chatId and userId arguments, and signOut runs after every test.
 */
package com.elvevio.Fragments.Chat

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.alvovia.dropletsdk.Services.StoreService
import com.android.billingclient.api.BillingClient
import com.elvevio.Activities.LaunchActivity
import com.elvevio.Fragments.AlertDialogFragment
import com.elvevio.Fragments.Profile.ReportDialogFragment
import com.elvevio.Fragments.limit.UpgradeDialogFragment
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.fragmentsOf
import com.elvevio.idle
import com.elvevio.pickAndCrop
import com.elvevio.placeInGeoIndex
import com.elvevio.profile
import com.elvevio.readDatabase
import com.elvevio.signOutUnpaid
import com.elvevio.signInNewUser
import com.firebase.geofire.GeoLocation
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerFunctions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The chat list and a conversation, driven through LaunchActivity. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    /**
     * Every seeding write and every check in this class uses this one instance, and a write is
     * followed by idle() before any screen is expected to reflect it.
     */
    private val db = FirebaseDatabase.getInstance()
    /**
     * Holds the uid returned by signInNewUser in signIn; being lateinit, it throws if read before
     * signIn has run.
     */
    private lateinit var me: String
    private lateinit var activity: LaunchActivity
    /**
     * Used for Max's sign-in and for every seeded profile; the location test expects a sent
     * location message's lat to equal this latitude, 52.52.
     */
    private val here = GeoLocation(52.52, 13.40)

    @Before
    fun signIn() {
        me = signInNewUser(here)
        // Only Max's profile gets privacyAccepted added on top of what profile(...) builds.
        db.getReference("users/$me").setValue(profile("Max", 1, 2, 30, here) + mapOf("privacyAccepted" to 1L))
        // Display names are the uids with the first letter capitalised, e.g. "bella" becomes
        // "Bella", which is the text the list assertions compare against.
        listOf("alice", "bella", "carol").forEach { db.getReference("users/$it").setValue(profile(it.replaceFirstChar(Char::uppercase), 2, 1, 30, here)) }
        // carol is the only seeded user placed in the geo index; alice and bella are reached only
        // through chats made in the tests.
        placeInGeoIndex("f_m", "carol", GeoLocation(52.521, 13.401))   // a card on the home
        activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // The first idle lets the launch settle before the chats button is looked up, and the
        // second leaves the chat list showing when a test begins.
        idle()
        activity.findViewById<View>(ViewIds.chatsButton).performClick()
        idle()
    }

    @After
    fun signOut() {
        signOutUnpaid()
    }

    @Test
    fun listShowsMatchesAndChatsFiltersAndOpensThem() {
        // Checked before any createChat call, while Max has neither chats nor matches.
        assertEquals(View.VISIBLE, view<View>(ViewIds.noChatsOrMatchesView).visibility)
        val bella = ServerFunctions.createChat(me, "bella")
        // Bella's chat gets a message and a separately written last_message_text, while Alice's
        // chat below gets neither; the assertions further down expect Bella in the chats list and
        // Alice in the matches strip.
        say(bella, "bella", 1, "Hi Max")
        db.getReference("chats/$bella/last_message_text").setValue("Hi Max")
        idle()
        ServerFunctions.createChat(me, "alice")   // a new match: its dialog's send button opens the chat
        idle()
        // dialog() picks the last NewMatchDialogFragment that is showing, so the dialog raised by
        // the alice chat is the one clicked.
        dialog<DialogFragment>("NewMatchDialogFragment").requireView().findViewById<View>(ViewIds.sendMessageButton).performClick()
        idle()
        at(R.id.chatFragment)
        assertEquals("Alice", view<TextView>(ViewIds.chatNameLabel).text.toString())
        // Back to the chat list so the list checks below run against it rather than chatFragment.
        nav().popBackStack()
        idle()

        assertEquals(View.GONE, view<View>(ViewIds.noChatsOrMatchesView).visibility)
        // The matches strip lays out four cells; only the first shows Alice and the other three
        // have empty labels.
        assertEquals(listOf("Alice", "", "", ""), rows(ViewIds.clicksRecyclerView, ViewIds.textView))
        assertEquals(listOf("Bella"), rows(ViewIds.chatsRecyclerView, ViewIds.chatNameLabel))
        assertEquals(listOf("Hi Max"), rows(ViewIds.chatsRecyclerView, ViewIds.messageLabel))
        view<SearchView>(ViewIds.searchView).setQuery("bel", false)
        idle()
        // "bel" does not match Alice, so every matches cell is empty while Bella's chat row stays.
        assertEquals(listOf("", "", "", ""), rows(ViewIds.clicksRecyclerView, ViewIds.textView))
        assertEquals(listOf("Bella"), rows(ViewIds.chatsRecyclerView, ViewIds.chatNameLabel))

        // Bella's is the only row in the filtered chats list, so child 0 opens her conversation.
        view<RecyclerView>(ViewIds.chatsRecyclerView).getChildAt(0).performClick()
        idle()
        assertEquals(listOf("Hi Max"), rows(ViewIds.chatRecyclerView, ViewIds.incomingTextMessageLabel))
        view<EditText>(ViewIds.newMessageField).setText("Hello Bella")
        click(ViewIds.sendButton)
        assertEquals(listOf("Hello Bella"), rows(ViewIds.chatRecyclerView, ViewIds.outgoingTextMessageLabel))
        // Sending rewrites the chat's last_message_text from "Hi Max" to the new text.
        assertEquals("Hello Bella", readDatabase("chats/$bella/last_message_text"))
        // After Max's one outgoing message the test expects bella's occupants value to be 1.
        assertEquals(1L, readDatabase("chats/$bella/occupants/bella"))
    }

    @Test
    fun imageAndLocationAttachmentsAreSentAndOpen() {
        val chatId = ServerFunctions.createChat(me, "alice")
        idle()
        open(chatId)
        click(ViewIds.attachmentButton)
        // The attachment choices sit in a plain Dialog, so sheetClick reaches them through
        // ShadowDialog.getLatestDialog rather than a fragment.
        sheetClick(ViewIds.sendImageButton)
        pickAndCrop(activity)
        // single() demands exactly one stored message right after the image is picked and cropped.
        val image = messages(chatId).single()
        assertEquals("image", image["type"])
        assertTrue((image["attachment_ref"] as String).startsWith("chat_uploads/$chatId/"))
        view<RecyclerView>(ViewIds.chatRecyclerView).getChildAt(0).performClick()
        idle()
        at(R.id.imageAttachmentFragment)
        // Child 1 of the toolbar is clicked to leave the image screen; the attachment button below
        // must then be visible again for view() to find it.
        activity.findViewById<Toolbar>(ViewIds.toolbar).getChildAt(1).performClick()
        idle()

        click(ViewIds.attachmentButton)
        sheetClick(ViewIds.sendLocationButton)
        at(R.id.locationAttachmentFragment)
        click(ViewIds.locationAttachmentSendButton)
        at(R.id.chatFragment)
        // The image message is still stored, so the location message is picked by its type.
        val location = messages(chatId).single { it["type"] == "location" }
        assertEquals(52.52, location["lat"])
        // messages are ordered by timestamp with the image first, so the location is row 1.
        view<RecyclerView>(ViewIds.chatRecyclerView).getChildAt(1).performClick()
        idle()
        at(R.id.locationAttachmentFragment)
        // Opening an already sent location shows the attachment screen without its send button.
        assertEquals(View.GONE, view<View>(ViewIds.locationAttachmentSendButton).visibility)
    }

    @Test
    fun rowsOfOpponentsWithoutPicturesShowThePlaceholderInsteadOfAnotherPicture() {
        // Dana and Erin are stored without the "images" key, so neither has a picture.
        listOf("dana", "erin").forEach { db.getReference("users/$it").setValue(profile(it.replaceFirstChar(Char::uppercase), 2, 1, 30) - "images") }
        // n runs 0 to 3, giving Erin updated_at 0, Bella 1000, Dana 2000 and Alice 3000; only n <
        // 2 (Erin, Bella) get a last message and become chats.
        listOf("erin", "bella", "dana", "alice").forEachIndexed { n, who ->   // newest first: chats Bella, Erin; matches Alice, Dana
            val chatId = ServerFunctions.createChat(me, who)
            db.getReference("chats/$chatId/updated_at").setValue(n * 1000L)
            if (n < 2) db.getReference("chats/$chatId/last_message_text").setValue("Hi")
        }
        idle()
        // "n" appears in neither Alice nor Bella, so the filtered lists show only Dana and Erin in
        // row 0 of each list.
        view<SearchView>(ViewIds.searchView).setQuery("n", false)   // Dana and Erin take the rows of Alice and Bella
        idle()
        assertEquals(listOf("Dana", "", "", ""), rows(ViewIds.clicksRecyclerView, ViewIds.textView))
        assertEquals(listOf("Erin"), rows(ViewIds.chatsRecyclerView, ViewIds.chatNameLabel))
        // For each list, row 0's image must be the circular placeholder, compared by resource id
        // through the Robolectric shadow; a null drawable gives null and fails the check.
        listOf(ViewIds.clicksRecyclerView to ViewIds.editProfileImageView2, ViewIds.chatsRecyclerView to ViewIds.chatCellImageView).forEach { (list, image) ->
            val drawable = view<RecyclerView>(list).getChildAt(0).findViewById<ImageView>(image).drawable
            assertEquals(R.drawable.image_placeholder_circular, drawable?.let { shadowOf(it).createdFromResId })
        }
    }

    @Test
    fun recycledAttachmentRowsOfPicturesWithoutThumbnailShowNoEarlierPicture() {
        val chatId = ServerFunctions.createChat(me, "alice")
        // n runs 0 to 3 with timestamps 1000 to 4000: a0 is Alice's picture, a1 Max's picture, a2
        // Alice's location and a3 Max's location.
        listOf("alice", me, "alice", me).forEachIndexed { n, from ->   // a picture without a thumbnail yet from each side, then a location
            db.getReference("messages/$chatId/a$n").setValue(mapOf("chat_id" to chatId, "sender_id" to from, "receiver_id" to (if (from == me) "alice" else me), "timestamp" to n * 1000L + 1000) +
                if (n < 2) mapOf("type" to "image", "attachment_ref" to "chat_uploads/$chatId/a$n") else mapOf("type" to "location", "lat" to 52.52, "lon" to 13.40))
        }
        idle()
        open(chatId)
        val list = view<RecyclerView>(ViewIds.chatRecyclerView)
        listOf(ViewIds.incomingAttachmentImageView, ViewIds.outgoingAttachmentImageView).forEachIndexed { picture, image ->
            val holder = list.findViewHolderForAdapterPosition(picture + 2)!!   // a location's row on screen
            list.adapter!!.bindViewHolder(holder, picture)   // reused for the picture, as the list does when scrolling back
            // A picture stored without a thumbnail must leave the rebound image view with no
            // drawable.
            assertNull(holder.itemView.findViewById<ImageView>(image).drawable)
        }
    }

    @Test
    fun olderMessagesLoadOnScrollThenReportAndUnmatch() {
        val chatId = ServerFunctions.createChat(me, "alice")
        (10..29).forEach { say(chatId, "alice", it, "$it") }
        idle()
        open(chatId)
        val list = view<RecyclerView>(ViewIds.chatRecyclerView)
        // Only the newest 15 of the 20 messages are loaded when the chat opens.
        assertEquals(15, list.adapter!!.itemCount)
        list.smoothScrollToPosition(0)
        idle()
        // Scrolling to the top loads the remaining five, bringing the count to 20.
        assertEquals(20, list.adapter!!.itemCount)
        click(ViewIds.chatOptionsButton)
        sheetClick(ViewIds.reportButton)
        // The report dialog is dismissed unused so the options button can be reached for
        // unmatching.
        dialog<ReportDialogFragment>("ReportDialogFragment").dismiss()
        click(ViewIds.chatOptionsButton)
        sheetClick(ViewIds.unmatchButton)
        dialog<AlertDialogFragment>("UnmatchAlertDialogFragment").requireView().findViewById<View>(ViewIds.destructiveButton).performClick()
        idle()
        assertEquals(true, readDatabase("chats/$chatId/deleted"))
        // After confirming the unmatch the chat is marked deleted and navigation returns to
        // rootFragment.
        at(R.id.rootFragment)
    }

    @Test
    fun unmatchFromTheListCompletesAfterTheUserHasLeft() {
        val chatId = ServerFunctions.createChat(me, "bella")
        say(chatId, "bella", 1, "Hi Max")
        db.getReference("chats/$chatId/last_message_text").setValue("Hi Max")
        idle()
        // A long click on the chat row raises the same option sheet that the chat screen's options
        // button opens.
        view<RecyclerView>(ViewIds.chatsRecyclerView).getChildAt(0).performLongClick()
        sheetClick(ViewIds.unmatchButton)
        dialog<AlertDialogFragment>("UnmatchAlertDialogFragment").requireView().findViewById<View>(ViewIds.destructiveButton).performClick()
        activity.findViewById<View>(ViewIds.chatsButton).performClick()   // back to the cards before the unmatch is written
        idle()
        // The deleted flag must still be written even though the chat list was left before idle
        // ran.
        assertEquals(true, readDatabase("chats/$chatId/deleted"))
    }

    @Test
    fun startingAChatNeedsASubscriptionThenGoesThroughCreateChat() {
        // An empty chatId with a userId asks chatFragment for a conversation with carol that does
        // not exist yet.
        navigate(R.id.toChatFragment, "", "carol")
        view<EditText>(ViewIds.newMessageField).setText("Hi Carol")
        click(ViewIds.sendButton)
        // Without a subscription, sending shows the upgrade dialog and, as the next line checks,
        // creates no chat.
        dialog<UpgradeDialogFragment>("UpgradeDialogFragment").dismiss()
        assertEquals(null, ServerFunctions.chatBetween(me, "carol"))

        // Records a monthly purchase so the second send is made as a subscriber.
        BillingClient.recordPurchaseForTest(StoreService.monthlySku)
        idle()
        click(ViewIds.sendButton)
        val chatId = ServerFunctions.chatBetween(me, "carol")!!
        assertEquals(listOf("Hi Carol"), messages(chatId).map { it["text"] })
        // Creating the chat also lists it under carol's own user_chats node.
        assertEquals(true, readDatabase("user_chats/carol/$chatId"))

        // dora has no seeded profile.
        navigate(R.id.toChatFragment, "", "dora")   // a user this device has not loaded: no chat can be made for the image
        click(ViewIds.attachmentButton)
        sheetClick(ViewIds.sendImageButton)
        pickAndCrop(activity)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)   // the progress HUD
    }

    /**
     * Message keys are "m" followed by n and the timestamp is n * 1000, so a larger n sorts later;
     * receiver_id is always Max.
     */
    private fun say(chatId: String, from: String, n: Int, text: String) = db.getReference("messages/$chatId/m$n").setValue(mapOf(
        "chat_id" to chatId, "sender_id" to from, "receiver_id" to me, "timestamp" to n * 1000L, "type" to "text", "text" to text))

    /**
     * Opens an existing chat by id, with no userId.
     */
    private fun open(chatId: String) = navigate(R.id.toChatFragment, chatId, null)

    private fun navigate(action: Int, chatId: String, userId: String?) {
        // The same two argument keys serve both uses: an existing chat by id, or a new one by
        // userId with an empty chatId.
        nav().navigate(action, Bundle().apply { putString("chatId", chatId); putString("userId", userId) })
        idle()
    }

    private fun nav() = Navigation.findNavController(activity, R.id.launch_nav_host_fragment)

    private fun at(destination: Int) = assertEquals(destination, nav().currentDestination?.id)

    /**
     * Takes the last showing dialog fragment with the tag; last throws NoSuchElementException if
     * none matches, and the unchecked cast fails with ClassCastException if the type is wrong.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : DialogFragment> dialog(tag: String) = fragmentsOf(activity).last { it.tag == tag && (it as DialogFragment).dialog?.isShowing == true } as T

    /**
     * Several attached fragments can hold a view with the same id (for example the list under an
     * open chat), so the first one whose parent is shown wins.
     */
    private fun <T : View> view(id: Int): T = fragmentsOf(activity).mapNotNull { it.view?.findViewById<T>(id) }.first { (it.parent as View).isShown }

    private fun click(id: Int) { view<View>(id).performClick(); idle() }

    /**
     * Option sheets are reached through the latest Dialog rather than through any fragment.
     */
    private fun sheetClick(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Only laid-out children are read, and mapNotNull skips rows that lack the label, such as
     * message rows of the other direction.
     */
    private fun rows(list: Int, label: Int): List<String> {
        val recycler = view<RecyclerView>(list)
        return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<TextView>(label)?.text?.toString() }
    }

    /**
     * The cast to Long relies on timestamps being written as Long, as say() and the tests' own
     * writes do.
     */
    @Suppress("UNCHECKED_CAST")
    private fun messages(chatId: String) = (readDatabase("messages/$chatId") as Map<String, Map<String, Any?>>).values.sortedBy { it["timestamp"] as Long }
}
