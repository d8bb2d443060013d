// Stand-in for KProgressHUD (com.kaopiz.kprogresshud), which is not served: a small dialog
// holding a spinner, or a progress bar for the determinate style.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

class KProgressHUD private constructor(context: Context) {

    enum class Style { SPIN_INDETERMINATE, ANNULAR_DETERMINATE }

    private val dialog = Dialog(context)
    private var style = Style.SPIN_INDETERMINATE
    private var maxProgress = 100
    private var bar: ProgressBar? = null

    companion object {
        @JvmStatic
        fun create(context: Context?) = KProgressHUD(context!!)

        @JvmStatic
        fun create(context: Context?, style: Style) = create(context).setStyle(style)
    }

    fun setStyle(style: Style) = apply { this.style = style }

    /**
     * The label goes into the dialog's window title, unlike KProgressHUD, which shows it as text
     * inside the HUD below the indicator.
     */
    fun setLabel(label: String) = apply { dialog.setTitle(label) }

    fun setCancellable(cancellable: Boolean) = apply { dialog.setCancelable(cancellable) }

    fun setMaxProgress(max: Int) = apply { maxProgress = max }

    fun setProgress(progress: Int) = apply { bar?.progress = progress }

    val isShowing: Boolean
        get() = dialog.isShowing

    fun show() = apply {
        val determinate = style == Style.ANNULAR_DETERMINATE
        val progressBar = if (determinate) {
            ProgressBar(dialog.context, null, android.R.attr.progressBarStyleHorizontal).apply { max = maxProgress }
        } else {
            ProgressBar(dialog.context)
        }
        progressBar.isIndeterminate = !determinate
        bar = progressBar
        dialog.setContentView(progressBar)
        dialog.show()
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }
}
