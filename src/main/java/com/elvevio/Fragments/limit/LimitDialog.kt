/*
 * Base for full-screen limit dialogs with a transparent background that count down to a limit date
 * and then close. Subclasses set the date in onCreate and pass in a countdown label from their own
 * layout. onStart stretches the window and starts a CountDownTimer, onStop cancels it, and each
 * tick rewrites the label as hours, minutes and seconds. requestUpgrade marks the dismissal so
 * that onDismiss opens an upgrade dialog on the parent fragment.
 */
package com.elvevio.Fragments.limit

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import com.elvevio.Fragments.AnimatedFragment
import java.util.Date

/**
 *
 * LimitDialog() -> UpgradeDialog()
 *
 */

open class LimitDialog : AnimatedFragment() {
    // Views
    private var countdownLabel: TextView? = null;

    // Tick
    private var countDownTimer: CountDownTimer? = null;
    private var upgradeRequested: Boolean = false;

    // Data
    private var limitDate: Date = Date(0);

    //
// Construction
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    fun requestUpgrade() {
        this.upgradeRequested = true;
        dismiss();
    }

    //
// Getters
    fun getCountdownLabel(): TextView? {
        return countdownLabel;
    }

    fun getLimitDate(): Date {
        return limitDate;
    }

    //
// Single Call Methods
    fun startCountdown() {
        // Start the countdown given the date
        val target = getLimitDate();
        val now = Date();
        val milliDif = target.time - now.time;
        // A limit that is already past closes the dialog without starting a timer.
        if (milliDif <= 0) {
            dismiss();
            return;
        }

        // Start Count Down
        countDownTimer = (object:CountDownTimer(milliDif,200) {
            override fun onFinish() {
                dismiss();
            }

            override fun onTick(millisUntilFinished: Long) {
                val totalSeconds = millisUntilFinished / 1000;
                val seconds = totalSeconds % 60;
                val minutes = (totalSeconds / 60) % 60;
                // Hours are not wrapped at 24; for example, 3,725,400 ms left gives 3725 s and the
                // label 01:02:05.
                val hours = (totalSeconds / 3600);

                val labelView = getCountdownLabel();
                labelView?.text = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            }

        }).start();
    }

    //
// Setters
    fun setCountdownLabel(label: TextView?) {
        this.countdownLabel = label;
    }

    fun setLimitDate(d: Date) {
        this.limitDate = d;
    }

// Lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater,container,savedInstanceState);
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return v;
    }

    override fun onDismiss(dialog: DialogInterface) {
        val parent = parentFragment;
        super.onDismiss(dialog);
        // The parent is read before the base dismissal runs. The upgrade dialog appears only when
        // requestUpgrade set the flag and a parent exists, and it is shown on the parent's
        // fragment manager.
        if (upgradeRequested && parent != null) {
            UpgradeDialogFragment().show(parent.requireFragmentManager(), "UpgradeDialog");
        }
    }

    override fun onStart() {
        super.onStart()

        val dialog  = dialog;
        val window  = dialog?.window;
        if (dialog != null && window != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            dialog.window?.setLayout(width, height)
        }

        startCountdown()
    }

    override fun onStop() {
        super.onStop()

        // Cancelling stops the ticks and the final dismiss while the dialog is stopped; onStart
        // later starts a fresh timer from the time that remains.
        countDownTimer?.cancel();
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
