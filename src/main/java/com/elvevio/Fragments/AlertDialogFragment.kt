/*
 * Builds an alert dialog whose title, message and up to three buttons come from the argument
 * Bundle that newInstance fills. onCreateView shows each piece whose argument is non-null and
 * collapses the rest. Every button first starts the exit animation from
 * BaseDialogFragment.animateAlert, which dismisses the dialog when the fade ends, then tells the
 * target fragment through AlertListener, passing targetRequestCode. On first creation a one-shot
 * pre-draw hook plays the entrance animation once the layout has been measured.
 */
package com.elvevio.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.elvevio.R
import com.elvevio.ViewIds

class AlertDialogFragment : BaseDialogFragment()
{
    companion object
    {
        // Title and message are always stored; a null button text is stored as null, which makes
        // onCreateView hide that button.
        fun newInstance(title: String, message: String, agreeButtonText: String?, disagreeButtonText: String?, cancelButtonText: String?): AlertDialogFragment
        {
            val fragment = AlertDialogFragment()
            val args = Bundle()
            args.putString("title", title)
            args.putString("message", message)
            args.putString("positiveTitle", agreeButtonText)
            args.putString("destructiveTitle", disagreeButtonText)
            args.putString("cancelTitle", cancelButtonText)
            fragment.arguments = args

            return fragment
        }
    }

    private var viewCache: HashMap<Int, View>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        // The return value is ignored, but the base call still makes the dialog window transparent
        // and undimmed before this layout is inflated.
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_alert_dialog, container, false)

        // Title
        val title = arguments?.getString("title")
        // GONE rather than INVISIBLE, so an absent title takes no space in the layout.
        if (title != null) {
            view.findViewById<TextView>(ViewIds.alertHeadingLabel).text = title
            view.findViewById<TextView>(ViewIds.alertHeadingLabel).visibility = View.VISIBLE
        }
        else {
            view.findViewById<TextView>(ViewIds.alertHeadingLabel).visibility = View.GONE
        }

        // Message
        val message = arguments?.getString("message")
        if (message != null) {
            view.findViewById<TextView>(ViewIds.alertMessageLabel).text = message
            view.findViewById<TextView>(ViewIds.alertMessageLabel).visibility = View.VISIBLE
        }
        else {
            view.findViewById<TextView>(ViewIds.alertMessageLabel).visibility = View.GONE
        }

        // Positive
        val positiveTitle = arguments?.getString("positiveTitle")
        if (positiveTitle != null) {
            view.findViewById<Button>(ViewIds.positiveButton).text = positiveTitle
            view.findViewById<Button>(ViewIds.positiveButton).visibility = View.VISIBLE
        }
        else {
            view.findViewById<Button>(ViewIds.positiveButton).visibility = View.GONE
        }

        // The exit animation starts even when no listener is found; if the target fragment is
        // missing or does not implement AlertListener, the dialog closes without notifying anyone.
        view.findViewById<Button>(ViewIds.positiveButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                animateAlert(view, false)
                val listener = targetFragment as? AlertListener
                listener?.onPositiveClick(targetRequestCode)
            }
        })

        // Destructive
        val destructiveTitle = arguments?.getString("destructiveTitle")
        if (destructiveTitle != null) {
            view.findViewById<Button>(ViewIds.destructiveButton).text = destructiveTitle
            view.findViewById<Button>(ViewIds.destructiveButton).visibility = View.VISIBLE
        }
        else {
            view.findViewById<Button>(ViewIds.destructiveButton).visibility = View.GONE
        }

        // Same flow as the positive button, but it reports onDestructiveClick with the same
        // request code.
        view.findViewById<Button>(ViewIds.destructiveButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                animateAlert(view, false)
                val listener = targetFragment as? AlertListener
                listener?.onDestructiveClick(targetRequestCode)
            }
        })

        // Cancel
        val cancelTitle = arguments?.getString("cancelTitle")
        if (cancelTitle != null) {
            view.findViewById<Button>(ViewIds.cancelButton).text = cancelTitle
            view.findViewById<Button>(ViewIds.cancelButton).visibility = View.VISIBLE
        }
        else {
            view.findViewById<Button>(ViewIds.cancelButton).visibility = View.GONE
        }

        // Cancel also animates out before notifying, just as a back press does through the
        // dialog's onBackPressed.
        view.findViewById<Button>(ViewIds.cancelButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                animateAlert(view, false)
                val listener = targetFragment as? AlertListener
                listener?.onCancelClick(targetRequestCode)
            }
        })

        // Entrance animation
        if (savedInstanceState == null && dialog != null) {
            // Waits until layout is done because animateAlert reads view.height and
            // alertContainer.y; e.g. height 2000 and y 1400 start the card 600 px lower at 0.1
            // scale.
            view.findViewById<ConstraintLayout>(ViewIds.alertContainer).viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Removed first so the entrance runs on the first draw only.
                    view.findViewById<ConstraintLayout>(ViewIds.alertContainer).viewTreeObserver.removeOnPreDrawListener( this )
                    animateAlert(view, true)
                    return true
                }
            })
        }

        return view
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after the base teardown so the cache is emptied once the view is gone.
        clearViewCache()
    }
}
