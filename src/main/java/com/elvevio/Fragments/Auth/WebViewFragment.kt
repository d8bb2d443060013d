package com.elvevio.Fragments.Auth

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.elvevio.Fragments.LegacyAnimatedFragment
import com.elvevio.R
import com.elvevio.ViewIds

/**
 * Shows the page whose address comes in the "urlToLoad" argument (terms, privacy policy).
 */
class WebViewFragment : LegacyAnimatedFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_web_view, container, false)

        view.findViewById<WebView>(ViewIds.webView).apply {
            // Links open inside the view rather than in a browser.
            webViewClient = WebViewClient()
            // With no "urlToLoad" argument the view stays blank.
            arguments?.getString("urlToLoad")?.let { loadUrl(it) }
        }

        return view
    }
}
