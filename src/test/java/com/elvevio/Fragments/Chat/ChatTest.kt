package com.elvevio.Fragments.Chat

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import c.b.a.d_2
import c.b.a.e_2
import com.alvovia.dropletsdk.Model.LabelledLocation
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.LocationService
import com.alvovia.dropletsdk.Services.StoreService
import com.alvovia.dropletsdk.Services.UserService
import com.android.billingclient.api.BillingClient
import com.elvevio.Activities.LaunchActivity
import com.elvevio.Fragments.AlertDialogFragment
import com.elvevio.Fragments.Profile.ReportDialogFragment
import com.elvevio.Fragments.limit.UpgradeDialogFragment
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.readDatabase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.InMemoryStore
import com.google.firebase.database.ServerFunctions
import com.theartofdev.edmodo.cropper.CropImageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.util.Date

/** The chat list and a conversation, driven through LaunchActivity. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val db = FirebaseDatabase.getInstance()
    private lateinit var me: String
    private lateinit var activity: LaunchActivity

    @Before
    fun signIn() {
        InMemoryStore.reset()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        LocationService.currentLocation = LabelledLocation("Here", 52.52, 13.40)
        AuthService.removeAuthListener()
        UserService.resetService()
        AuthService.loginWithFB("chat-${System.nanoTime()}") {}
        idle()
        me = FirebaseAuth.getInstance().currentUser!!.uid
        db.getReference("users/$me").setValue(user("Max", 1) + mapOf("privacyAccepted" to 1L))
        listOf("alice", "bella", "carol").forEach { db.getReference("users/$it").setValue(user(it.replaceFirstChar(Char::uppercase), 2)) }
        d_2(db.getReference("geo/f_m")).f("carol", e_2(52.521, 13.401), object : d_2.c_2 {   // a card on the home
            override fun onComplete(key: String?, error: DatabaseError?) {}
        })
        activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        idle()
        activity.findViewById<View>(ViewIds.chatsButton).performClick()
        idle()
    }

    @After
    fun signOut() {
        AuthService.logout()
        idle()
        StoreService.subscriptionExpiration = Date(0)
        BillingClient.owned.clear()
    }

    @Test
    fun listShowsMatchesAndChatsFiltersAndOpensThem() {
        assertEquals(View.VISIBLE, view<View>(ViewIds.noChatsOrMatchesView).visibility)
        val bella = ServerFunctions.createChat(me, "bella")
        say(bella, "bella", 1, "Hi Max")
        db.getReference("chats/$bella/last_message_text").setValue("Hi Max")
        idle()
        ServerFunctions.createChat(me, "alice")   // a new match: its dialog's send button opens the chat
        idle()
        dialog<DialogFragment>("NewMatchDialogFragment").requireView().findViewById<View>(ViewIds.sendMessageButton).performClick()
        idle()
        at(R.id.chatFragment)
        assertEquals("Alice", view<TextView>(ViewIds.chatNameLabel).text.toString())
        nav().popBackStack()
        idle()

        assertEquals(View.GONE, view<View>(ViewIds.noChatsOrMatchesView).visibility)
        assertEquals(listOf("Alice", "", "", ""), rows(ViewIds.clicksRecyclerView, ViewIds.textView))
        assertEquals(listOf("Bella"), rows(ViewIds.chatsRecyclerView, ViewIds.chatNameLabel))
        assertEquals(listOf("Hi Max"), rows(ViewIds.chatsRecyclerView, ViewIds.messageLabel))
        view<SearchView>(ViewIds.searchView).setQuery("bel", false)
        idle()
        assertEquals(listOf("", "", "", ""), rows(ViewIds.clicksRecyclerView, ViewIds.textView))
        assertEquals(listOf("Bella"), rows(ViewIds.chatsRecyclerView, ViewIds.chatNameLabel))

        view<RecyclerView>(ViewIds.chatsRecyclerView).getChildAt(0).performClick()
        idle()
        assertEquals(listOf("Hi Max"), rows(ViewIds.chatRecyclerView, ViewIds.incomingTextMessageLabel))
        view<EditText>(ViewIds.newMessageField).setText("Hello Bella")
        click(ViewIds.sendButton)
        assertEquals(listOf("Hello Bella"), rows(ViewIds.chatRecyclerView, ViewIds.outgoingTextMessageLabel))
        assertEquals("Hello Bella", read("chats/$bella/last_message_text"))
        assertEquals(1L, read("chats/$bella/occupants/bella"))
    }

    @Test
    fun imageAndLocationAttachmentsAreSentAndOpen() {
        val chatId = ServerFunctions.createChat(me, "alice")
        idle()
        open(chatId)
        click(ViewIds.attachmentButton)
        sheetClick(ViewIds.sendImageButton)
        val picked = File(activity.cacheDir, "picked.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        idle()
        val cropIntent = shadow.nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, cropIntent).setup().get()
        crop.cropButton.performClick()
        shadow.receiveResult(cropIntent, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        idle()
        val image = messages(chatId).single()
        assertEquals("image", image["type"])
        assertTrue((image["attachment_ref"] as String).startsWith("chat_uploads/$chatId/"))
        view<RecyclerView>(ViewIds.chatRecyclerView).getChildAt(0).performClick()
        idle()
        at(R.id.imageAttachmentFragment)
        activity.findViewById<androidx.appcompat.widget.Toolbar>(ViewIds.toolbar).getChildAt(1).performClick()
        idle()

        click(ViewIds.attachmentButton)
        sheetClick(ViewIds.sendLocationButton)
        at(R.id.locationAttachmentFragment)
        click(ViewIds.locationAttachmentSendButton)
        at(R.id.chatFragment)
        val location = messages(chatId).single { it["type"] == "location" }
        assertEquals(52.52, location["lat"])
        view<RecyclerView>(ViewIds.chatRecyclerView).getChildAt(1).performClick()
        idle()
        at(R.id.locationAttachmentFragment)
        assertEquals(View.GONE, view<View>(ViewIds.locationAttachmentSendButton).visibility)
    }

    @Test
    fun olderMessagesLoadOnScrollThenReportAndUnmatch() {
        val chatId = ServerFunctions.createChat(me, "alice")
        (10..29).forEach { say(chatId, "alice", it, "$it") }
        idle()
        open(chatId)
        val list = view<RecyclerView>(ViewIds.chatRecyclerView)
        assertEquals(15, list.adapter!!.itemCount)
        list.smoothScrollToPosition(0)
        idle()
        assertEquals(20, list.adapter!!.itemCount)
        click(ViewIds.chatOptionsButton)
        sheetClick(ViewIds.reportButton)
        dialog<ReportDialogFragment>("ReportDialogFragment").dismiss()
        click(ViewIds.chatOptionsButton)
        sheetClick(ViewIds.unmatchButton)
        dialog<AlertDialogFragment>("UnmatchAlertDialogFragment").requireView().findViewById<View>(ViewIds.destructiveButton).performClick()
        idle()
        assertEquals(true, read("chats/$chatId/deleted"))
        at(R.id.rootFragment)
    }

    @Test
    fun startingAChatNeedsASubscriptionThenGoesThroughCreateChat() {
        navigate(R.id.toChatFragment, "", "carol")
        view<EditText>(ViewIds.newMessageField).setText("Hi Carol")
        click(ViewIds.sendButton)
        dialog<UpgradeDialogFragment>("UpgradeDialogFragment").dismiss()
        assertEquals(null, ServerFunctions.chatBetween(me, "carol"))

        BillingClient.recordPurchaseForTest(StoreService.monthlySku)
        idle()
        click(ViewIds.sendButton)
        val chatId = ServerFunctions.chatBetween(me, "carol")!!
        assertEquals(listOf("Hi Carol"), messages(chatId).map { it["text"] })
        assertEquals(true, read("user_chats/carol/$chatId"))
    }

    private fun say(chatId: String, from: String, n: Int, text: String) = db.getReference("messages/$chatId/m$n").setValue(mapOf(
        "chat_id" to chatId, "sender_id" to from, "receiver_id" to me, "timestamp" to n * 1000L, "type" to "text", "text" to text))

    private fun open(chatId: String) = navigate(R.id.toChatFragment, chatId, null)

    private fun navigate(action: Int, chatId: String, userId: String?) {
        nav()
            .navigate(action, android.os.Bundle().apply { putString("chatId", chatId); putString("userId", userId) })
        idle()
    }

    private fun nav() = Navigation.findNavController(activity, R.id.launch_nav_host_fragment)

    private fun at(destination: Int) = assertEquals(destination, nav().currentDestination?.id)

    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    @Suppress("UNCHECKED_CAST")
    private fun <T : DialogFragment> dialog(tag: String) = fragments(activity.supportFragmentManager).last { it.tag == tag && (it as DialogFragment).dialog?.isShowing == true } as T

    private fun <T : View> view(id: Int): T = fragments(activity.supportFragmentManager).mapNotNull { it.view?.findViewById<T>(id) }.first { (it.parent as View).isShown }

    private fun click(id: Int) { view<View>(id).performClick(); idle() }

    private fun sheetClick(id: Int) {
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
        idle()
    }

    private fun rows(list: Int, label: Int): List<String> {
        val recycler = view<RecyclerView>(list)
        return (0 until recycler.childCount).mapNotNull { recycler.getChildAt(it).findViewById<TextView>(label)?.text?.toString() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun messages(chatId: String) = (read("messages/$chatId") as Map<String, Map<String, Any?>>).values.sortedBy { it["timestamp"] as Long }

    private fun user(name: String, gender: Int) = mapOf("name" to name, "lat" to 52.52, "lon" to 13.40, "images" to listOf("user_profile_images/$name/1"),
        "filters" to mapOf("gender" to gender, "interestedIn" to 3 - gender, "minAge" to 18, "maxAge" to 60,
            "birthdate" to (System.currentTimeMillis() / 1000 - 30 * 366L * 86400)))

    private fun read(path: String) = readDatabase(path)

    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
}
