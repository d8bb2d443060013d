/*
 * First step of reporting a user: a dialog with fixed reasons that each send the report at once,
 * plus a choice that opens AddInfoReportDialogFragment for free text. The reported user is looked
 * up in onCreateView from the chatId or userId argument, chatId first, and sendReport uses it.
 * When ChatService.reportUser answers, a success or failure alert is shown targeted at this
 * fragment with requestCode, and onPositiveClick with that code closes the dialog.
 */
package com.elvevio.Fragments.Profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.alvovia.dropletsdk.Model.User
import com.alvovia.dropletsdk.Services.ChatService
import com.alvovia.dropletsdk.Services.UserService
import com.elvevio.R
import com.elvevio.ViewIds
import com.elvevio.Services.GridUserService
import com.elvevio.Fragments.AlertDialogFragment
import com.elvevio.Fragments.AlertListener
import com.elvevio.Fragments.BaseDialogFragment
import org.jetbrains.anko.bundleOf

class ReportDialogFragment: BaseDialogFragment(), AlertListener {
    /**
     * Null when no argument is given or no lookup finds the user. A reason button then only closes
     * the dialog and sends no report.
     */
    private var opponent: User? = null

    override fun onCancelClick(requestCode: Int) {
        AlertListener.AlertListenerDefaults.onCancelClickDefault(this, requestCode)
    }

    /**
     * Only an alert targeted with this code, as sendReport's result alert is, closes the dialog
     * through onPositiveClick.
     */
    private var requestCode = 39499
    fun getRequestCode(): Int { return requestCode }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_report_dialog, container, false)

        val chatId = arguments?.getString("chatId")
        val userId = arguments?.getString("userId")

        if (chatId != null) {
            opponent = ChatService.getChatById(chatId)?.opponent
        }
        else if (userId != null) {
            // UserService is asked first, and GridUserService only when UserService has no such
            // user.
            opponent = UserService.getUserForID(userId) ?: GridUserService.findUserById(userId)
        }

        // A restored fragment, or one without a dialog, skips the entrance animation.
        if (savedInstanceState == null && dialog != null) {
            with (view.findViewById<ConstraintLayout>(ViewIds.alertContainer)) {
                viewTreeObserver.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // The listener unregisters itself, so the alert animates in once, on the
                        // first pre-draw pass.
                        viewTreeObserver.removeOnPreDrawListener(this)
                        animateAlert(view, true)
                        return true
                    }

                })
            }
        }

        with (view.findViewById<Button>(ViewIds.cancelButton)) {
            setOnClickListener {
                animateAlert(view, false)
            }
        }

        with (view.findViewById<Button>(ViewIds.offensiveMessagesButton)) {
            setOnClickListener {
                // A fixed reason goes as the reason argument with empty info. The add-info dialog
                // sends the reverse: an empty reason with the typed info.
                sendReport("Offensive Messages")
            }
        }

        with (view.findViewById<Button>(ViewIds.offensiveProfileButton)) {
            setOnClickListener {
                sendReport("Offensive Profile")
            }
        }

        with (view.findViewById<Button>(ViewIds.spamButton)) {
            setOnClickListener {
                sendReport("Spam")
            }
        }

        with (view.findViewById<Button>(ViewIds.somethingElseButton)) {
            setOnClickListener {
                val addInfoDialog = AddInfoReportDialogFragment()
                // Making this fragment the target lets the add-info dialog find it in onDismiss
                // and animate this dialog out too.
                addInfoDialog.setTargetFragment(this@ReportDialogFragment, 0)
                // Both arguments are copied unchanged, so the add-info dialog looks up the same
                // user with the same precedence. A missing argument is passed as null.
                addInfoDialog.arguments = bundleOf(
                        "chatId" to this@ReportDialogFragment.arguments?.getString("chatId"),
                        "userId" to this@ReportDialogFragment.arguments?.getString("userId")
                )
                addInfoDialog.show(requireFragmentManager(), "ReportAddInfoDialogFragment")
            }
        }

        return view
    }

    override fun onPositiveClick(requestCode: Int) {
        if (requestCode == this.requestCode) {
            animateAlert(this.view, false)
        }
    }

    override fun onDestructiveClick(requestCode: Int) {
        AlertListener.AlertListenerDefaults.onDestructiveClickDefault(this, requestCode)
    }

    fun sendReport(reason: String) {
        val opponent = this.opponent ?: return this.animateAlert(this.view, false)
        // reportUser calls this with the outcome. A null error counts as success, and any other
        // value picks the failure title and message.
        fun showReportSuccess(error: Error?) {
            // A report that was not written says so instead of thanking the user.
            val title = getString(if (error == null) R.string.REPORT_SUCCESS_ALERT_TITLE else R.string.REPORT_FAILURE_ALERT_TITLE)
            val message = getString(if (error == null) R.string.REPORT_SUCCESS_ALERT_MESSAGE else R.string.REPORT_FAILURE_ALERT_MESSAGE)
            val alert = AlertDialogFragment.newInstance(title, message, getString(R.string.REPORT_SUCCESS_CLOSE_BUTTON), null, null)
            alert.setTargetFragment(this@ReportDialogFragment, getRequestCode())
            alert.show(requireFragmentManager(), "ReportedAlertDialogFragment")
        }

        ChatService.reportUser(opponent, reason, "", ::showReportSuccess)
    }

    //Layout caching
    private var viewCache: HashMap<Int, View?>? = null

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
