/*
 * Second step of reporting a user: a dialog where the user types free text and sends it as the
 * report's extra info. The reported user is looked up once in onCreateView from the chatId or
 * userId argument and kept in opponent for sendReport. When ChatService.reportUser answers,
 * sendReport shows a result alert targeted at this fragment under requestCode, and onPositiveClick
 * with that code closes this dialog. Dismissing this dialog also animates its target fragment out,
 * so the earlier report dialog closes with it.
 */
package com.elvevio.Fragments.Profile

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.EditText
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

class AddInfoReportDialogFragment: BaseDialogFragment(), AlertListener {
    /**
     * Stays null when neither argument is given or no lookup finds the user, and sendReport then
     * only closes the dialog.
     */
    private var opponent: User? = null

    override fun onCancelClick(requestCode: Int) {
        AlertListener.AlertListenerDefaults.onCancelClickDefault(this, requestCode)
    }

    /**
     * onPositiveClick checks for this code, so only the result alert that sendReport targets with
     * it closes this dialog.
     */
    private var requestCode = 39498
    fun getRequestCode(): Int { return requestCode }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_report_add_info, container, false)

        val chatId = arguments?.getString("chatId")
        val userId = arguments?.getString("userId")

        // chatId takes precedence, so when both arguments are set, userId is ignored.
        if (chatId != null) {
            opponent = ChatService.getChatById(chatId)?.opponent
        }
        else if (userId != null) {
            // GridUserService is asked only when UserService has no user for this id.
            this.opponent = UserService.getUserForID(userId) ?: GridUserService.findUserById(userId)
        }

        // The entrance animation runs only on a fresh creation, and only when the fragment has a
        // dialog.
        if (savedInstanceState == null && dialog != null) {
            with (view.findViewById<ConstraintLayout>(ViewIds.alertContainer)) {
                viewTreeObserver.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        // Removing the listener first makes the animation start once, on the first
                        // pre-draw pass, and not before every draw. Returning true lets that frame
                        // draw.
                        viewTreeObserver.removeOnPreDrawListener(this)
                        animateAlert(view, true)
                        return true
                    }

                })
            }
        }

        with (view.findViewById<Button>(ViewIds.sendReportButton)) {
            setOnClickListener {
                sendReport(view.findViewById<EditText>(ViewIds.reportInfo).text.toString())
            }
        }

        with (view.findViewById<Button>(ViewIds.cancelButton)) {
            setOnClickListener {
                animateAlert(view, false)
            }
        }

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Only a target that is a BaseDialogFragment is animated out, using the target's own view.
        // The report dialog that opens this one is such a target.
        with (targetFragment as? BaseDialogFragment) {
            this?.animateAlert(this@AddInfoReportDialogFragment.targetFragment?.view, false)
        }
    }

    override fun onPositiveClick(requestCode: Int) {
        if (requestCode == this.requestCode) {
            animateAlert(this.view, false)
        }
    }

    override fun onDestructiveClick(requestCode: Int) {
        AlertListener.AlertListenerDefaults.onDestructiveClickDefault(this, requestCode)
    }

    fun sendReport(info: String?) {
        val opponent = this.opponent ?: return this.animateAlert(this.view, false)
        fun showReportSuccess(error: Error?) {
            // A report that was not written says so instead of thanking the user.
            val title = getString(if (error == null) R.string.REPORT_SUCCESS_ALERT_TITLE else R.string.REPORT_FAILURE_ALERT_TITLE)
            val message = getString(if (error == null) R.string.REPORT_SUCCESS_ALERT_MESSAGE else R.string.REPORT_FAILURE_ALERT_MESSAGE)
            val alert = AlertDialogFragment.newInstance(title, message, getString(R.string.REPORT_SUCCESS_CLOSE_BUTTON), null, null)
            alert.setTargetFragment(this@AddInfoReportDialogFragment, getRequestCode())
            alert.show(requireFragmentManager(), "ReportedAlertDialogFragment")
        }

        // The typed text goes as the info argument with an empty reason. A null text is sent as an
        // empty string.
        ChatService.reportUser(opponent, "", info ?: "", ::showReportSuccess)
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
