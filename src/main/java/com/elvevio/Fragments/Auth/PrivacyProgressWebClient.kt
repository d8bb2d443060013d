/*
 * Shows the privacy screen's progress bar while a page in the web view loads, and removes it from
 * the layout once loading ends. The bar is looked up again on each callback in the root view given
 * at construction, so that view must contain it.
 */
package com.elvevio.Fragments.Auth

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.elvevio.ViewIds

class PrivacyProgressWebClient(private val rootView: View): WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        val progressBar = rootView.findViewById<ProgressBar>(ViewIds.privacyProgressBar)
        progressBar.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val progressBar = rootView.findViewById<ProgressBar>(ViewIds.privacyProgressBar)
        progressBar.visibility = View.GONE
    }
}
