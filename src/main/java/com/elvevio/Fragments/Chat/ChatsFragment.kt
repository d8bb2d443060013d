/*
 * Shows two lists from ChatService: a horizontal row of matches and a vertical list of chats, both
 * filtered by one search field, plus an AdMob banner. The lists are created in onCreateView. The
 * fragment registers as a ChatService listener only between onStart and onStop, and in that window
 * each service event reloads the adapters and rechecks the empty view. Clicks and long clicks map
 * an adapter position back to a chat by asking ChatService again with the adapter's current name
 * query. Unmatching takes two steps: the chat ID is saved in pendingUnmatchChatId, then a
 * confirmation alert's destructive button calls onDestructiveClick, which unmatches and clears it.
 */
package com.elvevio.Fragments.Chat

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Model.Message
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.ChatServiceListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.elvevio.R
import com.elvevio.Fragments.AlertDialogFragment
import com.elvevio.Fragments.AlertListener
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.Fragments.Profile.ReportDialogFragment
import com.elvevio.ViewIds
import com.elvevio.listeners.ChatItemLongClickListener
import com.elvevio.listeners.ItemClickListener
import com.elvevio.lists.ChatListAdapter
import com.elvevio.lists.MatchListAdapter
import org.jetbrains.anko.bundleOf

class ChatsFragment: LegacyAnimatedFragment(), ChatServiceListener, AlertListener {

    // MARK: View variables
    private lateinit var clicksViewManager: RecyclerView.LayoutManager
    private lateinit var clicksViewAdapter: MatchListAdapter

    private lateinit var chatsViewManager: RecyclerView.LayoutManager
    private lateinit var chatsViewAdapter: ChatListAdapter

    // AdMob ad
    private var adView : AdView? = null
    /**
     * The unmatch confirmation alert receives this value as its target request code, and
     * onDestructiveClick acts only when actionCode equals it.
     */
    var requestCode = 2349

    // Pending unmatch (stored as string chat IDs)
    var pendingUnmatchChatId: String? = null

    // Search listener
    private val searchListener: SearchView.OnQueryTextListener = object : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(query: String?): Boolean {
            filterChats(query)
            return true
        }

        // Submitting runs the same filter as typing but first drops focus from the field. view!!
        // requires the fragment's view to exist when this fires.
        override fun onQueryTextSubmit(query: String?): Boolean {
            view!!.findViewById<SearchView>(ViewIds.searchView).clearFocus()
            filterChats(query)
            return true
        }

    }

    // Matches click listener
    private val matchClickListener: ItemClickListener = object : ItemClickListener {
        override fun onItemClick(v: View, position: Int) {
            // The position must be read against the same filtered list the adapter shows, so the
            // adapter's current filter string is passed back to getMatches.
            val bundle = bundleOf("chatId" to ChatService.getMatches(clicksViewAdapter.getNameQuery())[position].chatId)
            // view?. skips navigation when the view is already gone. The chat screen receives the
            // chat ID under the key "chatId".
            view?.findNavController()?.navigate(R.id.toChatFragment, bundle)
        }
    }

    // Chats click listener
    private val chatClickListener: ItemClickListener = object : ItemClickListener {
        override fun onItemClick(v: View, position: Int) {
            // Indexing with [position] throws if the list shrank after the click was dispatched;
            // the long-click path uses getOrNull instead.
            val bundle = bundleOf("chatId" to ChatService.getChats(chatsViewAdapter.getNameQuery())[position].chatId)
            view?.findNavController()?.navigate(R.id.toChatFragment, bundle)
        }
    }

    // Chats item long click listener
    private val chatLongClickListener: ChatItemLongClickListener = object : ChatItemLongClickListener {
        override fun onItemLongClick(v: View, position: Int) {
            // getOrNull skips the sheet when the chat at position has gone away.
            ChatService.getChats(chatsViewAdapter.getNameQuery()).getOrNull(position)?.let { showChatOptions(it) }
        }
    }

    override fun chatDidLoadOlderMessages(chat: Chat, count: Int) {
        super.chatDidLoadOlderMessages(chat, count)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_chats, container, false)

        // Matches
        clicksViewManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // Both adapters start from the unfiltered lists (a null query). Filtering is applied later
        // through setNameQuery.
        clicksViewAdapter = MatchListAdapter(this,
            ChatService.getMatches(null), null, matchClickListener)
        view.findViewById<RecyclerView>(ViewIds.clicksRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = clicksViewManager
            adapter = clicksViewAdapter
        }

        // Chats
        chatsViewManager = LinearLayoutManager(context)
        chatsViewAdapter = ChatListAdapter(this,
            ChatService.getChats(null), null, chatClickListener, chatLongClickListener)
        // The chats list shares the same click and long-click listeners, which re-query
        // ChatService with this adapter's query so a position refers to the visible row.
        view.findViewById<RecyclerView>(ViewIds.chatsRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = chatsViewManager
            adapter = chatsViewAdapter
        }

        // Search view
        val searchView: SearchView = view.findViewById(ViewIds.searchView)
        searchView.setOnQueryTextListener(searchListener)

        // Configure admob ad
        setupAdView(view)

        return view

    }

    // Sets up the ad view
    fun setupAdView(view: View?) {
        // The layout must contain ViewIds.adView, or adView stays null and the !! calls below
        // throw.
        adView = view?.findViewById(ViewIds.adView)
        val adRequest: AdRequest = AdRequest.Builder().build()
        adView!!.setAdListener(AdLogListener())
        view?.findViewById<AdView?>(ViewIds.adView)?.visibility = View.VISIBLE
        adView!!.loadAd(adRequest)
    }

    // Shows the bottom sheet with the report and unmatch options for a chat
    fun showChatOptions(chat: Chat) {
        // Returns without showing the sheet when the fragment is not attached to a context.
        val context = context ?: return
        val dialog = BottomSheetDialog(context)
        val sheetView = layoutInflater.inflate(R.layout.sheetmenu_chat_options, null)
        dialog.setContentView(sheetView)
        dialog.show()

        // Reporting
        sheetView.findViewById<Button>(ViewIds.reportButton).setOnClickListener {
            dialog.dismiss()
            ReportDialogFragment().apply {
                arguments = bundleOf("chatId" to chat.chatId)
            }.show(requireFragmentManager(), "ReportDialogFragment")
        }

        // Unmatch
        sheetView.findViewById<Button>(ViewIds.unmatchButton).setOnClickListener {
            dialog.dismiss()
            // Saves the ID before the alert appears, because onDestructiveClick reads it once the
            // user confirms.
            pendingUnmatchChatId = chat.chatId
            val alert = AlertDialogFragment.newInstance(
                getString(R.string.UNMATCH_CONFIRM_ALERT_TITLE),
                getString(R.string.UNMATCH_CONFIRM_ALERT_MESSAGE),
                null,
                getString(R.string.UNMATCH_CONFIRM_ALERT_UNMATCH_BUTTON),
                getString(R.string.UNMATCH_CONFIRM_ALERT_CANCEL_BUTTON)
            )
            alert.setTargetFragment(this, requestCode)
            alert.show(requireFragmentManager(), "UnmatchAlertDialogFragment")
        }
    }

    /**
     * Listener callbacks are only received while started. Because chatsDidLoad may have fired
     * while unregistered, the loading view is set here from haveLoadedChats.
     */
    override fun onStart() {
        super.onStart()

        // Add ChatService listener
        ChatService.addListener(this)

        // Manage loading view
        view?.findViewById<ConstraintLayout?>(ViewIds.chatsLoadingView)?.visibility =
            if (ChatService.haveLoadedChats()) ConstraintLayout.GONE
            else ConstraintLayout.VISIBLE

        updateEmptyView()
    }

    override fun onStop() {
        super.onStop()
        // Balances the addListener call in onStart so ChatService stops calling into a stopped
        // fragment.
        ChatService.removeListener(this)
    }

    // Filters chats out of the list based on the supplied search string
    fun filterChats(query: String?) {
        // Both adapters receive the same query, so the matches row and the chats list always
        // filter together.
        clicksViewAdapter.setNameQuery(query)
        chatsViewAdapter.setNameQuery(query)
    }

    // Shows/hides the empty view according to the number of matches/chats
    fun updateEmptyView() {
        val emptyView = requireView().findViewById<ConstraintLayout>(ViewIds.noChatsOrMatchesView)
        // Counts the unfiltered lists (a null query), so a search with no hits does not show this
        // view. For example, with 0 matches and 2 chats it stays GONE whatever the query is.
        emptyView.visibility = if (ChatService.getMatches(null).size <= 0 && ChatService.getChats(null).size <= 0) View.VISIBLE else View.GONE
    }

    // Update when we receive a new message
    override fun chatDidReceiveMessage(chat: Chat, message: Message, isNew: Boolean) {
        // Reloads both lists and rechecks the empty view. didReceiveNewMatch reloads only the
        // matches row, and chatsDidLoad only hides the loading view.
        clicksViewAdapter.reload()
        chatsViewAdapter.reload()
        updateEmptyView()
    }

    // Update when a chat has been removed or updated
    override fun chatUpdated(chat: Chat, deleted: Boolean) {
        clicksViewAdapter.reload()
        chatsViewAdapter.reload()
        updateEmptyView()
    }

    // Update after all initial chats are loaded
    override fun chatsDidLoad() {
        view?.findViewById<ConstraintLayout?>(ViewIds.chatsLoadingView)?.visibility = ConstraintLayout.GONE
    }

    // Update when we receive a new match
    override fun didReceiveNewMatch(user: User) {
        clicksViewAdapter.reload()
        updateEmptyView()
    }

    // Listens for when a context menu option is tapped
    override fun onContextItemSelected(item: MenuItem): Boolean {
        Log.d("DropletDebug", "Item group ID: ${item.groupId}")

        // itemId 1 means report and 2 means unmatch. groupId is used as the chat's position in the
        // chats list filtered by the adapter's current query.
        when (item.itemId) {
            // Reporting
            1 -> {
                val chat = ChatService.getChats(chatsViewAdapter.getNameQuery())[item.groupId]
                ReportDialogFragment().apply {
                    arguments = bundleOf("chatId" to chat.chatId)
                }.show(requireFragmentManager(),"ReportDialogFragment")
            }
            // Unmatch
            2 -> {
                // Returns true, so the item still counts as handled, when that position no longer
                // exists.
                val chat = ChatService.getChats(chatsViewAdapter.getNameQuery()).getOrNull(item.groupId) ?: return true
                pendingUnmatchChatId = chat.chatId
                val alert = AlertDialogFragment.newInstance(
                    getString(R.string.UNMATCH_CONFIRM_ALERT_TITLE),
                    getString(R.string.UNMATCH_CONFIRM_ALERT_MESSAGE),
                    null,
                    getString(R.string.UNMATCH_CONFIRM_ALERT_UNMATCH_BUTTON),
                    getString(R.string.UNMATCH_CONFIRM_ALERT_CANCEL_BUTTON)
                )
                // This repeats the long-click sheet's unmatch flow, including the saved ID and the
                // shared request code.
                alert.setTargetFragment(this, requestCode)
                alert.show(requireFragmentManager(), "UnmatchAlertDialogFragment")
            }
            // Nothing
            else -> return false
        }
        return true
    }

    override fun onPositiveClick(actionCode: Int) {
        super.onPositiveClick(actionCode)
    }

    override fun onDestructiveClick(actionCode: Int) {
        // Ignores destructive clicks from alerts that were shown with other action codes.
        if (actionCode == requestCode) {
            // Looks the chat up by the saved ID rather than by list position, because the list may
            // have changed while the alert was open. Nothing happens if the chat no longer exists.
            pendingUnmatchChatId?.let { chatId ->
                ChatService.getChatById(chatId)?.let { chat ->
                    ChatService.unmatch(chat) { error ->
                        // The user may have left the screen before the unmatch was written.
                        if (view == null) return@unmatch
                        chatsViewAdapter.reload()
                        updateEmptyView()
                    }
                }
            }
            // Cleared as soon as the unmatch starts. The completion callback uses the chat it
            // captured and never reads this field.
            pendingUnmatchChatId = null
        }
    }

    override fun onCancelClick(actionCode: Int) {
        super.onCancelClick(actionCode)
    }

    override fun onDestroyView() {
        // The ad view is destroyed before super.onDestroyView releases the view hierarchy. The
        // adView field keeps its reference until setupAdView runs again.
        adView?.destroy()
        super.onDestroyView()
    }
}
