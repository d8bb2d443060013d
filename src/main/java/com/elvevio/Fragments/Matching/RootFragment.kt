/*
 * Hosts a three-page pager with swiping turned off, so only the grid switch and the chats button
 * change pages. Between onStart and onStop the fragment listens to ChatService. A new match in
 * that window opens NewMatchDialogFragment with this fragment as its target. When that dialog
 * returns RESULT_OK with a "chatId", onActivityResult navigates to the chat.
 */
package com.elvevio.Fragments.Matching

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.FragmentPagerAdapter
import androidx.navigation.fragment.findNavController
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.ChatServiceListener
import com.elvevio.CustomViewPager
import com.elvevio.Fragments.Chat.ChatsFragment
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.R
import com.elvevio.UI.LayoutSwitch
import com.elvevio.ViewIds
import org.jetbrains.anko.bundleOf

/**
 * The matching graph's start: the cards, the grid and the chats as pages that only the navigation bar turns
 * (the grid switch swaps cards and grid, the chats button goes to the chats and back). A new match is shown
 * here, and the new-match dialog's "send message" opens that chat.
 */
class RootFragment : LegacyAnimatedFragment(), ChatServiceListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_root, container, false)
        val pager = view.findViewById<CustomViewPager>(ViewIds.viewPager)
        val gridSwitch = view.findViewById<LayoutSwitch>(ViewIds.gridSwitch)

        // With swiping off, the current page is decided only by the two listeners below.
        pager.swipeEnabled = false
        // Pages live in the child fragment manager, so they share this fragment's lifetime. Only
        // the page on display is resumed.
        pager.adapter = object : FragmentPagerAdapter(childFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = 3
            // Position 0 is the cards, 1 the grid, and every other position the chats.
            override fun getItem(position: Int) = when (position) {
                0 -> MatchingFragment()
                1 -> GridMatchingFragment()
                else -> ChatsFragment()
            }
        }
        // A checked switch shows the grid (1); an unchecked one shows the cards (0).
        gridSwitch.setOnCheckedChangeListener { _, grid -> pager.currentItem = if (grid) 1 else 0 }
        view.findViewById<Button>(ViewIds.chatsButton).setOnClickListener {
            // This toggles between chats and the previous page. From any page it goes to 2; from 2
            // it returns to 1 if the switch is checked, otherwise to 0.
            pager.currentItem = if (pager.currentItem != 2) 2 else if (gridSwitch.isChecked) 1 else 0
        }
        return view
    }

    override fun onStart() {
        super.onStart()
        // Paired with the removal in onStop, so no match dialog opens while the fragment is
        // stopped.
        ChatService.addListener(this)
    }

    override fun onStop() {
        ChatService.removeListener(this)
        super.onStop()
    }

    override fun didReceiveNewMatch(user: User) {
        NewMatchDialogFragment().apply {
            // The dialog receives the matched user's uid.
            arguments = bundleOf("userId" to user.uid)
            // The target makes the dialog's result arrive in onActivityResult below, under its
            // request code.
            setTargetFragment(this@RootFragment, NewMatchDialogFragment.getRequestCode())
        }.show(requireFragmentManager(), "NewMatchDialogFragment")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val chatId = data?.getStringExtra("chatId")
        // All three conditions must hold; a cancelled dialog or a missing chatId leaves the screen
        // as it is.
        if (requestCode == NewMatchDialogFragment.getRequestCode() && resultCode == Activity.RESULT_OK && chatId != null) {
            findNavController().navigate(R.id.toChatFragment, bundleOf("chatId" to chatId))
        }
    }
}
