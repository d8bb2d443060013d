/*
 * Shows the like-limit form of the countdown dialog. On creation it takes the time when the
 * current user's like limit is lifted from AuthService, keeping the date LimitDialog already holds
 * if there is none. Its view hands the countdown label and an upgrade button to the base class.
 */
package com.elvevio.Fragments.limit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.alvovia.dropletsdk.Services.AuthService
import com.elvevio.R
import com.elvevio.ViewIds

/**
 *
 * LimitDialog() -> UpgradeDialog()
 *
 */

class LikeLimitDialog : LimitDialog() {
    //
// Construction
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Get current timeout from user by default
        val user = AuthService.currentUser;
        val targetDate = user?.likeLimitLifted ?: getLimitDate();
        setLimitDate(targetDate);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = super.onCreateView(inflater,container,savedInstanceState);

        // Inflate otherwise
        val view = inflater.inflate(R.layout.fragment_like_limit_dialog, container, false);
        // The label must be registered here, before onStart starts the countdown, or the ticks
        // have nowhere to write.
        setCountdownLabel(view.findViewById(ViewIds.countdownLabel));

        val upgradeButton = view.findViewById<Button>(ViewIds.limitDialogUpgradeButton)
        upgradeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // This sets the base upgrade flag and dismisses, so LimitDialog's onDismiss then
                // opens the upgrade dialog.
                requestUpgrade();
            }
        });
        return view;
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
