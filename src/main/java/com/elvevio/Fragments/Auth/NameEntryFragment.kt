package com.elvevio.Fragments.Auth

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import androidx.navigation.fragment.NavHostFragment
import com.alvovia.dropletsdk.Services.AuthService
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.Interfaces.BackPressHandler
import com.elvevio.R
import com.elvevio.ViewIds

class NameEntryFragment : LegacyAnimatedFragment(), BackPressHandler {
    private val nameWatcher = object : TextWatcher {
        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
            // A null sequence counts as empty: typing one letter enables the button, and deleting
            // it disables the button again.
            view?.findViewById<Button>(ViewIds.continueButton)?.isEnabled = !(sequence?.isEmpty() ?: true)
        }

        override fun afterTextChanged(editable: Editable?) {

        }
    }

    override fun onBackPressed(): Boolean {
        Log.d("DropletDebug", "Fragment onBackPressed override")
        // Logs out with a null callback and reports true to the BackPressHandler caller.
        AuthService.logout(null)
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_name_entry, container, false)

        // Resize mode shrinks the window content when the keyboard opens.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        root.findViewById<EditText>(ViewIds.nameEntryField).addTextChangedListener(nameWatcher)

        AuthService.currentUser?.name?.let { name ->
            root.findViewById<EditText>(ViewIds.nameEntryField).setText(name)
            // Enabled by hand because the watcher reads view, which is still null during
            // onCreateView, so the setText above cannot enable it.
            root.findViewById<Button>(ViewIds.continueButton).isEnabled = true
        }

        root.findViewById<ImageButton>(ViewIds.backButton).setOnClickListener {
            onBackPressed()
        }

        root.findViewById<Button>(ViewIds.continueButton).setOnClickListener {
            // Does nothing without a current user or with an empty name, even if the button is
            // enabled.
            val user = AuthService.currentUser ?: return@setOnClickListener
            val editText = requireView().findViewById<EditText>(ViewIds.nameEntryField)
            val name = editText.text.toString()

            if (name.isEmpty()) {
                return@setOnClickListener
            }

            user.name = name

            val imm: InputMethodManager = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden before navigating so it is not left open over the next
            // screen.
            imm.hideSoftInputFromWindow(requireView().findViewById<EditText>(ViewIds.nameEntryField).windowToken, 0)

            NavHostFragment.findNavController(this@NameEntryFragment)
                .navigate(R.id.toDOBEntryFragment)

        }

        return root
    }

    override fun onStart() {
        super.onStart()

        requireView().findViewById<EditText>(ViewIds.nameEntryField).requestFocus()
        val imm: InputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(requireView().findViewById<EditText>(ViewIds.nameEntryField), InputMethodManager.SHOW_IMPLICIT)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
