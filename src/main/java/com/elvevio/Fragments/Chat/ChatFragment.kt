/*
 * Shows one chat with an opponent and lets the user send text, cropped images and locations,
 * creating the chat on the server at the first send when none exists yet. onCreate resolves the
 * chat and a fallback opponent from the arguments, onCreateView wires the views and builds the
 * message list, and onStart/onStop register and remove this fragment as a ChatService and
 * ConnectionService listener. Assigning the chat property rebuilds the list adapter, so createChat
 * can swap in a freshly created chat mid-screen. Images go through a picker, an optional storage
 * permission request, a cropper and then an upload. pendingImageUri and pendingUnmatchChatId carry
 * state across the permission request and the unmatch confirmation.
 */
package com.elvevio.Fragments.Chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Vibrator
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.findNavController
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alvovia.dropletsdk.Model.Chat
import com.alvovia.dropletsdk.Model.Message
import com.alvovia.dropletsdk.Model.MessageType
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.AuthService
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.ChatServiceListener
import com.alvovia.dropletsdk.Services.ConnectionService
import com.alvovia.dropletsdk.Services.ConnectionServiceListener
import com.alvovia.dropletsdk.Services.StoreService
import com.alvovia.dropletsdk.Services.UserService
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.storage.FirebaseStorage
import com.kaopiz.kprogresshud.KProgressHUD
import com.theartofdev.edmodo.cropper.CropImage
import com.elvevio.AppConfig
import com.elvevio.ImageLoader
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.Fragments.AlertDialogFragment
import com.elvevio.Fragments.AlertListener
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.Fragments.Profile.ProfileFragment
import com.elvevio.Fragments.Profile.ReportDialogFragment
import com.elvevio.Fragments.limit.UpgradeDialogFragment
import com.elvevio.Services.GridUserService
import com.elvevio.listeners.ItemClickListener
import com.elvevio.lists.ChatAdapter

import org.jetbrains.anko.bundleOf

import java.util.Date

import kotlin.math.roundToInt

class ChatFragment: LegacyAnimatedFragment(), ChatServiceListener, ConnectionServiceListener, ItemClickListener, AlertListener {
    private lateinit var messagesViewAdapter: ChatAdapter
    private lateinit var messagesViewManager: RecyclerView.LayoutManager
    /**
     * Setting a non-null chat calls setupMessagesView with the current view; when this happens in
     * onCreate the view is still null, so only the adapter is built and no views are touched.
     */
    var chat: Chat? = null
    get() = field
    set(value) {
            field = value
            value?.let {
                setupMessagesView(view)
            }
    }
    private var fallbackOpponent: User? = null
    /**
     * Prefers the chat's own opponent and otherwise uses the user found from the "userId"
     * argument, so a screen opened before any chat exists still has someone to show and to send
     * to.
     */
    private fun findOpponent(): User? {
        return chat?.opponent ?: fallbackOpponent
    }
    /**
     * Holds the picked image while a READ_EXTERNAL_STORAGE request is pending;
     * onRequestPermissionsResult reads it back to start the crop.
     */
    private var pendingImageUri: Uri? = null
    /**
     * Given to the unmatch alert as its target request code and compared with the which value in
     * onDestructiveClick.
     */
    val unmatchRequestCode: Int = 2350
    /**
     * Set when unmatch is tapped and cleared after the confirmation is handled.
     */
    var pendingUnmatchChatId: String? = null
    private var adView: AdView? = null

    fun updateConnectingBanner() {
        requireView().findViewById<TextView>(ViewIds.connectingBanner).visibility = if (ConnectionService.connected) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Offline, the attachment button is hidden and send is disabled; online, the two swap
     * depending on whether the field has text. Whitespace-only text counts as text here, but the
     * send paths reject blank text, so such a tap sends nothing.
     */
    fun updateSendControls() {
        if (!ConnectionService.connected) {
            requireView().findViewById<ImageButton>(ViewIds.attachmentButton).visibility = View.GONE
            requireView().findViewById<Button>(ViewIds.sendButton).isEnabled = false
            return
        }

        val hasText = requireView().findViewById<EditText>(ViewIds.newMessageField).text?.isNotEmpty() == true
        if (hasText) {
            requireView().findViewById<ImageButton>(ViewIds.attachmentButton).visibility = View.GONE
            requireView().findViewById<Button>(ViewIds.sendButton).isEnabled = true
        } else {
            requireView().findViewById<ImageButton>(ViewIds.attachmentButton).visibility = View.VISIBLE
            requireView().findViewById<Button>(ViewIds.sendButton).isEnabled = false
        }
    }

    /**
     * The image option starts the picker, whose result comes back to onActivityResult; the
     * location option navigates with the chat id, which is null while no chat exists.
     */
    private val attachmentClickListener = object : View.OnClickListener {
        override fun onClick(view : View) {
            val context = context ?: return
            val sheetDialog = BottomSheetDialog(context)
            val sheetLayout = layoutInflater.inflate(R.layout.sheetmenu_chat_attachments, null)
            sheetDialog.setContentView(sheetLayout)
            sheetDialog.show()

            val sendImageButton = sheetLayout.findViewById<Button>(ViewIds.sendImageButton)
            sendImageButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    sheetDialog.dismiss()
                    CropImage.startPickImageActivity(context, this@ChatFragment)
                }
            })
            val sendLocationButton = sheetLayout.findViewById<Button>(ViewIds.sendLocationButton)
            sendLocationButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    sheetDialog.dismiss()
                    val args = Bundle()
                    args.putString("chatId", chat?.chatId)
                    this@ChatFragment.view?.findNavController()?.navigate(R.id.toLocationAttachmentFragment, args)
                }
            })
        }
    }

    private val optionsClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val context = context ?: return

            val sheetDialog = BottomSheetDialog(context)
            val sheetLayout = layoutInflater.inflate(R.layout.sheetmenu_chat_options, null)
            sheetDialog.setContentView(sheetLayout)
            sheetDialog.show()

            val reportButton = sheetLayout.findViewById<Button>(ViewIds.reportButton)
            reportButton.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View) {
                    sheetDialog.dismiss()
                    val reportDialog = ReportDialogFragment()
                    reportDialog.arguments = bundleOf("chatId" to chat?.chatId)
                    reportDialog.show(requireFragmentManager(), "ReportDialogFragment")
                }
            })

            val unmatchButton = sheetLayout.findViewById<Button>(ViewIds.unmatchButton)
            unmatchButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    sheetDialog.dismiss()
                    // Before a chat exists there is nothing to unmatch, so the sheet just closes.
                    val chatId = chat?.chatId ?: return
                    pendingUnmatchChatId = chatId

                    val title = getString(R.string.UNMATCH_CONFIRM_ALERT_TITLE)
                    val message = getString(R.string.UNMATCH_CONFIRM_ALERT_MESSAGE)
                    val positive = getString(R.string.UNMATCH_CONFIRM_ALERT_UNMATCH_BUTTON)
                    val cancel = getString(R.string.UNMATCH_CONFIRM_ALERT_CANCEL_BUTTON)

                    val alert = AlertDialogFragment.newInstance(title, message, null, positive, cancel)
                    // Targeting this fragment makes the alert report the confirmation back through
                    // onDestructiveClick with unmatchRequestCode.
                    alert.setTargetFragment(this@ChatFragment, unmatchRequestCode)
                    alert.show(requireFragmentManager(), "UnmatchAlertDialogFragment")
                }
            })
        }
    }

    private val sendClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val newMessageField = requireView().findViewById<EditText>(ViewIds.newMessageField)
            val newMessageText = newMessageField.text
            val currentUser = AuthService.currentUser

            // Blank text or no signed-in user ends the tap before any chat is created.
            if (newMessageText == null || newMessageText.isBlank() || currentUser == null) {
                return
            }

            when (chat) {
                null -> {
                    // Creating a new chat is gated: when AppConfig.isPushEnabled is set and the
                    // user has no subscription, the upgrade dialog is shown instead.
                    if (!StoreService.isSubscribed() && AppConfig.isPushEnabled) {
                        val upgradeDialog = UpgradeDialogFragment()
                        upgradeDialog.show(requireFragmentManager(), "UpgradeDialogFragment")
                        return
                    }

                    // A non-null exception aborts with a snackbar. A null one runs sendMessage,
                    // which also happens when createChat skipped the call for a missing id; the
                    // chat is then still null and nothing is sent.
                    createChat { throwable ->
                        throwable?.let {
                            Log.d("DropletDebug", "Error creating chat: ${it.message}")
                            view?.let { anchor -> Snackbar.make(anchor, "Error sending message", Snackbar.LENGTH_LONG).show() }
                            return@createChat
                        }

                        sendMessage()
                    }
                }
                else -> {
                    sendMessage()
                }
            }

        }
    }

    /**
     * Calls the "createChat" HTTPS callable with the opponent's id and reads "chatID" from the
     * returned map. With an id it builds a local Chat and assigns it, which rebuilds the list
     * through the chat setter. The completion always receives the task's exception, which is null
     * on success.
     */
    fun createChat(completion: (Exception?) -> Unit) {
        val currentUserId = AuthService.currentUser?.uid
        val opponentId = findOpponent()?.uid

        // Without both user ids no call is made and the completion gets null, so callers continue
        // as if it succeeded.
        if (currentUserId == null || opponentId == null) {
            completion(null)
            return
        }

        val data = hashMapOf("opponentID" to findOpponent()!!.uid)

        FirebaseFunctions.getInstance().getHttpsCallable("createChat")
            .call(data).continueWith { task ->
                // A failed task has no result, only an exception
                val result = (if (task.isSuccessful) task.result?.data else null) as? Map<String, Any>
                val chatId = result?.get("chatID") as? String

                if (chatId != null) {
                    // Both occupants start at 0, and both timestamps are Date(0).time, that is 0
                    // ms after the epoch.
                    val chatInfo = hashMapOf(
                        "occupants" to mapOf(currentUserId to 0, opponentId to 0),
                        "updated_at" to Date(0).time,
                        "created_at" to Date(0).time
                    )

                    chat = Chat(chatId, chatInfo) { _: Chat, _: User -> }
                    // A chat created just now has no history, so older pages are not requested.
                    chat?.haveOlderMessages = false
                    // onStart set currentChatId from a null chat, so the new id is registered
                    // here.
                    ChatService.currentChatId = chatId
                }

                completion(task.exception)
            }
    }

    /**
     * Same gate as the text send path: a missing chat is created first, unless the upgrade dialog
     * stops it, and the upload follows only when creation reports no exception.
     */
    fun sendCroppedImage(imageUri: Uri) {
        when (chat) {
            null -> {
                if (!StoreService.isSubscribed() && AppConfig.isPushEnabled) {
                    val upgradeDialog = UpgradeDialogFragment()
                    upgradeDialog.show(requireFragmentManager(), "UpgradeDialogFragment")
                    return
                }

                createChat { throwable ->
                    throwable?.let {
                        Log.d("DropletDebug", "Error creating chat: ${it.message}")
                        view?.let { anchor -> Snackbar.make(anchor, "Error sending image", Snackbar.LENGTH_LONG).show() }
                        return@createChat
                    }

                    uploadImage(imageUri)
                }
            }

            else -> {
                uploadImage(imageUri)
            }
        }
    }

    /**
     * The HUD cannot be cancelled and closes on the success or error callback, or at once when
     * there is no chat to send to.
     */
    fun uploadImage(imageUri: Uri) {
        // A determinate HUD scaled 0 to 100 that the user cannot cancel.
        val progress = KProgressHUD.create(context, KProgressHUD.Style.ANNULAR_DETERMINATE)
        progress.setMaxProgress(100)
        progress.setCancellable(false)
        progress.show()

        // With no chat (createChat found no opponent or got no chat id) nothing is sent.
        chat?.let {
            it.sendImage(imageUri, {
                progress.dismiss()
            }, {
                // The progress callback gives a fraction; for example 0.374 becomes 37.4 and
                // rounds to 37.
                progress.setProgress((it * 100).roundToInt())
            }, {
                progress.dismiss()
                view?.let { anchor -> Snackbar.make(anchor, "Error sending image", Snackbar.LENGTH_LONG).show() }
            })
        } ?: progress.dismiss()
    }

    /**
     * Rechecks the field because it runs after the asynchronous createChat. It clears the field
     * before sending, which through the text watcher hides send and shows the attachment button
     * again.
     */
    fun sendMessage() {
        val textView = requireView().findViewById<EditText>(ViewIds.newMessageField)
        val currentUser = AuthService.currentUser
        val newMessageText = textView.text

        if (newMessageText == null || newMessageText.isBlank() || currentUser == null) {
            return
        }

        chat?.let {
            // it.opponent!! throws when the chat carries no opponent.
            val message = Message(it.chatId, currentUser.uid, currentUser.name, it.opponent!!.uid, newMessageText.toString())
            requireView().findViewById<EditText>(ViewIds.newMessageField).setText("")
            it.send(message)
        }
    }

    /**
     * adView!! throws when the layout has no ad view; the listener only logs ad events.
     */
    fun loadAd(view: View?) {
        adView = view?.findViewById(ViewIds.adView)
        val adRequest = AdRequest.Builder().build()
        this.adView!!.setAdListener(object : AdListener() {
            override fun onAdClosed() {
                Log.i("admob log", "Ad is closed!")
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Log.i("admob log", "Ad failed to load!")
            }

            override fun onAdLeftApplication() {
                Log.i("admob log", "Ad left application!")
            }

            override fun onAdOpened() {
                super.onAdOpened()
            }
            override fun onAdLoaded() {
            }
        })

        // The ad container is made visible before the request, not when an ad arrives.
        view?.findViewById<ViewGroup>(ViewIds.adView)?.visibility = View.VISIBLE
        adView!!.loadAd(adRequest)
    }

    /**
     * Needs a non-null chat because of the !!. The list scrolls to the last item and the
     * empty-state container shows only when the adapter has no items. With a null view only the
     * adapter is replaced.
     */
    fun setupMessagesView(view: View?) {
        messagesViewAdapter = chat?.let { ChatAdapter(this, it, this) }!!
        view?.findViewById<RecyclerView>(ViewIds.chatRecyclerView)?.apply {
            setHasFixedSize(true)
            // messagesViewManager is lateinit and set in onCreateView, so this line must not run
            // with a view before that.
            layoutManager = messagesViewManager
            adapter = messagesViewAdapter
        }
        view?.findViewById<RecyclerView>(ViewIds.chatRecyclerView)?.scrollToPosition(
            messagesViewAdapter.itemCount - 1
        )
        view?.findViewById<ConstraintLayout>(ViewIds.noMessagesContainer)?.visibility = if (messagesViewAdapter.itemCount == 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // A known chat comes from the "chatId" argument through ChatService; the setter builds the
        // adapter here while the view does not exist yet.
        val chatId = arguments?.getString("chatId")
        if (chatId != null) {
            chat = ChatService.getChatById(chatId)
        }
        val opponentId = arguments?.getString("userId")
        if (opponentId != null) {
            // Looks in the UserService cache first, then GridUserService.
            fallbackOpponent = UserService.getUserForID(opponentId) ?: GridUserService.findUserById(opponentId)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) : View? {
        val view = inflater.inflate(R.layout.fragment_chat, container, false)
        // The back button pops the navigation stack.
        view.findViewById<ImageButton>(ViewIds.chatBackButton).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                findNavController().popBackStack()
            }
        })
        view.findViewById<TextView>(ViewIds.chatNameLabel).text = findOpponent()?.name

        val opponent = findOpponent()
        // The opponent's first image path is loaded from Firebase Storage into both the header and
        // the empty-state image.
        opponent?.images?.firstOrNull()?.let { imagePath ->
            ImageLoader.with(requireContext())
                .load(FirebaseStorage.getInstance().getReference(imagePath))
                .dontAnimate()
                .into(view.findViewById(ViewIds.profileImageView))

            ImageLoader.with(requireContext())
                .load(FirebaseStorage.getInstance().getReference(imagePath))
                .dontAnimate()
                .into(view.findViewById(ViewIds.noMessagesImageView))
        }

        view.findViewById<ImageView>(ViewIds.profileImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val chatId = chat?.chatId
                val opponentId = findOpponent()?.uid
                val args = bundleOf("chatId" to chatId, "userId" to opponentId)
                val profileFragment = ProfileFragment()
                profileFragment.arguments = args
                profileFragment.show(requireFragmentManager(), "ProfileFragment")
            }
        })

        // The matched heading is set only when a chat exists.
        findOpponent()?.name?.let {
            if (chat != null) {
                view.findViewById<TextView>(ViewIds.matchedLabel).text = getString(R.string.CHAT_NO_MESSAGES_MATCHED_HEADING, findOpponent()!!.name)
            }
        }

        // Renders the chat's update time relative to now at minute resolution, switching to a date
        // once it is more than a day old; with no time the label is emptied.
        if (chat?.updated_at != null) {
            val milliseconds = chat?.updated_at?.time
            view.findViewById<TextView>(ViewIds.matchedDateLabel).text = DateUtils.getRelativeDateTimeString(
                context,
                milliseconds!!,
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.DAY_IN_MILLIS,
                0
            )
        } else {
            view.findViewById<TextView>(ViewIds.matchedDateLabel).text = ""
        }

        // Assigned before setupMessagesView below, which installs it on the RecyclerView.
        messagesViewManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // With no chat the empty state shows; with a chat setupMessagesView then decides by the
        // item count.
        view.findViewById<ConstraintLayout>(ViewIds.noMessagesContainer).visibility = if (chat != null) {
            View.GONE
        } else {
            View.VISIBLE
        }

        chat?.let {
            setupMessagesView(view)
        }


        val recyclerView = view.findViewById<RecyclerView>(ViewIds.chatRecyclerView)
        // On every scroll state change, if the first visible position is 4 or less (for example
        // 3), the chat is asked for older messages, so this can fire repeatedly near the top.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if ((messagesViewManager as LinearLayoutManager).findFirstVisibleItemPosition() <= 4) {
                    chat?.loadOlderMessages()
                }
            }
        })

        val newMessageField = view.findViewById<EditText>(ViewIds.newMessageField)
        // Every edit re-evaluates which of send and attachment is usable.
        newMessageField.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateSendControls()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })

        val optionsButton = view.findViewById<ImageButton>(ViewIds.chatOptionsButton)
        optionsButton.setOnClickListener(optionsClickListener)

        val attachmentButton = view.findViewById<ImageButton>(ViewIds.attachmentButton)
        attachmentButton.setOnClickListener(attachmentClickListener)

        val sendButton = view.findViewById<Button>(ViewIds.sendButton)
        sendButton.setOnClickListener(sendClickListener)

        loadAd(view)
        return view
    }

    /**
     * Cropping with rotation disabled; the result comes back to onActivityResult with
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    fun startImageCrop(context: Context, imageUri: Uri) {
        CropImage.activity(imageUri)
            .setAllowRotation(false)
            .start(context, this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val context = context ?: return

        // Camera permission granted restarts the picker; a denial shows a snackbar.
        if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(context, this)
            } else {
                view?.let {
                    Snackbar.make(it, "Cancelling, required permissions are not granted", Snackbar.LENGTH_LONG).show()
                }
            }
        }

        // Storage permission granted crops the remembered image; a missing image or a denial shows
        // a snackbar.
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            val imageUri = pendingImageUri
            if (imageUri != null && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startImageCrop(context, imageUri)
            } else {
                view?.let {
                    Snackbar.make(it, "Cancelling, required permissions are not granted", Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    // Override image attachment/crop result lifecycle
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val context = context

        // Picker result: when reading the chosen URI needs storage permission, the URI is kept and
        // permission requested, and the crop continues in onRequestPermissionsResult.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK && context != null) {
            val imageUri = CropImage.getPickImageResultUri(context, data)

            if (CropImage.isReadExternalStoragePermissionsRequired(context, imageUri)) {
                pendingImageUri = imageUri
                requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE
                )
            } else {
                startImageCrop(context, imageUri)
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                sendCroppedImage(resultUri)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                view?.let { Snackbar.make(it, "Error sending image", Snackbar.LENGTH_LONG).show() }
            }
        }
    }

    // Override Chat Service Listener lifecycle
    override fun chatDidLoadOlderMessages(chat: Chat, count: Int) {
        // ChatService reports every chat, so events for other chats are ignored.
        if (this.chat?.chatId != chat.chatId) {
            return
        }
        messagesViewAdapter.addMessages(chat, count)
    }

    override fun chatDidReceiveMessage(chat: Chat, message: Message, isNew: Boolean) {
        if (this.chat?.chatId != chat.chatId) {
            return
        }

        // Messages from anyone but the current user vibrate for 400 ms.
        if (message.senderId != AuthService.currentUser?.uid) {
            val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            vibrator?.vibrate(400)
        }

        // Refreshes the list, scrolls to the newest item and marks everything read, since the chat
        // is on screen.
        messagesViewAdapter.updateChat(chat)
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.chatRecyclerView)
        recyclerView.smoothScrollToPosition(messagesViewAdapter.itemCount - 1)
        chat.markAllMessagesRead()
        view?.findViewById<ConstraintLayout>(ViewIds.noMessagesContainer)?.visibility = if (messagesViewAdapter.itemCount == 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * A deleted chat, including one just unmatched, closes this screen.
     */
    override fun chatUpdated(chat: Chat, deleted: Boolean) {
        if (deleted) {
            view?.findNavController()?.popBackStack()
        }
    }

    // Override Connection Service Listener lifecycle
    override fun connectionStatusChanged() {
        updateSendControls()
        updateConnectingBanner()
    }

    // Override Item Click Listener
    override fun onItemClick(v: View, position: Int) {
        // The clicked position indexes the chat's message list; an out-of-range position or no
        // chat does nothing.
        val message = chat?.getMessages()?.getOrNull(position) ?: return

        // Image messages with an attachment ref open the image viewer; location messages open the
        // location screen with latitude and longitude.
        if (message.type == MessageType.image && message.attachmentRef != null) {
            val args = bundleOf("attachmentRef" to message.attachmentRef)
            view?.findNavController()?.navigate(R.id.toImageAttachmentFragment, args)
        } else if (message.type == MessageType.location) {
            val args = bundleOf("locationLat" to message.location?.latitude, "locationLon" to message.location?.longitude)
            view?.findNavController()?.navigate(R.id.toLocationAttachmentFragment, args)
        }
    }

    // Override Alert Listener
    override fun onDestructiveClick(which: Int) {
        // Only the unmatch alert's code is handled.
        if (which != unmatchRequestCode) return

        val chatId = pendingUnmatchChatId ?: return
        // The chat is looked up again by the saved id; when it is no longer known, no unmatch
        // happens.
        ChatService.getChatById(chatId)?.let { targetChat ->
            // chatUpdated(deleted) goes back once the chat is gone; going back here as well popped twice.
            ChatService.unmatch(targetChat, null)
        }
        // Cleared in every case after the id was read, so a stale id is not reused.
        pendingUnmatchChatId = null
    }

    // Override Start/Stop lifecycle
    override fun onStart() {
        super.onStart()
        ChatService.addListener(this)
        // Marks this chat as the open one in ChatService; it is null when no chat exists yet.
        ChatService.currentChatId = chat?.chatId
        updateSendControls()
        updateConnectingBanner()
        ConnectionService.addListener(this)
        chat?.markAllMessagesRead()
    }

    override fun onStop() {
        ChatService.removeListener(this)
        // currentChatId is cleared only when it still names this chat, leaving any other id in
        // place.
        if (ChatService.currentChatId == chat?.chatId) {
            ChatService.currentChatId = null
        }
        ConnectionService.removeListener(this)
        requireView().findViewById<EditText>(ViewIds.newMessageField).clearFocus()
        super.onStop()
    }

    override fun onDestroyView() {
        // The ad view is destroyed along with the fragment's view.
        adView?.destroy()
        super.onDestroyView()
    }
}
